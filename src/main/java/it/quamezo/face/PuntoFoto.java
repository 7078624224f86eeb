/*
 * Maps a PUNTO_FOTO row to a bean tied to its Evento, and indexes the photo and video files in its
 * directory into Foto records. Queries build a WHERE clause with WcString, run it through
 * getConn() and page the rows with findRows. File paths are built from a base parameter, the event
 * path and the relative path. Indexing runs inline (indexFotoNonMt), through a thread pool of
 * IndexFotoCallable tasks (indexFoto), or on a background thread. The static flags threadPuntoFoto
 * and threadPuntoFotoFace let only one indexing thread and one face thread start at a time, and
 * StatusMsg shows their progress under a tag that is deleted when the thread ends.
 */
package it.quamezo.face;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifImageDirectory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import it.quamezo.common.StatusMsg;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.db.WcString;
import it.quamezo.dm.FaceDetectionMethod;
import it.quamezo.face.callable.IndexFotoCallable;
import it.quamezo.face.callable.IndexFotoFaceCallable;
import it.quamezo.util.ImageConverter;
import it.quamezo.util.StringTokenizer;
import it.quamezo.util.Timer;
import it.quamezo.util.Vectumerator;
import it.quamezo.videoj.ManageVideoJ;

import java.io.File;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PuntoFoto extends _FaceAdapter implements Serializable
{
	private static final long serialVersionUID = 3337523649993954283L;
	
	private long 	id_evento;
	/**
	 * Starts at -1, and initFields sets it back to -1. getColonnaImportDesc turns 0 into "Arrivo"
	 * and any other value n into "Int. n", so 2 gives "Int. 2" and the default gives "Int. -1".
	 */
	private long	colonnaImport = -1;
	private String 	pathRelativoFoto;
	private String 	descrizione;
	/**
	 * Cached Evento, loaded on demand by getEvento from id_evento. setId_evento clears it, so the
	 * cache always follows the current id.
	 */
	private Evento	evento;
	
	/**
	 * A value of 0 or less means "not set here": getDimMinFotoFaceReal then uses the event's
	 * value.
	 */
	private long 	dimMinFotoFace;
	private long 	id_puntoFoto;
	private String 	pathRelativoFotoSrc; // source foto path (optional)
	private long	id_puntoFotoExport; // id punto foto di esportazione
	/**
	 * Above 0 selects this point's own detection method; otherwise getFaceDetectionMethodReal uses
	 * the event's method. faceDetectionMethod below is its cached bean.
	 */
	private long	id_faceDetectionMethod;
	private FaceDetectionMethod faceDetectionMethod;
	/**
	 * Holds one of the STATO_SCORING_* codes; getStatoScoring turns the code into a label.
	 */
	private long	flgStatoScoring;
	
	private String	lastFotoFileScore1;
		
	/**
	 * Scoring states: -1 excluded, 0 to process, 11 and 22 phase 1 and phase 2 running, 1 and 2
	 * phase 1 and phase 2 done.
	 */
	public static final long STATO_SCORING_ESCLUDI_M1 	= -1;
	public static final long STATO_SCORING_DA_ELAB_0 	= 0;
	public static final long STATO_SCORING_FASE1_ELAB	= 11;
	public static final long STATO_SCORING_FASE1 		= 1;
	public static final long STATO_SCORING_FASE2_ELAB	= 22;
	public static final long STATO_SCORING_FASE2 		= 2;
	
	/**
	 * Static, so shared by every PuntoFoto in the JVM. A thread constructor sets the flag before
	 * start and run clears it at its end, so the start methods refuse a second run while one is
	 * active.
	 */
	public static boolean threadPuntoFoto = false;
	public static boolean threadPuntoFotoFace = false;
	
	public PuntoFoto(ApplParmFull newApplParmFull)
	{
		super(newApplParmFull);
	}
	
	public PuntoFoto()
	{
		super();
	}
	
	public void setId_puntoFoto(long newId_puntoFoto)
	{
		id_puntoFoto=newId_puntoFoto;
	}
	
	public void setId_evento(long newId_evento)
	{
		// Clearing the cached Evento makes the next getEvento reload it for the new id instead of
		// returning the old event.
		id_evento=newId_evento;
		setEvento(null);
	}
	
	public void setPathRelativoFoto(String newPathRelativoFoto)
	{
		pathRelativoFoto=newPathRelativoFoto;
	}
	
	public long getId_puntoFoto()
	{
		return id_puntoFoto;
	}
	
	public long getId_evento()
	{
		return id_evento;
	}
	
	public String getPathRelativoFoto()
	{
		// Null becomes "", so the path concatenations never contain the text "null".
		return pathRelativoFoto==null ? "" : pathRelativoFoto;
	}
	
	public void setEvento(Evento newEvento)
	{
		evento=newEvento;
	}
	
	public Evento getEvento()
	{
		// getSecondaryObject gets the cached bean, the class and the id. Its result is stored back
		// in the field, so later calls reuse it.
		evento = (Evento)getSecondaryObject(evento,Evento.class,this.getId_evento());
		return evento;
	}
	
	protected void deleteCascade()
	{
	}
	
	/**
	 * Adds one filter per set criterion. Id 0 and empty text mean no filter. flgIndexOk 1 asks for
	 * exactly 1, 2 asks for 1 or more, and any other value adds no filter. On an SQLException it
	 * logs and returns the shared empty Vectumerator.
	 */
	public Vectumerator findByCR(PuntoFotoCR CR,int pageNumber,int pageRows)
	{
		String s_Sql_Find="select A.* from PUNTO_FOTO AS A";
		String s_Sql_Order=" order by A.pathRelativoFoto";
		WcString wc=new WcString();
		if (!CR.getSearchTxt().trim().isEmpty())
		{
			// Each space-separated token becomes its own LIKE clause, and the clauses are joined
			// with AND. For example "mare sole" gives ((A.descrizione like '%mare%') and
			// (A.descrizione like '%sole%')).
			StringTokenizer st=new StringTokenizer(CR.getSearchTxt().trim(), " ");
			StringBuffer txt=new StringBuffer("(");
			while (st.hasMoreTokens())
			{
				String token=prepareSqlString(st.nextToken());
				txt.append("(A.descrizione like '%"+token+"%')");
				if (st.hasMoreTokens())
					txt.append(" and ");
			}
			txt.append(")");
			wc.addWc(txt.toString());	
		}
		if (CR.getId_puntoFoto()!=0)
			wc.addWc("A.id_puntoFoto="+CR.getId_puntoFoto());
		
		if (CR.getId_evento()!=0)
			wc.addWc("A.id_evento="+CR.getId_evento());
		
		if (CR.getFlgIndexOk()==1)
			wc.addWc("A.flgIndexOk=1");
		else if (CR.getFlgIndexOk()==2)
			wc.addWc("A.flgIndexOk >= 1");
		
		if (CR.getFlgPreviewFoto()==1)
		{
			// GARA is added as a comma join, so the join condition and the preview flag both go
			// into the WHERE clause.
			s_Sql_Find+=", GARA AS B";
			wc.addWc("A.id_evento=B.id_evento");
			wc.addWc("B.flgPreviewFoto=1");
		}
		if (!CR.getTipoPuntoFoto().isEmpty())
			wc.addWc("A.tipoPuntoFoto='"+prepareSqlString(CR.getTipoPuntoFoto())+"'");
		
		try
		{
			PreparedStatement stmt=getConn().prepareStatement(s_Sql_Find+wc.toString()+s_Sql_Order);
			return findRows(stmt, pageNumber, pageRows);
		}
		catch (SQLException e)
		{
			handleDebug(e);
			return AB_EMPTY_VECTUMERATOR;
		}
	}
	
	/**
	 * A fixed subset of findByCR: the event id is always filtered, and l_flgIndexOk follows the
	 * same 1 / 2 / other rule.
	 */
	public Vectumerator<PuntoFoto> findPuntiFotoByEventoTipoIdx(long l_id_evento,
																long l_flgIndexOk,
																int pageNumber,
																int pageRows)
	{
		String s_Sql_Find="select A.* from PUNTO_FOTO AS A";
		String s_Sql_Order=" order by A.pathRelativoFoto";
		WcString wc=new WcString();
		wc.addWc("A.id_evento="+l_id_evento);
		if (l_flgIndexOk==1)
			wc.addWc("A.flgIndexOk=1");
		else if (l_flgIndexOk==2)
			wc.addWc("A.flgIndexOk>=1");
		
		try
		{
			PreparedStatement stmt=getConn().prepareStatement(s_Sql_Find+wc.toString()+s_Sql_Order);
			return findRows(stmt, pageNumber, pageRows);
		}
		catch (SQLException e)
		{
			handleDebug(e);
			return AB_EMPTY_VECTUMERATOR;
		}
	}
	
	/**
	 * Joins the base photo path, the event path and the relative path, converts the separators and
	 * makes sure the result ends with a separator. With base "/foto/", event "e1/" and relative
	 * "12" the result is "/foto/e1/12/" (after the conversion).
	 */
	public String getPathCompletoFoto()
	{
		String temp = DBAdapter.convertPathToCurrentFileSystemSeparator(this.getPathBaseFoto()+getEvento().getPathEvento()+getPathRelativoFoto());
		if (!temp.endsWith(DBAdapter.SEPARATOR))
			temp +=DBAdapter.SEPARATOR;
		return temp;
	}
	
	public String getPathCompletoFotoFace()
	{
		// Same pattern as getPathCompletoFoto, but with the face base path and the event's face
		// path.
		String temp = DBAdapter.convertPathToCurrentFileSystemSeparator(this.getPathBaseFace()+getEvento().getPathEventoFace()+getPathRelativoFoto());
		if (!temp.endsWith(DBAdapter.SEPARATOR))
			temp +=DBAdapter.SEPARATOR;
		return temp;
	}
	
	public String getPathCompletoFotoSorgenti()
	{
		// Unlike the two methods above, this one has no event path and no separator conversion:
		// only the source base plus the relative path.
		String temp = this.getPathBaseFotoSorgenti()+getPathRelativoFoto();
		if (!temp.endsWith(DBAdapter.SEPARATOR))
			temp +=DBAdapter.SEPARATOR;
		return temp;
	}
	
	public String getPathCompletoFotoWeb()
	{
		// Puts a literal "web/" between the source base and the relative path, whatever the
		// platform separator is.
		String temp = this.getPathBaseFotoSorgenti()+"web/"+getPathRelativoFoto();
		if (!temp.endsWith(DBAdapter.SEPARATOR))
			temp +=DBAdapter.SEPARATOR;
		return temp;
	}
	
	
	/**
	 * Deletes every Foto row of this point through Foto.deleteFotoByPuntoFoto. Both ids must be
	 * non-zero, otherwise it fails with a message and does nothing.
	 */
	public ResParm noIndexFoto()
	{
		ResParm rp=new ResParm();
		if (getId_evento()==0 || getId_puntoFoto()==0)
		{
			rp.setMsg("Indicizzazione foto: Bean evento non caricato");
			rp.setStatus(false);
			handleDebug("Indicizzazione foto: Bean evento non caricato",2);
			return rp;
		}
		else
		{
			rp=new Foto(getApFull()).deleteFotoByPuntoFoto(getId_puntoFoto());
		}
		return rp;
	}	
	
	protected void prepareSave(PreparedStatement ps) throws SQLException
	{
		// An empty relative path defaults to the event id followed by DBAdapter.SEPARATOR, so
		// event 7 gets the directory "7" plus the separator. This runs before the id is reassigned
		// on the next line.
		if (getPathRelativoFoto().isEmpty())
			setPathRelativoFoto(getId_evento()+DBAdapter.SEPARATOR);
		// Copies the id back from the loaded Evento. setId_evento then clears the cached Evento
		// before the superclass writes the row.
		setId_evento(getEvento().getId_evento());
		super.prepareSave(ps);
	}
	
	public String getDescrizione()
	{
		return descrizione==null ? "" : descrizione;
	}
	
	public String getDescrizioneCompleta()
	{
		// Event description and this point's description joined by "-". It needs the Evento to
		// load.
		return getEvento().getDescrizioneEvento()+"-"+getDescrizione();
	}
	
	public void setDescrizione(String descrizione)
	{
		this.descrizione=descrizione;
	}
	
	protected String getHeaderFattura1()
	{
		// Text of the HEADFT1 application parameter.
		return getParm("HEADFT1").getTesto();
	}
	
	public long getColonnaImport()
	{
		return colonnaImport;
	}

	/**
	 * Static form so callers can turn a stored column value into a label without a bean.
	 */
	public static final String getColonnaImportDesc(long l_ci)
	{
		if (l_ci==0)
			return "Arrivo";
		else
			return "Int. "+l_ci;
	}
	
	public String getColonnaImportDesc()
	{
		return getColonnaImportDesc(getColonnaImport());
	}
	
	public void setColonnaImport(long colonnaImport)
	{
		this.colonnaImport = colonnaImport;
	}
	
	public String getPathRelativoFotoSrc()
	{
		return pathRelativoFotoSrc==null ? "" : pathRelativoFotoSrc.trim();
	}
	
	public void setPathRelativoFotoSrc(String pathRelativoFotoSrc)
	{
		this.pathRelativoFotoSrc = pathRelativoFotoSrc;
	}
	
	/**
	 * The inner ordered select is wrapped as B so that only tipoPuntoFoto is returned, in
	 * relative-path order. Any exception, not only SQLException, gives the empty result.
	 */
	public Vectumerator findTipiPuntoFoto(long l_id_evento)
	{
		String s_Sql_Find="select B.tipoPuntoFoto from (select A.tipoPuntoFoto, A.pathRelativoFoto from PUNTO_FOTO AS A ";
		String s_Sql_OrderBy=" order by A.pathRelativoFoto, A.tipoPuntoFoto";
		WcString wc=new WcString();
		wc.addWc("A.id_evento="+l_id_evento);
		
		try
		{
			PreparedStatement stmt=getConn().prepareStatement(s_Sql_Find+wc.toString()+s_Sql_OrderBy+") as B");
			return findRows(stmt);
		}
		catch (Exception e)
		{
			handleDebug(e);
			return AB_EMPTY_VECTUMERATOR;
		}
	}
	

	public long getId_puntoFotoExport()
	{
		return id_puntoFotoExport;
	}

	public void setId_puntoFotoExport(long id_puntoFotoExport)
	{
		this.id_puntoFotoExport = id_puntoFotoExport;
	}
	
	/**
	 * Points with an export target, meaning id_puntoFotoExport greater than 0, for one event.
	 */
	public Vectumerator findPuntiFotoEsportatiByEvento(long l_id_evento)
	{
		String s_Sql_Find="select A.* from PUNTO_FOTO AS A";
		String s_Sql_Order=" order by A.pathRelativoFoto";
		WcString wc=new WcString();
		wc.addWc("A.id_evento="+l_id_evento);
		wc.addWc("A.id_puntoFotoExport>0");
		
		try
		{
			PreparedStatement stmt=getConn().prepareStatement(s_Sql_Find+wc.toString()+s_Sql_Order);
			return findRows(stmt);
		}
		catch (SQLException e)
		{
			handleDebug(e);
			return AB_EMPTY_VECTUMERATOR;
		}
	}
	
	@Override
	protected void initFields()
	{
		// super.initFields runs first, and then the -1 default of colonnaImport is set again.
		super.initFields();
		setColonnaImport(-1);
	}
	
	/**
	 * Absolute QR image path: the doc base plus getQRCodeFileNameRel. It is empty when there is no
	 * event.
	 */
	public String getQRCodeFileName()
	{
		if (getId_evento()>0)
			return getDocBase()+getQRCodeFileNameRel();
		else
			return "";		
	}
	
	public String getQRCodeFileNameRel()
	{
		// Event 5, point 3 gives getPathTmp() + "qr_5_3.jpg". Without an event id the result is
		// "".
		if (getId_evento()>0)
			return getPathTmp()+"qr_"+getId_evento()+"_"+getId_puntoFoto()+".jpg";
		else
			return "";		
	}
	
	public ResParm save()
	{
		// Returns the superclass result unchanged.
		ResParm rp=super.save();
		if (rp.getStatus())
		{
		}
		return rp;
	}
	

	/**
	 * Only starts when the static flag is clear. The ThreadIndexFoto constructor checks the flag
	 * again, sets it and starts itself.
	 */
	public final ResParm startIndexFoto(long l_id_users)
	{
		if (!isThreadAttivo())
		{
			new ThreadIndexFoto(this, l_id_users);
			return new ResParm(true,"Thread Index Foto  avviato");
		}
		else
			return new ResParm(false,"ATTENZIONE!! Thread Index Foto  gia' in esecuzione!!!");
	}

	/**
	 * Same guard as startIndexFoto, using the face flag and ThreadIndexFaceFoto.
	 */
	public final ResParm startIndexFace()
	{
		if (!isThreadFaceAttivo())
		{
			new ThreadIndexFaceFoto(this);
			return new ResParm(true,"Thread Index Face  avviato");
		}
		else
			return new ResParm(false,"ATTENZIONE!! Thread sul punto foto  gia' in esecuzione!!!");
	}

	public static boolean isThreadAttivo()
	{
		return threadPuntoFoto;
	}

	public static boolean isThreadFaceAttivo()
	{
		return threadPuntoFotoFace;
	}

	/**
	 * One UPDATE sets flgFotoInviata to 1 or 0 on every FOTO row of this point. Point 0 is refused
	 * without touching the database.
	 */
	public ResParm impostaFotoInviate(boolean inviate)
	{
		if (getId_puntoFoto()==0)
			return new ResParm(false,"Punto foto 0");
		else
			return update("update FOTO SET flgFotoInviata="+(inviate?"1":"0")+" where id_puntoFoto="+getId_puntoFoto());
	}

	/**
	 * Point 0 is answered with false without a query; otherwise Foto decides.
	 */
	public boolean hasFoto()
	{
		if (getId_puntoFoto()==0)
			return false;
		else
			return new Foto(getApFull()).hasPuntoFotoFoto(getId_puntoFoto());
	}

	/**
	 * tutteInviate is passed through to Foto.isPuntoFotoInviata; point 0 gives false.
	 */
	public boolean isTutteInviate(boolean tutteInviate)
	{
		if (getId_puntoFoto()==0)
			return false;
		else
			return new Foto(getApFull()).isPuntoFotoInviata(getId_puntoFoto(),tutteInviate);
	}

	/**
	 * Loads the first row with this event and trimmed relative path into this bean. An
	 * SQLException is only logged.
	 */
	public void findByEventoPath(long l_id_evento,String l_pathRelativoFoto)
	{
		String s_Sql_Find="select A.* from PUNTO_FOTO AS A";
		String s_Sql_Order=" order by A.pathRelativoFoto";

		WcString wc=new WcString();
		wc.addWc("A.id_evento="+l_id_evento);
		wc.addWc("A.pathRelativoFoto='"+prepareSqlString(l_pathRelativoFoto.trim())+"'");
		try
		{
			PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find+ wc.toString() + s_Sql_Order);
			findFirstRecord(stmt);
		}
		catch (SQLException e)
		{
			handleDebug(e);
		}
	}


	/**
	 * Sequential indexing of the directory PATHFOTO_FACE + event path + relative path. Entries
	 * ending in .jpg become photo records, entries ending in .mp4 become video records with an
	 * animated GIF, and anything else is logged. The counters and collected errors end up in the
	 * returned message.
	 */
	public ResParm indexFotoNonMt(long l_id_user, String TAG_THREAD_MSG)
	{
		ResParm rp=new ResParm();
		boolean debug=false;
		Timer timer=new Timer();
		timer.start();
		
		int nuovefoto=0;
		int fotoErrate=0;
		int nuoviVideo=0;
		int totFoto=0;
		StringBuffer errMsg=new StringBuffer();
		StringBuilder sb = new StringBuilder();
		
		int i=0;
		// Both ids are required; without them it returns at once with status false.
		if (getId_evento()==0 || getId_puntoFoto()==0)
		{
			rp.setMsg("Indicizzazione foto: Bean gara o punto foto non caricato");
			rp.setStatus(false);
			handleDebug("Indicizzazione foto: Bean gara o punto foto non caricato",2);
			return rp;
		}
		else
		{
			try
			{
				StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "...index foto "+getDescrizioneCompleta()+" ...");
				if (debug) System.out.println(TAG_THREAD_MSG+"Attenzione! Thread INDEX FOTO (PELLICOLA) punto foto "+getDescrizioneCompleta()+": in esecuzione!!! ");
				
				// Built from the PATHFOTO_FACE text, not from getPathCompletoFoto, so no separator
				// conversion is applied here.
				String dirFoto = getParm("PATHFOTO_FACE").getTesto()+ getEvento().getPathEvento()+getPathRelativoFoto();
				File dir= new File(dirFoto);
				if (new File(dirFoto).exists())
				{
					File fotos[] = dir.listFiles();
					// One Foto bean is reused for every file and refilled by
					// findByFilenamePuntoFoto. currentFoto keeps a clone of the last processed
					// record so that its time can be reported at the end.
					Foto foto=new Foto(getApFull());
					Foto currentFoto=new Foto(getApFull());

					File theFoto=null;
					sb = new StringBuilder();
					String l_nomeFoto ="";
					String l_nomeFotoMd5 ="";
					String l_md5="";
					String l_pettorali="";
					try
					{
						for (i=0;i<fotos.length;i++)
						{
							theFoto=(File)fotos[i];

							l_nomeFoto = theFoto.getName();

							// Progress message for each file. With 10 files the third one shows "3
							// su 11", because the total printed is length+1.
							StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "...index foto - "+getDescrizioneCompleta()+": "+l_nomeFoto+" - "+(i+1)+" su "+(fotos.length+1)+" eta: "+timer.getEta(fotos.length+1,i+1));

							// A name that ends in .jpg but contains ".mp4", such as
							// "clip.mp4_1.jpg", matches neither this branch nor the .mp4 branch.
							// It goes to the final else and is only logged.
							if (theFoto.getName().toLowerCase().endsWith(".jpg") && theFoto.getName().toLowerCase().indexOf(".mp4")<0)
							{
								l_nomeFotoMd5 = "";
								l_md5="";
								l_pettorali="";
								// Only names longer than 16 characters are split on "-".
								// "IMG_0001-abc123-45_67.jpg" gives file name "IMG_0001", md5
								// "abc123", pettorali "45_67", and the full name as fileNameMd5.
								// "IMG_0001.jpg" (12 characters) keeps its name.
								if (l_nomeFoto.length()>16)
								{
									StringTokenizer st=new StringTokenizer(l_nomeFoto,"-");
									// A long name that does not split into three tokens keeps
									// the empty md5 and pettorali set above.
									if (st.countToken()==3)
									{
										l_nomeFotoMd5 = l_nomeFoto;
										l_nomeFoto =st.getToken(0);
										l_md5=st.getToken(1);
										l_pettorali=st.getToken(2).replace(".jpg","");
									}
								}
								else
								{
									l_nomeFotoMd5 = "";
									l_md5="";
									l_pettorali="";
								}
								totFoto++;
								
								foto.findByFilenamePuntoFoto(l_nomeFoto, getId_puntoFoto());
								// State 0 means no row was found, so a new record is filled in.
								// Files that already have a row are counted in totFoto but not
								// changed.
								if (foto.getDBState()==0)
								{
									nuovefoto++;
									foto.setId_evento(getId_evento());
									foto.setLastUpdId_user(l_id_user);

									foto.setId_puntoFoto(getId_puntoFoto());
									foto.setFileName(l_nomeFoto);
									foto.setMd5(l_md5);
									foto.setFileNameMd5(l_nomeFotoMd5);
									if (!l_pettorali.isEmpty()) foto.setPettorali(l_pettorali);

									// The EXIF DateTimeOriginal goes into tempo. A missing tag, or
									// any exception while reading it, counts as an error, but the
									// record is still saved below.
									try
									{
										File jpegFile = new File(theFoto.getCanonicalPath());
										Metadata metadata = JpegMetadataReader.readMetadata(jpegFile);

										ExifSubIFDDirectory exifSubIFDDirectory = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
										if (exifSubIFDDirectory.containsTag(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL))
										{
											Date theDate = exifSubIFDDirectory.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
											foto.setTempo(new Time(theDate.getTime()));
										}
										else
										{
											fotoErrate++;
											errMsg.append("<br>Attenzione "+theFoto.getName()+":  impossibile determinare il tag data creazione!");
										}
									}
									catch (Exception e)
									{
										fotoErrate++;
										errMsg.append("<br>Attenzione "+theFoto.getName()+":  impossibile determinare il tag data creazione. Eccezione: "+e.getMessage());
									}
									// Save failures are counted separately from date failures, so
									// one file can add 2 to fotoErrate.
									rp=foto.save();
									if (!rp.getStatus())
									{
										errMsg.append("<br>Salvataggio fallito:"+rp.getMsg()+" foto:"+foto.getFileName());
										fotoErrate++;
									}
								}

								// Runs for every .jpg, new or existing, so the final message shows
								// the time of the last jpg seen.
								currentFoto=(Foto)foto.clone();
							}
							else if (theFoto.getName().toLowerCase().endsWith(".mp4"))
							{
								try
								{
									boolean creaJpg  = false;
									l_nomeFotoMd5 = "";
									l_md5="";
									l_pettorali="";

									totFoto++;

									// Videos are looked up by their full file name, because no md5
									// or pettorali split is done for them.
									foto.findByFilenamePuntoFoto(l_nomeFoto, getId_puntoFoto());
									if (foto.getDBState()==0)
									{
										nuoviVideo++;
										creaJpg = true;

										foto.setId_evento(getId_evento());
										foto.setId_puntoFoto(getId_puntoFoto());
										foto.setFileName(l_nomeFoto);
										foto.setFlgVideo(1);

										foto.setMd5(l_md5);
										foto.setFileNameMd5(l_nomeFotoMd5);
										if (!l_pettorali.isEmpty()) foto.setPettorali(l_pettorali);

										// sb records how far frame extraction got, so an error
										// message shows "inizio estrazione.." or the extracted
										// frame list.
										sb = new StringBuilder("inizio estrazione..");
										// Extracts 4 frames into dirFoto + Foto.DIR_MP4_JPG, then
										// makes a GIF named after the video in the same folder,
										// passing 640, 1000, true and the event's watermark file.
										LinkedHashSet<String> frames = ManageVideoJ.extractNFrames(dirFoto + DBAdapter.SEPARATOR + l_nomeFoto, dirFoto + Foto.DIR_MP4_JPG, l_nomeFoto, 4);
										sb = new StringBuilder("andata bene: " + frames.toString());
										String[] source = frames.toArray(new String[0]);
										String brandFileName = foto.getEvento().getImgWmSlomoFilename();
										ImageConverter.creaGifAnimato(dirFoto + Foto.DIR_MP4_JPG + l_nomeFoto + ".gif", source, 640, 1000, true, brandFileName);
										// The video row is saved only after the GIF step returns.
										// An exception during extraction skips the save and goes
										// to the catch below.
										rp=foto.save();
										if (!rp.getStatus())
										{
											errMsg.append("<br>Salvataggio fallito:"+rp.getMsg()+" video:"+foto.getFileName()+" "+sb.toString());
											fotoErrate++;
										}
									}

									currentFoto=(Foto)foto.clone();
								}
								catch (Exception e)
								{
									e.printStackTrace();
									// rp.getMsg() here is whatever the previous save left, not a
									// message about this video.
									errMsg.append("<br>ECCEZIONE! Salvataggio foto MP4 fallito:"+rp.getMsg()+" video:"+foto.getFileName()+" "+sb.toString());
									fotoErrate++;
								}
							}
							else
							{
								handleDebug("File non jpg:"+theFoto.getName(),1);
							}
						}
					}
					catch (Exception e)
					{
						handleDebug(e);
						errMsg.append("\nIndicizzazione fallita sul file "+theFoto.getName()+"<br>"+e.getMessage());
					}
					rp.setMsg("Indicizzazione completata.<br>Numero foto indicizzate:"+totFoto+"<br>numero di foto nuove indicizzate: "+nuovefoto+" video: "+nuoviVideo+"<br>numero di foto ERRATE: "+fotoErrate+"<br>timestamp ultima foto: "+currentFoto.getTempo()+"<br> - Errori rilevati:  "+errMsg.toString());
					// Status is true whenever the directory exists; per-file problems appear only
					// in the message.
					rp.setStatus(true);
				}
				else
				{
					rp.setMsg("Errore! Percorso foto errato: "+dirFoto);
					rp.setStatus(false);
				}
			}
			catch (Exception e)
			{
				rp.setMsg("ERRORE!! "+e.getMessage());
				rp.setStatus(false);
			}
		}
		timer.stop();
		if (debug) System.out.println(TAG_THREAD_MSG+" indicizzazione foto "+getDescrizioneCompleta()+" completata. Durata: "+timer.getDurataHourMin());

		return rp;
	}

	/**
	 * Older sequential variant. It uses getPathCompletoFoto, only accepts .jpg names not starting
	 * with "tn_", reads EXIF from ExifImageDirectory, and saves every accepted file, new or
	 * existing.
	 */
	public ResParm indexFotoOLD(long l_id_user, String TAG_THREAD_MSG)
	{
		ResParm rp=new ResParm();

		final int se1 = 10;
		final int se2 = 100;

		int nuovefoto=0;
		int fotoErrate=0;
		int totFoto=0;
		StringBuffer errMsg=new StringBuffer();
		if (getId_evento()==0)
		{
			rp.setMsg("Indicizzazione foto: Bean gara non caricato");
			rp.setStatus(false);
			handleDebug("Indicizzazione foto: Bean gara non caricato",2);
			return rp;
		}
		else
		{
			String dirFoto = this.getPathCompletoFoto();
			if (new File(dirFoto).exists())
			{
				File dir= new File(dirFoto);
				File fotos[] = dir.listFiles();
				Foto foto=new Foto(getApFull());
				Foto currentFoto=new Foto(getApFull());

				File theFoto=null;
				try
				{
					for (int i=0;i<fotos.length;i++)
					{
						theFoto=(File)fotos[i];

						// The checks are case-insensitive, so "TN_x.JPG" is skipped as well and
						// logged as a non-jpg file.
						if (!theFoto.getName().toLowerCase().startsWith("tn_") && theFoto.getName().toLowerCase().endsWith(".jpg"))
						{
							totFoto++;
							
							foto.findByFilenamePuntoFoto(theFoto.getName(), this.getId_puntoFoto());
							if (foto.getDBState()==0)
							{
								nuovefoto++;
							}

							// These fields are set for existing rows too, so re-indexing
							// overwrites ids, file name and last user on every run.
							foto.setId_evento(this.getId_evento());
							foto.setId_puntoFoto(this.getId_puntoFoto());
							foto.setFileName(theFoto.getName());
							foto.setLastUpdId_user(l_id_user);

							File jpegFile = new File(theFoto.getCanonicalPath());
							Metadata metadata = JpegMetadataReader.readMetadata(jpegFile);
							Directory exifDirectory = metadata.getFirstDirectoryOfType(ExifImageDirectory.class);
							if (exifDirectory != null && exifDirectory.containsTag(ExifImageDirectory.TAG_DATETIME_ORIGINAL))
							{
								Date theDate = exifDirectory.getDate(ExifImageDirectory.TAG_DATETIME_ORIGINAL);
								if (!rp.getStatus())
								{
									errMsg.append("<br>Salvataggio fallito:"+rp.getMsg()+" foto:"+foto.getFileName());
									fotoErrate++;
								}
							}
							else
							{
								fotoErrate++;
								errMsg.append("<br>Attenzione "+theFoto.getName()+": impossibile determinare il tag data creazione!");
							}
							// Saved whether or not the date was found; a failed save is printed,
							// counted and added to the message.
							rp=foto.save();
							if (!rp.getStatus())
							{
								System.out.println("ERRORE INDICIZZAZIONE: "+theFoto.getName()+": "+rp.getMsg());
								fotoErrate++;
								errMsg.append("<br>Attenzione "+theFoto.getName()+": "+rp.getMsg());
							}
						}
						else
						{
							handleDebug("File non jpg:"+theFoto.getName(),1);
						}
					}
					System.out.println(" fine indicizzazione "+getDescrizione());
				}
				catch (Exception e)
				{
					handleDebug(e);
					errMsg.append("\nIndicizzazione fallita sul file "+theFoto.getName()+"<br>"+e.getMessage());
				}
				rp.setMsg("Indicizzazione completata.<br>Numero foto indicizzate:"+totFoto+"<br>numero di foto nuove indicizzate: "+nuovefoto+"<br>numero di foto NON indicizzate: "+fotoErrate+"<br>"+errMsg.toString());
				rp.setStatus(true);
			}
			else
			{
				rp.setMsg("Errore! Percorso foto errato: "+dirFoto);
				rp.setStatus(false);
			}
		}
		return rp;
	}

	/**
	 * A method id above 0 wins; otherwise the event's detection method is used.
	 */
	public FaceDetectionMethod getFaceDetectionMethodReal()
	{
		if (getId_faceDetectionMethod()>0)
			return getFaceDetectionMethod();
		else
			return getEvento().getFaceDetectionMethodEvento();
	}
	
	public long getDimMinFotoFace()
	{
		return dimMinFotoFace;
	}

	public long getDimMinFotoFaceReal()
	{
		// For example 0 here means the event's minimum size is used; 120 would be returned as is.
		if (this.getDimMinFotoFace()>0)
			return getDimMinFotoFace();
		else
			return getEvento().getDimMinFotoFaceEvento();
	}

	public void setDimMinFotoFace(long dimMinFotoFace)
	{
		this.dimMinFotoFace = dimMinFotoFace;
	}

	public long getId_faceDetectionMethod()
	{
		return id_faceDetectionMethod;
	}

	public void setId_faceDetectionMethod(long id_faceDetectionMethod)
	{
		// Clearing the cache makes getFaceDetectionMethod reload the method for the new id.
		this.id_faceDetectionMethod = id_faceDetectionMethod;
		setFaceDetectionMethod(null);
	}


	public void setFaceDetectionMethod(FaceDetectionMethod faceDetectionMethod)
	{
		this.faceDetectionMethod = faceDetectionMethod;
	}

	public FaceDetectionMethod getFaceDetectionMethod()
	{
		faceDetectionMethod = (FaceDetectionMethod)getSecondaryObject(faceDetectionMethod, FaceDetectionMethod.class, this.getId_faceDetectionMethod());
		return faceDetectionMethod;
	}

/**
 * Parallel indexing of the same directory as indexFotoNonMt. Each directory entry becomes an
 * IndexFotoCallable that shares one Foto bean and this point. All futures are waited on before the
 * summary message is built.
 */
public ResParm indexFoto(long l_id_user, String TAG_THREAD_MSG)
{
	ResParm rp=new ResParm();
	boolean debug=false;
	Timer timer=new Timer();
	timer.start();

	int nuovefoto=0;
	int fotoErrate=0;
	int nuoviVideo=0;
	int totFoto=0;
	StringBuffer errMsg=new StringBuffer();
	
	int maxNumberOfThread = getParm("MAX_NUMBER_OF_THREAD_INDEXING_SCALING").getNumeroInt();
	// Values of 1 or less, including an unset 0, become 10; for example 4 stays 4.
	if (maxNumberOfThread<=1) maxNumberOfThread =10;

	int i=0;
	if (getId_evento()==0 || getId_puntoFoto()==0)
	{
		rp.setMsg("Indicizzazione foto: Bean gara o punto foto non caricato");
		rp.setStatus(false);
		handleDebug("Indicizzazione foto: Bean gara o punto foto non caricato",2);
		return rp;
	}
	else
	{
		try
		{
			StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "...index foto "+getDescrizioneCompleta()+"max thread: "+maxNumberOfThread+" ...");
			if (debug) System.out.println(TAG_THREAD_MSG+"Attenzione! Thread INDEX FOTO (PELLICOLA) punto foto "+getDescrizioneCompleta()+": in esecuzione!!! max thread: "+maxNumberOfThread);

			String dirFoto = getParm("PATHFOTO_FACE").getTesto()+ getEvento().getPathEvento()+getPathRelativoFoto();
			File dir= new File(dirFoto);
			if (new File(dirFoto).exists())
			{
				File fotos[] = dir.listFiles();
				Foto foto=new Foto(getApFull());
				Foto currentFoto=new Foto(getApFull());
				File theFoto=null;
				String l_nomeFoto ="";
				try
				{
					// A new fixed pool is created on every call and shut down once all its tasks
					// have been waited on.
					ExecutorService pool = Executors.newFixedThreadPool(maxNumberOfThread);
					Vectumerator<Future<ResParm>> vecF = new Vectumerator<>();

					for (i=0;i<fotos.length;i++)
					{
						theFoto=(File)fotos[i];

						l_nomeFoto = theFoto.getName();
						// Status is written only when i is 0, 20, 40 and so on, to limit message
						// updates on large folders.
						if (i%20 ==0) StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "...index foto - "+getDescrizioneCompleta()+" max thread: "+maxNumberOfThread+": "+l_nomeFoto+" - "+(i+1)+" su "+(fotos.length+1)+" eta: "+timer.getEta(fotos.length+1,i+1));
						// Every directory entry is submitted; no extension check is done in this
						// loop.
						IndexFotoCallable cfp = new IndexFotoCallable(foto,this,theFoto,l_id_user);
						vecF.add(pool.submit(cfp));
					}

					for (int j=0;j<vecF.getTotNumberOfRecords();j++)
					{
						// nextElement is called once per index j, so the futures are read in
						// submit order.
						Future<ResParm> currentFuture = vecF.nextElement();
						try
						{
							// Every future is waited on with get(), so the loop ends only after
							// each task has finished; a message is shown every 20 results.
							ResParm currentRes = currentFuture.get();
							if (j%20 ==0) StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "Risultati "+getDescrizioneCompleta()+" max thread: "+maxNumberOfThread+" - index foto "+j+" indicizzazioni su "+vecF.getTotNumberOfRecords()+"---> "+currentRes.getMsg()+" "+timer.getEta(vecF.getTotNumberOfRecords(),j+1));
						}
				        catch (Exception ex)
				        {
				        	// A failed task is printed and the loop goes on to the next future.
				        	ex.printStackTrace();
				        }
					}
					// shutdown() stops new submissions; every task has already been waited on
					// above.
					pool.shutdown();
				}
				catch (Exception e)
				{
					handleDebug(e);
					errMsg.append("\nIndicizzazione fallita sul file "+theFoto.getName()+"<br>"+e.getMessage());
				}
				rp.setMsg("Indicizzazione completata.<br>Numero foto indicizzate:"+totFoto+"<br>numero di foto nuove indicizzate: "+nuovefoto+" video: "+nuoviVideo+"<br>numero di foto ERRATE: "+fotoErrate+"<br>timestamp ultima foto: "+currentFoto.getTempo()+"<br> - Errori rilevati:  "+errMsg.toString());
				rp.setStatus(true);
			}
			else
			{
				rp.setMsg("Errore! Percorso foto errato: "+dirFoto);
				rp.setStatus(false);
			}
		}
		catch (Exception e)
		{
			rp.setMsg("ERRORE!! "+e.getMessage());
			rp.setStatus(false);
		}
	}
	timer.stop();
	if (debug) System.out.println(TAG_THREAD_MSG+" indicizzazione foto "+getDescrizioneCompleta()+" completata. Durata: "+timer.getDurataHourMin());

	return rp;
}


	public long getFlgStatoScoring()
	{
		return flgStatoScoring;
	}

	public void setFlgStatoScoring(long flgNoScoring1)
	{
		this.flgStatoScoring = flgNoScoring1;
	}
	
	public static final String getStatoScoring(long l_flgStatoScoring)
	{
		// The code is cast to int for the switch. Unknown codes, for example 3, give "??".
		switch ((int)l_flgStatoScoring)
        {
	        case (int)STATO_SCORING_ESCLUDI_M1: return "Escluso";
	        case (int)STATO_SCORING_DA_ELAB_0: 	return "Da Elaborare";
	        case (int)STATO_SCORING_FASE1_ELAB: return "Fase 1 in corso";
	        case (int)STATO_SCORING_FASE2_ELAB: return "Fase 2 in corso";
	        case (int)STATO_SCORING_FASE1: return "Fase 1 ok";
	        case (int)STATO_SCORING_FASE2: return "Fase 2 ok";
	        default: return "??";
        }
	}

	public final String getStatoScoring()
	{
		return getStatoScoring(getFlgStatoScoring());
	}

	@Deprecated
	public String getLastFotoFileScore1()
	{
		// Null becomes "" and stored values are trimmed.
		return lastFotoFileScore1==null ? "" : lastFotoFileScore1.trim();
	}

	@Deprecated
	public void setLastFotoFileScore1(String lastFotoFileScore1)
	{
		this.lastFotoFileScore1 = lastFotoFileScore1;
	}

	/**
	 * -1 marks "no point loaded"; otherwise Foto counts the rows, passing false.
	 */
	public long getTotFoto()
	{
		if (getId_puntoFoto()==0)
			return -1;
		else
			return new Foto(getApFull()).getTotFotoByPuntofoto(getId_puntoFoto(),false);
	}

	/**
	 * Counts .jpg files under getPathCompletoFoto, which can differ from the PATHFOTO_FACE
	 * directory used by indexFoto.
	 */
	public long getTotJpgFiles()
	{
		if (getId_puntoFoto()==0)
			return -1;
		else
			return countJpgFiles(getPathCompletoFoto());
	}

	/**
	 * Inline, single-threaded indexing thread, with the same per-file logic as indexFotoNonMt but
	 * without setting the last user. The constructor starts it only when threadPuntoFoto is clear.
	 */
	class ThreadIndexFotoOld extends Thread
	{
		private PuntoFoto puntoFoto;

		public ThreadIndexFotoOld(PuntoFoto l_pf)
		{
			puntoFoto=l_pf;
			if (!isThreadAttivo())
			{
				// The flag is set before start, so a start request made while this thread runs is
				// refused.
				threadPuntoFoto=true;
				this.start();
			}
			// se il thread è in esecuzione non entra nel run
		}

		public void run()
		{
			boolean debug=false;
			// All progress for this thread is written under this tag, and the tag is deleted when
			// run ends.
			String TAG_THREAD_MSG="INDEX FOTO";
			Timer timer=new Timer();
			timer.start();

			ResParm rp=new ResParm(true);
			StringBuffer err=new StringBuffer();
			StringBuilder sb = new StringBuilder();
			int i=0;
			// With no event loaded it skips the work but still runs the closing steps, so the flag
			// is cleared.
			if (puntoFoto.getId_evento()==0)
			{
				rp.setMsg("Indicizzazione foto: Bean evento non caricato");
				rp.setStatus(false);
				handleDebug("Indicizzazione foto: Bean evento non caricato",2);
			}
			else
			{
				try
				{
					StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "...index foto "+puntoFoto.getDescrizioneCompleta()+" ...");
					if (debug) System.out.println(TAG_THREAD_MSG+"Attenzione! Thread INDEX FOTO (PELLICOLA) punto foto "+puntoFoto.getDescrizioneCompleta()+" in esecuzione!!! ");

					int nuovefoto=0;
					int nuoviVideo=0;
					int fotoErrate=0;
					int totFoto=0;
					StringBuffer errMsg=new StringBuffer();
					String dirFoto = puntoFoto.getParm("PATHFOTO_FACE").getTesto()+puntoFoto.getEvento().getPathEvento()+puntoFoto.getPathRelativoFoto();
					File dir= new File(dirFoto);
					// No existence check here: a missing directory gives a null array, and the
					// resulting exception ends up in one of the catches.
					File fotos[] = dir.listFiles();
					Foto foto=new Foto(getApFull());
					Foto currentFoto=new Foto(getApFull());
					File theFoto=null;
					sb = new StringBuilder();
					String l_nomeFoto="";
					String l_nomeFotoMd5="";
					String l_md5="";
					String l_pettorali="";
					try
					{
						for (i=0;i<fotos.length;i++)
						{
							theFoto=(File)fotos[i];
							l_nomeFoto = theFoto.getName();
							StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "...index foto - "+l_nomeFoto+" - "+puntoFoto.getDescrizioneCompleta()+" - "+(i+1)+" su "+(fotos.length+1));
							if (theFoto.getName().toLowerCase().endsWith(".jpg") && theFoto.getName().toLowerCase().indexOf(".mp4")<0)
							{
								// Same split rule as indexFotoNonMt: more than 16 characters and
								// exactly three "-" tokens.
								if (l_nomeFoto.length()>16)
								{
									StringTokenizer st=new StringTokenizer(l_nomeFoto,"-");
									if (st.countToken()==3)
									{
										l_nomeFotoMd5 = l_nomeFoto;
										l_nomeFoto =st.getToken(0);
										l_md5=st.getToken(1);
										l_pettorali=st.getToken(2).replace(".jpg","");
									}
								}
								else
								{
									l_nomeFotoMd5 = "";
									l_md5="";
									l_pettorali="";
								}
								totFoto++;

								foto.findByFilenamePuntoFoto(l_nomeFoto, puntoFoto.getId_puntoFoto());
								if (foto.getDBState()==0)
								{
									nuovefoto++;
									foto.setId_evento(puntoFoto.getId_evento());
									foto.setId_puntoFoto(puntoFoto.getId_puntoFoto());
									foto.setFileName(l_nomeFoto);
									foto.setMd5(l_md5);
									foto.setFileNameMd5(l_nomeFotoMd5);
									if (!l_pettorali.isEmpty()) foto.setPettorali(l_pettorali);

									File jpegFile = new File(theFoto.getCanonicalPath());
									Metadata metadata = JpegMetadataReader.readMetadata(jpegFile);
									ExifSubIFDDirectory exifSubIFDDirectory = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
									if (exifSubIFDDirectory.containsTag(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL))
									{
										Date theDate = exifSubIFDDirectory.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
										foto.setTempo(new Time(theDate.getTime()));
									}
									else
									{
										fotoErrate++;
										errMsg.append("<br>Attenzione "+theFoto.getName()+": impossibile determinare il tag data creazione!");
									}
									rp=foto.save();
									if (!rp.getStatus())
									{
										errMsg.append("<br>Salvataggio fallito:"+rp.getMsg()+" foto:"+foto.getFileName());
										fotoErrate++;
									}
								}
								// Cloned for every .jpg so the final message can show the time of
								// the last one.
								currentFoto=(Foto)foto.clone();
							}
							else if (theFoto.getName().toLowerCase().endsWith(".mp4"))
							{
								try
								{
									boolean creaJpg  = false;
									l_nomeFotoMd5 = "";
									l_md5="";
									l_pettorali="";

									totFoto++;

									foto.findByFilenamePuntoFoto(l_nomeFoto, puntoFoto.getId_puntoFoto());
									if (foto.getDBState()==0)
									{
										nuoviVideo++;
										creaJpg = true;

										foto.setId_evento(puntoFoto.getId_evento());
										foto.setId_puntoFoto(puntoFoto.getId_puntoFoto());
										foto.setFileName(l_nomeFoto);
										foto.setFlgVideo(1);

										foto.setMd5(l_md5);
										foto.setFileNameMd5(l_nomeFotoMd5);
										if (!l_pettorali.isEmpty()) foto.setPettorali(l_pettorali);

										sb = new StringBuilder("inizio estrazione..");
										//L'ultimo intero passato alla funzione indica il numero di frame da estrarre dal video
										LinkedHashSet<String> frames = ManageVideoJ.extractNFrames(dirFoto + DBAdapter.SEPARATOR + l_nomeFoto, dirFoto + Foto.DIR_MP4_JPG, l_nomeFoto, 4);
										sb = new StringBuilder("andata bene: " + frames.toString());
										String[] source = frames.toArray(new String[0]);
										String brandFileName = foto.getEvento().getImgWmSlomoFilename();
										ImageConverter.creaGifAnimato(dirFoto + Foto.DIR_MP4_JPG + l_nomeFoto + ".gif", source, 640, 1000, true, brandFileName);
										rp=foto.save();
										if (!rp.getStatus())
										{
											errMsg.append("<br>Salvataggio fallito:"+rp.getMsg()+" video:"+foto.getFileName()+" "+sb.toString());
											fotoErrate++;
										}
									}

									currentFoto=(Foto)foto.clone();
								}
								catch (Exception e)
								{
									e.printStackTrace();
									errMsg.append("<br>ECCEZIONE! Salvataggio fallito:"+rp.getMsg()+" video:"+foto.getFileName()+" "+sb.toString());
									fotoErrate++;
								}
							}
							else
							{
								handleDebug("File non jpg:"+theFoto.getName(),1);
							}
						}
					}
					catch (Exception e)
					{
						handleDebug(e);
						errMsg.append("\nIndicizzazione fallita sul file "+theFoto.getName()+"<br>"+e.getMessage());
					}
					rp.setMsg("Indicizzazione completata.<br>Numero foto indicizzate:"+totFoto+"<br>numero di foto nuove indicizzate: "+nuovefoto+" video: "+nuoviVideo+"<br>numero di foto ERRATE: "+fotoErrate+"<br>timestamp ultima foto: "+currentFoto.getTempo()+"<br> - Errori rilevati: "+errMsg.toString());
					rp.setStatus(true);
				}
				catch (Exception e)
				{
					// Outer failures only go into err, which is not shown; rp keeps its earlier
					// value.
					err.append("ERRORE!! "+e.getMessage());
					err.append("\n");
				}
			}
			timer.stop();
			// Duration and result go to stdout and, below, to the status message.
			System.out.println(TAG_THREAD_MSG+" DURATA: "+timer.getDurata()+" "+rp.getMsg());
			StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "Index foto concluso: DURATA: "+timer.getDurata()+"\n"+"Risultato: "+rp.getMsg());
			// The 1 second pause leaves the final message readable before the tag is removed.
			try { sleep(1000); }
			catch (Exception e) {}
			StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
			// Cleared last, so a new run can start only after the message is gone.
			threadPuntoFoto=false;
		}
	}


	/**
	 * Background runner for indexFoto. The constructor sets threadPuntoFoto and starts the thread
	 * only when the flag is clear, and run clears the flag at its end.
	 */
	class ThreadIndexFoto extends Thread
	{
		private PuntoFoto puntoFoto;
		private long id_users;

		/**
		 * id_users is stored before start so run can pass it to indexFoto.
		 */
		public ThreadIndexFoto(PuntoFoto l_pf,long l_id_users)
		{
			puntoFoto=l_pf;
			id_users=l_id_users;
			if (!isThreadAttivo())
			{
				threadPuntoFoto=true;
				this.start();
			}
			// se il thread è in esecuzione non entra nel run
		}

		public void run()
		{
			String TAG_THREAD_MSG="INDEX PUNTO FOTO";
			Timer timer=new Timer();
			timer.start();

			ResParm rp=new ResParm(true);
			// A missing event leaves a failure result, and the closing steps still run.
			if (puntoFoto.getId_evento()==0)
			{
				rp.setMsg("Indicizzazione foto: Bean evento non caricato");
				rp.setStatus(false);
				handleDebug("Indicizzazione foto: Bean evento non caricato",2);
			}
			else
			{
				// All work, including the id checks and the thread pool, happens in indexFoto.
				rp=puntoFoto.indexFoto(id_users,TAG_THREAD_MSG);
			}
			timer.stop();
			System.out.println(TAG_THREAD_MSG+" DURATA: "+timer.getDurata()+" "+rp.getMsg());
			// The result message stays under the tag for about a second and is then deleted.
			StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "Index foto concluso: DURATA: "+timer.getDurata()+"\n"+"Risultato: "+rp.getMsg());

			try { sleep(1000); }
			catch (Exception e) {}
			StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
			// Only cleared here, so threadPuntoFoto stays true for the whole run, pause included.
			threadPuntoFoto=false;
		}

	}


	/**
	 * Background face detection over the stored Foto rows of a point. It uses its own flag
	 * threadPuntoFotoFace, so it can run at the same time as photo indexing.
	 */
	class ThreadIndexFaceFoto extends Thread
	{
		private PuntoFoto puntoFoto;

		public ThreadIndexFaceFoto(PuntoFoto l_pf)
		{
			puntoFoto=l_pf;
			if (!isThreadFaceAttivo())
			{
				threadPuntoFotoFace=true;
				this.start();
			}
			// se il thread è in esecuzione non entra nel run
		}

		public void run()
		{
			boolean debug=false;
			String TAG_THREAD_MSG="INDEX FACE PF";
			Timer timer=new Timer();
			timer.start();

			ResParm rp=new ResParm(true);
			StringBuffer err=new StringBuffer();
			int i=0;
			
			// Same pool-size rule as indexFoto: values of 1 or less become 10.
			int maxNumberOfThread = getParm("MAX_NUMBER_OF_THREAD_INDEXING_SCALING").getNumeroInt();
			if (maxNumberOfThread<=1) maxNumberOfThread =10;
			
			if (puntoFoto.getId_evento()==0)
			{
				rp.setMsg("Indicizzazione foto: Bean evento non caricato");
				rp.setStatus(false);
				handleDebug("Indicizzazione foto: Bean evento non caricato",2);
			}
			else
			{
				// Number detection is turned on only when the event flag equals 1.
				boolean detectNumbers=puntoFoto.getEvento().getFlgDetectNumbers()==1?true:false;
				
				try
				{
					StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "...index FACE foto "+puntoFoto.getDescrizioneCompleta()+" ...");
					if (debug) System.out.println(TAG_THREAD_MSG+"Attenzione! Thread INDEX FACE FOTO (faccina) punto foto "+puntoFoto.getDescrizioneCompleta()+" in esecuzione!!! ");
					// cerco le foto del punto foto
					StringBuffer errMsg=new StringBuffer();
					Foto foto=new Foto(getApFull());
					// Works from the database rows of this point, not from the directory, so files
					// must be indexed before they can be face-indexed.
					Vectumerator<Foto> vec=foto.findByPuntofoto(puntoFoto.getId_puntoFoto());
					
					Foto row=new Foto();
					ExecutorService pool = Executors.newFixedThreadPool(maxNumberOfThread);
					Vectumerator<Future<ResParm>> vecF = new Vectumerator<Future<ResParm>>();
					while (vec.hasMoreElements())
					{
						row=(Foto)vec.nextElement();
						i++;
						
						// Only rows with zero faces get a task; rows that already have faces are
						// skipped. Both kinds are counted in i.
						if (row.getNumOfFaces()==0)
						{
							IndexFotoFaceCallable ifc= new IndexFotoFaceCallable(row,detectNumbers,false);
							vecF.add(pool.submit(ifc));
							// i is incremented before this check, so messages appear at rows 20,
							// 40 and so on.
							if (i%20 ==0) StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "max thread: "+maxNumberOfThread+" - SUBMIT ...index face foto - "+row.getFileName()+" - "+puntoFoto.getDescrizioneCompleta()+" - "+(i+1)+" su "+vec.getTotNumberOfRecords()+" eta: "+timer.getEta(vec.getTotNumberOfRecords(),i+1));
						}
						else
						{
							if (i%20 ==0) StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "max thread: "+maxNumberOfThread+" - SKIP ...index face foto - "+row.getFileName()+" - "+puntoFoto.getDescrizioneCompleta()+" - "+(i+1)+" su "+vec.getTotNumberOfRecords()+" eta: "+timer.getEta(vec.getTotNumberOfRecords(),i+1));
						}
					}
					
					// Waiting for task to complete
					for (int j=0;j<vecF.getTotNumberOfRecords();j++)
					{
						Future<ResParm> currentFuture = vecF.nextElement();
						// get blocks until the task ends. rp is replaced by each result, and
						// failed results add their error text to errMsg.
						rp=currentFuture.get();
						
						if (!rp.getStatus()) errMsg.append(rp.getErrMsg()+"\n");
				        // A second get on a completed future returns the same result without
				        // waiting again.
				        System.out.println(currentFuture.get().getMsg()+ " ended");
				        if (j%20 ==0) StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "max thread: "+ maxNumberOfThread+" - face detected on foto "+j+" su "+vec.getTotNumberOfRecords()+" eta: "+timer.getEta(vecF.getTotNumberOfRecords(),j+1));
					}
				
					// The count is i, so it includes skipped rows; for example 100 rows with 30
					// skipped still report 100.
					rp.setMsg("Indicizzazione completata.<br>Numero foto indicizzate:"+i+"<br> - Errori rilevati: "+errMsg.toString());
					rp.setStatus(true);
					
					// Reached only after every future has been read, so no task is still pending
					// at shutdown.
					pool.shutdown();
				}
				catch (Exception e)
				{
					err.append("ERRORE!! "+e.getMessage());
					err.append("\n");
				}
			}
			timer.stop();
			System.out.println(TAG_THREAD_MSG+" DURATA: "+timer.getDurata()+" "+rp.getMsg());
			StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "Index face foto concluso: DURATA: "+timer.getDurata()+"\n"+"Risultato: "+rp.getMsg());
			
			// This thread pauses 10 seconds before removing its message, longer than the 1 second
			// of the photo threads.
			try { sleep(10000); }
			catch (Exception e) { e.printStackTrace(); }
			StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
			// Cleared last, after the message is gone, so startIndexFace is refused for the whole
			// run.
			threadPuntoFotoFace=false;
		}
	}
}
