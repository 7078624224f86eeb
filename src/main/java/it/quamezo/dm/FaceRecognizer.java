package it.quamezo.dm;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.db.WcString;
import it.quamezo.util.StringTokenizer;
import it.quamezo.util.Vectumerator;

import java.io.Serializable;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/** This class can represent all of the data found in the
 * FACE_RECOGNIZER table and provides SQL finds and modification actions.
 */
public abstract class FaceRecognizer extends DBAdapter implements Serializable
{	private static final long serialVersionUID = 1701089773600L;
	/**
	 * Row of FACE_RECOGNIZER. The class is abstract, so instances come from subclasses.
	 */
	private long 				id_faceRecognizer;
	/**
	 * Expected to be one of the RECOGNIZER_* values. getTipo() gives "xx" for any other value.
	 */
	private long 				flgTipo;/* // recognizer type: 0=LBPH; 1=Fisherface; 2=Eigenfaces */
	private String 				codice;
	private String 				descrizione;
	/**
	 * When null, getFileName() falls back to the trimmed codice.
	 */
	private String 				fileName;/* //recognizer training data file; defaults to codice */
	private long 				nTrainingImages;/* //quante immagini presenti nel file per il training */
	private Date			 	dataTraining;/* //la data del training */
	private Timestamp		 	tsStart;
	private Timestamp		 	tsStop;
	/**
	 * 0 means not set, and getFaceSize() then reports 96.
	 */
	private long 				faceSize;	
	
	

	/**
	 * Values for flgTipo.
	 */
	public static final long RECOGNIZER_LBPH						=   0;
	public static final long RECOGNIZER_FISH						=   1;
	public static final long RECOGNIZER_EIGEN						=   2;
	

	/**
	 * Integer option id with no use in the code shown here.
	 */
	public static final int TOPT_NUMB_RECOGNIZER 				= 	 1;
	
	/**
	 * Takes the application parameters that DBAdapter uses for its connection.
	 */
	public FaceRecognizer(ApplParmFull newApplParmFull)
	{	super(newApplParmFull);
	}
	
	public FaceRecognizer()
	{	super();
	}

	
	/**
	 * @param newId_faceRecognizer The id_faceRecognizer to set.
	 */
	public void setId_faceRecognizer(long newId_faceRecognizer)
	{	id_faceRecognizer = newId_faceRecognizer;
	}

	/**
	 * @param newFlgTipo The flgTipo to set.
	 */
	public void setFlgTipo(long newFlgTipo)
	{	flgTipo = newFlgTipo;
	}
	/**
	 * @param newCodice The codice to set.
	 */
	public void setCodice(String newCodice)
	{	codice = newCodice;
	}

	
	/**
	 * @param newDescrizione The descrizione to set.
	 */
	public void setDescrizione(String newDescrizione)
	{	descrizione = newDescrizione;
	}	
	
	/**
	 * @param newFileName The fileName to set.
	 */
	public void setFileName(String newFileName)
	{	fileName = newFileName;
	}

	
	/**
	 * @param newNTrainingImages The nTrainingImages to set.
	 */
	public void setNTrainingImages(long newNTrainingImages)
	{	nTrainingImages = newNTrainingImages;
	}	
	/**
	 * @param newDataTraining The dataTraining to set.
	 */
	public void setDataTraining(Date newDataTraining)
	{	dataTraining = newDataTraining;
	}	
	/**
	 * @return The id_faceRecognizer.
	 */
	public long getId_faceRecognizer()
	{	return id_faceRecognizer;
	}


	/**
	 * @return The flgTipo.
	 */
	public long getFlgTipo()
	{	return flgTipo;
	}


	/**
	 * @return The codice.
	 */
	public String getCodice()
	{	return codice == null ? "" : codice.trim();
	}


	/**
	 * @return The descrizione.
	 */
	@Override
	public String getDescrizione()
	{	return descrizione == null ? "" : descrizione.trim();
	}


	/**
	 * @return The fileName, or the codice when not set.
	 */
	public String getFileName()
	{	return fileName == null ? getCodice() : fileName.trim();
	}

	
	/**
	 * @return The nTrainingImages.
	 */
	public long getNTrainingImages()
	{	return nTrainingImages;
	}	

	
	/**
	 * @return The dataTraining.
	 */
	public Date getDataTraining()
	{	return dataTraining;
	}	
	
	/** The class specific checks for whether a cascade delete is possible. */
	protected ResParm checkDeleteCascade()
	{	ResParm operation = new ResParm(true);
			
		return operation;
	}
	
	/** The class specific deletes for a cascade delete on
	 * this object; nothing to delete here.
	 */
	protected void deleteCascade()
	{			
	}
	
	
	
	/**
	 * Finds one page of rows. Each whitespace-separated token of the search text must match, with
	 * two bound "like" parameters per token. No order by is added, so row order is whatever the
	 * database returns.
	 */
	public Vectumerator<FaceRecognizer> findByCR(FaceRecognizerCR CR,
																	  int pageNumber, int pageRows)
	{	String s_Sql_Find = "select A.* from FACE_RECOGNIZER AS A";
		String s_Sql_Order = "";
		WcString	wc = new WcString();
		List<String> params = new ArrayList<String>();
		
		// If we search for txt... 
		if(!CR.getSearchTxt().trim().isEmpty())
 		{	StringTokenizer st = new StringTokenizer(CR.getSearchTxt().trim()," ");
			StringBuffer	txt = new StringBuffer("(");

			while(st.hasMoreTokens()) 
			{	String token = st.nextToken();

				// For example, the search "a b" binds %a%, %a%, %b% and %b% in that order.
				txt.append("(A.Cognome like ? or A.Nome like ?)");
				params.add("%"+token+"%");
				params.add("%"+token+"%");

				if(st.hasMoreTokens())
					txt.append(" and ");
			}
			
			txt.append(")");
			
		    wc.addWc(txt.toString()); 
		}
		
		try
		{	PreparedStatement	stmt = getConn().prepareStatement(
																  s_Sql_Find+wc.toString()+s_Sql_Order
																  );
			// JDBC parameters are 1-based.
			for(int i = 0; i < params.size(); i++)
				stmt.setString(i + 1, params.get(i));
			return findRows(stmt,pageNumber,pageRows);
		}	
		catch(SQLException e)
		{	removeCPConnection();
			handleDebug(e);
		}
		
		return(AB_EMPTY_VECTUMERATOR);
	}

	/**
	 * Loads the first row whose code column equals l_code, bound as a parameter. If nothing
	 * matches, the object is left to findFirstRecord's handling.
	 */
	public void findByCode(String l_code)
	{	String s_Sql_Find = "select A.* from FACE_RECOGNIZER AS A";
		String s_Sql_Order = "";
		WcString	wc = new WcString();
		
		wc.addWc("A.code=?");
		
		try
		{	PreparedStatement	stmt = getConn().prepareStatement(
																  s_Sql_Find+wc.toString()+s_Sql_Order
																  );
			stmt.setString(1, l_code);
			findFirstRecord(stmt);
		}	
		catch(SQLException e)
		{	removeCPConnection();
			handleDebug(e);
		}
	}
	
	
	/**
	 * Loads the first row for the given session id, bound as a parameter.
	 */
	public void findBySessionId(String l_sessionId)
	{	String s_Sql_Find = "select A.* from FACE_RECOGNIZER AS A";
		String s_Sql_Order = "";
		WcString	wc = new WcString();
		
		wc.addWc("A.sessionId=?");
		
		try
		{	PreparedStatement	stmt = getConn().prepareStatement(
																  s_Sql_Find+wc.toString()+s_Sql_Order
																  );
			stmt.setString(1, l_sessionId);
			findFirstRecord(stmt);
		}	
		catch(SQLException e)
		{	removeCPConnection();
			handleDebug(e);
		}
	}
	
	public Timestamp getTsStart()
	{
		return tsStart;
	}
	public void setTsStart(Timestamp tsStart)
	{
		this.tsStart = tsStart;
	}
	public Timestamp getTsStop()
	{
		return tsStop;
	}
	public void setTsStop(Timestamp tsStop)
	{
		this.tsStop = tsStop;
	}
	
	
	/**
	 * Label for a recognizer type. Unknown values give "xx" rather than an exception.
	 */
	public static final String getTipo(long l_flgTipo)
	{
		if(l_flgTipo == FaceRecognizer.RECOGNIZER_EIGEN)
			return "EIGEN";
		else if(l_flgTipo == FaceRecognizer.RECOGNIZER_LBPH)
			return "LBPH";
		else if(l_flgTipo == FaceRecognizer.RECOGNIZER_FISH)
			return "FISH";
		else return "xx";
	}
	
	/** Returns the recognizer type as a String */
	public final String getTipo()
	{	return getTipo( getFlgTipo() );
	}

	// defaults to 96 when not set
	public long getFaceSize()
	{
		// Falls back to 96 so that an unset size never reaches callers as 0. Negative stored
		// values are returned unchanged.
		return faceSize==0?96:faceSize;
	}

	public void setFaceSize(long faceSize)
	{
		this.faceSize = faceSize;
	}

	
	
}
