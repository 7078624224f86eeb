package it.quamezo.face;
import it.quamezo.common.StatusMsg;
import it.quamezo.db.AddImgInterface;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.db.WcString;
import it.quamezo.dm.FaceDetectionMethod;
import it.quamezo.face.scoring.SmartFaceScoringQueue;
import it.quamezo.util.FileWr;
import it.quamezo.util.StringTokenizer;
import it.quamezo.util.Vectumerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Serializable;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeSet;

public class Evento extends _FaceAdapter implements Serializable, AddImgInterface {

	private String descrizioneEvento;
	private long margineFotoDx;
	private long margineFotoSx;
	private long margineFotoTop;
	private long margineFotoBottom;
	private long dimMinFotoFaceEvento;
	private long frImageWidth;
	private long flgDetectNumbers;
	private long id_faceRecognizer;
	private FaceRecognizer faceRecognizer;
	private double detectFaceConfidentThresold;
	private double scoreThresold;
	public static boolean threadCreaPuntiFoto = false;
	public static boolean threadIndicizzaPuntiFoto = false;

	private String pathEvento;
	private Date dataEventoFine;
	private String fileNameExport;
	private TreeSet<String> pettoraliTS;
	private FaceDetectionMethod faceDetectionMethodEvento;
	private long id_faceDetectionMethodEvento;
	private long numFotoNoScore;
	public static boolean threadEventoScoring = false;
	public static boolean threadEventoScoringSTOP = false;
	public static boolean threadGaraFace = false;

	public Vectumerator<Evento> findByCR(EventoCR CR, int pageNumber, int pageRows) {
		String		s_Sql_Find ="select A.* from EVENTO AS A";
		String		s_Sql_Order =" order by A.dataEvento desc";
		PreparedStatement stmt;
		WcString wc = new WcString(); 
		ArrayList<String> likeParams = new ArrayList<>();
		int numData;

		if ( CR.getId_evento() > 0) {
			wc.addWc("A.id_evento=" + CR.getId_evento());
		} else {
			if ( !CR.getSearchTxt().trim().isEmpty()) {
				// Every word must occur in the description: one LIKE per token, joined with "and".
				// "red run" becomes two conditions, %red% and %run%.
				StringTokenizer st = new StringTokenizer(CR.getSearchTxt().trim(), " ");
				StringBuffer txt = new StringBuffer("(");
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					txt.append("(A.descrizioneEvento like ?)");
					likeParams.add("%" + token + "%");
					if ( st.hasMoreTokens()) {
						txt.append(" and ");
					}
				}
				txt.append(")");
				wc.addWc(txt.toString());
			}
			if ( !CR.getDescrizione().isEmpty()) {
				wc.addWc("A.descrizione like ?");
				likeParams.add("%" + CR.getDescrizione() + "%");
			}

			if ( CR.getAnno() > 0) {
				wc.addWc("A.dataEvento>=?");
				// The year filter is a closed range from the first to the last day of that year,
				// two placeholders bound in that order.
				wc.addWc("A.dataEvento<=?");
			}
			if ( CR.getDataDa() != null) {
				// Both columns get the same date, so the from-date is bound twice; an event
				// matches when it starts or ends on or after it.
				wc.addWc("(A.dataEvento>=? or A.dataEventoFine>=?)");
			}
			if ( CR.getDataA() != null) {
				wc.addWc("(A.dataEvento<=? or A.dataEventoFine<=?)");
			}
		}
		try {
			stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
			numData = 1;
			// text search parameters come first, in the order they were added to the where clause
			for (String likeParam : likeParams) {
				stmt.setString(numData, likeParam);
				numData++;
			}
			// With an id only the id condition is in the where clause, so no date is bound here;
			// the LIKE list is also empty in that case.
			if ( CR.getId_evento() == 0 ) {
				if ( CR.getAnno() > 0) {
					stmt.setDate(numData, DBAdapter.getFirstOfYear((int)CR.getAnno()));
					numData++;
					stmt.setDate(numData, DBAdapter.getLastOfYear((int)CR.getAnno()));
					numData++;
				}
				if ( CR.getDataDa() != null) {
					stmt.setDate(numData, CR.getDataDa());
					numData++;
					stmt.setDate(numData, CR.getDataDa());
					numData++;
				}
				if ( CR.getDataA() != null) {
					stmt.setDate(numData, CR.getDataA());
					numData++;
					stmt.setDate(numData, CR.getDataA());
					numData++;
				}
			}
			return findRows(stmt, pageNumber, pageRows);
		} catch (SQLException e) {
			handleDebug( e);
			return AB_EMPTY_VECTUMERATOR;
		}
	}

	
	public String getDescrizioneEvento() {
		return descrizioneEvento == null ? "" : descrizioneEvento.trim();
	}


	public String getImgWmSlomoFilename() {
		return getDocBase() + getPathImg() + getImgFileName(6);
	}

	public String getPathImg() {
		return "img/gare/";
	}	

	public Date getDataEventoFine()
	{
		return dataEventoFine;
	}

	public void setDataEventoFine(Date dataEventoFine)
	{
		this.dataEventoFine = dataEventoFine;
	}


	public final ResParm startDetectFaceFoto() {
		ResParm rp;

		// The guard rests on a static flag shared by every Evento, so only one such thread runs
		// per JVM; the flag itself is set elsewhere.
		if ( !isThreadGaraFace()) {
			new ThreadDetectFaceFoto(this);
			rp = new ResParm(true, "Thread Index Face EVENTO  avviato");
		} else {
			rp = new ResParm(false, "ATTENZIONE!! Thread foto face sulla gara  gia' in esecuzione!!!");
		}
		return rp;
	}
		
	public static boolean isThreadGaraFace() {
		return threadGaraFace;
	}

	public final ResParm startCreaPuntiFoto(Evento l_evento, boolean l_indicizza, long l_id_users) {
		ResParm rp;

		// The check and the thread start are separate steps with no lock, so two calls at the same
		// moment could both pass.
		if ( !isThreadCreaPuntiFotoAttivo()) {
			new ThreadCreaPuntiFoto(l_evento, l_indicizza, l_id_users);
			rp = new ResParm(true, "Thread Creazione Punti foto avviato");
		} else {
			rp = new ResParm(false, "ATTENZIONE!! Thread in esecuzione!!!");
		}
		return rp;
	}

	public static boolean isThreadCreaPuntiFotoAttivo() {
		return threadCreaPuntiFoto;
	}

	public static boolean isThreadIndicizzaPuntiFotoAttivo() {
		return threadIndicizzaPuntiFoto;
	}

	public String getPathEvento() {
		return pathEvento == null ? "" : pathEvento.trim();
	}

	public void setPathEvento(String pathEvento) {
		this.pathEvento = pathEvento;
	}
	
	
	public Vectumerator<PuntoFoto> getPuntiFoto(int pageNumber, int pageRows) {
		return new PuntoFoto(getApFull()).findPuntiFotoByEventoTipoIdx(getId_evento(), -1, pageNumber, pageRows);
	}

	public ResParm addPuntoFoto(PuntoFoto ab) {
		PuntoFoto bean = new PuntoFoto(getApFull());
		if ( ab.getId_puntoFoto() == 0) {
			ab.setDBState(0);
		} else {
			bean.findByPrimaryKey(ab.getId_puntoFoto());
			if ( bean != null ) 
				ab.setDBState(bean.getDBState());
		}
		ab.setId_evento(getId_evento());
		return ab.save();
	}

	public ResParm delPuntoFoto(long l_id) {
		PuntoFoto bean = new PuntoFoto(getApFull());
		bean.findByPrimaryKey(l_id);
		return bean.delete();
	}
	
	
	public String getFileNameExport() {
		return fileNameExport == null ? "" : fileNameExport.trim();
	}
	public void setFileNameExport(String fileName) {
		this.fileNameExport = fileName;
	}

	
	public ResParm exportFileIdx(String fileName) {
		int numTot = 0;
		int numRec = 0;
		String sep = ";";

		// Any existing file is deleted first, so the export always starts empty.
		new File(fileName).delete();

		FileWr outFile = new FileWr(fileName, false);
		String temp2 = System.getProperty("line.separator");
		if ( temp2.equals("\n"))
			temp2 = "\n";
		ResParm rp = new ResParm(false, "Errore in export: " + fileName + "<br>");
		try {
			outFile.writeLine("filename;md5;pettorali;labels");
			FotoCR CR = new FotoCR();
			CR.setId_evento(getId_evento());
			Vectumerator<Foto> vec = new Foto(getApFull()).findByCR(CR, 0, 0);
			StringBuilder temp = new StringBuilder();
			while (vec.hasMoreElements()) {
				Foto currentFoto = (Foto) vec.nextElement();
				// Only photos that have bib numbers or labels are written; numTot counts every
				// photo, numRec only those written.
				if ( !currentFoto.getPettorali().isEmpty() || !currentFoto.getLabels().isEmpty()) {
					temp.append(currentFoto.getFileName());
					temp.append(sep);
					temp.append(currentFoto.getMd5());
					temp.append(sep);
					temp.append(currentFoto.getPettorali());
					temp.append(sep);
					temp.append(currentFoto.getLabels());
					outFile.writeLine(temp.toString());
					temp = new StringBuilder();
					numRec++;
				}
				numTot++;
				// Progress goes to the console: a counter line every 100 photos and a dot every 10
				// in between.
				if ( numTot % 100 == 0)
					System.out.println((numTot + "/" + vec.getTotNumberOfRecords()) + " ("+ numRec + ")");
				else if ( numTot % 10 == 0)
					System.out.print(".");
			}
			outFile.closeFile();
			rp.setStatus(true);
			rp.setMsg("Generazione file export avvenuta con successo.<br>" + " n. foto esportate: " + numRec) ;
		} catch (Exception e ) {
			handleDebug( e);
			rp.setException(e);
			rp.setStatus(false);
		}
		return rp;
	}

	
	public String getImpCsvFileName() {
		return getDocBase() + "csv/" + getId_evento() + ".csv";
	}
	
	

	public ResParm indexFotoByCsv( String l_fileName, String TAG_THREAD_MSG) {

		StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "...index foto by csv ..."  );
		boolean debug = false;
		ResParm rp = new ResParm();
		int se1 = 10;
		int se2 = 100;
		int i = 0;
		int nrighe = 0;
		int fotoTrovate = 0;
		int fotoNonTrovate = 0;
		
		if (debug)
			System.out.println("indexFotoByCsv: start: filename; " + l_fileName);


		StringBuffer s = new StringBuffer();
		
        if (getId_evento() == 0) {
        	rp.setMsg("Indicizzazione foto: Bean gara non caricato");
        	rp.setStatus(false);
			handleDebug("Indicizzazione foto: Bean gara non caricato", 2);
			return rp;
        }
        
		BufferedReader reader = null;
		Foto foto = new Foto(getApFull());
		try {
			reader = new BufferedReader(new FileReader(l_fileName));
			if ( reader != null) {
				String currentLine = reader.readLine();
				// The header line sets which column holds the bib numbers; a file with no header
				// line at all fails here, and the error ends up in the returned message.
				String[] intestazione = currentLine.split(";");
				
				int colPettorali = 1;
				
				// with three header columns the bib numbers are in the third one
				if (intestazione.length == 3)
					colPettorali = 2;
				
				while ((currentLine = reader.readLine()) != null) {
					nrighe++;
					
					if (debug)
						System.out.println("indexFotoByCsv: currentline: " + currentLine);

					String[] row = currentLine.split(";");
					String nomeFoto = row[0];
					// A row with fewer columns than the chosen index throws, stopping the whole
					// import; rows already processed stay saved.
					String pettorali = row[colPettorali];
					
					if (debug)
						System.out.println("indexFotoByCsv: pettorali " + nomeFoto + "  - " + pettorali);

					foto.findByFilenameEvento(nomeFoto, getId_evento());
					// State 1 is what counts as a found photo; any other state is counted as not
					// found and skipped.
					if (foto.getDBState() == 1) {
						fotoTrovate++;
						
						// Double quotes around the bib list are stripped before it is stored.
						pettorali = pettorali.replace("\"", "");
						
						if (debug)
							System.out.println("indexFotoByCsv: pettorali con replace" + nomeFoto + " - " + pettorali);
						
						Foto.syncAggiornaPettorale_2( foto, pettorali );						
					}else {
						fotoNonTrovate++;
					}
					
					StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, 
							"Index csv: n. riga:" + nrighe  + " foto trovate:" + fotoTrovate + " NON trovate:"+ fotoNonTrovate);
					i++;
					if (se1>0 && i % se1 == 0) {
					}
					if (se2>0 && i % se2 == 0) {
					}

				}
			}

		} catch (Exception e) {
			rp.setStatus(false);
			rp.appendMsg("-------------------\nECCEZIONE !!!\n");
			rp.appendMsg(e.getMessage());
			rp.appendMsg(" \n Numero righe importate: " + nrighe);
			rp.appendMsg(" \nFoto Trovate: " + fotoTrovate + " foto Non trovate: " + fotoNonTrovate);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
			// Status starts true, so the summary replaces the message only when no exception was
			// caught; otherwise the exception text stays.
			if (rp.getStatus())
				rp.setMsg(" Numero righe importate: " + nrighe + " \nFoto Trovate: " + fotoTrovate + " foto Non trovate: " + fotoNonTrovate);
		
			StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, 
					"Index csv: Numero righe importate: " + nrighe + " Foto Trovate: " + fotoTrovate + " foto Non trovate: " + fotoNonTrovate);
			// The progress message is written once more and then removed, so the tag is always
			// cleared at the end.
			StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
		return rp;
	}
	
	
	public boolean isImportFileExist() {
		String theFile = getImpCsvFileName();
		return isFileExist(theFile);
	}

	public final ResParm startIndicizzaPuntiFoto(Evento l_evento, long l_id_users) {
		ResParm rp;

		if ( !isThreadIndicizzaPuntiFotoAttivo()) {
			new ThreadIndicizzaPuntiFoto( l_evento, l_id_users);
			rp = new ResParm(true, "Thread Indicizza Punti foto avviato");
		} else {
			rp = new ResParm(false, "ATTENZIONE!! Thread in esecuzione!!!");
		}
		return rp;
	
	}	
	
	public String getPathEventoFace() {
		return getPathEvento() + "_FACES";
	}

	public ResParm calcolaQuantitaPettorali(FotoCR CR) {
		ResParm rp = new ResParm();
		try {
			if ( getId_evento() > 0) {
				CR.setFlgConPettorali(1);
				CR.setId_evento(getId_evento());
				Foto foto = new Foto(getApFull());
				Vectumerator<Foto> vec = foto.findByCR(CR, 0, 0);
				while (vec.hasMoreElements()) {
					Foto row = (Foto) vec.nextElement();
					StringTokenizer st = new StringTokenizer(row.getPettorali(), ",");
					while (st.hasMoreTokens()) {
						String pet = st.nextToken();
						// Bibs go into a sorted set, so duplicates across photos count once. The
						// set is never cleared, so calling this again on the same bean adds to
						// earlier results.
						if ( !pet.isEmpty() && !getPettoraliTS().contains(pet))
							getPettoraliTS().add(pet);
					}
				}
			}
			// With no event id the set stays empty, unless earlier calls filled it, and the method
			// reports zero without writing a file.
			if ( getPettoraliTS().size() == 0) {
				rp.setMsg("Numero pettorali trovati: 0");
				rp.setStatus(false);
			} else {
				// A timestamp in the file name keeps successive exports from overwriting each
				// other; the bare name is returned so the caller can build a link.
				String fileCsv = "pettorali_" + getNow().getTime() + ".csv";
				String filename = getDocBase() + getParm("PATH_TMP").getTesto() + fileCsv;
				new File(filename).delete();
				FileWr outFile = new FileWr(filename, "UTF-8", false);
				outFile.writeLine("Evento: " + getDescrizioneEvento());
				outFile.writeLine("\nTOT PETTORALI: " + getPettoraliTS().size());
				StringBuilder sb = new StringBuilder();
				int i = 0;
				// ten bib numbers per line
				for (String pett : getPettoraliTS()) {
					i++;
					sb.append(pett + ",");
					// With 23 bibs this gives two lines of ten and one of three, each entry ending
					// in a comma.
					if ( i % 10 == 0)
						sb.append("\n");
				}
				System.out.println("calcolaQuantitaPettorali " + i);
				outFile.writeLine("\n" + sb.toString());
				rp.setMsg("Numero pettorali trovati: " + getPettoraliTS().size());
				rp.setStatus(true);
				outFile.closeFile();
				rp.setReturnObj(fileCsv);
			}
		} catch (Exception e) {
			handleDebug( e);
			rp.setException(e);
			rp.setStatus(false);
		}
		return rp;
	}

	public TreeSet<String> getPettoraliTS() {
		if ( pettoraliTS == null)
			pettoraliTS = new TreeSet<>();
		return pettoraliTS;
	}

	public void setPettoraliTS(TreeSet<String> pettoraliTS) {
		this.pettoraliTS = pettoraliTS;
	}
	
	public long getMargineFotoDx() {
		return this.margineFotoDx;
	}

	public void setMargineFotoDx(long margineFotoDx) {
		this.margineFotoDx = margineFotoDx;
	}

	public long getMargineFotoSx() {
		return this.margineFotoSx;
	}

	public void setMargineFotoSx(long margineFotoSx) {
		this.margineFotoSx = margineFotoSx;
	}

	public long getMargineFotoTop() {
		return this.margineFotoTop;
	}

	public void setMargineFotoTop(long margineFotoTop) {
		this.margineFotoTop = margineFotoTop;
	}

	public long getMargineFotoBottom() {
		return this.margineFotoBottom;
	}

	public void setMargineFotoBottom(long margineFotoBottom) {
		this.margineFotoBottom = margineFotoBottom;
		// Changing this margin drops the cached recognizer, so the next getFaceRecognizer call
		// loads it again.
		setFaceRecognizer(null);
	}

	public long getDimMinFotoFaceEvento()
	{
		// A value of zero or less falls back to 25, the same value initFields sets.
		return dimMinFotoFaceEvento <= 0 ? 25 : dimMinFotoFaceEvento;
	}

	public void setDimMinFotoFaceEvento(long dimMinFotoFace)
	{
		this.dimMinFotoFaceEvento = dimMinFotoFace;
	}
	
	@Override
	protected void initFields() {
		super.initFields();
		// The processing flag is copied to its DB counterpart at init and after each successful
		// save, presumably so a later change can be compared against the stored value.
		setFlgProcessingDB(getFlgProcessing());
		setScoreThresoldSelfieSearch(0.2);
		setScoreThresoldSelfieSearch2(0.6);
		setId_faceDetectionMethodEvento(14L);
		setDimMinFotoFaceEvento(25L);
		setFrImageWidth(2560L);
		setDetectFaceConfidentThresold(0.7);
		setScoreThresold(0.6);
		setNumFotoNoScore(2L);
		setScoreSelfieTargetThresold(25L);
		setScoreSelfieNTarget(20L);
	}
	
	public long getFrImageWidth() {
		return frImageWidth<= 0 ? 2560L : frImageWidth;
	}
	public void setFrImageWidth(long frImageWidth) {
		this.frImageWidth = frImageWidth;
	}
	
	public long getFlgDetectNumbers() {
		return flgDetectNumbers;
	}
	public void setFlgDetectNumbers(long flgDetectNumbers) {
		this.flgDetectNumbers = flgDetectNumbers;
	}
	
	
	public long getId_faceRecognizer() {
		return id_faceRecognizer;
	}

	public void setId_faceRecognizer(long id_faceRecognizer) {
		this.id_faceRecognizer = id_faceRecognizer;
	}

	public FaceRecognizer getFaceRecognizer() {
		// The recognizer is reloaded through getSecondaryObject using the current id; setting it
		// to null forces a fresh load.
		faceRecognizer = (FaceRecognizer)getSecondaryObject( faceRecognizer, FaceRecognizer.class, getId_faceRecognizer()); 
		return faceRecognizer;
	}

	public void setFaceRecognizer(FaceRecognizer faceRecognizer) {
		this.faceRecognizer = faceRecognizer;
	}
	
	
	
	public FaceDetectionMethod getFaceDetectionMethodEvento() {
		faceDetectionMethodEvento = (FaceDetectionMethod)getSecondaryObject(faceDetectionMethodEvento, FaceDetectionMethod.class, getId_faceDetectionMethodEvento()); 
		return faceDetectionMethodEvento;
	}

	public long getId_faceDetectionMethodEvento() {
		// Zero or less means unset and falls back to method 14, the initFields default.
		return id_faceDetectionMethodEvento <=0 ? 14L : id_faceDetectionMethodEvento;
	}
	public void setFaceDetectionMethodEvento(FaceDetectionMethod faceDetectionMethod) {
		this.faceDetectionMethodEvento = faceDetectionMethod;
	}
	
	public void setId_faceDetectionMethodEvento(long id_faceDetectionMethod) {
		this.id_faceDetectionMethodEvento = id_faceDetectionMethod;
		// Changing the id discards the cached method object so it cannot go stale against the new
		// id.
		setFaceDetectionMethodEvento(null);
	}
	
	

	public double getDetectFaceConfidentThresold() {
		// Only values in (0, 0.99] are kept; anything else, 0 or 1.0 included, reads back as 0.7.
		return detectFaceConfidentThresold <=0 || detectFaceConfidentThresold > 0.99 ? 0.7 : detectFaceConfidentThresold ;
	}
	public void setDetectFaceConfidentThresold(double detectFaceConfidentThresold) {
		this.detectFaceConfidentThresold = detectFaceConfidentThresold;
	}
	

	public double getScoreThresold() {
		// Same range rule as the detection threshold: outside (0, 0.99] it reads back as 0.6.
		return scoreThresold <=0 || scoreThresold > 0.99 ? 0.6 : scoreThresold ;
	}
	public void setScoreThresold(double scoreThresold) {
		this.scoreThresold = scoreThresold;
	}

	@Override
	public ResParm save() {
		getFlgProcessingDB();
		// A path is only made up when none is set. Type 0 uses year and event id, for example
		// "2023/E_57/"; type 1 uses year and gara code. Other types keep an empty path.
		// getDataEvento must not be null here.
		if ( getPathEvento().isEmpty()) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(getDataEvento());
			if ( getFlgTipoEvento() == 0) {
				// For a new event the id may still be 0 at this point, giving a path such as
				// "2023/E_0/".
				setPathEvento ( cal.get(Calendar.YEAR) + "/E_" + getId_evento() + "/");
			} else if ( getFlgTipoEvento() == 1) {
				setPathEvento ( cal.get(Calendar.YEAR) + "/" + getCodeGara() + "/");
			}
		}
		
		ResParm rp = super.save();
		if (rp.getStatus()) {
		    setFlgProcessingDB(getFlgProcessing());
		}
		return rp;
		
	}

	public long getNumFotoNoScore() {
		// Zero or less falls back to 2.
		return numFotoNoScore <=0  ? 2L : numFotoNoScore;
	}

	public void setNumFotoNoScore(long numFotoNoScore) {
		this.numFotoNoScore = numFotoNoScore;
	}


	public static boolean isthreadEventoScoring() {
		return threadEventoScoring;
	}

	public final ResParm startEventoScoring(Evento l_evento, int fase) {
		ResParm rp;
		if ( !isthreadEventoScoring()) {
			new ThreadEventoScoring(l_evento, fase);
			rp = new ResParm(true, "Thread Evento Scoring avviato");
		} else {
			rp = new ResParm(false, "ATTENZIONE!! Thread in esecuzione!!!");
		}
		return rp;
	}
	
	public final ResParm stopScoring() {
		ResParm rp;
		
		if ( !isthreadEventoScoring()) {
			rp = new ResParm(false, "ATTENZIONE!! Thread NON in esecuzione!!!");
		} else {
			// Stopping sets the static stop flag and also tells the shared scoring queue, so both
			// the thread and the queue are asked to stop.
			threadEventoScoringSTOP = true;
			SmartFaceScoringQueue smartFaceScoringQueue = SmartFaceScoringQueue.getInstance(getApFull());
			smartFaceScoringQueue.setStopScoring(true);
			rp = new ResParm(true,"Stop Evento Scoring inviato!!!");
		}
		return rp;
	}

}
