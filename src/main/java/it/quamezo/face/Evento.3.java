package it.quamezo.face;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import it.quamezo.common.StatusMsg;
import it.quamezo.db.AddImgInterface;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.face.callable.ScoringFaceCallableGson;
import it.quamezo.face.pc.SaveScoreProcessor;
import it.quamezo.log.Log;
import it.quamezo.util.Timer;
import it.quamezo.util.Vectumerator;
import java.io.File;
import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Event entity. Its inner thread drives the face-scoring phases and records a resume point
 * (current photo point and target index) on the event.
 */
public class Evento extends _FaceAdapter implements Serializable, AddImgInterface {

	/**
	 * Shared stop flag read by the scoring loops. When it is set, the current photo point goes
	 * back to state 1 instead of 2, so it gets processed again later.
	 */
	public static boolean threadEventoScoringSTOP = false;

	class ThreadEventoScoring extends Thread {

		private Evento evento;

		/**
		 * Phase 2 groups faces: each target face of the photo points already processed is scored
		 * against the faces of the current photo point. Matches are merged into the target, and
		 * merged faces leave the query map so that later targets do not match them again.
		 */
		private ResParm fase2RaggruppaScoringTarget(String TAG_THREAD_MSG) {

			boolean debug = false;
			StringBuffer errMsg = new StringBuffer();
			ResParm rp = new ResParm(true);

			TAG_THREAD_MSG = TAG_THREAD_MSG + " FASE 2";
			final int STEP_STATUS_MSG = 300;

			Timer timer = new Timer();
			timer.start();

			long lastidxFotoTarget = 0;
			// A missing or non-positive parameter falls back to 200 threads and batches of 95
			// queries.
			int maxNumberOfThread = getParm("MAX_NUMBER_OF_THREAD_SCORING_LVL_2").getNumeroInt();
			int NUM_QUERY_CALLABLE = getParm("NUM_QUERY_CALLABLE_LVL_2").getNumeroInt();
			if (maxNumberOfThread <= 0)
				maxNumberOfThread = 200;
			if (NUM_QUERY_CALLABLE <= 0)
				NUM_QUERY_CALLABLE = 95;

			ExecutorService pool = Executors.newFixedThreadPool(maxNumberOfThread);
			Vectumerator<Future<ResParm>> vecF = new Vectumerator<Future<ResParm>>();

			String targetDir = getParm("PATHFOTO_FACE").getTesto() + getPathTmp();
			File targetDirFile = new File(targetDir);
			if (!targetDirFile.exists())
				targetDirFile.mkdirs();

			double confDetectLevel = evento.getDetectFaceConfidentThresold();
			long dysType = getParm("ZOO_YUNET_SCORING_DYS_TYPE").getNumeroLong();

			PuntoFoto firstPuntoFoto = null;
			// Starts empty, so a photo point reached before any target set exists runs no scoring
			// loop, yet it is still marked state 2.
			Vectumerator<FaceScore> vecFsTargetMain = DBAdapter.AB_EMPTY_VECTUMERATOR;
			HashSet<Long> hsPuntiFoto = new HashSet<Long>();
			FaceScore fs = new FaceScore(getApFull());
			int targetUniti = 0;

			Timer timerPf = new Timer();
			int i = 0;
			Vectumerator<PuntoFoto> vecPf = evento.getPuntiFoto(0, 0);
			int numPf = 0;
			int totPf = vecPf.getTotNumberOfRecords();
			String etaTot = ".......";
			while (vecPf.hasMoreElements()) {

				if (threadEventoScoringSTOP)
					break;

				String etaPf = ".......";
				timerPf.start();

				PuntoFoto puntofoto = vecPf.nextElement();
				// stato -1: punto foto scartato
				if (puntofoto.getFlgStatoScoring() == -1L) {
					continue;
				}
				// stato 2: fase 2 gia' processata, il punto foto entra tra i target main
				if (puntofoto.getFlgStatoScoring() == 2L) {
					hsPuntiFoto.add(puntofoto.getId_puntoFoto());
					if (firstPuntoFoto == null)
						firstPuntoFoto = puntofoto;
					if (debug)
						System.out.println(TAG_THREAD_MSG +
								" PUNTO FOTO: " + puntofoto.getDescrizione() +
								" STATO_SCORING_FASE2 aggiungo a hs target main il puntofoto  "
								+ puntofoto.getDescrizione());
					continue;
				}
				// si processano solo i punti foto con fase 1 completata (stato 1)
				if (puntofoto.getFlgStatoScoring() != 1L) {
					continue;
				}
				if (debug)
					System.out.println(TAG_THREAD_MSG
							+
							" PUNTO FOTO: " + puntofoto.getDescrizione()
							+ " STATO_SCORING_FASE1 puntofoto da processare  " + puntofoto.getDescrizione());
				// The first photo point processed is only added to the target set. Since it is
				// also the source of the queries, it is scored against itself, with the same face
				// skipped by id.
				if (firstPuntoFoto == null) {
					hsPuntiFoto.add(puntofoto.getId_puntoFoto());
					if (debug)
						System.out.println(TAG_THREAD_MSG
								+
								" PUNTO FOTO: " + puntofoto.getDescrizione()
								+ " STATO_SCORING_FASE1 aggiungo a hs target main il puntofoto iniziale  "
								+ puntofoto.getDescrizione() +
								" e vado avanti....");
				}
				// stato 22: punto foto in elaborazione nella fase 2
				puntofoto.setFlgStatoScoring(22L);
				puntofoto.save();

				// The target set is reloaded for each photo point because earlier points and
				// merges change it.
				vecFsTargetMain = fs.findTargetByPuntiFoto(hsPuntiFoto);
				if (debug)
					System.out.println(TAG_THREAD_MSG +
							" PUNTO FOTO: " + puntofoto.getDescrizione() +
							" vecFsTargetMain len:  " + vecFsTargetMain.getTotNumberOfRecords());

				int totFsTargetMain = vecFsTargetMain.getTotNumberOfRecords();

				JsonArray jsonQuery = new JsonArray();

				StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
						" pf: " + puntofoto.getDescrizione() +
								" query target scoring .... current pf:" + etaPf + " TOTALE: " + etaTot);
				Vectumerator<FaceScore> vecFsQuery = fs.findTargetByPuntofoto(puntofoto.getId_puntoFoto());
				int totFsQuery = vecFsQuery.getTotNumberOfRecords();
				// Faccio una copia delle query in una mappa indicizzata per id foto face
				int j = 0;

				// The map is keyed by face id so that merged faces can be removed in O(1).
				// Insertion order keeps the batching deterministic.
				LinkedHashMap<Long, JsonObject> lhpFsQuery = new LinkedHashMap<Long, JsonObject>();
				while (vecFsQuery.hasMoreElements() && !threadEventoScoringSTOP) {
					FaceScore fsQuery = vecFsQuery.nextElement();
					if ((j % STEP_STATUS_MSG) == 0) {
						StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
								"max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE +
										" pf: " + puntofoto.getDescrizione() +
										" hspf target size:" + hsPuntiFoto.size() +
										" target uniti:  " + targetUniti +
										" main " + i + "/" + totFsTargetMain +
										" scoring target n. " + j + "/" + totFsQuery +
										" preparazione hash table query invio per scoring ..... PF:" + etaPf
										+ " TOTALE: " + etaTot);
					}

					JsonObject jsonQueryRow = new JsonObject();
					jsonQueryRow.addProperty("id", fsQuery.getId_fotoFace());
					jsonQueryRow.addProperty("path", fsQuery.getFotoFace().getFacePath());
					jsonQueryRow.addProperty("md5", fsQuery.getFotoFace().getMd5());
					jsonQueryRow.addProperty("type", "face");
					lhpFsQuery.put(fsQuery.getId_fotoFace(), jsonQueryRow);
					j++;
				}

				int aggiustaEtaTarget = 0;
				i = 0;

				// SET PER CONTENERE TUTTE LE FACE TROVATE PER IL PUNTOFOTO CORRENTE
				HashSet<FaceScore> hsFaceScoreTrovati = new HashSet<FaceScore>();

				// ripresa dall'ultimo target elaborato per lo stesso punto foto
				if (evento.getCurrentPuntofoto2() == puntofoto.getId_puntoFoto() &&
						evento.getCurrentFaceTarget2() > 0 &&
						evento.getCurrentFaceTarget2() > i) {
					vecFsTargetMain.setIndex((int) evento.getCurrentFaceTarget2());
					i = (int) evento.getCurrentFaceTarget2();
					aggiustaEtaTarget = (int) evento.getCurrentFaceTarget2();
				}

				while (vecFsTargetMain.hasMoreElements()) {

					if (threadEventoScoringSTOP)
						break;

					StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
							"max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE +
									" pf: " + puntofoto.getDescrizione() +
									" hspf target size:" + hsPuntiFoto.size() +
									" target uniti: " + targetUniti +
									" main " + i + "/" + totFsTargetMain +
									" current pf:" + etaPf
									+ " TOTALE: " + etaTot
									+ " "
									+ DBAdapter.getTimestamp());
					FaceScore fsTargetMain = vecFsTargetMain.nextElement();

					JsonObject jsonData = new JsonObject();
					JsonObject jsonTarget = new JsonObject();
					jsonTarget.addProperty("path", fsTargetMain.getFotoFace().getFacePath());
					jsonTarget.addProperty("md5", fsTargetMain.getFotoFace().getMd5());
					String targetType = "face";

					jsonTarget.addProperty("type", targetType);

					jsonData.addProperty("dis_type", dysType);
					jsonData.addProperty("conf_threshold", confDetectLevel);
					jsonData.add("target", jsonTarget);

					totFsQuery = lhpFsQuery.size();
					j = 0;
					jsonQuery = new JsonArray();
					// ----------------------------------------------------------------------------
					LinkedHashMap<Long, JsonObject> lhpFsQueryCopy = new LinkedHashMap<Long, JsonObject>(lhpFsQuery);
					// ----------------------------------------------------------------------------
					for (JsonObject jsonQueryRow : lhpFsQueryCopy.values()) {

						// The target is never scored against itself. The counter j still advances
						// for the skipped row, so batch boundaries count it.
						if (jsonQueryRow.get("id").getAsLong() != fsTargetMain.getId_fotoFace()) {

							if ((j % STEP_STATUS_MSG) == 0) {
								StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
										"max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE +
												" pf: " + puntofoto.getDescrizione() +
												" hspf target size:" + hsPuntiFoto.size() +
												" target uniti: " + targetUniti +
												" main " + i + "/" + totFsTargetMain +
												" scoring target n.  " + j + "/" + totFsQuery +
												" preparazione invio per scoring tramite hashmap .... current pf:"
												+ etaPf + " TOTALE: " + etaTot);
							}

							// A batch is sent every NUM_QUERY_CALLABLE rows, checked before the
							// current row is added. With 95, rows 0-94 form the first batch, sent
							// when j reaches 95.
							if ((j > 0) && (j % NUM_QUERY_CALLABLE) == 0) {
								String threadMsg = "max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE +
										" pf: " + puntofoto.getDescrizione() +
										" hspf target size:" + hsPuntiFoto.size() +
										" target uniti: " + targetUniti +
										" main " + i + "/" + totFsTargetMain +
										" scoring target n.  " + j + "/" + totFsQuery +
										" preparazione invio per scoring tramite hashmap .... current pf:" + etaPf
										+ " TOTALE: " + etaTot;
								// Deep copy, so each callable owns its own target and query JSON
								// while the loop keeps building the next batch.
								JsonObject jsonDataCallable = jsonData.deepCopy();
								jsonDataCallable.add("query", jsonQuery);
								ScoringFaceCallableGson ifc = new ScoringFaceCallableGson(
										evento,
										jsonDataCallable,
										targetDir,
										true);

								vecF.add(pool.submit(ifc));

								// ---------------------------------- chiudo json
								jsonQuery = new JsonArray();
							}

							jsonQuery.add(jsonQueryRow);

						}
						j++;
					}

					// Sends the last partial batch. For 200 rows and qsize 95 the batches are 95,
					// 95 and 10.
					if (jsonQuery.size() > 0) {

						String threadMsg = "max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE +
								" pf: " + puntofoto.getDescrizione() +
								" hspf target size:" + hsPuntiFoto.size() +
								" target uniti: " + targetUniti +
								" main " + i + "/" + totFsTargetMain +
								" scoring target n.  " + j + "/" + totFsQuery +
								" preparazione invio per scoring tramite hashmap .... current pf:" + etaPf + " TOTALE: "
								+ etaTot;
						JsonObject jsonDataCallable = jsonData.deepCopy();
						jsonDataCallable.add("query", jsonQuery);
						ScoringFaceCallableGson ifc = new ScoringFaceCallableGson(
								evento,
								jsonDataCallable,
								targetDir,
								true);
						vecF.add(pool.submit(ifc));
					}
					// Raccolgo i risultati delle future e unisco al target main le face trovate
					// ----------------------------------------------------------------------------

					try {
						// vecF is never cleared, and its cursor continues from where the previous
						// target left off, so each pass reads only the futures added since. This
						// depends on the cursor of nextElement not being rewound.
						for (int fidx = 0; fidx < vecF.getTotNumberOfRecords(); fidx++) {
							Future<ResParm> currentFuture = vecF.nextElement();
							// Blocks until each batch finishes. The next target starts only after
							// all merges for this target are done.
							rp = currentFuture.get();
							if ((j % STEP_STATUS_MSG) == 0) {
								StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
										"max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE +
												" pf: " + puntofoto.getDescrizione() +
												" hspf target size:" + hsPuntiFoto.size() +
												" target uniti: " + targetUniti +
												" main " + i + "/" + totFsTargetMain +
												" scoring target n.  " + j + "/" + totFsQuery +
												" future " + fidx + "/"
												+ vecF.getTotNumberOfRecords() +
												" .... current pf:" + etaPf
												+ " TOTALE: " + etaTot);
							}
							// ----------------------------- gestione del resParm
							if (rp.getStatus() == false) {
								errMsg.append(rp.getErrMsg() + "\n");
							} else {
								// A successful result holds the set of matching FaceScore rows. A
								// null set means no matches.
								HashSet<FaceScore> hsFs = (HashSet<FaceScore>) rp.getReturnObj();
								if (hsFs == null)
									continue;

								for (FaceScore fsTargetSul2 : hsFs) {
									if (debug)
										System.out.println(
												"********************************  fase2RaggruppaScoringTarget: FS UNITI.... LI TOLGO DA HASHMAP: CURRENT LSH SIZE: "
														+ lhpFsQuery.size());
									// Each match is merged into the current target, and the merge
									// result overwrites rp, so the returned status reflects the
									// last operation.
									rp = fs.unisciTarget(fsTargetMain.getId_fotoFace(), fsTargetSul2.getId_fotoFace2());
									targetUniti = targetUniti + 1;
									// The merged face is removed from the query map, so later
									// targets of the same photo point no longer send it.
									lhpFsQuery.remove(fsTargetSul2.getId_fotoFace2());
									if (debug)
										System.out.println(
												"********************************  fase2RaggruppaScoringTarget: FS UNITI.... NUOVA LSH SIZE: "
														+ lhpFsQuery.size());
								}
								hsFaceScoreTrovati.addAll(hsFs);
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
						rp.setStatus(false);
						rp.setMsg("Eccezione vecfuture: " + e.getMessage());
					}
					i++;
					// The index saved for resume is one past the last completed target. It is
					// stored as minus one below.
					lastidxFotoTarget = i;
					etaPf = timerPf.getEta(totFsTargetMain - aggiustaEtaTarget, i - aggiustaEtaTarget);
					// ----------------------------------------------------------------------------

				}

				// se interrotto il punto foto torna allo stato 1, altrimenti passa allo stato 2
				if (threadEventoScoringSTOP)
					puntofoto.setFlgStatoScoring(1L);
				else
					puntofoto.setFlgStatoScoring(2L);
				puntofoto.save();

				// Saved after each photo point. If the point finished fully, this index only
				// matters when the same photo point is resumed.
				evento.setCurrentFaceTarget2(lastidxFotoTarget - 1);
				evento.setCurrentPuntofoto2(puntofoto.getId_puntoFoto());
				evento.save();

				// Photo points after the first join the target set only once they are completed,
				// so they serve as targets for the following points.
				if (firstPuntoFoto == null) {
					firstPuntoFoto = puntofoto;
				} else {
					hsPuntiFoto.add(puntofoto.getId_puntoFoto());
				}

				timerPf.stop();
				numPf++;
				etaTot = timer.getEta(totPf, numPf);
			}

			// ---------------------------------------------------------------------------------
			// CHIUSURA E RITORNO
			// ---------------------------------------------------------------------------------
			pool.shutdown();

			// Pulisco SaveScoreProcessor

			SaveScoreProcessor ssProcessor = SaveScoreProcessor.getInstance(getApFull(), 10);

			ssProcessor.shutdown();

			timer.stop();
			if (debug)
				System.out.println("********************************  fase2RaggruppaScoringTarget: FINE!!!: "
						+ timer.getDurata());

			StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
			Log.addAltro(
					getApFull(), "127.0.0.1", 1L,
					" fase2RaggruppaScoringTarget: FINE!!!" +
							" Targetuniti: " + targetUniti + "\n" + timer.getDurata());

			// Returns the last ResParm seen, not an aggregate. Errors collected in errMsg are not
			// part of it.
			return rp;
		}

	}
}
