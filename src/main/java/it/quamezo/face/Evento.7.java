package it.quamezo.face;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import it.quamezo.common.StatusMsg;
import it.quamezo.db.AddImgInterface;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.face.scoring.SmartFaceScoringQueue;
import it.quamezo.log.Log;
import it.quamezo.util.Timer;
import it.quamezo.util.Vectumerator;
import java.io.File;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Evento extends _FaceAdapter implements Serializable, AddImgInterface {

    //se true interrompe il ciclo di scoring
    public static boolean threadEventoScoringSTOP = false;
    /**
     * create a new Thread and create score faces for an event
     */
    class ThreadEventoScoring extends Thread {

        private Evento evento;
        /**
         * fase 7
         * variante numpy, solo da target a target
         * create the score for an Evento comparing all target to target
         * @param TAG_THREAD_MSG tag del messaggio di stato
         * @return esito dell'ultima operazione
         */
        private ResParm fase7ScoringTargetSuTargetPerEvento(String TAG_THREAD_MSG) {
            boolean debug = false; //per msg statici
            boolean debug2 = false; // per msg stati
            boolean debug3 = true; // per msg dinamici
            DBAdapter.printDebug(debug2, "START");

            SmartFaceScoringQueue smartFaceScoringQueue = SmartFaceScoringQueue.getInstance(getApFull());
            StringBuffer errMsg = new StringBuffer();
            int priority = 1;
            ResParm rp = new ResParm(true);
            int STEP_STATUS_MSG = 100;
            Timer timer = new Timer(); //fase 7 check the target to target features
            Timer timerTarget = new Timer(); //target stop
            long currentTargetTime = 0; //fase 7;
            double currentTargetVelox = 0; //fase 7;
            double actualTargetVelox = 0; //fase 7;

            String targetDir = getParm("PATHFOTO_FACE").getTesto() + getPathTmp();
            File targetDirFile = new File(targetDir);
            if (!targetDirFile.exists())
                targetDirFile.mkdirs();

            //estraggo i target di ogni foto..
            //Fase 7
            //faccio la mia query.
            //cerco i target dell'evento a partire dal currentTargetindex7
            //partendo dall'indice X prendo un vettore a dimensione X.
            //ne faccio il punto di partenza della ricerca
            //sempre a partire da indice X
            // FINE FASE 7

            //doppio ciclo di target, q1 con q2
            double confDetectLevel = evento.getDetectFaceConfidentThresold();
            long dysType = getParm("ZOO_YUNET_SCORING_DYS_TYPE").getNumeroLong();
            int targetUniti = 0;
            int targetProcessati = 0;
            //QUERY
            FaceScore fs = new FaceScore(getApFull());
            StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "QUERY TARGET X EVENTO......");

            //singola query per estrarre tutti i target come una lista json:
            /*
                { "dis_type", "conf_threshold", "target", "query": [{"id","path","md5","type"},{"id":....]}
             */
            Vectumerator<FaceScore> vecFsTarget = fs.findTargetByEvento(evento.getId_evento(), -1L);
            //cerco i target di una foto. T: v(q1, q2, q3, q4, q5,...qN)
            // DO = [q1,q2,q3,q4...qN ]
            // DO1 = [q2,q3,q4,q5...qN]
            // DO_N-1 = [qN]
            //T1, v(q2,q3,q4...qN)
            //  T2, q3,q4...qN
            //    T3 - q4..qN
            // T_N-1, qN
            // End Loop.
            //aggiorno record (link) con abbinamenti = T2,q3,q4...qN
            //aggiorno record (link) con abbinamenti = T3,q4...qN
            long i = 0L;
            // The saved index is narrowed through int before widening back to long, so values
            // beyond the int range wrap around.
            long startIndex = (int) evento.getCurrentTargetindex7();
            long totTarget = vecFsTarget.getTotNumberOfRecords();
            //t*(t-1)/2
            long confrontiStartindex = ((startIndex - 1) * startIndex) / 2;
            // Total pairs among all targets when each is compared once with every earlier one; 6
            // targets give 15. With zero targets the product is 0, so no negative count arises.
            long totConfrontiDaFare = ((totTarget - 1) * totTarget) / 2;
            long totConfrontiFatti = 0;
            long totConfrontiCheSalto = 0;


            JsonArray jsonQuery = new JsonArray();
            JsonObject jsonData = new JsonObject();
            jsonData.addProperty("dis_type", dysType);
            jsonData.addProperty("conf_threshold", confDetectLevel);
            FaceScore currentFs = null;
            // The first target only seeds jsonQuery: there is nothing earlier to compare it with,
            // so it is never sent to scoring and i becomes 1.
            if (vecFsTarget.hasMoreElements()) {
                currentFs = vecFsTarget.nextElement();
                JsonObject jsonQueryRow = new JsonObject();
                jsonQueryRow.addProperty("id", currentFs.getId_fotoFace());
                jsonQueryRow.addProperty("path", currentFs.getFotoFace().getFacePath());
                jsonQueryRow.addProperty("md5", currentFs.getFotoFace().getMd5());
                jsonQueryRow.addProperty("type", "face");
                i++;
                jsonQuery.add(jsonQueryRow);
            } else
                currentFs = new FaceScore(getApFull());
            String eta = "....";
            JsonObject jsonTarget = null;
            // Each pass compares the next target with all surviving earlier ones in jsonQuery,
            // then appends it, so every pair is scored at most once. Setting
            // threadEventoScoringSTOP ends the loop between targets and the index reached is still
            // saved.
            while (vecFsTarget.hasMoreElements() && !threadEventoScoringSTOP) {
                //CICLO CONFRONTO TARGET
                //prendo un target. calcolo score con q1

                //DO LOOP
                //estraggo current target
                //DO_1
                //se non ci sono altri elmenti esco dal loop do.
                // NB: in questo modo non esegue il ciclo per l'ultimo elemento[target,q2]
                // attacco tutti i target alla jsonQuery per poter fare l'ultimo ciclo [tN,qN]
                // non si entra nel for per fare lo score tra due target identici
                //       se ho currentindex maggiore dell'indice corrente allora
                //            accodo il target corrente alla jsonQuery
                //            eseguo lo score verso gli altri target.
                //            se rs.status = true
                //               cerco solo per md5 ma la lista ritornata ha id_foto2
                if (i > startIndex || (i % STEP_STATUS_MSG == 0)) {
                    //messaggio d'inizio ciclo e di tanto in stop..
                    StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                            "actualTargetVelox: " + getNf().format(actualTargetVelox) + " targ./sec " +
                                    "currentTargetTime: " + currentTargetTime + " sec. currentTargetVelox: " + getNf().format(currentTargetVelox) + " conf/sec" +
                                    " punto foto:" + currentFs.getFoto().getPuntoFoto().getDescrizione() +
                                    " (" + i + "/" + vecFsTarget.getTotNumberOfRecords() + ") target uniti: " + targetUniti +
                                    " ..... ETA: " + eta + "\n" + smartFaceScoringQueue.getStatus());
                }
                currentFs = vecFsTarget.nextElement();
                //mi preparo il json del target.
                //Usiamo jsonQuery per fare i confronti. una volta fatti accodiamo i target allo jsonQuery
                jsonTarget = new JsonObject();
                jsonTarget.addProperty("id", currentFs.getId_fotoFace());
                //path del file del volto
                jsonTarget.addProperty("path", currentFs.getFotoFace().getFacePath());
                jsonTarget.addProperty("md5", currentFs.getFotoFace().getMd5());
                jsonTarget.addProperty("type", "face");

                // Targets at or below startIndex were scored in an earlier run; they are only
                // added to jsonQuery again so later targets are compared against them.
                if (i > startIndex) {
                    targetProcessati++;
                    if (!timer.isStarted())
                        timer.start();


                    //WHILE INTERNO QUERY X TARGET
                    //1. Head target
                    //2 - query loop
                    timerTarget.start();
                    jsonData.add("target", jsonTarget);
                    DBAdapter.printDebug(debug2, "scoring target:" + currentFs.getId_fotoFace() + " jsonQuery.size(): " + jsonQuery.size());

                    /*************************
                     * score
                     *****************************************/


                    JsonArray jsonQueryCopy = jsonQuery.deepCopy();
                    JsonObject jsonTargetCopy = jsonTarget.deepCopy();
                    DBAdapter.printDebug(debug3, "1.. inizio scoring - " + smartFaceScoringQueue.getStatus());

                    Vectumerator<Future<ResParm>> vecF = smartFaceScoringQueue.faceScoring(evento, jsonQueryCopy, jsonTargetCopy, confDetectLevel, priority);
                    DBAdapter.printDebug(debug3, "8. future arrivato");

                    //gestione future
                    DBAdapter.printDebug(debug3, "8.1 vecF.getTotNumberOfRecords(): " + vecF.getTotNumberOfRecords());
                    DBAdapter.printDebug(debug2, "FUTURE start vecF.getTotNumberOfRecords():" + vecF.getTotNumberOfRecords());

                    // The loop count is read from the size, not hasMoreElements, so each slot is
                    // taken once; a null slot only marks rp as failed and processing goes on.
                    for(int fidx = 0 ; fidx <vecF.getTotNumberOfRecords();fidx++) {
                        Future<ResParm> currentFuture = vecF.nextElement();

                        if (currentFuture == null) {
                            //errore strutturale
                            rp.setStatus(false);
                            rp.setMsg("Errore: Future null per indice " + fidx);
                            DBAdapter.printDebug(debug3, "8.null Errore: Future null per indice " + fidx);
                        } else {
                            try {
                                // =============================================================
                                // **PASSO CRUCIALE**: BLOCCA QUI PER RECUPERARE IL RISULTATO
                                // .get() è un metodo bloccante. Aspetta che il task di scoring
                                // sia pronto.
                                // =============================================================
                                rp = currentFuture.get(45, TimeUnit.SECONDS);

                            } catch (TimeoutException te) {
                                // Gestisce il timeout scelto.
                                // Logga il problema e passa al prossimo elemento della lista.
                                DBAdapter.printDebug(debug3, "8.3 Errore Timeout su future index " + fidx + ", ignorando.");
                                continue; // Salta al prossimo elemento nel ciclo 'for'
                            } catch (InterruptedException ie) {
                                // Gestisce l'interruzione del thread
                                DBAdapter.printDebug(debug3, "8.4 Errore Interruzione rilevata, terminazione del ciclo.");
                                // The interrupt flag is restored rather than swallowed, yet the
                                // loop keeps going, so later get calls may throw
                                // InterruptedException straight away.
                                Thread.currentThread().interrupt(); // Riconferma l'interruzione del thread
                                continue; // Salta al prossimo elemento
                            } catch (ExecutionException ee) {
                                // Gestisce errori avvenuti *dentro* il task di scoring.
                                DBAdapter.printDebug(debug3, "8.5 Errore durante l'esecuzione del task " + fidx + ": " + ee.getMessage());
                                ee.printStackTrace();
                                // Il task è fallito. Passa al prossimo.
                                continue;
                            } catch (Exception e) {
                                // Cattura qualsiasi altra eccezione imprevista
                                DBAdapter.printDebug(debug3, "8.6 Errore generico su future index " + fidx + ": " + e.getMessage());
                                e.printStackTrace();
                                continue; // Salta al prossimo elemento
                            }

                            // Se rp.getStatus() è false il rp contiene l'errore
                            if (!rp.getStatus() ) {
                                DBAdapter.printDebug(debug || debug2, " errore future: " + rp.getMsg());
                                errMsg.append(rp.getErrMsg() + "\n");
                                DBAdapter.printDebug(debug3,
                                        "8.7   errore future: " + rp.getMsg());
                                StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                        "currentTargetTime: " + currentTargetTime + " sec." +
                                                " punto foto:" + currentFs.getFoto().getPuntoFoto().getDescrizione() +
                                                " (" + i + "/" + vecFsTarget.getTotNumberOfRecords() + ") target uniti: " + targetUniti + "/" + targetProcessati +
                                                " future: " + fidx + "/" + vecF.getTotNumberOfRecords() + " - " + eta + "\n" + smartFaceScoringQueue.getStatus());
                            }
                            else {
                                //NESSUN ERRORE future_index OK
                                //in rp ho le lista
                                HashSet<FaceScore> hsFs = (HashSet<FaceScore>) rp.getReturnObj();
                                Set<String> md5ToRemove = new HashSet<>();
                                if (hsFs != null) { //trovati
                                    if(debug || debug2)
                                        DBAdapter.printDebug(debug, "FS UNITI.... LI TOLGO DA HASHMAP: " +
                                                "CURRENT LSH SIZE: " + hsFs.size());

                                    //candidati alla fusione dei target
                                    //update record link
                                    int hsIdx = 0;
                                    for (FaceScore fsTargetSul2 : hsFs) {
                                        StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                                "actualTargetVelox: " + getNf().format(actualTargetVelox) + " targ./sec " +
                                                        "currentTargetTime: " + currentTargetTime + " sec. currentTargetVelox: " + getNf().format(currentTargetVelox) + " conf/sec" +
                                                        " punto foto:" + currentFs.getFoto().getPuntoFoto().getDescrizione() +
                                                        " (" + i + "/" + vecFsTarget.getTotNumberOfRecords() + ") target uniti: " + targetUniti + "/" + targetProcessati +
                                                        " future: " + fidx + "/" + vecF.getTotNumberOfRecords() + " unisci target " + hsIdx + "/" + hsFs.size() + " - " + eta + "\n" + smartFaceScoringQueue.getStatus());
                                        // Each match is merged into the current target by id. rp
                                        // is overwritten by the merge result, so the status
                                        // returned at the end reflects the last merge, not the
                                        // last scoring.
                                        rp = fs.unisciTarget(jsonTarget.get("id").getAsLong(), fsTargetSul2.getId_fotoFace2());
                                        targetUniti++;
                                        //md5 del target da togliere
                                        md5ToRemove.add(fsTargetSul2.getFotoFace2().getMd5());
                                        hsIdx++;
                                    }

                                    //ricalcolo jsonQuery:
                                    if (md5ToRemove.size() > 0) {
                                        DBAdapter.printDebug(debug, " MD5 DA RIMUOVERE...... : ");
                                        // Removal walks backwards so removing item j does not
                                        // shift the indices still to be visited.
                                        for (int j = jsonQuery.size() - 1; j >= 0; j--) {
                                            JsonObject item = jsonQuery.get(j).getAsJsonObject();
                                            String currentMd5 = item.get("md5").getAsString();
                                            if (md5ToRemove.contains(currentMd5)) {
                                                jsonQuery.remove(j);
                                                DBAdapter.printDebug(debug, " rimosso : " + currentMd5);
                                            }
                                            StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                                    "actualTargetVelox: " + getNf().format(actualTargetVelox) + " targ./sec " +
                                                            "currentTargetTime: " + currentTargetTime + " sec. currentTargetVelox: " + getNf().format(currentTargetVelox) + " conf/sec" +
                                                            " punto foto:" + currentFs.getFoto().getPuntoFoto().getDescrizione() +
                                                            " (" + i + "/" + vecFsTarget.getTotNumberOfRecords() + ") target uniti: " + targetUniti + "/" + targetProcessati +
                                                            " future: " + fidx + "/" + vecF.getTotNumberOfRecords() +
                                                            " rimuovo md5 " + j + "/" + jsonQuery.size() + " - " + eta
                                                            + "\n\n" + smartFaceScoringQueue.getStatus());

                                        }
                                        //END FOR md5 da rimuovere
                                    } else {
                                        DBAdapter.printDebug(debug, " NIENTE DA RIMUOVERE : ");
                                    }

                                    DBAdapter.printDebug(debug, " fine ciclo rimuovo md5! ");
                                    //fuso tutti i target taggati -eliminati
                                    DBAdapter.printDebug(debug, " nuova query ripulita dei target trovati. " +
                                            "jsonQuery.size: " + jsonQuery.size());

                                }// END if hsFs Not Null

                            } //end else NESSUN ERRORE
                        } // end else NO NULL FUTURE
                    }//end for future list index.

                    DBAdapter.printDebug(debug3, "9. future finito faccio shutdown ");
                    DBAdapter.printDebug(debug2, "FUTURE STOP. faccio shutdown ");
                    // The queue pool is shut down after every target, so faceScoring must be able
                    // to run again after poolShutdown for the next target.
                    smartFaceScoringQueue.poolShutdown();
                    DBAdapter.printDebug(debug3, "11. shutdown concluso ");
                    DBAdapter.printDebug(debug, "jsonQuery.size(): " + jsonQuery.size() + " " +
                            "tctccs cf " + totConfrontiDaFare + "-" +
                            totConfrontiCheSalto + " totofatti:" + totConfrontiFatti);

                    /*************************
                     * score
                     *****************************************/
                } //END IF i>startIndex. se < questo target è stato già scored - rollback.

                //PER TUTTI I TARGET ACCODIAMO IL TARGET CORRENTE A JSONQUERY
                jsonQuery.add(jsonTarget);

                //aggiorno il current index.
                if (evento.getCurrentTargetindex7() < i)
                    evento.updateCurrentTargetindex7(i);

                i++;
                // Timing starts only after the first scored target, when timerTarget has been
                // started and i exceeds startIndex + 1.
                if (i > startIndex + 1) { //controllo in fase di rollback
                    //se i > currentTargetindex trovati: totTarget-i * numTargetUniti
                    timerTarget.stop(); //fine ciclo query x ogni target interna
                    // Pairs scored so far among the first i targets; with i = 4 that is 6.
                    totConfrontiFatti = ((i - 1) * i) / 2;
                    // Rough skip estimate: each merged target is taken to save one comparison for
                    // every target still to come; with 10 targets, i = 4 and 2 merges that is 12.
                    totConfrontiCheSalto = ((vecFsTarget.getTotNumberOfRecords() - i) * targetUniti);
                    eta = timer.getEta(totConfrontiDaFare - totConfrontiCheSalto - confrontiStartindex,
                            totConfrontiFatti - confrontiStartindex);
                    // currentTargetVelox currentTargetTime
                    if (currentTargetTime == 0) { //è il primo target
                        currentTargetTime = timerTarget.getDurataSecLong();
                        currentTargetVelox = (double) jsonQuery.size() / timerTarget.getDurataMilliSec() * 1000;
                    }
                    actualTargetVelox = (double) (totConfrontiFatti - confrontiStartindex) / timer.getDurataMilliSec() * 1000;
                    DBAdapter.printDebug(debug2, "FUTURE STOP currentTargetVelox: " + currentTargetVelox + " actualTargetVelox: " + actualTargetVelox + " currentTargetTime: " + currentTargetTime);

                }


            }//end while hasMoreElements. nuovo target.
            // i is one past the last handled index, so the last index is i - 1; with no targets it
            // is -1.
            long lastidxFaceTarget = i - 1;
            // The index is set and saved even when the loop ended through the stop flag, so the
            // next run resumes after the last target handled.
            evento.setCurrentTargetindex7(lastidxFaceTarget);
            evento.save();
            timer.stop();
            DBAdapter.printDebug(debug, " FINE!!!: " + timer.getDurata());

            StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
            Log.addAltro(getApFull(), "127.0.0.1", 1L, " fase7ScoringTargetSuTargetPerEvento: FINE!!!" +
                    " Targetuniti:" + targetUniti + "/" + targetProcessati +
                    " currentTargetVelox: " + getNf().format(currentTargetVelox) + " conf/sec currentTargetTime: " + currentTargetTime + " sec.\n" + timer.getDurata() + "\nRisultato: " + rp.getMsg());

            return rp;
        } //END FASE 7 Scoring target to target
    }
}
