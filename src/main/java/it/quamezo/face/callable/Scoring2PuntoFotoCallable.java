/*
 * Scores the faces of one punto foto against each other in batches and records which faces
 * matched. call() first puts every face of the loaded photos into an ordered target map. Except
 * for the first photo's faces and faces for which fs.hasLegamiQueryByFace is true, it also puts
 * them into a query map. Each target face is then sent with windows of query faces from other
 * photos to chiamaApiEElabora, which runs the window as ScoringFaceCallableGson chunks on a thread
 * pool. elaboraAfterScoring removes every matched face from the query map and adds it to the found
 * set, so a face matched once is neither queried again nor used as a target.
 */
package it.quamezo.face.callable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.quamezo.common.StatusMsg;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.face.Evento;
import it.quamezo.face.FaceScore;
import it.quamezo.face.Foto;
import it.quamezo.face.PuntoFoto;
import it.quamezo.face.api.FaceRecognitionApi;
import it.quamezo.face.dispatcher.EventoProcessingDispatcher;
import it.quamezo.util.Timer;
import it.quamezo.util.Vectumerator;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Scoring2PuntoFotoCallable implements Callable<ResParm> {

	/**
	 * Punto foto being scored; it also supplies the ApplParmFull through getApFull and is returned
	 * in the ResParm.
	 */
	private PuntoFoto puntofoto;
	private Evento evento;
	/**
	 * Tag under which progress text is written with StatusMsg and deleted at the end of call().
	 */
	private String TAG_THREAD_MSG;
	/**
	 * Dispatcher that supplies the Evento; its isThreadSTOP flag ends the loading loop early.
	 */
	private EventoProcessingDispatcher epd;

	public Scoring2PuntoFotoCallable(EventoProcessingDispatcher epd, PuntoFoto puntofoto, String TAG_THREAD_MSG) {
		this.evento = epd.getEvento();
		this.puntofoto = puntofoto;
		this.epd = epd;
		this.TAG_THREAD_MSG = TAG_THREAD_MSG;
	}

	@Override
	public ResParm call() throws Exception {
		boolean debug = false;
		ResParm rp = new ResParm();

		Timer timer = new Timer();

		LinkedHashMap<Long, JsonObject> lhmFaceTarget = new LinkedHashMap<Long, JsonObject>();
		LinkedHashMap<Long, JsonObject> lhmFaceQuery = new LinkedHashMap<Long, JsonObject>();
		HashSet<Long> hsTargetTrovatiId = new HashSet<Long>();

		int maxNumberOfThread = evento.getParm("MAX_NUMBER_OF_THREAD_SCORING_LVL_1").getNumeroInt();
		int NUM_QUERY_CALLABLE = evento.getParm("NUM_QUERY_CALLABLE_LVL_1").getNumeroInt();
		
		// Zero or negative values of these parameters fall back to 200 threads per pool and 95
		// query faces per callable.
		if (maxNumberOfThread <= 0)
			maxNumberOfThread = 200;
		
		if (NUM_QUERY_CALLABLE <= 0)
			NUM_QUERY_CALLABLE = 95;

		
		
		timer.start();

		double confDetectLevel = evento.getDetectFaceConfidentThresold();
		long dysType = evento.getParm("ZOO_YUNET_SCORING_DYS_TYPE").getNumeroLong();
		double scoreThresold = evento.getScoreThresold();

		FaceRecognitionApi frApi = new FaceRecognitionApi(evento.getApFull());

		Foto foto = new Foto(getApFull());
		FaceScore fs = new FaceScore(getApFull());
		long fotoCount = 0;
		StringBuilder errMsg = new StringBuilder();

		// Directory where the scoring callables write their request and result files; it is
		// created if it does not exist yet.
		String targetDir = foto.getParm("PATHFOTO_FACE").getTesto() + foto.getPathTmp();

		File targetDirFile = new File(targetDir);
		if (!targetDirFile.exists())
			targetDirFile.mkdirs();

		// Caps how many distinct query photos go into one window; 0 disables the cap (see the
		// check before jsonQuery.add).
		int numFotoNoScore = (int) evento.getNumFotoNoScore();
		StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
				"Callable Punto foto " + puntofoto.getDescrizione() + " RICERCA FACE PER PUNTO FOTO...........");
		Vectumerator<Foto> vecFoto = foto.findFotoFaceByPuntoFotoFaceScoringDone(puntofoto.getId_puntoFoto(), 1,
				numFotoNoScore);

		DBAdapter.printDebug(debug,
				"SCORING1PUNTOFOTOCALLABLE vecFoto.getTotNumberOfRecords(): " + vecFoto.getTotNumberOfRecords()
						+ " epd.threadSTOP: " + epd.isThreadSTOP());

		Foto currentFoto;
		int i = 0;
		int totFacesTarget = 0;
		int totFacesQuery = 0;
		long l_id_currentFoto = 0;
		boolean isFirstFoto = true;
		while (vecFoto.hasMoreElements() && !epd.isThreadSTOP()) {
			currentFoto = vecFoto.nextElement();
			DBAdapter.printDebug(false, "SCORING1PUNTOFOTOCALLABLE currentfoto : " + currentFoto.getFileName() + " "
					+ i + "/" + vecFoto.getTotNumberOfRecords());
			// Photos with no faces add nothing to either map but still advance i, so the progress
			// count stays aligned with the record total.
			if (currentFoto.getNumOfFaces() == 0) {
				DBAdapter.printDebug(debug,
						"SCORING1PUNTOFOTOCALLABLE currentfoto : " + currentFoto.getFileName()
								+ " SENZA FACCE...CONTINUE... " + i + "/" + vecFoto.getTotNumberOfRecords());
				i++;
				continue;
				
			}

			StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
					" punto foto:" + puntofoto.getDescrizione() + " (" + i + "/" + vecFoto.getTotNumberOfRecords()
					+ ") tot facestarget:facesquery " + totFacesTarget + ":" + totFacesQuery
					+ " CICLO PREPARAZIONE HASH TABLE TARGET E QUERY...... ETA preparazione: "
					+ timer.getEta(vecFoto.getTotNumberOfRecords(), i));
			

			totFacesTarget++;
			JsonObject jsonQueryRow = new JsonObject();
			jsonQueryRow.addProperty("id", currentFoto.getId_fotoFace());
			jsonQueryRow.addProperty("path", currentFoto.getFotoFace().getFacePath());
			jsonQueryRow.addProperty("md5", currentFoto.getFotoFace().getMd5());
			jsonQueryRow.addProperty("fileName", currentFoto.getFileName());
			jsonQueryRow.addProperty("id_foto", currentFoto.getId_foto());
			jsonQueryRow.addProperty("type", "face");
			// The same JsonObject instance is stored in both maps, so a query entry and its target
			// entry are one object.
			lhmFaceTarget.put(new Long(currentFoto.getId_fotoFace()), jsonQueryRow);

			// isFirstFoto stays true while faces share the first id_foto and never returns to true
			// afterwards. Example: faces on photos 10, 10, 11 give three targets, but only the
			// face on 11 can become a query.
			if (l_id_currentFoto > 0 && l_id_currentFoto != currentFoto.getId_foto()) {
				isFirstFoto = false;
			}
			l_id_currentFoto = currentFoto.getId_foto();

			if (!isFirstFoto && !fs.hasLegamiQueryByFace(currentFoto.getId_fotoFace())) {
				totFacesQuery++;
				lhmFaceQuery.put(new Long(currentFoto.getId_fotoFace()), jsonQueryRow);
			}
			i++;
		}

		DBAdapter.printDebug(debug, "INIZIO CICLO PRINCIPALE ........... lhmFaceTarget size: " + lhmFaceTarget.size());

		String eta = "...";
		long numFotoScore = 0;
		long totNumFotoScore = 0;
		i = 0;

		long l_id_fotoTarget = 0;
		long l_id_fotoQuery = 0;
		int querySize = 0;
		long l_id_curretFoto= 0;
		// LinkedHashMap keeps insertion order, so targets are processed in the order the photos
		// were read.
		for (Map.Entry<Long, JsonObject> currentMainEntry : lhmFaceTarget.entrySet()) {
			Long fsTargetMainKey = currentMainEntry.getKey();
			JsonObject fsTargetMainJO = currentMainEntry.getValue();
			i++;

			if (Evento.threadEventoScoringSTOP)
				break;

			l_id_fotoTarget =fsTargetMainJO.get("id_foto").getAsLong();
			
			// The target is removed from the queries for good, so it is never scored against
			// itself and later targets do not query it.
			lhmFaceQuery.remove(fsTargetMainKey);

			querySize = lhmFaceQuery.size();

			// A target already matched as a query face for an earlier target is skipped, because
			// elaboraAfterScoring put it in this set.
			if (hsTargetTrovatiId.contains(fsTargetMainKey)) {
				DBAdapter.printDebug(debug, "currentFoto " + fsTargetMainJO.get("fileName").getAsString() + " face: "
						+ fsTargetMainKey + " ......... SALTO TARGET!!!! " + fsTargetMainKey + " FACCIA SU FOTO "
						+ fsTargetMainJO.get("fileName").getAsString());
				continue;
			}
			hsTargetTrovatiId.add(fsTargetMainKey);
			DBAdapter.printDebug(debug, "currentFoto " + fsTargetMainJO.get("fileName").getAsString() + " face: "
					+ fsTargetMainKey + " ......... inizio scoring do while");

			// Reset for each target so the first query photo met counts as photo 1.
			l_id_currentFoto =  0;
			boolean scoringTrovato = false;
			do {
				scoringTrovato = false;
				fotoCount = 1;// se trovo il primo conta 1

				JsonObject jsonData = new JsonObject();
				jsonData.addProperty("dis_type", dysType);
				jsonData.addProperty("conf_threshold", confDetectLevel);
				jsonData.add("target", fsTargetMainJO);
				JsonArray jsonQuery = new JsonArray();

				JsonObject fsQueryMainJO;
				Long fsQueryMainKey;

				// Iteration runs over a copy because chiamaApiEElabora removes matched faces from
				// lhmFaceQuery during this loop; changing the live map while iterating it would
				// throw ConcurrentModificationException.
				LinkedHashMap<Long, JsonObject> lhmFaceQueryCopy = new LinkedHashMap<Long, JsonObject>(lhmFaceQuery);

				for (Map.Entry<Long, JsonObject> currentQueryEntry : lhmFaceQueryCopy.entrySet()) {

					if (Evento.threadEventoScoringSTOP)
						break;

					fsQueryMainKey = currentQueryEntry.getKey();
					fsQueryMainJO = currentQueryEntry.getValue();

					l_id_fotoQuery = fsQueryMainJO.get("id_foto").getAsLong();
					// Faces on the target's own photo are never compared with it.
					if (l_id_fotoQuery == l_id_fotoTarget) {
						DBAdapter.printDebug(debug,
								"currentFoto " + fsTargetMainJO.get("fileName").getAsString() + " face: "
										+ fsTargetMainKey + " ......... SALTO QUERY!!!! " + fsQueryMainKey
										+ " FACCIA SU FOTO " + fsTargetMainJO.get("fileName").getAsString());
						continue;
					}

					
					
					// fotoCount grows each time the query id_foto differs from the previous one.
					// Example with numFotoNoScore 2 and query photos A, A, B, C: counts 1, 1, 2,
					// 3, so A, A, B are sent and C opens the next window.
					if (l_id_currentFoto > 0 && l_id_currentFoto != l_id_fotoQuery) {
						fotoCount++;// se trovo il secondo...
					}
					l_id_currentFoto = fsQueryMainJO.get("id_foto").getAsLong();

					DBAdapter.printDebug(debug,
							" foto count:" + fotoCount + " su " + numFotoNoScore + " currentFoto "+ fsTargetMainJO.get("fileName").getAsString() + " face: "	+ fsTargetMainKey 
							+ " foto query: "+fsQueryMainJO.get("fileName").getAsString() + " face query: " + fsQueryMainKey);

					if ((numFotoNoScore == 0) || (fotoCount <= numFotoNoScore)) {
						jsonQuery.add(fsQueryMainJO);
					} else {
						// The face that closed the window is not added to the batch it closes; it
						// starts the next one.
						fotoCount = 1;
						DBAdapter.printDebug(debug,
								" foto count:" + fotoCount + " su " + numFotoNoScore + " currentFoto "+ fsTargetMainJO.get("fileName").getAsString() + " face: "	+ fsTargetMainKey 
								+ " foto query: "+fsQueryMainJO.get("fileName").getAsString() + " face query: " + fsQueryMainKey
								+ " faccio scoring ..."
								);
						
						// An empty window makes no API call and counts as no match, which ends the
						// scan for this target.
						if (jsonQuery.size() > 0) {
							numFotoScore = chiamaApiEElabora(targetDir, jsonData, jsonQuery, frApi, fs, scoreThresold,
									errMsg, lhmFaceQuery, hsTargetTrovatiId,maxNumberOfThread,NUM_QUERY_CALLABLE);
							totNumFotoScore += numFotoScore;
							// A window continues the scan only if at least one matched FaceScore
							// came back.
							scoringTrovato = (numFotoScore > 0);
						} else {
							DBAdapter.printDebug(debug,
									" foto count:" + fotoCount + " su " + numFotoNoScore + " currentFoto "+ fsTargetMainJO.get("fileName").getAsString() + " face: "	+ fsTargetMainKey 
									+ " foto query: "+fsQueryMainJO.get("fileName").getAsString() + " face query: " + fsQueryMainKey
									+ " NO SCORING PERCHé NON HO TROVATO FACE NELLE NUMFOTONOSCORE SUCCESSIVE!! ");
							scoringTrovato = false;
						}
						DBAdapter.printDebug(debug,
								" foto count:" + fotoCount + " su " + numFotoNoScore + " currentFoto "+ fsTargetMainJO.get("fileName").getAsString() + " face: "	+ fsTargetMainKey 
								+ " foto query: "+fsQueryMainJO.get("fileName").getAsString() + " face query: " + fsQueryMainKey
								+ " scoring trovato: "+scoringTrovato);
						// A window with no match ends the scan for this target. The faces already
						// gathered in jsonQuery were sent with this window and are cleared.
						if (!scoringTrovato) {// esco dal ciclo delle img per una facccia prima di
												// andare avanti
							jsonQuery = new JsonArray();
							break;
						}
						jsonQuery = new JsonArray();
						jsonQuery.add(fsQueryMainJO);
					}
				}

				// Sends the tail batch, which is shorter than a full window. Setting scoringTrovato
				// to false afterwards makes this the last pass of the do/while.
				if (jsonQuery.size() > 0) {

					StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
							"Callable Punto foto " + puntofoto.getDescrizione() + " foto " + fsTargetMainJO.get("fileName").getAsString() + " face n. " + i
							+ "/" + lhmFaceTarget.size() + " score trovati: " + totNumFotoScore +  " query size: "+querySize+" current query size"+jsonQuery.size()+" " + eta);
					
					numFotoScore = chiamaApiEElabora(targetDir, jsonData, jsonQuery, frApi, fs, scoreThresold, errMsg,
							lhmFaceQuery, hsTargetTrovatiId,maxNumberOfThread,NUM_QUERY_CALLABLE);

					totNumFotoScore += numFotoScore;
					
					scoringTrovato = false;
				}
				
				// When the target moves to a face on another photo, the previous target photo gets
				// face scoring flag 2.
				if (l_id_curretFoto  == 0) {
					l_id_curretFoto  = l_id_fotoTarget;
				} else {
					if (l_id_curretFoto != l_id_fotoTarget) { //se sono passato alla prossima foto...
						Foto.updateCurrentFlgFaceScoringDone(l_id_curretFoto, 2, foto);
						l_id_curretFoto = l_id_fotoTarget;
					}
				}
				
			} while (scoringTrovato);

			if (l_id_curretFoto  == 0) {
				l_id_curretFoto  = l_id_fotoTarget;
			} else {
				if (l_id_curretFoto != l_id_fotoTarget) {
					Foto.updateCurrentFlgFaceScoringDone(l_id_curretFoto, 2, foto);
					// Only when the helper foto has an id after the update are its file name
					// stored as the punto foto's last scored file and the punto foto saved.
					if (foto.getId_foto() > 0) {
						puntofoto.setLastFotoFileScore1(foto.getFileName());
						puntofoto.save();
					}
					l_id_curretFoto = l_id_fotoTarget; //update dell'ultimo elemento
				}
			}

			// The ETA is computed after each target and shown in the next status message.
			eta = timer.getEta(lhmFaceTarget.size(), i);

		}

		// The status message is removed once all targets are done or a stop flag ends the loop.
		StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);

		rp.setReturnObj(puntofoto);
		return rp;
	}
	
	
	/**
	 * Every ApplParmFull used here comes from the punto foto.
	 */
	private ApplParmFull getApFull() {
		return puntofoto.getApFull();
	}
	

	/**
	 * Splits one window into chunks of NUM_QUERY_CALLABLE query faces, runs each chunk as a
	 * ScoringFaceCallableGson on its own pool and returns the total matches. Example: 200 rows
	 * with 95 per callable give chunks of 95, 95 and 10.
	 */
	private long chiamaApiEElabora(String targetDir, JsonObject jsonData, JsonArray jsonQuery,
			FaceRecognitionApi frApi, FaceScore fs, double scoreThresold, StringBuilder errMsg,
			LinkedHashMap<Long, JsonObject> lhpFaceQuery, HashSet<Long> hsTargetTrovatiId, int maxNumberOfThread, int NUM_QUERY_CALLABLE) {

		boolean debug = false;

		DBAdapter.printDebug(debug, " ===================== chiamaApiEElabora =====================");

		long numFotoScore = 0;
		long totNumFotoScore = 0;
		
		// A new pool is built for each window and shut down in finally. shutdown lets tasks that
		// were already submitted finish.
		ExecutorService pool = Executors.newFixedThreadPool(maxNumberOfThread);

		Vectumerator<Future<ResParm>> vecF = new Vectumerator<Future<ResParm>>();

		JsonObject jsonQueryRow;
		Future<ResParm>currentFuture;

		int idxQuery = 0;

		JsonArray jsonQueryC = new JsonArray();

		for (int i = 0; i < jsonQuery.size(); i++) {
			jsonQueryRow = jsonQuery.get(i).getAsJsonObject();

			// A chunk is closed when idxQuery reaches a nonzero multiple of NUM_QUERY_CALLABLE,
			// before the current row is added, so each chunk holds exactly NUM_QUERY_CALLABLE
			// rows.
			if ((idxQuery > 0) && (idxQuery % NUM_QUERY_CALLABLE == 0)) {
				// deepCopy gives every callable its own request with its own "query" array while
				// the shared jsonData keeps only the target and settings.
				JsonObject jsonDataCallable = jsonData.deepCopy();
				jsonDataCallable.add("query", jsonQueryC);

				DBAdapter.printDebug(debug, " chiamaApiEElabora---> ScoringFaceCallableGson submit ");
				ScoringFaceCallableGson ifc = new ScoringFaceCallableGson(evento, jsonDataCallable, targetDir, true);
				vecF.add(pool.submit(ifc));

				jsonQueryC = new JsonArray();
			}

			jsonQueryC.add(jsonQueryRow);

			idxQuery++;

		}

		// Submits the remaining rows, fewer than NUM_QUERY_CALLABLE or exactly that many when the
		// row count is a multiple of it.
		if (jsonQueryC.size() > 0) {
			JsonObject jsonDataCallable = jsonData.deepCopy();
			jsonDataCallable.add("query", jsonQueryC);

			DBAdapter.printDebug(debug, " chiamaApiEElabora---> ScoringFaceCallableGson submit ultima");
			ScoringFaceCallableGson ifc = new ScoringFaceCallableGson(evento, jsonDataCallable, targetDir, true);
			vecF.add(pool.submit(ifc));
		}

		ResParm rp;
		try {

			// Each get blocks until its task ends. An exception from any get stops the loop,
			// prints the stack trace and returns the total counted so far.
			for (int fidx = 0; fidx < vecF.getTotNumberOfRecords(); fidx++) {
				currentFuture = (Future<ResParm>) vecF.nextElement();
				rp = currentFuture.get();
				numFotoScore = elaboraAfterScoring(rp, errMsg, lhpFaceQuery, hsTargetTrovatiId);
				totNumFotoScore += numFotoScore;

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			pool.shutdown();
		}

		
		return totNumFotoScore;
	}
	

	/**
	 * Turns one callable's ResParm into a match count and updates the shared query map and found
	 * set for each matched face.
	 */
	private long elaboraAfterScoring(ResParm rp, StringBuilder errMsg,
			LinkedHashMap<Long, JsonObject> lhpFaceQuery, HashSet<Long> hsTargetTrovatiId) {
		boolean debug = false;
		long numFotoScore = 0;

		// A failed result adds its message to errMsg and counts as zero matches.
		if (!rp.getStatus()) {
			errMsg.append(rp.getErrMsg()).append("\n");
			if (debug) {
				DBAdapter.printDebug(" ********************************  elaboraAfterScoring error: " + rp.getErrMsg());
			}
			//mantengo il numFotoscore = 0;
		} else {
			@SuppressWarnings("unchecked")
			HashSet<FaceScore> hsFs = (HashSet<FaceScore>) rp.getReturnObj();

			if ((hsFs == null) || (hsFs.isEmpty())) {
				DBAdapter.printDebug(debug,
						" ********************************  elaboraAfterScoring NESSUN RISULTATO!!: " + rp.getErrMsg());
				numFotoScore = 0;
			} else {
				DBAdapter.printDebug(" ********************************  elaboraAfterScoring fsTargetSul2. hsFs.size(): "+hsFs.size()
					+" rpmsg:"
					+rp.getMsg()
					);
				
				// Each FaceScore counts as one match. Its id_fotoFace2 face is taken out of the
				// queries and marked found, so it will be skipped as a target too.
				for (FaceScore fsTargetSul2 : hsFs) {
						numFotoScore++;

						// tolgo la faccia query trovata, non mi serve più!!
						lhpFaceQuery.remove(new Long(fsTargetSul2.getId_fotoFace2()));

						// inserisco in hashset dei target trovati la faccia query
						hsTargetTrovatiId.add(fsTargetSul2.getId_fotoFace2());

						DBAdapter.printDebug(debug,
								" ********************************  elaboraAfterScoring: NUOVA LSH SIZE: " 
						+ lhpFaceQuery.size()+" numfotoscore:"+numFotoScore);
				}
			}
		}
		DBAdapter.printDebug(" ********************************  elaboraAfterScoring numFotoScore: " + numFotoScore);
		return numFotoScore;
	}


}
