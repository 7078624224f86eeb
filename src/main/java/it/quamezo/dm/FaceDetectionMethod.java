package it.quamezo.dm;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.db.WcString;
import it.quamezo.util.StringTokenizer;
import it.quamezo.util.Vectumerator;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Row of FACE_DETECTION_METHOD. The SQL finds load rows by codice and by flgBtn, and syncJson
 * saves rows keyed by codice.
 */
public class FaceDetectionMethod extends DBAdapter implements Serializable{
	private static final long serialVersionUID = 1705937095434L;
	private long 						id_faceDetectionMethod;
	private long 						codice;
	private String 						descrizione;
	/**
	 * Read by getDetectionType(), which maps it to a display label.
	 */
	private long 						flgDetectionType; /* one of the FACE_DETECTION_TYPE_* values */
	private String 						descrizioneLunga;
	/**
	 * getApiKey() returns this same trimmed value, so one column holds either a model path or a
	 * key, depending on the detection type.
	 */
	private String 						pathModello;/* model path, also used as the api key */
	/**
	 * findByBtn selects only rows where this is exactly 1.
	 */
	private long 						flgBtn;

	/**
	 * Values of flgDetectionType. getDetectionType(long) gives a label for each and "" for any
	 * other value.
	 */
	public static final long FACE_DETECTION_TYPE_OCV			 	=0;
	public static final long FACE_DETECTION_TYPE_GOOGLE			= 1;
	public static final long FACE_DETECTION_TYPE_YUNET				= 2;
 
	/**
	 * Detection method codes. These are separate from the FACE_DETECTION_TYPE_* values above, so a
	 * method code is not a type code.
	 */
	public static final long FACE_DETECT_METHOD_H_DEFAULT 			= 0;
	public static final long FACE_DETECT_METHOD_H_ALT 				= 1;
	public static final long FACE_DETECT_METHOD_H_ALT2 				= 2;
	public static final long FACE_DETECT_METHOD_H_ALT_TREE 			= 3;
	public static final long FACE_DETECT_METHOD_L_DEFAULT   		= 4;
	public static final long FACE_DETECT_METHOD_L_IMPROVED  		= 5;

	/**
	 * The gap after 5 leaves room for more codes below 20.
	 */
	public static final long FACE_DETECT_METHOD_YUNET				= 20;
	
	public static final long FACE_DETECT_METHOD_GOOGLE_VISION  	= 99;
 

	/**
	 * Display label for a detection type. An unknown value gives "" rather than an exception, so
	 * callers can show it directly.
	 */
	public static final String getDetectionType(long l_flgDetectionType)
	{
		if(l_flgDetectionType == FACE_DETECTION_TYPE_OCV)
			return "Open CV";
		else if(l_flgDetectionType == FACE_DETECTION_TYPE_GOOGLE)
			return "Google Vision";
		else if(l_flgDetectionType == FACE_DETECTION_TYPE_YUNET)
			return "Yunet zoo";
		else 
			return "";
	}
	
	/** Returns the detection type as a String */
	public final String getDetectionType()
	{	return getDetectionType(getFlgDetectionType());
	}

	/**
	 * Takes the application parameters that DBAdapter uses for its connection.
	 */
	public FaceDetectionMethod(ApplParmFull newApplParmFull)
	{	super(newApplParmFull);
	}
	
	/**
	 * No-arg form, which leaves DBAdapter's own setup to its default constructor.
	 */
	public FaceDetectionMethod()
	{	super();
	}

	/**
	 * @param newId_faceDetectionMethod The id_faceDetectionMethod to set.
	 */
	public void setId_faceDetectionMethod(long newId_faceDetectionMethod)
	{	id_faceDetectionMethod = newId_faceDetectionMethod;
	}

	/**
	 * @param newCodice The codice to set.
	 */
	public void setCodice(long newCodice)
	{	codice = newCodice;
	}
	/**
	 * @param newDescrizione The descrizione to set.
	 */
	public void setDescrizione(String newDescrizione)
	{	descrizione = newDescrizione;
	}

	
	/**
	 * @param newFlgDectectionType The flgDetectionType to set.
	 */
	public void setFlgDetectionType(long newFlgDectectionType)
	{	flgDetectionType = newFlgDectectionType;
	}

	
	/**
	 * @param newDescrizioneLunga The DescrizioneLunga to set.
	 */
	public void setDescrizioneLunga(String newDescrizioneLunga)
	{	descrizioneLunga = newDescrizioneLunga;
	}	
	/**
	 * @param newPathModello The pathModello to set.
	 */
	public void setPathModello(String newPathModello)
	{	pathModello = newPathModello;
	}	
	/**
	 * @return The id_faceDetectionMethod.
	 */
	public long getId_faceDetectionMethod()
	{	return id_faceDetectionMethod;
	}


	/**
	 * @return The codice.
	 */
	public long getCodice()
	{	return codice;
	}


	/**
	 * @return The descrizione.
	 */
	@Override
	public String getDescrizione()
	{	return descrizione == null ? "" : descrizione.trim();
	}

	/**
	 * @return The flgDetectionType.
	 */
	public long getFlgDetectionType()
	{	return flgDetectionType;
	}

	
	/**
	 * @return The descrizioneLunga.
	 */
	public String getDescrizioneLunga()
	{	return descrizioneLunga == null ? "" : descrizioneLunga.trim();
	}

	/**
	 * @return The pathModello.
	 */
	public String getPathModello()
	{	return pathModello == null ? "" : pathModello.trim();
	}
	// alias of getPathModello
	public String getApiKey()
	{	return getPathModello();
	}


	/** The class specific checks for whether a cascade delete is possible.*/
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
	 * Finds all records with flgBtn set, ordered by codice
	 * @return Vectumerator
	 */
	public Vectumerator<FaceDetectionMethod> findByBtn()
	{	String s_Sql_Find = "select A.* from FACE_DETECTION_METHOD AS A";
		String s_Sql_Order = " order by A.codice";
		WcString	wc = new WcString();
		
		// The condition is a literal, so no parameters are bound.
		wc.addWc("A.flgBtn=1");
		
		try
		{	PreparedStatement	stmt = getConn().prepareStatement(
																  s_Sql_Find+wc.toString()+s_Sql_Order
																  );
			return findRows(stmt);
		}	
		catch(SQLException e)
		{	removeCPConnection();
			handleDebug(e);
		}
		
		return(AB_EMPTY_VECTUMERATOR);
	}

	/**
	 * Loads the first record with the given codice (0 also matches null)
	 * @param l_codice the codice to search for
	 */
	public void findByCodice(long l_codice)
	{	String s_Sql_Find = "select A.* from FACE_DETECTION_METHOD AS A";
		String s_Sql_Order = "";
		WcString	wc = new WcString();
		
		// A zero codice also stands for "not set", so it matches both 0 and NULL. Any other value
		// is concatenated directly; being a long, it can only add digits and a sign to the SQL.
		if(l_codice == 0)
			wc.addWc("(A.codice=0 or A.codice is null)");
		else
			wc.addWc("A.codice="+l_codice);
		
		try
		{	PreparedStatement	stmt = getConn().prepareStatement(
																  s_Sql_Find+wc.toString()+s_Sql_Order
																  );
			// Only the first row is loaded. If several rows share a codice, the rest are ignored.
			findFirstRecord(stmt);
		}	
		catch(SQLException e)
		{	removeCPConnection();
			handleDebug(e);
		}
	}
	
	
	/**
	 * Saves each row of the given JSON array, looked up by codice.
	 * @param jaFdm JSONArray of face detection methods
	 */
	public ResParm syncJson(JSONArray jaFdm)
	{	ResParm	rp = new ResParm();
		// Set this to true to print the incoming array and each row to stdout.
		boolean debug = false; 
		
		if(debug)System.out.println("syncJson:\n"+jaFdm.toString());
		
		// A single instance is reused for every element. Each pass first loads by codice and then
		// overwrites the synced fields.
		FaceDetectionMethod row = new FaceDetectionMethod(getApFull()); 
		
		for(int i = 0; i < jaFdm.length();i++)
		{
			JSONObject jRow = jaFdm.getJSONObject(i);
			
			if(debug)System.out.println("syncJson: "
	    			+" codice "+jRow.getLong("codice")
	    			+" desc: "+jRow.getString("descrizione")
	    			);
			
			// Loading first lets save() act on an existing row with the same codice. pathModello
			// and flgBtn are not in the JSON, so a loaded row keeps its stored values for them.
			row.findByCodice(jRow.getLong("codice"));
			// Set after the lookup so that the row carries the JSON codice whether or not a match
			// was found.
			row.setCodice(jRow.getLong("codice"));
			row.setFlgDetectionType(jRow.getLong("flgDetectionType"));
			row.setDescrizione(jRow.getString("descrizione"));
			row.setDescrizioneLunga(jRow.getString("descrizioneLunga"));
			
			row.save();
		}
						
		return rp;
	}

	
	
	/**
	 * Loads the SQL script for finding all the FaceDetectionMethod data
	 * @return	The SQL script as a string
	 */	
	protected String sqlStringfindAll()
	{	return( "select A.* from FACE_DETECTION_METHOD AS A order by codice");
	}

	
	public long getFlgBtn()
	{	return flgBtn;
	}

	public void setFlgBtn(long flgBtn)
	{	this.flgBtn = flgBtn;
	}
	
	
	/**
	 * Finds a page of records matching the search text of the cr
	 * @param CR the search criteria
	 * @return Vectumerator
	 */
	public Vectumerator<FaceDetectionMethod> findByCR(FaceDetectionMethodCR CR,
										  int pageNumber, int pageRows)
	{	String s_Sql_Find = "select A.* from FACE_DETECTION_METHOD AS A";
		String s_Sql_Order = " order by codice";
		WcString	wc = new WcString();
		List<String> params = new ArrayList<String>();
		
		// If we search for txt... 
		if(!CR.getSearchTxt().trim().isEmpty())
 		{	StringTokenizer st = new StringTokenizer(CR.getSearchTxt().trim()," ");
			// Tokens are ANDed together. For example, "a b" gives ((A.Cognome like ? or A.Nome
			// like ?) and (A.Cognome like ? or A.Nome like ?)) with the parameters %a%, %a%, %b%,
			// %b%.
			StringBuffer	txt = new StringBuffer("(");

			while(st.hasMoreTokens()) 
			{	String token = st.nextToken();

				txt.append("(A.Cognome like ? or A.Nome like ?)");
				// The token is bound as a parameter, not concatenated into the SQL. The %
				// wildcards give a substring match.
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
			// JDBC parameter indexes are 1-based, so the list index is shifted by one.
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
 

}
