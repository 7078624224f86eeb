/*
 * Stores one selfie of an event and matches it against the faces photographed at that event. It
 * loads and saves the SELFIE row through the inherited adapter and tracks progress in flgStatus (0
 * waiting, 1 in progress, 99 done). addCodaElaborazione sends the selfie and every target face of
 * its event to SelfieScoringQueue, waits on the returned futures, then writes status 99 and may
 * send a remote notification. getJsonResponseByEvento turns the stored scores into a short list of
 * matching photo file names, while startThreadUpdateElencoFotoScoring asks the remote scoring API
 * on a new thread and saves the names it returns in elencoFoto. getElencoFotoExt widens that list
 * to nearby shots from the same shooting point and caches the result in elencoFotoExt and
 * rangeExt; the static elaborazioniInCorso map is shared by every instance so that one scoring
 * thread runs per selfie id.
 */
package it.quamezo.face;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.quamezo.common.StatusMsg;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.db.WcString;
import it.quamezo.face.api.FaceRecognitionApi;
import it.quamezo.face.api.FaceRecognitionApiResult;
import it.quamezo.face.api.TrainingImage;
import it.quamezo.face.scoring.SelfieScoringQueue;
import it.quamezo.face.scoring.SmartFaceScoringQueue;
import it.quamezo.log.Log;
import it.quamezo.util.AsyncExecutor;
import it.quamezo.util.StringTokenizer;
import it.quamezo.util.Timer;
import it.quamezo.util.Vectumerator;

import java.io.File;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

/**
 * Besides mapping the SELFIE table, the class acts as a FaceScoreTarget: getId_fotoFace gives 0
 * and getFacePath gives the real image path, so a selfie can be scored where a face is expected.
 */
public class Selfie extends _FaceAdapter implements Serializable, FaceScoreTarget {
	private static final long serialVersionUID = 1725875013194L;
	/**
	 * Values stored in SELFIE.flgStatus; getStatus(long) turns any other value into "??".
	 */
	public static final long STATUS_DA_ELABORARE_0 = 0L;
	public static final long STATUS_IN_ELABORAZIONE = 1L;
	public static final long STATUS_ELABORAZIONE_CONCLUSA = 99L;
	public static final int FACE_WIDTH = 96;
	/**
	 * 192, used both as the crop width passed to createFace and in the folder name _faces192/
	 * built by getExtraPathFaces.
	 */
	public static final int FACE_WIDTH_WWW = 96 * 2;

	private static final int NUM_THREADS_ELABORAZIONE = 5;

	private long id_selfie;
	private String labelMd5;
	private String fileName;
	private long label;
	private long flgStatus;
	private long id_evento;
	private long codGara;
	/**
	 * Cache of the Evento for id_evento, filled by getEvento and cleared by setId_evento.
	 */
	private Evento evento;
	private Timestamp tsCreation;
	/**
	 * When set, this path replaces the standard selfie file in getRealSelfieImgPath and changes
	 * which md5 getRealSelfieImgMd5 picks.
	 */
	private String fileAlternativo;
	private double confidence;
	private String md5;
	private String md5Face;
	/**
	 * Comma-separated photo file names matched to this selfie; getElencoFoto drops duplicates on
	 * read.
	 */
	private String elencoFoto;
	/**
	 * Widened list built by calcolaElencoFotoExt; rangeExt holds the time window it was built
	 * with, so getElencoFotoExt can tell when it is out of date.
	 */
	private String elencoFotoExt;
	private long rangeExt;

	// Mappa concorrente per tenere traccia delle elaborazioni in corso
	private static final Map<Long, Boolean> elaborazioniInCorso = Collections.synchronizedMap(new HashMap<>());


	public Selfie(ApplParmFull newApplParmFull) {
		super(newApplParmFull);
	}

	public Selfie() {
		super();
	}

	/**
	 * Runs addCodaElaborazione on the shared processing executor, so the caller does not wait for
	 * scoring. Status 1 is written before the job is queued, so a repeat call starts nothing.
	 */
	public static void addCodaElaborazioneAsync(final Selfie selfie, boolean inviaNotifiche) {
		// updateFlgStatus changes the in-memory status only after the database update succeeds, so
		// a failed write leaves status 0 and nothing is queued.
		if (selfie.getFlgStatus() != STATUS_DA_ELABORARE_0 || !selfie.updateFlgStatus(STATUS_IN_ELABORAZIONE).getStatus())
			return;
		// The lambda holds this same object, whose status is now 1, which addCodaElaborazione
		// accepts.
		AsyncExecutor.ELABORAZIONE_EXECUTOR.submit(() -> {
			addCodaElaborazione(selfie, inviaNotifiche);
		});
	}

	/**
	 * Runs the whole scoring of one selfie on the calling thread, blocking for up to 45 seconds
	 * per future; the steps are target lookup, job submission, waiting, status 99, optional
	 * notification, progress cleanup and a log entry, in that order.
	 */
	public static void addCodaElaborazione(Selfie selfie, boolean inviaNotifiche) {
		boolean debug = false;

		DBAdapter.printDebug("addCodaElaborazione1");
		// Only selfies still waiting to be processed, or queued by addCodaElaborazioneAsync, are
		// scored. Any other status just logs and returns.
		if (selfie.getFlgStatus() == Selfie.STATUS_DA_ELABORARE_0 || selfie.getFlgStatus() == Selfie.STATUS_IN_ELABORAZIONE) {
			DBAdapter.printDebug("addCodaElaborazione2");
			// debug3 keeps the numbered trace messages on, while debug switches the others off.
			boolean debug3 = true;
			int priority = 10;
			// rp ends up holding the result of the last future that answered, and that message is
			// what the final log entry reports.
			ResParm rp = new ResParm();

			Timer timer = new Timer();
			timer.start();

			Evento evento = selfie.getEvento();

			// One progress tag per selfie id, so selfies scored at the same time keep separate
			// StatusMsg entries; the same tag is deleted when the run ends.
			final String TAG_THREAD_MSG = "SCORING SELFIE " + selfie.getId_selfie();

			SelfieScoringQueue selfieScoringQueue = SelfieScoringQueue.getInstance(selfie.getApFull());
			DBAdapter.printDebug("addCodaElaborazione3");
			// Working folder made from parameter PATHFOTO_FACE followed by getPathTmp; mkdirs also
			// creates any missing parent folders.
			String targetDir = selfie.getParm("PATHFOTO_FACE").getTesto() + selfie.getPathTmp();

			File targetDirFile = new File(targetDir);
			if (!targetDirFile.exists())
				targetDirFile.mkdirs();

			double confDetectLevel = evento.getDetectFaceConfidentThresold();
			long dysType = selfie.getParm("ZOO_YUNET_SCORING_DYS_TYPE").getNumeroLong();

			FaceScore fs = new FaceScore(selfie.getApFull());

			StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG, "coda elab: QUERY TARGET X EVENTO......");
			// Each target face found here becomes one row of jsonQuery below.
			Vectumerator<FaceScore> vecFsTarget = fs.findTargetByEvento(evento.getId_evento(), -1L);

			// fai le query (con immagini)
			JsonObject jsonData = new JsonObject();
			jsonData.addProperty("dis_type", dysType);
			jsonData.addProperty("conf_threshold", confDetectLevel);

			JsonObject jsonTarget = new JsonObject();
			// The target entry describes the selfie itself; its path comes from
			// getRealSelfieImgPath, so an alternative file takes precedence over the standard one.
			jsonTarget.addProperty("id", selfie.getId_selfie());
			jsonTarget.addProperty("path", selfie.getRealSelfieImgPath());
			jsonTarget.addProperty("md5", selfie.getMd5());
			jsonTarget.addProperty("type", "selfie");
			jsonData.add("target", jsonTarget);

			// After the loop currentFs is the last target read, and it only feeds the shooting
			// point shown in the progress text; with no targets it stays this empty FaceScore.
			FaceScore currentFs = new FaceScore();
			JsonArray jsonQuery = new JsonArray();
			while (vecFsTarget.hasMoreElements()) {
				currentFs = vecFsTarget.nextElement();
				JsonObject jsonQueryRow = new JsonObject();
				// Each query row identifies a face by its id_fotoFace, face image path and md5,
				// typed "face".
				jsonQueryRow.addProperty("id", currentFs.getId_fotoFace());
				jsonQueryRow.addProperty("path", currentFs.getFotoFace().getFacePath());
				jsonQueryRow.addProperty("md5", currentFs.getFotoFace().getMd5());
				jsonQueryRow.addProperty("type", "face");
				jsonQuery.add(jsonQueryRow);
			}

			DBAdapter.printDebug(debug, "1.. inizio scoring - " + selfieScoringQueue.getStatus());
			SmartFaceScoringQueue smartFaceScoringQueue = SmartFaceScoringQueue.getInstance(evento.getApFull());
			// Pauses the general face scoring queue while this selfie's jobs run, so they are not
			// competing with it. The pause is released after the loop, also when scoring fails; a
			// failed selfie goes back to waiting, so a later request queues it again.
			smartFaceScoringQueue.setPause(true);
			try {
			// The queue returns the futures as an enumerator; the loop below reads them in order,
			// one per pass.
			Vectumerator<Future<ResParm>> vecF = selfieScoringQueue.faceScoring(evento, jsonQuery, jsonTarget,
					confDetectLevel, priority);
			DBAdapter.printDebug(debug3, "8. future arrivato");
			DBAdapter.printDebug(debug3, "8.1 vecF.getTotNumberOfRecords(): " + vecF.getTotNumberOfRecords());

			String eta = "";
			Timer timerFuture = new Timer();
			int futureError = 0;
			timerFuture.start();

			// The index and nextElement advance together, so the loop reads exactly
			// getTotNumberOfRecords futures; if all of 10 futures time out, waiting takes about 10
			// × 45 = 450 seconds.
			for (int fidx = 0; fidx < vecF.getTotNumberOfRecords(); fidx++) {
				// Estimated remaining time from how many futures have been handled so far out of
				// the total, shown in the progress text.
				eta = timerFuture.getEta(fidx, vecF.getTotNumberOfRecords());
				StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG,
						"punto foto:" + currentFs.getFoto().getPuntoFoto().getDescrizione() + " future: " + fidx + "/"
								+ vecF.getTotNumberOfRecords() + " futureError:" + futureError + " future eta: " + eta
								+ "\n" + selfieScoringQueue.getStatus());

				Future<ResParm> currentFuture = vecF.nextElement();

				// A null future marks rp as failed but does not increase futureError.
				if (currentFuture == null) {
					rp.setStatus(false);
					rp.setMsg("Errore: Future null per indice " + fidx);
					DBAdapter.printDebug(debug3,
							"addCodaElaborazione4 -> null Errore: Future null per indice " + fidx);
				} else {
					try {
						// Recupera il risultato del Future con un timeout per evitare blocchi infiniti
						rp = currentFuture.get(45, TimeUnit.SECONDS);
					} catch (TimeoutException e) {
						DBAdapter.printDebug(debug3, "addCodaElaborazione5 -> Errore Timeout su future index " + fidx
								+ ", ignorando.");
						continue; // Salta al prossimo elemento
					} catch (InterruptedException e) {
						DBAdapter.printDebug(debug3,
								"addCodaElaborazione6 -> Errore Interruzione rilevata, terminazione del ciclo.");
						// Setting the flag again lets code after the loop still see that the
						// thread was interrupted; the loop then goes on to the next future.
						Thread.currentThread().interrupt(); // Ripristina lo stato di interruzione
						continue;
					} catch (ExecutionException e) {
						// Gestisce le eccezioni lanciate durante l'esecuzione del task asincrono
						DBAdapter.printDebug(debug3, "addCodaElaborazione7 -> Errore durante l'esecuzione del task "
								+ fidx + ": " + e.getMessage());
						e.printStackTrace();
						continue;
					} catch (Exception e) {
						// Cattura qualsiasi altra eccezione per garantire la resilienze
						DBAdapter.printDebug(debug3,
								"addCodaElaborazione8 -> Errore generico su future index " + fidx + ": "
										+ e.getMessage());
						e.printStackTrace();
						continue;
					}

					// futureError appears only in the progress message; failed results do not stop
					// the run or change the final status.
					if (!rp.getStatus()) {
						DBAdapter.printDebug(debug3, "addCodaElaborazione9 ->  errore future: " + rp.getMsg());
						futureError++;
					}
				}
			}
			timerFuture.stop();
			} catch (RuntimeException e) {
				selfie.updateFlgStatus(Selfie.STATUS_DA_ELABORARE_0);
				StatusMsg.deleteMsgByTag(evento.getApFull(), TAG_THREAD_MSG);
				throw e;
			} finally {
				smartFaceScoringQueue.setPause(false);
			}
			// Reached only after the loop ends normally; the scoring pool is shut down after each
			// selfie.
			selfieScoringQueue.poolShutdown();

			timer.stop();
			String durata = (timer.getDurataMilliSec() / 1000) + " sec.";
			DBAdapter.printDebug(debug3, "addCodaElaborazione10 ->. shutdown concluso. Durata elaborazione selfie:  "
					+ durata);
			DBAdapter.printDebug(debug3, "addCodaElaborazione11 -> SELFIE STATUS_ELABORAZIONE_CONCLUSA SU face per selfie:  "
					+ selfie.getId_selfie());
			// Status 99 is written even when some futures failed or timed out.
			selfie.updateFlgStatus(Selfie.STATUS_ELABORAZIONE_CONCLUSA);
			if (inviaNotifiche) {
				// The notification takes the customer event code as a number, so it is sent only
				// when the code is all digits, as with "1234"; a code such as "A12" only logs.
				if (evento.getCodiceEventoCliente().matches("\\d+")) {
					DBAdapter.printDebug(debug3,
							"addCodaElaborazione12 -> INVIO COMANDO NOTIFICHE!!! codiceEventoCliente: "
									+ evento.getCodiceEventoCliente() + " evento: " + evento.getId_evento()
									+ " durata:" + durata);

					Evento.inviaNotificaRemotaWww(selfie.getApFull(), Long.valueOf(evento.getCodiceEventoCliente()));
				} else {
					DBAdapter.printDebug(debug3,
							"addCodaElaborazione13 -> NIENTE NOTIFICHE. evento.getCodiceEventoCliente() NON e' UN NUMERO: "
									+ evento.getCodiceEventoCliente() + " evento: " + evento.getId_evento()
									+ " DURATA" + durata);
				}
			} else {
				DBAdapter.printDebug(debug3, "addCodaElaborazione14 -> NIENTE NOTIFICHE. FALSE. evento: "
						+ evento.getId_evento() + " DURATA" + durata);
			}
			// The progress message is removed on success just as on the failure path, so no stale
			// entry remains for this tag.
			StatusMsg.deleteMsgByTag(evento.getApFull(), TAG_THREAD_MSG);
			Log.addAltro(selfie.getApFull(), "127.0.0.1", 1L,
					" scoringSelfie: FINE!!! \n" + durata + "\nRisultato: " + rp.getMsg());
		} else {
			DBAdapter.printDebug(debug,
					"addCodaElaborazione15 ->1 NENTE ADD CODA ELABORAZIONE.... SELFIE IN STATO DIVERSO DA DA ELABORARE_0: ID: "
							+ selfie.getId_selfie() + " md5:" + selfie.getMd5());
		}
	}


	public void setId_selfie(long newId_selfie) {
		id_selfie = newId_selfie;
	}

	public void setMd5(String newMd5) {
		md5 = newMd5;
	}

	public void setTsCreation(Timestamp newTsCreation) {
		tsCreation = newTsCreation;
	}

	@Override
	public long getId_selfie() {
		return id_selfie;
	}

	@Override
	public String getMd5() {
		// Returns "" for null and trims, so callers such as save can test isEmpty without a null
		// check.
		return md5 == null ? "" : md5.trim();
	}

	public Timestamp getTsCreation() {
		return tsCreation;
	}


	/**
	 * Allows deletion without checking any dependent rows; deleteCascade below removes nothing.
	 */
	@Override
	protected ResParm checkDeleteCascade() {
		return new ResParm(true);
	}

	@Override
	protected void deleteCascade() {

	}

	/**
	 * Every space-separated word of the search text must match Cognome or Nome; "ann ros" gives
	 * ((A.Cognome like ? or A.Nome like ?) and (A.Cognome like ? or A.Nome like ?)) with
	 * parameters %ann%, %ann%, %ros%, %ros%. A blank search adds no condition, and an SQL error
	 * returns AB_EMPTY_VECTUMERATOR.
	 */
	public Vectumerator<Selfie> findByCR(SelfieCR CR, int pageNumber, int pageRows) {
		String s_Sql_Find = "select A.* from SELFIE AS A";
		String s_Sql_Order = "";
		PreparedStatement stmt = null;

		WcString wc = new WcString();
		List<String> params = new ArrayList<>();

		if (!CR.getSearchTxt().trim().isEmpty()) {
			StringTokenizer st = new StringTokenizer(CR.getSearchTxt().trim(), " ");
			StringBuffer txt = new StringBuffer("(");
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				txt.append("(A.Cognome like ? or A.Nome like ?)");
				params.add("%" + token + "%");
				params.add("%" + token + "%");
				if (st.hasMoreTokens())
					txt.append(" and ");
			}
			txt.append(")");
			wc.addWc(txt.toString());
		}

		try {
			// create the java statement
			stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
			// Parameters are bound in the order they were added, with JDBC indexes starting at 1.
			for (int i = 0; i < params.size(); i++)
				stmt.setString(i + 1, params.get(i));

			return findRows(stmt, pageNumber, pageRows);
		} catch (SQLException e) {
			// The pooled connection is dropped before the error is reported, so the next query
			// gets a fresh one.
			removeCPConnection();
			handleDebug(e);
		}
		return AB_EMPTY_VECTUMERATOR;
	}

	public String getFileName() {
		// When no name is set, the name is derived from the md5 and stored, e.g. md5 "ab12" gives
		// "ab12.jpg"; later calls return that stored name even if the md5 changes.
		if (fileName == null || fileName.isEmpty())
			fileName = getMd5() + ".jpg";
		return fileName == null ? "" : fileName.trim();
	}

	public String getFullFileNameSelfie() {
		return getPathCompletoSelfie() + "/" + getFileName();
	}

	public String getFullFileNameSelfieWww() {
		return getPathCompletoSelfieWww() + "/" + getFileName();
	}

	/**
	 * Path handed to the scorer and to getFacePath: fileAlternativo when it is not blank,
	 * otherwise the file under FULL_PATH_SELFIE.
	 */
	public String getRealSelfieImgPath() {
		String currentFileName;
		if (getFileAlternativo().isEmpty())
			currentFileName = getFullFileNameSelfie();
		else
			currentFileName = getFileAlternativo();
		return currentFileName;
	}

	/**
	 * Without an alternative file the face md5 is preferred when present, else the selfie md5;
	 * with an alternative file the selfie md5 is used.
	 */
	public String getRealSelfieImgMd5() {
		String currentMd5;
		if (getFileAlternativo().isEmpty()) {
			if (getMd5Face().isEmpty())
				currentMd5 = getMd5();
			else
				currentMd5 = getMd5Face();
		} else {
			currentMd5 = getMd5();
		}
		return currentMd5;
	}

	public boolean isSelfieImageExist() {
		// An id of 0 means no row is loaded, so the check returns false without touching the disk.
		if (getId_selfie() == 0)
			return false;
		return new File(getRealSelfieImgPath()).exists();
	}

	public boolean isSelfieGara(long l_id_gara) {

		return getCodGara() == l_id_gara;
	}

	public String getPathCompletoSelfie() {
		// Parameter FULL_PATH_SELFIE, converted to the current separator and ending with one, so
		// file names can be appended.
		String temp = DBAdapter.convertPathToCurrentFileSystemSeparator(getParm("FULL_PATH_SELFIE").getTesto());
		if (!temp.endsWith(DBAdapter.SEPARATOR))
			temp += DBAdapter.SEPARATOR;
		return temp;
	}

	public String getPathCompletoSelfieWww() {
		// Web copy folder: the doc base followed by "_selfie".
		String temp = getDocBase() + "_selfie";
		if (!temp.endsWith(DBAdapter.SEPARATOR))
			temp += DBAdapter.SEPARATOR;
		return temp;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public ResParm save() {
		if (getTsCreation() == null) {
			setTsCreation(getTimestamp());
		}
		if (getMd5Face().isEmpty()) {
			setMd5Face(DBAdapter.getFileMd5(getFullFileNameFaceWww(FACE_WIDTH_WWW)));
		}
		if (getMd5().isEmpty()) {
			setMd5(DBAdapter.getFileMd5(getFullFileNameSelfie()));
		}

		return super.save();
	}

	public String getFullFileNameFaceWww(int w) {
		// For w = 192 this gives <web selfie folder>/_faces192/<fileName>.
		return getPathCompletoSelfieWww() + "/" + getExtraPathFaces(w) + getFileName();
	}

	public String getExtraPathFaces(int w) {
		return "_faces" + w + "/";
	}

	/**
	 * Loads the first row with this md5 into this object; callers in this class check
	 * getId_selfie() > 0 afterwards to know whether a row was found.
	 */
	public void findByMd5(String l_md5) {
		String s_Sql_Find = "select A.* from SELFIE AS A";
		String s_Sql_Order = "";
		PreparedStatement stmt = null;

		WcString wc = new WcString();
		wc.addWc("A.md5=?");

		try {
			// create the java statement
			stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
			stmt.setString(1, l_md5);

			findFirstRecord(stmt);
		} catch (SQLException e) {
			removeCPConnection();
			handleDebug(e);
		}
	}

	@Deprecated
	public void findByMd5CodGara(String l_md5, long l_codGara) {
		String s_Sql_Find = "select A.* from SELFIE AS A";
		String s_Sql_Order = "";
		PreparedStatement stmt = null;

		WcString wc = new WcString();
		wc.addWc("A.md5=?");
		wc.addWc("A.codGara=" + l_codGara );

		try {
			// create the java statement
			stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
			stmt.setString(1, l_md5);

			findFirstRecord(stmt);
		} catch (SQLException e) {
			removeCPConnection();
			handleDebug(e);
		}
	}
	
	/**
	 * Like findByMd5 but limited to one event; the event id is appended as a numeric literal.
	 */
	public void findByMd5Evento(String l_md5, long l_id_evento) {
		String s_Sql_Find = "select A.* from SELFIE AS A";
		String s_Sql_Order = "";
		PreparedStatement stmt = null;

		WcString wc = new WcString();
		wc.addWc("A.md5=?");
		wc.addWc("A.id_evento=" + l_id_evento );

		try {
			// create the java statement
			stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
			stmt.setString(1, l_md5);

			findFirstRecord(stmt);
		} catch (SQLException e) {
			removeCPConnection();
			handleDebug(e);
		}
	}


	@Override
	public long getId_fotoFace() {
		return 0;
	}

	@Override
	public String getFacePath() {
		return getRealSelfieImgPath();
	}

	public long getLabel() {
		return label;
	}

	public void setLabel(long label) {
		this.label = label;
	}

	/**
	 * Works only on a saved selfie with no label yet (id > 0 and label 0 or less); it sends this
	 * selfie's file and md5 to recognizeImages.
	 */
	public ResParm recognize(FaceRecognizer fr) {
		ResParm rp = new ResParm();
		boolean debug = false;

		DBAdapter.printDebug(debug, " serfie.recognize  chiamata _recognize");

		if (getId_selfie() <= 0 || label > 0) {
			rp.setStatus(false);
			rp.setMsg("Errore! FotoFace nullo!");
		} else {
			List<TrainingImage> imageFilenames = new ArrayList<>();
			imageFilenames.add(new TrainingImage(getFullFileNameSelfie(), getMd5()));

			rp = recognizeImages(fr, imageFilenames);

		}
		return rp;
	}

	/**
	 * The first recognition call passes false as its last argument; if the reply lists md5s under
	 * "noImg", those selfies are looked up and sent again with true. Labels from both replies are
	 * saved and their counts added together.
	 */
	public ResParm recognizeImages(FaceRecognizer fr, List<TrainingImage> imageFilenames) {
		ResParm rp = new ResParm();
		boolean debug = false;

		long totImgTrovate = 0;
		StringBuilder errMsg = new StringBuilder();
		FaceRecognitionApi frApi = new FaceRecognitionApi(getApFull());

		DBAdapter.printDebug(debug, " serfie.recognizeImages  chiamata _recognize");
		FaceRecognitionApiResult res = frApi.__recognize(fr.getId_faceRecognizer(), imageFilenames, false);
		JsonObject jRes = (JsonObject) res.getResult();
		DBAdapter.printDebug(debug, " serfie.recognizeImages  prima risposta jres: " + res.getMsg());
		if (jRes != null)
			DBAdapter.printDebug(debug, " serfie.recognizeImages  jres  prima risposta jres: " + DBAdapter.gsonToString(jRes));

		// A null result or success false skips saving; the method then reports status true with 0
		// found.
		if (jRes != null && jRes.get("success").getAsBoolean()) {
			// A single Selfie acts as a cursor: every findByMd5 overwrites its fields with the
			// next row.
			Selfie currentSelfie = new Selfie(getApFull());
			rp = processRecognizingResponses(currentSelfie, jRes);

			// The cast works because processRecognizingResponses stores its count as a boxed long.
			totImgTrovate += (long) rp.getReturnObj();

			if (jRes.has("noImg")) {
				JsonArray jNoimgA = jRes.get("noImg").getAsJsonArray();

				// The list is replaced, so only the selfies named in "noImg" are sent in the
				// second call.
				imageFilenames = new ArrayList<>();

				for (int k = 0; k < jNoimgA.size(); k++) {
					JsonObject jNoImgRow = jNoimgA.get(k).getAsJsonObject();
					DBAdapter.printDebug(debug,
							" serfie.recognizeImages   noimg md5: " + jNoImgRow.get("md5").getAsString());
					currentSelfie.findByMd5(jNoImgRow.get("md5").getAsString());
					// md5s with no SELFIE row are left out of the second call.
					if (currentSelfie.getId_selfie() > 0) {
						imageFilenames.add(
								new TrainingImage(currentSelfie.getFullFileNameSelfie(), currentSelfie.getLabel(),
										currentSelfie.getMd5()));
					}
				}
				DBAdapter.printDebug(" serfie.recognizeImages   chiamata con immagini: n. immagini inviate: "
						+ imageFilenames.size());
				res = frApi.__recognize(fr.getId_faceRecognizer(), imageFilenames, true);
				jRes = (JsonObject) res.getResult();
				System.out.println(DBAdapter.getNowTs()
						+ " serfie.recognizeImages  seconda risposta da _recognize:\n"
						+ DBAdapter.gsonToString(jRes));

				if (jRes != null && jRes.get("success").getAsBoolean()) {
					// The second reply's result replaces rp, and its count is added to the first
					// one.
					rp = processRecognizingResponses(currentSelfie, jRes);
					totImgTrovate += (long) rp.getReturnObj();
					DBAdapter.printDebug(debug, " serfie.recognizeImages totimgtrovate: " + totImgTrovate);
				}

			}

		}

		// Message and count cover both calls, e.g. 3 saved from the first reply and 2 from the
		// second give "Trovate 5 immagini." with returnObj 5.
		rp.setMsg("Trovate " + totImgTrovate + " immagini. ");
		rp.setReturnObj(totImgTrovate);
		if (errMsg.length() > 0) {
			rp.setStatus(false);
			rp.appendMsg(errMsg.toString());
		} else {
			rp.setStatus(true);
		}
		return rp;
	}

	/**
	 * Each element of "responses" carries an md5 and a labels array; only the first label's label,
	 * labelMd5 and confidence are stored on the matching selfie, and responses without a row are
	 * skipped. An empty labels array makes get(0) throw.
	 */
	private ResParm processRecognizingResponses(Selfie currentSelfie, JsonObject jRes) {
		ResParm rp = new ResParm();
		StringBuilder errMsg = new StringBuilder();
		long totImgTrovate = 0;

		if (jRes.has("responses")) {

			JsonArray jResponses = jRes.get("responses").getAsJsonArray();

			for (int i = 0; i < jResponses.size(); i++) {
				JsonObject jResponse = jResponses.get(i).getAsJsonObject();

				String md5 = jResponse.get("md5").getAsString();
				currentSelfie.findByMd5(md5);
				if (currentSelfie.getId_selfie() > 0) {

					JsonArray jLabels = jResponse.get("labels").getAsJsonArray();

					JsonObject jLabelRow = jLabels.get(0).getAsJsonObject();
					long predictedLabel = jLabelRow.get("label").getAsLong();
					String predictedLabelMd5 = jLabelRow.get("labelMd5").getAsString();
					double confidence = jLabelRow.get("confidence").getAsDouble();

					currentSelfie.setLabel(predictedLabel);
					currentSelfie.setConfidence(confidence);
					currentSelfie.setLabelMd5(predictedLabelMd5);

					// save finds md5 already set, so it writes the new label fields without
					// hashing the file again.
					rp = currentSelfie.save();
					if (rp.getStatus()) {
						// Only successful saves are counted; failed ones add their error text, and
						// that text turns the final status false.
						totImgTrovate++;
					} else {
						errMsg.append(rp.getErrMsg());
						errMsg.append("\n");
					}

				} else
					continue;

			}

		}

		rp.setMsg("Trovate " + totImgTrovate + " immagini. ");
		// Stored as a boxed long, which is what recognizeImages casts back.
		rp.setReturnObj(totImgTrovate);
		if (errMsg.length() > 0) {
			rp.setStatus(false);
			rp.appendMsg(errMsg.toString());
		} else {
			rp.setStatus(true);
		}
		return rp;
	}


	public double getConfidence() {
		return confidence;
	}

	public void setConfidence(double confidence) {
		this.confidence = confidence;
	}

	public String getLabelMd5() {
		return labelMd5 == null ? "" : labelMd5.trim();
	}

	public void setLabelMd5(String labelMd5) {
		this.labelMd5 = labelMd5;
	}

	public long getFlgStatus() {
		return flgStatus;
	}

	/**
	 * Human-readable status text for the stored code.
	 */
	public static final String getStatus(long l_flgStatus) {
		if (l_flgStatus == STATUS_DA_ELABORARE_0) {
			return "Da elaborare";
		} else if (l_flgStatus == STATUS_IN_ELABORAZIONE) {
			return "In elaborazione";
		} else if (l_flgStatus == STATUS_ELABORAZIONE_CONCLUSA) {
			return "Elaborazione Conclusa";
		} else {
			return "??";
		}
	}

	public final String getStatus() {
		return getStatus(getFlgStatus());
	}

	public void setFlgStatus(long flgStatus) {
		this.flgStatus = flgStatus;
	}

	/**
	 * An id of 0 is refused without any query, and the in-memory status changes only when the
	 * update succeeds; addCodaElaborazioneAsync relies on this to avoid queuing a selfie twice.
	 */
	public ResParm updateFlgStatus(long flgStatus) {
		if (getId_selfie() == 0)
			return new ResParm(false, "Selfie con id a 0");
		ResParm rp = update("UPDATE SELFIE SET flgStatus=" + flgStatus + " where id_selfie=" + getId_selfie());
		if (rp.getStatus()) {
			setFlgStatus(flgStatus);
		}
		return rp;
	}

	/**
	 * Puts the selfie back to waiting and clears elencoFoto in the table and in memory;
	 * setElencoFoto also clears the in-memory extended list.
	 */
	public ResParm resetSelfie() {
		if (getId_selfie() == 0)
			return new ResParm(false, "Selfie con id a 0");
		ResParm rp = update("UPDATE SELFIE set flgStatus=" + STATUS_DA_ELABORARE_0 + " , elencofoto = null where id_selfie=" + getId_selfie());
		if (rp.getStatus()) {
			setElencoFoto(null);
			setFlgStatus(STATUS_DA_ELABORARE_0);
		}

		// Runs whether or not the update succeeded, so a new scoring thread can start for this id.
		elaborazioniInCorso.remove(getId_selfie());

		return rp;
	}


	public long getId_evento() {
		return id_evento;
	}

	public void setId_evento(long id_evento) {
		this.id_evento = id_evento;
		// Clearing the cached event makes getEvento load the one for the new id.
		setEvento(null);
	}

	public Evento getEvento() {
		// The current cache is passed in and the result stored back, so this field serves as the
		// cache that setId_evento clears.
		evento = (Evento) getSecondaryObject(evento, Evento.class, getId_evento());
		return evento;
	}

	public void setEvento(Evento evento) {
		this.evento = evento;
	}

	/**
	 * Builds {"md5": ..., "labels": [...]} from the scores stored for this selfie and event.
	 * Targets below the event's threshold are dropped, the rest are sorted by score and cut to
	 * those close to the best, and then the query photos of every kept target are appended. The
	 * "labels" key is left out when no target passes; an id of 0 returns null.
	 */
	public JsonObject getJsonResponseByEvento(long l_id_evento) {
		boolean debug=true;
	    if (getId_selfie() == 0)
	        return null;
	    
	    JsonObject response = new JsonObject();
	    // Uses the raw field rather than getMd5, so a null md5 becomes a JSON null and spaces are
	    // kept.
	    response.addProperty("md5", this.md5);

	    Evento e = new Evento(getApFull());
	    e.findByPrimaryKey(l_id_evento);

	    JsonArray labels = new JsonArray();
	    FaceScore sf = new FaceScore(getApFull());
	    Vectumerator<FaceScore> vec = sf.findBySelfieEvento(this.getId_selfie(), l_id_evento);

	    // Elabora ogni risultato restituito dalla query
	    while (vec.hasMoreElements()) {
	        FaceScore row = vec.nextElement();
	        
	        JsonObject jRow = new JsonObject();
	        
	        // A threshold of 0 keeps every row; with threshold 0.6, a score of 0.55 is dropped and
	        // 0.6 is kept.
	        if (e.getScoreThresoldSelfieSearch2() != 0 && !(row.getScore() >= e.getScoreThresoldSelfieSearch2()))
	            continue;
	        
	        jRow.addProperty("confidence", row.getScore());
	        jRow.addProperty("fileName", row.getFotoFace2().getFoto().getFileName());
	        jRow.addProperty("id", row.getId_fotoFace2());
	        labels.add(jRow);
	    }
	    
		if (debug) DBAdapter.printDebug("elenco target score > di " + e.getScoreThresoldSelfieSearch2() + " labelsArray.size(): " + labels.size());

	    
	    // Filtra le etichette
	    if (labels.size() > 0) {
	    	// These two limits come from the selfie's own event via getEvento, while the score
	    	// threshold above comes from the event passed in; the defaults are 2 targets and a 10
	    	// percent margin.
	    	long nTarget=(getEvento().getScoreSelfieNTarget()<=0?2:getEvento().getScoreSelfieNTarget());
	    	long percTHreshold=(getEvento().getScoreSelfieTargetThresold()<=0?10:getEvento().getScoreSelfieTargetThresold());
	    	double percentageThreshold = ((double)percTHreshold)/100; 
			
	    	DBAdapter.printDebug(debug, "getJsonResponseByEvento " + e.getScoreThresoldSelfieSearch2() + " labelsArray.size(): " + labels.size() + "con n. target massimo " + nTarget + " e soglia di scarto massima " + percentageThreshold);
	    	
	    	
	    	// Passo 1: Converti JsonArray in una lista di JsonObject
		    List<JsonObject> inputList = new ArrayList<>();
		    for (JsonElement element : labels) {
		        inputList.add(element.getAsJsonObject());
		    }

		    // Passo 2: Ordina la lista in base al campo "confidence"
		    inputList.sort((a, b) -> Double.compare(b.get("confidence").getAsDouble(), a.get("confidence").getAsDouble()));

		    // Passo 3: Calcola la soglia di confidence
		    double maxConfidence = inputList.get(0).get("confidence").getAsDouble();
		    // Example: best 0.90 with a 10 percent margin gives 0.81, so scores 0.90, 0.85 and
		    // 0.80 leave 0.90 and 0.85, and the limit of 2 keeps both.
		    double thresholdValue = maxConfidence * (1 - percentageThreshold);

		    // Passo 4: Filtra gli oggetti in base alla soglia e al numero massimo
		    List<JsonObject> filteredList = inputList.stream()
		        .filter(obj -> obj.get("confidence").getAsDouble() >= thresholdValue)
		        .limit(nTarget)
		        .collect(Collectors.toList());

		    // Passo 5: Converti la lista filtrata in JsonArray
		    JsonArray filteredElencoFoto = new JsonArray();
		    filteredList.forEach(filteredElencoFoto::add);

		    Gson gson = new Gson();
		    DBAdapter.printDebug(debug, "Filtered JSON "  + "con n. target massimo " + nTarget + " e soglia di scarto massima " + percentageThreshold + "\n" + gson.toJson(filteredElencoFoto) + "\n");
	    	
		
		    // carico la response con i target filtrati
		    JsonArray resultArray = new JsonArray();
		    for (JsonElement element : filteredElencoFoto) {
		        resultArray.add(element);
		    }

		    
		    // vado a cercare le foto query per ogni target individuato
		    for (JsonElement element : filteredElencoFoto) {
		        JsonObject rowJo = element.getAsJsonObject();

		        long l_id_faceTarget = rowJo.get("id").getAsLong();
		        double l_confidenceTarget = rowJo.get("confidence").getAsDouble();

		        // vec is reused here for the photos linked to each kept target face.
		        vec = sf.findQueryByFace(l_id_faceTarget, 0, 0);
		        DBAdapter.printDebug(debug, "carico query da : " + l_id_faceTarget + ". tot elementi: " + vec.getTotNumberOfRecords());
		        while (vec.hasMoreElements()) {
		            FaceScore row = vec.nextElement();

		            JsonObject jRow = new JsonObject();
		            // Each query photo takes the confidence of the target it was found through,
		            // not a score of its own.
		            jRow.addProperty("confidence", l_confidenceTarget);
		            jRow.addProperty("fileName", row.getFotoFace2().getFoto().getFileName());

		            // Aggiungi ogni riga alla response
		            resultArray.add(jRow);
		        }
		    }

		    // Risultato finale
		    response.add("labels", resultArray);
		    
		    
	    }

	    if(debug) {
	        if (response.has("labels") && response.get("labels").isJsonArray()) {
	            JsonArray labelsArray = response.getAsJsonArray("labels");
	            DBAdapter.printDebug(debug, "RISULTATO FINALE: Numero foto trovate: " + labelsArray.size());
	        } else {
	            DBAdapter.printDebug(debug, "RISULTATO FINALE: Numero foto trovate: 0");
	        }
	    }
	    
	    return response;
	}

	/**
	 * Keeps the rows whose score is at or below the event threshold (all rows when it is 0), with
	 * no sorting, no count limit and no query photos.
	 */
	public JsonObject getJsonResponseByEventoERRATO(long l_id_evento) {
		if (getId_selfie() == 0)
			return null;
		JsonObject response = new JsonObject();
		response.addProperty("md5", this.md5);

		Evento e = new Evento(getApFull());
		e.findByPrimaryKey(l_id_evento);

		JsonArray labels = new JsonArray();
		FaceScore sf = new FaceScore(getApFull());
		Vectumerator<FaceScore> vec = sf.findBySelfieEvento(this.getId_selfie(), l_id_evento);

		while (vec.hasMoreElements()) {
			FaceScore row = vec.nextElement();

			JsonObject jRow = new JsonObject();

			if (e.getScoreThresoldSelfieSearch2() != 0 && !(e.getScoreThresoldSelfieSearch2() >= row.getScore()))
				continue;

			jRow.addProperty("confidence", row.getScore());
			jRow.addProperty("fileName", row.getFotoFace2().getFoto().getFileName());
			labels.add(jRow);
		}

		response.add("labels", labels);
		return response;
	}

	public String getFileAlternativo() {
		// Blank and null both read as "", which getRealSelfieImgPath treats as no alternative
		// file.
		return fileAlternativo == null ? "" : fileAlternativo.trim();
	}

	public void setFileAlternativo(String fileAlternativo) {
		this.fileAlternativo = fileAlternativo;
	}

	public String getMd5Face() {
		return md5Face == null ? "" : md5Face.trim();
	}

	public void setMd5Face(String md5Source) {
		this.md5Face = md5Source;
	}

	/**
	 * Hashes the web copy of the selfie, stores that hash as md5Face, asks the face API to detect
	 * faces with a 0.85 confidence threshold, and on success lets
	 * createFaceByFaceRecognitionJsonWww crop and save the face.
	 */
	public final ResParm detectFaceWww(boolean force) {
		boolean debug = true;
		ResParm rp = new ResParm();

		DBAdapter.printDebug(debug, "0 Selfie.detectFace call api.......");
		if (getId_selfie() == 0 || getApFull() == null) {
			rp.setStatus(false);
			rp.setMsg("Errore! Selfie non valido");
		}
		double confidenceThresold = 0.85;

		String sourceMd5 = DBAdapter.getFileMd5(getFullFileNameSelfieWww());

		// The hash must be set before the call, because the reply's md5 is compared with
		// getMd5Face to confirm it belongs to this image.
		setMd5Face(sourceMd5);
		DBAdapter.printDebug(debug, "1--------------------  Selfie.detectFace ** ------------------------foto md5source: "
				+ sourceMd5);
		DBAdapter.printDebug(debug, "Selfie.detectFace: " + getId_selfie() + " " + getFullFileNameSelfie());

		String userFR = getParm("FACE_RECOGNITION_API_USER").getTesto();
		String pwdFR = getParm("FACE_RECOGNITION_API_PWD").getTesto();

		FaceRecognitionApi bean = new FaceRecognitionApi(getApFull(), userFR, pwdFR);

		DBAdapter.printDebug(debug, "2 Selfie.detectFace call api foto md5source: " + sourceMd5);
		FaceRecognitionApiResult resF = bean.__detectFaces(getFullFileNameSelfieWww(), sourceMd5, 20L, false,
				confidenceThresold, false);

		if (resF.isOk()) {
			DBAdapter.printDebug(
					"3 Selfie.detectFace ok... chiamo Selfie.createFaceByFaceRecognitionJson  foto md5source: "
							+ sourceMd5);
			return createFaceByFaceRecognitionJsonWww((JsonObject) resF.getResult());
		} else {
			DBAdapter.printDebug(debug, "4 Selfie.detectFace KO foto md5: " + sourceMd5);
			rp.setStatus(false);
			rp.setMsg(resF.getMsg() + " id_Selfie: " + getId_selfie());
		}

		return rp;
	}

	/**
	 * Reads the first entry of "responses"; when its md5 matches md5Face and it has exactly one
	 * face annotation at least 45 wide, the face is cropped from the web selfie into _faces192
	 * with a 10 margin and the row is saved. Any exception, including a differently shaped reply,
	 * becomes a failed rp.
	 */
	protected final ResParm createFaceByFaceRecognitionJsonWww(JsonObject jo) {

		ResParm rp = new ResParm();
		boolean debug = false;
		DBAdapter.printDebug("1--------------------  createFaceByFaceRecognitionJson ------------------------ id_userGara: "
				+ getId_selfie());

		final long minDimFoto = 45;

		try {
			if (getId_selfie() == 0 || getApFull() == null) {
				rp.setStatus(false);
				rp.setMsg("Errore! Foto Selfie non valido....");
			}

			StringBuilder msg = new StringBuilder();
			int numOfNUmbers = 0;
			int numOfFaces = 0;
			int numOfSmallFaces = 0;
			long totFaces = 0;
			final int faceWidth = FACE_WIDTH_WWW;

			int faceExtraMargin = 10;
			JsonArray jaResponses = jo.get("responses").getAsJsonArray();
			boolean visiTrovati = false;
			if (jaResponses.size() > 0) {

				JsonObject joResponse = jaResponses.get(0).getAsJsonObject().getAsJsonObject("response");
				String md5Response = joResponse.get("md5").getAsString().trim();
				System.out.println("1.1 md5response: " + md5Response + " md5source: " + getMd5Face());

				// Checks that the reply describes the image that was sent and not some other file.
				if (md5Response.equals(getMd5Face())) {

					DBAdapter.printDebug(debug, "2 foto md5source: " + getMd5Face() + " joResponse:\n"
							+ DBAdapter.gsonToString(joResponse));

					if (joResponse.has("faceAnnotations")) {
						visiTrovati = true;
						JsonArray jaFaceAnnotations = joResponse.getAsJsonArray("faceAnnotations");
						numOfFaces = jaFaceAnnotations.size();
						// Two or more faces reject the selfie; with faceAnnotations present but
						// empty, get(0) throws and the catch reports the failure.
						if (numOfFaces > 1) {
							rp.setStatus(false);
							rp.setMsg("Attenzione! Trovati " + numOfFaces + " visi");
						} else {
							JsonObject joFaceAnnotation = jaFaceAnnotations.get(0).getAsJsonObject();

							JsonObject joFace = new JsonObject();
							JsonObject joFdBoundingPoly = joFaceAnnotation.getAsJsonObject("fdBoundingPoly");
							joFace.add("fdBoundingPoly", joFdBoundingPoly);

							JsonArray jaVertices = joFdBoundingPoly.getAsJsonArray("vertices");

							JsonObject joTopLeft = jaVertices.get(0).getAsJsonObject();
							// Vertices 0 and 2 are read as opposite corners of the bounding box.
							JsonObject joBottomRight = jaVertices.get(2).getAsJsonObject();

							boolean noDetect = false;
							long faceBottomVx = 0;
							long faceBottomVy = 0;
							long faceTopVx = 0;
							long faceTopVy = 0;

							// A corner without "x" leaves its coordinates at 0.
							if (joBottomRight.has("x")) {
								faceBottomVx = joBottomRight.get("x").getAsLong();
								faceBottomVy = joBottomRight.get("y").getAsLong();
							} else {
								noDetect = true;

							}

							if (joTopLeft.has("x")) {

								faceTopVx = joTopLeft.get("x").getAsLong();
								faceTopVy = joTopLeft.get("y").getAsLong();
							} else {

								noDetect = true;

							}

							DBAdapter.printDebug(debug, "3 foto md5source: " + getMd5Face() + " salvo vertici : joface\n"
									+ DBAdapter.gsonToString(joFace));

							// Only the horizontal size is tested: top x 120 and bottom x 200 give
							// 80, which is at least 45 and gets cropped; 150 and 180 give 30,
							// which is reported as too small.
							long latoX = Math.abs(faceBottomVx - faceTopVx);

							DBAdapter.printDebug(debug,
									"5 faceBottomVx:" + faceBottomVx + " faceBottomVy:" + faceBottomVy + " faceTopVx:"
											+ faceTopVx + " faceTopVy:" + faceTopVy + "\nlatoX: " + latoX + " dimfoto:"
											+ minDimFoto);

							if (latoX >= minDimFoto) {

								rp = FaceRecognitionApi.createFace(
										getFullFileNameSelfieWww(),
										getFullFileNameFaceWww(FACE_WIDTH_WWW),
										faceTopVx,
										faceTopVy,
										faceBottomVx,
										faceBottomVy,
										faceWidth,
										faceExtraMargin,
										true);

								// The crop's result is replaced by save's, and save keeps md5Face
								// as set by detectFaceWww because it is no longer empty.
								rp = save();

							} else {

								numOfSmallFaces++;
								rp.setStatus(false);
								rp.setMsg("Attenzione! identificato viso troppo piccolo!");

							}

							if (!rp.getStatus()) {
								DBAdapter.printDebug(debug,
										"6 foto md5source: " + getMd5Face() + " errore : " + rp.getMsg());
							}

						} // un solo viso

					} // ha faceAnnotations
				} else {
					rp.setStatus(false);
					rp.setMsg("ERRORE! md5 invio diverso da md5 response. md5source:" + getMd5Face() + " --> "
							+ md5Response);
					System.out.println(DBAdapter.getNowTsB() + " 9999 foto md5source: " + getMd5Face() + " md5 response: "
							+ md5Response + " ****************************  createFaceByFaceRecognitionJson **************************");
				}
			} // ha response

			if (msg.length() > 0) {
				rp.setStatus(false);
				rp.setMsg(msg.toString());
			}

			// On success the message reports the face count and the number of faces too small to
			// crop.
			if (rp.getStatus()) {

				rp.setMsg("Trovati " + numOfFaces + "(" + totFaces + ") visi e " + numOfNUmbers
						+ " numeri foto piccole: " + numOfSmallFaces );
			}
		} catch (Exception e) {
			e.printStackTrace();
			rp.setStatus(false);
			rp.setMsg(e);
		}

		DBAdapter.printDebug(debug, " 8 foto md5source: " + getMd5Face()
				+ " ****************************  createFaceByFaceRecognitionJson **************************");

		return rp;
	}

	public String getElencoFoto() {
		// Null reads as "", and repeated names are removed on every read, so comparisons and
		// splits see each name once.
		if (elencoFoto == null)
			return "";
		return DBAdapter.removeDuplicates(elencoFoto, ",");
	}

	public void setElencoFoto(String elencofoto) {
		// A new list makes the in-memory extended list out of date, so it is cleared; the stored
		// column is not touched here.
		this.elencoFoto = elencofoto;
		setElencoFotoExt(null);
	}
	

	/**
	 * Avvia una chiamata asincrona per aggiornare l'elenco delle foto target dalla scoring
	 */
	public synchronized void startThreadUpdateElencoFotoScoring() {
	    DBAdapter.printDebug(true, "SelfieFE -> startThreadUpdateElencoFotoScoring... inizio");
	    
	    long id = getId_selfie();

	    // Controllo se e' gia' in corso un'elaborazione per questo selfie
	    if (elaborazioniInCorso.containsKey(id)) {
	        DBAdapter.printDebug(true, "ELABORAZIONE GIA' IN CORSO PER SELFIE ID: " + id);
	        return;
	    }
	    
	    // Segno il selfie in elaborazioniInCorso
	    elaborazioniInCorso.put(id, true);
	    DBAdapter.printDebug(true, "=====> ELABORAZIONE IN CORSO PER SELFIE ID: " + id);

	    
	    if (getId_selfie() > 0 && getCodGara() > 0) {
	        new Thread(() -> {
	            try {
	                boolean debug = false;
	                long l_flgStatus = STATUS_DA_ELABORARE_0;
	                DBAdapter.printDebug(debug, "SelfieFE -> chiamata scoring. status: " + getFlgStatus());

	                FaceRecognitionApi frApi = new FaceRecognitionApi(getApFull());
	                DBAdapter.printDebug(debug, " selfieFE.startThreadUpdateElencoFotoScoring  chiamata __scoringSelfie");

	                // Sends codGara, the 192 face crop and the md5; as in recognizeImages, a
	                // failed reply that lists "noImg" leads to a second call with the fourth
	                // argument true.
	                FaceRecognitionApiResult res = frApi.__scoringSelfie(getCodGara(), getFullFileNameFaceWww(FACE_WIDTH_WWW), getMd5(), false, false);

	                if (!res.isOk()) {
	                    JsonObject jsonObject = res.getJsonObjectResult();
	                    DBAdapter.printDebug(debug, "No img:\n" + DBAdapter.gsonToString(jsonObject));
	                    if (jsonObject != null && jsonObject.has("noImg")) {
	                        DBAdapter.printDebug(debug, "No img NUOVA RICHIESTA");
	                        res = frApi.__scoringSelfie(getCodGara(), getFullFileNameFaceWww(FACE_WIDTH_WWW), getMd5(), true, false);
	                    }
	                }

	                DBAdapter.printDebug(debug, "selfieFE RES:" + res.isOk());
	                if (res.isOk()) {
	                    JsonObject jsonObject = (JsonObject) res.getJsonObjectResult();
	                    // The fileName entries of response.labels are joined with commas, e.g.
	                    // ["a.jpg","b.jpg"] gives "a.jpg,b.jpg"; a reply without labels yields "".
	                    JsonObject response = jsonObject.getAsJsonObject("response");
	                    StringBuilder elencoFotoScoring = new StringBuilder();

	                    JsonArray labels = null;
	                    // Controllo se 'labels' esiste
	                    JsonElement elem = response.get("labels");
	                    if (elem != null && elem.isJsonArray()) {
	                        labels = elem.getAsJsonArray();
	                        DBAdapter.printDebug(debug, "selfieFE Risultato elab:. n. labels: " + labels.size());
	                    } else {
	                        DBAdapter.printDebug(debug, "selfieFE Risultato elab SENZA LABELS:\n" + DBAdapter.gsonToString(response));
	                    }

	                    if (labels != null) {
	                        for (int i = 0; i < labels.size(); i++) {
	                            JsonObject labelObject = labels.get(i).getAsJsonObject();

	                            @SuppressWarnings("unused")
								double confidence = labelObject.get("confidence").getAsDouble();
	                            String fileName = labelObject.get("fileName").getAsString();

	                            if (elencoFotoScoring.length() > 0) {
	                                elencoFotoScoring.append(",");
	                            }
	                            elencoFotoScoring.append(fileName);
	                        }
	                    }

	                    // Compared with the de-duplicated list, so the row is written only on a
	                    // real change; super.save skips the md5 and timestamp filling done by this
	                    // class's save.
	                    if (!getElencoFoto().equals(elencoFotoScoring.toString())) {
	                        setElencoFoto(elencoFotoScoring.toString());
	                        ResParm rp = super.save();
	                        DBAdapter.printDebug("selfieFE updateElencoFotoScoring rp: " + rp.getMsg() + " adesso su selfie ho elencofoto:\n" + getElencoFoto());
	                    } else {
	                        DBAdapter.printDebug(debug, "selfieFE updateElencoFotoScoring non ho salvato perché uguali");
	                    }

	                    if (jsonObject.has("status")) {
	                        l_flgStatus = jsonObject.get("status").getAsLong();
	                    }
	                }
	                else
	                {
	                	l_flgStatus = STATUS_DA_ELABORARE_0;
	                	DBAdapter.printDebug(debug, "selfieFE RES IS NOT OK --> save status  STATUS_DA_ELABORARE_0 ");

	                	// Writes the row as it stands in memory through the parent's save.
	                	superSave();
	                }

	            } finally {
	                // Rimuovo il selfie da elaborazioniInCorso
	                elaborazioniInCorso.remove(id);
	                DBAdapter.printDebug(true, "======> ELABORAZIONE TERMINTATA PER selfie ID: " + id);
	            }
	        }).start();
	    }
	}

	/**
	 * Gives outside callers the parent's save, without the md5 and timestamp filling done in save.
	 */
	public ResParm superSave() {
		return super.save();
	}

	
	public long getCodGara() {
		return codGara;
	}

	public void setCodGara(long codGara) {
		this.codGara = codGara;
	}

	/**
	 * With an event range of 0, calcolaElencoFotoExt(1) refreshes the stored extended list with a
	 * one-second window, but the plain list is returned. Otherwise the list is rebuilt when the
	 * event's range differs from rangeExt or when no extended list is cached.
	 */
	public String getElencoFotoExt() {
	    
		if(getEvento().getSelfieRangeExt()==0)
		{
			setRangeExt(getEvento().getSelfieRangeExt());
			DBAdapter.printDebug("getElencoFotoExt ritorno elenco foto");
			calcolaElencoFotoExt(1);
			return getElencoFoto();
		}
		
		if ((getRangeExt() != getEvento().getSelfieRangeExt() || elencoFotoExt == null || elencoFotoExt.isEmpty())) {
			calcolaElencoFotoExt(getEvento().getSelfieRangeExt());
		}
	    
	    DBAdapter.printDebug("RITORNO ELENCOFOTOEXT: " + elencoFotoExt);
	    
	    return elencoFotoExt;
	}

	/**
	 * Widens elencoFoto to every photo of the same event and shooting point taken within range
	 * seconds of a listed photo; listed photos match themselves, so they stay in. For example,
	 * with range 5 a listed shot at 10:00:03 adds the photos from that point between 09:59:58 and
	 * 10:00:08. Nothing is done for an id of 0, an empty list or a range of 0 or less.
	 */
	private void calcolaElencoFotoExt(long range) {
		boolean debug = false;
		DBAdapter.printDebug(debug, "updateElencoFotoExt");
		if (getId_selfie() == 0 || getElencoFoto().isEmpty() || range<=0)
			return;
		
		
		String s_sql_find = "SELECT DISTINCT f2.filename "
	            + "FROM foto f1 "
	            + "JOIN foto f2 ON f1.id_evento = f2.id_evento "
	            + "AND f1.id_puntofoto = f2.id_puntofoto "
	            + "AND ABS(TIME_TO_SEC(f1.tempo) - TIME_TO_SEC(f2.tempo)) <=" + range;		
		String s_sql_order = "  order by f2.filename";

		String[] fileNames = getElencoFoto().split(",");
		WcString wc = new WcString();
		wc.addWc("f1.id_evento=" + getId_evento());
		// One placeholder per name, e.g. three names give "?, ?, ?"; names are trimmed when bound.
		wc.addWc("f1.filename IN (" + String.join(", ", Collections.nCopies(fileNames.length, "?")) + ")");
		DBAdapter.printDebug(debug, "updateElencoFotoExt: " + s_sql_find + wc.toString() + s_sql_order);
		try (PreparedStatement stmt = getConn().prepareStatement(s_sql_find + wc.toString() + s_sql_order)) {
			// create the java statement
			for (int i = 0; i < fileNames.length; i++)
				stmt.setString(i + 1, fileNames[i].trim());
			StringBuilder sb = new StringBuilder();
			try (ResultSet rst = stmt.executeQuery()) {

			// Costruisce l'elenco dei nomi file separati da virgola
			while (rst.next()) {
				if (sb.length() > 0) {
					sb.append(",");
				}

				String filename = rst.getString("filename");
				sb.append(filename);

			}
			}
			
	        updateElencoFotoExt(sb.toString(),range);
			DBAdapter.printDebug(debug, "updateElencoFotoExt salvato: " + sb.toString());
		} catch (SQLException e) {
			removeCPConnection();
			handleDebug(e);
		}
		return; 
	}

	/**
	 * Stores the list and its range with bound parameters; an id_evento of 0 is refused, and the
	 * in-memory list changes only after the update succeeds.
	 */
	public ResParm updateElencoFotoExt(String l_elencoFotoExt, long l_rangeExt) {
	    boolean debug = false;
	    if (getId_evento() == 0)
	        return new ResParm(false, "Evento con id a 0");

	    DBAdapter.printDebug(debug, "UPDATE SELFIE SET elencoFotoExt='" + l_elencoFotoExt + "', rangeExt=" + l_rangeExt + " where id_selfie=" + getId_selfie());
	    ResParm rp;
	    try (PreparedStatement stmt = getConn().prepareStatement("UPDATE SELFIE SET elencoFotoExt=?, rangeExt=? where id_selfie=?")) {
	        stmt.setString(1, l_elencoFotoExt);
	        stmt.setLong(2, l_rangeExt);
	        stmt.setLong(3, getId_selfie());
	        stmt.executeUpdate();
	        rp = new ResParm(true);
	    } catch (SQLException e) {
	        removeCPConnection();
	        handleDebug(e);
	        rp = new ResParm(false, e.getMessage());
	    }
	    if (rp.getStatus()) {
	        setElencoFotoExt(l_elencoFotoExt);
	    }
	    DBAdapter.printDebug(debug, "SALVATAGGIO rp: " + rp.getMsg());
	    return rp;
	}

	
    /**
     * Turns "a.jpg, b.jpg" into "'a.jpg', 'b.jpg'": names are split on commas, trimmed, wrapped in
     * single quotes and joined with ", ".
     */
    public static String convertToSqlInList(String commaSeparatedFilenames) {
        return Arrays.stream(commaSeparatedFilenames.split(","))
                     .map(String::trim)
                     .map(s -> "'" + s + "'")
                     .collect(Collectors.joining(", "));
    }

	public void setElencoFotoExt(String elencoFotoExt) {
		this.elencoFotoExt = elencoFotoExt;
	}
	
    /**
     * elencoFotoExt is read only when the result set has that column, so queries selecting other
     * columns still load.
     */
    @Override
    protected void fillFields(ResultSet rst) {
        super.fillFields(rst);
        try {
            if (isColumnInResultSet(rst, "elencoFotoExt"))
                setElencoFotoExt(rst.getString("elencoFotoExt"));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

	public long getRangeExt() {
		return rangeExt;
	}

	public void setRangeExt(long rangeExt) {
		this.rangeExt = rangeExt;
	}

	@Deprecated
	public ResParm updateElencoFoto(String l_updateElencoFoto) {
		if (getId_evento() == 0)
			return new ResParm(false, "Evento con id a 0");
		ResParm rp;
		try (PreparedStatement stmt = getConn().prepareStatement("UPDATE SELFIE SET elencoFoto=? where id_selfie=?")) {
			stmt.setString(1, l_updateElencoFoto);
			stmt.setLong(2, getId_selfie());
			stmt.executeUpdate();
			rp = new ResParm(true);
		} catch (SQLException e) {
			removeCPConnection();
			handleDebug(e);
			rp = new ResParm(false, e.getMessage());
		}
		if (rp.getStatus()) {
			setElencoFoto(l_updateElencoFoto);
		}
		return rp;
	}
}
