package it.quamezo.face;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import it.quamezo.common.StatusMsg;
import it.quamezo.db.AddImgInterface;
import it.quamezo.db.ResParm;
import it.quamezo.face.callable.ScoringFaceCallableGson;
import it.quamezo.face.pc.SaveScoreProcessor;
import it.quamezo.log.Log;
import it.quamezo.util.Timer;
import it.quamezo.util.Vectumerator;
import java.io.File;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Evento extends _FaceAdapter implements Serializable, AddImgInterface {

	public static boolean threadEventoScoringSTOP = false;
	
	
	class ThreadEventoScoring extends Thread {

		private Evento evento;

		private ResParm fase3ScoringFaceSenzaScoringPerEvento(String TAG_THREAD_MSG) {
			boolean debug = false;
			StringBuffer errMsg = new StringBuffer();
			ResParm rp = new ResParm(true);
			int STEP_STATUS_MSG = 20;
			Timer timer = new Timer();
			timer.start();
			int maxNumberOfThread = Evento.this.getParm("MAX_NUMBER_OF_THREAD_SCORING_LVL_2").getNumeroInt();
			int NUM_QUERY_CALLABLE = Evento.this.getParm("NUM_QUERY_CALLABLE_LVL_2").getNumeroInt();
			// A value of zero or less from the parameters falls back to these defaults.
			if (maxNumberOfThread <= 0) maxNumberOfThread = 200;
			if (NUM_QUERY_CALLABLE <= 0) NUM_QUERY_CALLABLE = 95;
			
			ExecutorService pool = Executors.newFixedThreadPool(maxNumberOfThread);
			Vectumerator<Future<ResParm>> vecF = new Vectumerator<Future<ResParm>>() ;
			String targetDir = Evento.this.getParm("PATHFOTO_FACE").getTesto() + Evento.this.getPathTmp();
			File targetDirFile = new File(targetDir);
			// The callables are given targetDir, so the directory is created before any work is
			// submitted.
			if (!targetDirFile.exists()) targetDirFile.mkdirs();
			
			double confDetectLevel = evento.getDetectFaceConfidentThresold();
			long dysType = Evento.this.getParm("ZOO_YUNET_SCORING_DYS_TYPE").getNumeroLong();

			int idxQuery = 0;
			int faceOrfanoAssegnato = 0;

			// Keyed by id_fotoFace, so if a face appears more than once among the event targets it
			// is queried only once, and insertion order is kept.
			LinkedHashMap<Long, JsonObject> lhpFsQuery = new LinkedHashMap<Long, JsonObject>();
			HashSet<FaceScore> hsFaceScoreTrovati = new HashSet<FaceScore>();
			FaceScore fs = new FaceScore(Evento.this.getApFull());
			StatusMsg.updateMsgByTag(Evento.this.getApFull(), TAG_THREAD_MSG, "QUERY TARGET X EVENTO......");
			Vectumerator<FaceScore> vecFsTarget = fs.findTargetByEvento(evento.getId_evento(), -1L);
			int i = 0;
			int startIndex = 0;
			// startIndex is fixed at 0, so this clamp always leaves it at 0 and the scan starts
			// from the first target.
			if (startIndex < 0)
				startIndex = 0;
			else if (startIndex >= vecFsTarget.getTotNumberOfRecords())
				startIndex = vecFsTarget.getTotNumberOfRecords();
			vecFsTarget.setIndex(startIndex);
			while (vecFsTarget.hasMoreElements()) {
				// The static stop flag is shared by every Evento in the JVM and is checked at each
				// loop level so a stop request ends the run early.
				if (Evento.threadEventoScoringSTOP) {	
					break;
				}			
				FaceScore currentFs = (FaceScore) vecFsTarget.nextElement();
				if (i % STEP_STATUS_MSG == 0)
					StatusMsg.updateMsgByTag(Evento.this.getApFull(), TAG_THREAD_MSG, "max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE
							+ " punto foto:" + currentFs.getFoto().getPuntoFoto().getDescrizione() + " (" + i + "/" + vecFsTarget.getTotNumberOfRecords() + ")"
							+ " CICLO PREPARAZIONE HASH TABLE TARGET E QUERY..... ETA preparazione: " + timer.getEta(vecFsTarget.getTotNumberOfRecords(), i));

				JsonObject jsonQueryRow = new JsonObject();
				jsonQueryRow.addProperty("id", currentFs.getId_fotoFace());
				jsonQueryRow.addProperty("path", currentFs.getFotoFace().getFacePath());
				jsonQueryRow.addProperty("md5", currentFs.getFotoFace().getMd5());
				jsonQueryRow.addProperty("type", "face");
				lhpFsQuery.put(currentFs.getId_fotoFace(), jsonQueryRow);
				i++;
			}

			i = 0;
			FotoFace ff = new FotoFace(Evento.this.getApFull());
			String etaTot = ".......";
			Vectumerator<FotoFace> vecFotoFace;
			// Pages of 20 unscored faces are fetched again after each pass; the loop only ends
			// when the query returns none, so a face that never gets scored keeps it running until
			// the stop flag is set.
			while ((vecFotoFace = ff.findNoScoreByEvento(evento.getId_evento(), 1, 20)).hasMoreElements()) {
				if (Evento.threadEventoScoringSTOP) {	
					break;
				}		
				while (vecFotoFace.hasMoreElements()) {
					if (Evento.threadEventoScoringSTOP) {
						break;
					}
					FotoFace currentFf = (FotoFace) vecFotoFace.nextElement();
					JsonObject fsTargetMainJO = new JsonObject();
					fsTargetMainJO.addProperty("id", currentFf.getId_fotoFace());
					fsTargetMainJO.addProperty("path", currentFf.getFacePath());
					fsTargetMainJO.addProperty("md5", currentFf.getMd5());
					fsTargetMainJO.addProperty("type", "face");
					///CICLO TARGET
					if (Evento.threadEventoScoringSTOP) {
						break;
					}
					if (i % STEP_STATUS_MSG == 0) {
						StatusMsg.updateMsgByTag(Evento.this.getApFull(), TAG_THREAD_MSG, "max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE + " orfano assegnato:" + faceOrfanoAssegnato
								+ " target face n.  " + i + "/" + vecFotoFace.getTotNumberOfRecords() + " PRAPARAZIONE TARGET E QUERY PER INVIO.... ---> " + etaTot);
					}
					///INIZIO CICLO QUERY
					JsonObject jsonData = new JsonObject();
					jsonData.addProperty("dis_type", dysType);
					jsonData.addProperty("conf_threshold", confDetectLevel);
					jsonData.add("target", fsTargetMainJO);
					idxQuery = 0;
					JsonArray jsonQuery = new JsonArray();
					for (JsonObject jsonQueryRow : lhpFsQuery.values()) {
						if (Evento.threadEventoScoringSTOP) {
							break;
						}
						if (idxQuery % STEP_STATUS_MSG == 0) {
							StatusMsg.updateMsgByTag(Evento.this.getApFull(), TAG_THREAD_MSG, "max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE + " orfano assegnato: "
									+ faceOrfanoAssegnato + " target face n.  " + i + "/" + vecFotoFace.getTotNumberOfRecords() + " CICLO PREPARAZIONE QUERY..... " + idxQuery + "/"
									+ lhpFsQuery.size() + " ---> " + etaTot);
						}
						// At every multiple of NUM_QUERY_CALLABLE the batch collected so far is
						// sent before the current row is added, so each callable carries at most
						// NUM_QUERY_CALLABLE query rows.
						if (idxQuery > 0 && (idxQuery % NUM_QUERY_CALLABLE == 0)) {
							String threadMsg = "max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE + " orfano assegnato: " + faceOrfanoAssegnato + " target face n.  " + i + "/"
									+ vecFotoFace.getTotNumberOfRecords() + " callable..... " + idxQuery + "/" + lhpFsQuery.size() + " ---> " + etaTot;
							// Each callable gets its own deep copy of the shared dis_type,
							// conf_threshold and target fields, so adding "query" does not change
							// jsonData, which is reused for the next batch.
							JsonObject jsonDataCallable = jsonData.deepCopy();
							jsonDataCallable.add("query", jsonQuery);
							ScoringFaceCallableGson ifc = new ScoringFaceCallableGson(evento, jsonDataCallable, targetDir, false);
							vecF.add(pool.submit(ifc));
							jsonQuery = new JsonArray();
						}
						jsonQuery.add(jsonQueryRow);
						idxQuery++;
					}
					// Sends the remaining partial batch. It is empty only when lhpFsQuery is empty
					// or the loop stopped on the stop flag.
					if (jsonQuery.size() > 0) {
						String threadMsg = "max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE + " orfano assegnato: " + faceOrfanoAssegnato + " target face n.  " + i + "/"
								+ vecFotoFace.getTotNumberOfRecords() + " ULTIMA callable..... " + idxQuery + "/" + lhpFsQuery.size() + " ---> " + etaTot;
						JsonObject jsonDataCallable = jsonData.deepCopy();
						jsonDataCallable.add("query", jsonQuery);
						ScoringFaceCallableGson ifc = new ScoringFaceCallableGson(evento, jsonDataCallable, targetDir, false);
						vecF.add(pool.submit(ifc));
					}
					try {
						Future<ResParm> currentFuture;
						// vecF is never cleared, and nextElement continues from where the last
						// target left off, so this loop reads futures from earlier targets too.
						// With the default of 95, 250 query rows make three callables per target
						// (95, 95 and 60), so by the second target the count is six.
						for (int fidx = 0; fidx < vecF.getTotNumberOfRecords(); fidx++) {
							currentFuture = (Future<ResParm>) vecF.nextElement();
							// get() blocks until the callable finishes. rp is replaced by each
							// result, so the returned status reflects only the last future or an
							// exception.
							rp = currentFuture.get();
							if (idxQuery % STEP_STATUS_MSG == 0) {
								StatusMsg.updateMsgByTag(Evento.this.getApFull(), TAG_THREAD_MSG, "max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE + " orfano assegnato: "
										+ faceOrfanoAssegnato + " target face n.  " + i + "/" + vecFotoFace.getTotNumberOfRecords() + " FUTURE..... " + fidx + "/" + vecF.getTotNumberOfRecords()
										+ " ---> " + etaTot);
							}
							if (!rp.getStatus()) {
								errMsg.append(rp.getErrMsg() + "\n");
							} else {
								@SuppressWarnings("unchecked")
								HashSet<FaceScore> hsFs = (HashSet<FaceScore>) rp.getReturnObj();
								if (hsFs != null) {
									hsFaceScoreTrovati.addAll(hsFs);
								}
							}
						}

						// hsFaceScoreTrovati is never null and is never emptied, so this block
						// runs for every target and the best score is picked from all the targets
						// processed so far.
						if (hsFaceScoreTrovati != null) {
							// The counter is increased here and again after a save, so it counts
							// targets handled plus assignments made.
							faceOrfanoAssegnato++;
							double maxScore = 0;
							FaceScore fsTrovato;
							FaceScore currentFs = null;
							// Qui occorre assegnare l'orfano al miglior match di fotoFace2
							if (debug)
								System.out.println("********************************  fase3ScoringFaceSenzaScoringPerEvento:tutti gli score trovati. Devo mantenere quello + grande: CURRENT hsFaceScoreTrovati SIZE: "
										+ hsFaceScoreTrovati.size());
							for (Iterator<FaceScore> iterator = hsFaceScoreTrovati.iterator(); iterator.hasNext();) {
								fsTrovato = (FaceScore) iterator.next();
								if (fsTrovato.getScore() > maxScore) {
									maxScore = fsTrovato.getScore();
									currentFs = fsTrovato;
								}
								if (debug)
									System.out.println("********************************  fase3ScoringFaceSenzaScoringPerEvento:tutti gli score trovati. Devo mantenere quello + grande: currentScore=" + maxScore
											+ " currentTarget: " + fsTrovato.getId_fotoFace2());
							}

							// If every score is 0 or less, nothing is saved. Otherwise the ids of
							// the best match are swapped so that fotoFace2 holds the original
							// fotoFace id before saving.
							if (maxScore > 0) {
								//OCCORRE ASSEGNARE L'ORFANO AL TARGET CHE HA PRODOTTO LO SCORE MASSIMO. QUINDI IL FACE 2 SARÀ L'ID TARGET
								long l_id_temp = currentFs.getId_fotoFace() ;
								currentFs.setId_fotoFace(currentFs.getId_fotoFace2());
								currentFs.setId_fotoFace2(l_id_temp);
								currentFs.save();
								faceOrfanoAssegnato++;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						rp.setStatus(false);
						rp.setMsg("Eccezione vecfuture: " + e.getMessage());
					}
					i++;
					// The ETA is measured against the number of event targets, not the number of
					// unscored faces being processed here.
					etaTot = timer.getEta(vecFsTarget.getTotNumberOfRecords(), i);
				}
			}
			// shutdown the pool
			pool.shutdown();
			// Gets the shared score processor with argument 10 and shuts it down after the scoring
			// run.
			SaveScoreProcessor ssProcessor = SaveScoreProcessor.getInstance(Evento.this.getApFull(), 10);
			ssProcessor.shutdown();
			timer.stop();
			if (debug) System.out.println("********************************  fase3ScoringFaceSenzaScoringPerEvento: FINE!!!: " + timer.getDurata());
			Log.addAltro(Evento.this.getApFull(), "127.0.0.1", 1L, " fase3ScoringFaceSenzaScoringPerEvento: FINE!!!" + timer.getDurata() + "\nRisultato: " + rp.getMsg());
			StatusMsg.deleteMsgByTag(Evento.this.getApFull(), TAG_THREAD_MSG);
			
			return rp;
		}



	}
	
	
}
