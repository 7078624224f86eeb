/*
 * Scores the faces of one photo point against each other through a face recognition service. It
 * loads the point's face rows, builds an ordered map of every face as a target and a map of query
 * candidates, then compares each unmatched target with batches of query faces. The batches run in
 * a thread pool through ScoringFaceCallableGson. Every face the service matches is removed from
 * the query map and added to a set of matched ids, so it is never scored as a target later. call,
 * chiamaApiEElabora and elaboraAfterScoring all mutate these two maps and that set. As the target
 * loop moves past a photo, the photo is flagged as done and its file name is saved on the photo
 * point.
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
import it.quamezo.face.FotoCR;
import it.quamezo.face.PuntoFoto;
import it.quamezo.face.api.FaceRecognitionApi;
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

public class Scoring1PuntoFotoCallableOld implements Callable<ResParm> {
    private PuntoFoto puntofoto;
    private Evento evento;

    /**
     * Tag under which progress messages are updated during call and deleted at its end.
     */
    private String TAG_THREAD_MSG;

    public Scoring1PuntoFotoCallableOld(Evento evento, PuntoFoto puntofoto, String tAG_THREAD_MSG) {
        super();
        this.evento = evento;
        this.puntofoto = puntofoto;
        this.TAG_THREAD_MSG = tAG_THREAD_MSG;
    }

    /**
     * Returns a ResParm whose return object is the photo point, which may have been saved with a
     * new last scored file name along the way.
     */
    @Override
    public ResParm call() throws Exception {
        boolean debug = false;

        ResParm rp = new ResParm();
        Timer timer = new Timer();

        LinkedHashMap<Long,JsonObject> lhmFaceTarget = new LinkedHashMap<Long,JsonObject>();
        LinkedHashMap<Long,JsonObject> lhmFaceQuery = new LinkedHashMap<Long,JsonObject>();
        HashSet<Long> hsTargetTrovatiId = new HashSet<Long>();

        int maxNumberOfThread = this.evento.getParm("MAX_NUMBER_OF_THREAD_SCORING_LVL_1")
                .getNumeroInt();

        int NUM_QUERY_CALLABLE = this.evento.getParm("NUM_QUERY_CALLABLE_LVL_1")
        .getNumeroInt();

        if (maxNumberOfThread<=0) maxNumberOfThread = 200;
        if (NUM_QUERY_CALLABLE<=0) NUM_QUERY_CALLABLE = 95;

        timer.start();

        // confDetectLevel and dysType are copied into every request body as conf_threshold and
        // dis_type.
        double confDetectLevel = this.evento.getDetectFaceConfidentThresold();
        long dysType = this.evento.getParm("ZOO_YUNET_SCORING_DYS_TYPE").getNumeroLong();
        double scoreThresold = this.evento.getScoreThresold();

        FaceRecognitionApi frApi = new FaceRecognitionApi(this.evento.getApFull());
        Foto foto = new Foto(this.getApFull());
        FotoCR fCR = new FotoCR(this.getApFull());
        // The criteria pass the photo point's last scored file name, the with-faces flag 1, this
        // point's id and flgFotoOrFace 1; each row returned carries one face (getId_fotoFace) plus
        // the id and file name of its photo.
        fCR.setFileNameFrom(this.puntofoto.getLastFotoFileScore1());
        fCR.setFlgWithFaces(1);
        fCR.setId_puntoFoto(this.puntofoto.getId_puntoFoto());
        fCR.setFlgFotoOrFace(1);

        FaceScore fs = new FaceScore(this.getApFull());

        long fotoCount = 0;

        StringBuilder errMsg = new StringBuilder();
        // The PATHFOTO_FACE text plus the temporary path is created if absent and handed to every
        // ScoringFaceCallableGson.
        String targetDir = foto.getParm("PATHFOTO_FACE").getTesto() + foto.getPathTmp();
        File targetDirFile = new File(targetDir);
        if (!targetDirFile.exists()) {
            targetDirFile.mkdirs();
        }

        // Caps how many distinct query photos go into one request window; 0 means the window is
        // never cut.
        int numFotoNoScore = (int) this.evento.getNumFotoNoScore();
        StatusMsg.updateMsgByTag(getApFull(), this.TAG_THREAD_MSG, "Callable Punto foto " + this.puntofoto.getDescrizione() + " RICERCA FACE PER PUNTO FOTO...........");

        //leggi foto
        Vectumerator<Foto> vecFoto = foto.findByCR(fCR,0,0);

        //prima prepara le mappe delle facce target e query
        int i = 0;
        int totFacesTarget = 0;
        int totFacesQuery = 0;

        long l_id_currentFoto = 0;
        boolean isFirstFoto = true; //serve x non considerare la prima foto come query del primo riferimento
        // The first loop only fills lhmFaceTarget and lhmFaceQuery; the stop flag ends it early
        // and leaves the maps partial.
        while (vecFoto.hasMoreElements()&& (!evento.threadEventoScoringSTOP )) {
            Foto currentFoto = (Foto) vecFoto.nextElement();

            StatusMsg.updateMsgByTag(getApFull(), this.TAG_THREAD_MSG, " punto foto:" + this.puntofoto.getDescrizione() + " (" + i + "/" + vecFoto.getTotNumberOfRecords()  + ") " +
                "tot facestarget:facesquery " + totFacesTarget + ":" + totFacesQuery + " CICLO PREPARAZIONE HASH TABLE TARGET E QUERY...... ETA preparazione: " +
                    timer.getEta(vecFoto.getTotNumberOfRecords(), i));

            totFacesTarget += 1;
            //aggiungi target di tipo "face" nell'hashMap...
            JsonObject jsonQueryRow = new JsonObject();
            jsonQueryRow.addProperty("id", currentFoto.getId_fotoFace());
            jsonQueryRow.addProperty("path", currentFoto.getFotoFace().getFacePath());
            jsonQueryRow.addProperty("md5", currentFoto.getFotoFace().getMd5());
            jsonQueryRow.addProperty("fileName", currentFoto.getFileName());
            jsonQueryRow.addProperty("id_foto", currentFoto.getId_foto());

            jsonQueryRow.addProperty("type","face");


            // Keyed by face id, so a repeated face id replaces the JSON value but keeps its first
            // position in iteration order.
            lhmFaceTarget.put(currentFoto.getId_fotoFace(),jsonQueryRow);

            //le facce della prima foto non diventano query
            if (l_id_currentFoto > 0 && (l_id_currentFoto != currentFoto.getId_foto())) {
                // isFirstFoto turns false at the first change of id_foto and never back; for rows
                // with id_foto 10, 10, 11, the two faces of photo 10 stay targets only, and the
                // face of photo 11 may become a query.
                isFirstFoto = false;
            }

            l_id_currentFoto = currentFoto.getId_foto();

            //se non ci sono confronti nelle facce precedenti diventa un candidato query
            if (!isFirstFoto && !fs.hasLegamiQueryByFace(currentFoto.getId_fotoFace())) {
                // A face joins the queries only if FaceScore reports no existing query link for
                // it; the same JSON object is shared by both maps.
                totFacesQuery += 1;
                lhmFaceQuery.put(currentFoto.getId_fotoFace(), jsonQueryRow);
            }

            i += 1;

        }

        if (debug) DBAdapter.printDebug(debug,"INIZIO CICLO PRINCIPALE ........... lhmFaceTarget size: "+ lhmFaceTarget.size());

        //inizia ciclo principale
        String eta = "...";
        long numFotoScore = 0;
        long totNumFotoScore = 0;
        i = 0;
        long l_id_fotoTarget = 0;
        long l_id_fotoQuery = 0;
        int querySize =  0; 
        // Holds the photo of the previous target, used for the done-flag bookkeeping;
        // l_id_currentFoto is reused separately inside the query scan.
        long l_id_curretFoto = 0;
        // Targets are visited in insertion order, so faces are scored in the order findByCR
        // returned them.
        for (Map.Entry<Long, JsonObject> currentTargetEntry: lhmFaceTarget.entrySet()) {
            //cicla target
            Long fsTargetMainKey = currentTargetEntry.getKey();
            JsonObject fsTargetMainJO = currentTargetEntry.getValue();

            i += 1;
            if (evento.threadEventoScoringSTOP) break;

            l_id_fotoTarget = fsTargetMainJO.get("id_foto").getAsLong();

            //toglimi dalla query
            lhmFaceQuery.remove(fsTargetMainKey);
            // The target leaves the query map before scoring so it is never compared with itself;
            // querySize only feeds the status message.
            querySize = lhmFaceQuery.size();

            //ciclo di scoring per la singola faccia target, continua finché ci sono risultati...
            if (hsTargetTrovatiId.contains(fsTargetMainKey)) {
                // The skip covers earlier targets and faces already matched by a previous target;
                // continue also skips the done-flag bookkeeping and ETA update at the end of this
                // loop body.
                DBAdapter.printDebug(debug, "currentFoto "+ fsTargetMainJO.get("fileName").getAsString() + " face: " + fsTargetMainKey + " ......... SALTO TARGET!!!! "  + fsTargetMainKey + " FACCIA SU FOTO "+
                fsTargetMainJO.get("fileName").getAsString());
                continue;
            }  else {
                hsTargetTrovatiId.add(fsTargetMainKey);
                DBAdapter.printDebug(debug,  "currentFoto "+ fsTargetMainJO.get("fileName").getAsString() + " face: " + fsTargetMainKey + " ......... inizio scoring do while");
                // Reset so the first query photo of the scan does not bump fotoCount.
                l_id_currentFoto = 0;
                boolean scoringTrovato = false;
                do {

                    //continuo finché trovo scoring...
                    fotoCount = 1;
                    // Each pass rebuilds the request from lhmFaceQuery, which shrinks as
                    // chiamaApiEElabora reports matches.
                    scoringTrovato = false;
                    // Holds the shared part of the request; chiamaApiEElabora deep-copies it and
                    // adds a "query" array per callable.
                    JsonObject jsonData = new JsonObject();
                    jsonData.addProperty("dis_type",dysType);
                    jsonData.addProperty("conf_threshold",confDetectLevel);
                    //target
                    jsonData.add("target",fsTargetMainJO);                        
                    //query
                    JsonArray jsonQuery = new JsonArray();
                    //per evitare le concurrent modification exception
                    LinkedHashMap<Long,JsonObject> lhmFaceQueryCopy = new LinkedHashMap<Long,JsonObject>(lhmFaceQuery);
                    //ciclo query
                    for (Map.Entry<Long, JsonObject> currentQueryEntry: lhmFaceQueryCopy.entrySet()) {
                        // The scan walks the copy, so faces that matches remove from lhmFaceQuery
                        // during this pass can still enter a later window.
                        if (evento.threadEventoScoringSTOP) break;
                        
                        Long fsQueryMainKey = currentQueryEntry.getKey();
                        JsonObject fsQueryMainJO = currentQueryEntry.getValue();

                        // Queries from the target's own photo are skipped and do not move
                        // l_id_currentFoto, so they do not count toward fotoCount.
                        l_id_fotoQuery = fsQueryMainJO.get("id_foto").getAsLong();

                        //non fare query su facce della stessa foto target
                        if (l_id_fotoQuery == l_id_fotoTarget) {
                            DBAdapter.printDebug(debug,"currentFoto "+ fsTargetMainJO.get("fileName").getAsString() + " face: " + fsTargetMainKey + " ......... SALTO QUERY!!!! " + fsQueryMainKey + " FACCIA SU FOTO "+
                            fsTargetMainJO.get("fileName").getAsString());
                            continue;
                        }

                        //se si cambia foto incrementa il contatore, fino a "numFotoNoScore"
                        if (l_id_currentFoto > 0 && (l_id_currentFoto != l_id_fotoQuery)) {
                            // fotoCount numbers the distinct query photos in the current window.
                            fotoCount += 1;
                        }


                        l_id_currentFoto = fsQueryMainJO.get("id_foto").getAsLong();



                        DBAdapter.printDebug(debug," foto count:" + fotoCount + " su " + numFotoNoScore + " currentFoto "+ fsTargetMainJO.get("fileName").getAsString() 
                        + " face: " + fsTargetMainKey + " foto query: " + fsQueryMainJO.get("fileName").getAsString() + " face query: " + fsQueryMainKey );
                        //regola di commutazione del contatore foto...
                        if ((numFotoNoScore == 0) || (fotoCount <= numFotoNoScore)) {
                            // With numFotoNoScore 2 and query photos A, A, B, C, the faces of A
                            // and B are added at counts 1 and 2; C's face makes 3, so the A and B
                            // window is sent without it.
                            jsonQuery.add(fsQueryMainJO);
                        } else if (fotoCount > numFotoNoScore) {

                            // The face that overflowed the window starts the next window, so the
                            // count restarts at 1, not 0.
                            fotoCount = 1;

                            DBAdapter.printDebug(debug," foto count:" + fotoCount + " su " + numFotoNoScore + " currentFoto "+ fsTargetMainJO.get("fileName").getAsString() 
                            + " face: " + fsTargetMainKey + " foto query: " + fsQueryMainJO.get("fileName").getAsString() + " face query: " + fsQueryMainKey +
                                " faccio scoring ..."); 


                                // An empty window makes no call and counts as no match.
                                if (jsonQuery.size() > 0) {

                                    // Every window in this scan is sent with the same target; any
                                    // match sets scoringTrovato.
                                    numFotoScore = chiamaApiEElabora(targetDir, jsonData, jsonQuery, frApi, fs, scoreThresold, errMsg, lhmFaceQuery, hsTargetTrovatiId, maxNumberOfThread, NUM_QUERY_CALLABLE);
                                    totNumFotoScore += numFotoScore;
                                    scoringTrovato = (numFotoScore > 0) ? true : false;

                                } else {
                                    DBAdapter.printDebug(debug," foto count:" + fotoCount + " su " + numFotoNoScore + " currentFoto "+ fsTargetMainJO.get("fileName").getAsString() 
                                    + " face: " + fsTargetMainKey + " foto query: " + fsQueryMainJO.get("fileName").getAsString() + " face query: " + fsQueryMainKey + 
                                        " NO SCORING PERCHé NON HO TROVATO FACE NELLE NUMFOTONOSCORE SUCCESSIVE!! ");
                                    scoringTrovato = false;
                                }

                                DBAdapter.printDebug(debug," foto count:" + fotoCount + " su " + numFotoNoScore + " currentFoto "+ fsTargetMainJO.get("fileName").getAsString() 
                                + " face: " + fsTargetMainKey + " foto query: " + fsQueryMainJO.get("fileName").getAsString() + " face query: " +
                                fsQueryMainKey + " scoring trovato: " + scoringTrovato
                                ) ;

                                // No match in a window ends the scan for this target, and the
                                // cleared array keeps the leftover block below from sending
                                // anything.
                                if (!scoringTrovato) {
                                    //interrompi ciclo for
                                    jsonQuery = new JsonArray();
                                    break;
                                } else { //se ha trovato scoring continua con una nuova query
                                    // After a match, the scan goes on with a new window that
                                    // begins with the face that overflowed the previous one.
                                    jsonQuery = new JsonArray();
                                    jsonQuery.add(fsQueryMainJO);
                                }

                        }


                    }//cicla query



                    // Leftover queries after the loop (a window not yet sent) are scored here;
                    // afterwards scoringTrovato is reset, so this pass never repeats the
                    // do-while by itself.
                    if (jsonQuery.size() > 0) {
                        //elabora le ultime query rimaste
                        StatusMsg.updateMsgByTag(getApFull(), this.TAG_THREAD_MSG, "Callable Punto foto " + this.puntofoto.getDescrizione() + " foto "+ fsTargetMainJO.get("fileName").getAsString() + " face n. " + (i) + "/" + lhmFaceTarget.size()
                        + " score trovati: " + totNumFotoScore + " query size: " + querySize + " current query size" + jsonQuery.size() + " " + eta);
                        numFotoScore = chiamaApiEElabora(targetDir, jsonData, jsonQuery, frApi, fs, scoreThresold, errMsg, lhmFaceQuery, hsTargetTrovatiId, maxNumberOfThread, NUM_QUERY_CALLABLE);
                        totNumFotoScore += numFotoScore; 

                        scoringTrovato = false;
                    }


                } while (scoringTrovato);

            }

            //se l'identificativo della foto cambia segna la foto precedente come elaborata
            if (l_id_curretFoto == 0) l_id_curretFoto = l_id_fotoTarget; 
                else {
                    // When targets move to a new photo, the previous target photo is reloaded,
                    // flagged 2 and its file name stored on the photo point.
                    if (l_id_curretFoto != l_id_fotoTarget) {

                foto.findByPrimaryKey(l_id_curretFoto);
                foto.updateCurrentFlgFaceScoringDone(2);

                //setta puntoFoto con l'ultima foto elaborata
                if (foto.getId_foto() > 0) {
                    // Saved only when findByPrimaryKey loaded a row, judged by a positive id.
                    this.puntofoto.setLastFotoFileScore1(foto.getFileName());
                    this.puntofoto.save();
                }


                    l_id_curretFoto = l_id_fotoTarget;
                }
            }

                //prepara ETA
                eta = timer.getEta(lhmFaceTarget.size(), i);



        }//cicla face target unique

        // Reached on normal end and after the stop flag breaks the loop.
        StatusMsg.deleteMsgByTag(getApFull(), this.TAG_THREAD_MSG);

        rp.setReturnObj(this.puntofoto);

        return rp;

    }

    /**
     * Database access goes through the photo point's ApFull, while frApi was built with the
     * event's.
     */
    private ApplParmFull getApFull() {
        return puntofoto.getApFull();
    }




    /**
     * Splits jsonQuery into chunks of NUM_QUERY_CALLABLE faces, submits each chunk as a
     * ScoringFaceCallableGson to a new fixed pool and sums the matches from elaboraAfterScoring.
     * With 200 queries and 95 per callable it submits three callables with 95, 95 and 10 faces.
     * The pool is created per call and shut down before returning.
     */
    private long chiamaApiEElabora(String targetDir, JsonObject jsonData, JsonArray jsonQuery,
        FaceRecognitionApi frApi, FaceScore fs, double scoreThresold, StringBuilder errMsg,
        LinkedHashMap<Long,JsonObject> lhpFaceQuery, 
        HashSet<Long> hsTargetTrovatiId,
        int maxNumberOfThread,
        int NUM_QUERY_CALLABLE) {

            long numFotoScore = 0;
            long totNumFotoScore = 0;

            // Create a pool of worker threads
            ExecutorService pool = Executors.newFixedThreadPool(maxNumberOfThread);

            // Create vector to hold the futures
            Vectumerator<Future<ResParm>> vecF = new Vectumerator<Future<ResParm>>();

            int i;
            int idxQuery = 0;

            JsonObject jsonQueryRow;
            JsonArray jsonQueryC = new JsonArray();
            for (i = 0; i<jsonQuery.size(); i++) {
                jsonQueryRow = jsonQuery.get(i).getAsJsonObject();
                //un callable ogni NUM_QUERY_CALLABLE face
                if (idxQuery>0 && (idxQuery % NUM_QUERY_CALLABLE == 0)) {
                    // The chunk is sent before the current row is added, whenever idxQuery is a
                    // positive multiple of NUM_QUERY_CALLABLE; with 95 this happens at rows 95 and
                    // 190.
                    JsonObject jsonDataCallable = jsonData.deepCopy();
                    jsonDataCallable.add("query",jsonQueryC);
                    //chiama il thread che a sua volta chiama il WS...                                
                    ScoringFaceCallableGson ifc = new ScoringFaceCallableGson(evento, jsonDataCallable, targetDir, true);

                    // Submit the callable and add its returned future to the vector
                    vecF.add(pool.submit(ifc));
                    jsonQueryC = new JsonArray();
                }
                //aggiungi alla query...
                jsonQueryC.add(jsonQueryRow);

                idxQuery += 1;
            }        

            // Sends the last, partial chunk; it is non-empty whenever jsonQuery is.
            if (jsonQueryC.size()>0) {
                JsonObject jsonDataCallable = jsonData.deepCopy();
                jsonDataCallable.add("query",jsonQueryC);
                ScoringFaceCallableGson ifc = new ScoringFaceCallableGson(evento, jsonDataCallable, targetDir, true);

                // Submit the callable and add its returned future to the vector
                vecF.add(pool.submit(ifc));
            }


            //dopo estrai i risultati...
            try {

                // Results are processed in the order the futures were added, not in the order the
                // threads finish.
                for (int fidx = 0; fidx<vecF.getTotNumberOfRecords();
                    fidx++) {

                    Future<ResParm> currentFuture = (Future<ResParm>) vecF.nextElement();
                    // get blocks until that callable has finished.
                    ResParm rp = currentFuture.get();

                    numFotoScore = elaboraAfterScoring(rp, errMsg, lhpFaceQuery, hsTargetTrovatiId);
                    totNumFotoScore += numFotoScore;

                }
            } catch  (Exception e) {
                // An exception from any future stops the processing of later futures, and the
                // total gathered so far is returned; shutdown still lets tasks already submitted
                // run to completion.
                e.printStackTrace();
            } finally {
                // Shutdown the pool
                pool.shutdown();
            }


        return totNumFotoScore;
    }



    /**
     * A failed ResParm only appends its error text to errMsg and counts 0. On success the return
     * object is read as a set of FaceScore, and each entry counts as one match. Each match's
     * second face is removed from the queries and marked as found, so the target loop will skip
     * it. A null or empty set counts 0.
     */
    private long elaboraAfterScoring(
        ResParm rp,
        StringBuilder errMsg,

        LinkedHashMap<Long,JsonObject> lhpFaceQuery, 
        HashSet<Long> hsTargetTrovatiId) {
            boolean debug = false;
            long numFotoScore = 0;

            if (!rp.getStatus()) {

                errMsg.append(rp.getErrMsg()).append("\n");

                if (debug) DBAdapter.printDebug(" ********************************  elaboraAfterScoring error: " + rp.getErrMsg());     

            } else {

                HashSet<FaceScore> hsFs = (HashSet<FaceScore>) rp.getReturnObj();
                if (hsFs == null || hsFs.isEmpty()) {
                    //non ho trovato nulla
                    DBAdapter.printDebug(debug, " ********************************  elaboraAfterScoring NESSUN RISULTATO!!: " +rp.getErrMsg()); 
                    numFotoScore = 0;

                } else {

                          DBAdapter.printDebug(" ********************************  elaboraAfterScoring fsTargetSul2. hsFs.size(): "
                                  + hsFs.size() + " rpmsg:" + rp.getMsg());

                          //per ogni scoring, elabora
                          for (FaceScore fsTargetSul2: hsFs) {

                            // The count is per FaceScore, so two entries for the same second face
                            // count twice.
                            numFotoScore += 1;

                            //elimina face in query
                            lhpFaceQuery.remove(fsTargetSul2.getId_fotoFace2());
                                //la faccia trovata non verrà più usata come target
                                hsTargetTrovatiId.add(fsTargetSul2.getId_fotoFace2());

                                DBAdapter.printDebug(debug, " ********************************  elaboraAfterScoring: NUOVA LSH SIZE: " + lhpFaceQuery.size() + " numfotoscore:"+numFotoScore); 

                          }

                }



            }


            DBAdapter.printDebug(" ********************************  elaboraAfterScoring numFotoScore: "+numFotoScore); 

            return numFotoScore;
        }

    } //fine class
