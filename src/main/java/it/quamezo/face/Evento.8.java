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

public class Evento extends _FaceAdapter implements Serializable, AddImgInterface
{

  /**
   * This shared flag is checked by both loops. Once set, the loops stop at the next check and the
   * index reached so far is saved.
   */
  public static boolean threadEventoScoringSTOP = false;
  
  //Scoring tra target e target
  class ThreadEventoScoring extends Thread
  {
    private Evento evento = null;
    
    // Merge aggressivo con misura della velocita effettiva.
    private ResParm fase7ScoringTargetSuTargetMergeAggressivo(String TAG_THREAD_MSG){
      boolean debug = true;
      boolean debug2 = true;
      boolean debug3 = true;
      DBAdapter.printDebug(debug2, "# 1 # START");
      SmartFaceScoringQueue smartFaceScoringQueue = SmartFaceScoringQueue.getInstance(getApFull());
      Foto foto = new Foto(getApFull());
      StringBuffer errMsg = new StringBuffer();        
      int priority = 1;
      ResParm rp = new ResParm(true);        
      int STEP_STATUS_MSG = 100;
      Timer timer = new Timer();
      Timer timerTarget = new Timer();
      
      
      long currentTargetTime = 0;
      double currentTargetVelox = 0;
      double actualTargetVelox = 0; //velocità reale current target e actual

      String targetDir = getParm("PATHFOTO_FACE").getTesto()+getPathTmp();
      File targetDirFile = new File(targetDir);
      
      // Creates the temporary directory for the scoring work if it does not already exist.
      if (!targetDirFile.exists()) targetDirFile.mkdirs();

      double confDetectLevel = evento.getDetectFaceConfidentThresold();
      long dysType = getParm("ZOO_YUNET_SCORING_DYS_TYPE").getNumeroLong();   
      
      int targetUniti = 0;
      int targetProcessati = 0;

      FaceScore fs = new FaceScore(getApFull());
      
      StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "1. QUERY TARGET X EVENTO......"); 
      Vectumerator<FaceScore> vecFsTarget = fs.findTargetByEvento(evento.getId_evento(), 2);
      timer.start();
      
      long i = 0;
      long startIndex = 0;
      long totTarget = vecFsTarget.getTotNumberOfRecords();

      JsonArray jsonQuery = new JsonArray();
                  
      JsonObject jsonData = new JsonObject();
      jsonData.addProperty("dis_type",dysType);
      jsonData.addProperty("conf_threshold",confDetectLevel);
       
      JsonObject jsonTarget = null;
      FaceScore currentFs;
      // The first record becomes the initial target and the rest form the query. If there is only
      // one record, the query stays empty and the main loop never runs.
      if (vecFsTarget.hasMoreElements()){
        currentFs = (FaceScore) vecFsTarget.nextElement();
          
        jsonTarget = new JsonObject();
        jsonTarget.addProperty("id",currentFs.getId_fotoFace());
        jsonTarget.addProperty("id_foto",currentFs.getFotoFace().getId_foto());
        jsonTarget.addProperty("path",currentFs.getFotoFace().getFacePath());
        jsonTarget.addProperty("md5",currentFs.getFotoFace().getMd5());
        jsonTarget.addProperty("type","face");
      } else {
        currentFs = new FaceScore(getApFull());
      }
      
      String eta = "....";
      String puntoFotoDesc = "";
      long l_id_fotoTarget = 0;
      
      // This fills the query with every remaining target. It reads the photo-point description
      // from the previous record before advancing, which is used only for status text.
      while (vecFsTarget.hasMoreElements() && !threadEventoScoringSTOP) {
        
        puntoFotoDesc = currentFs.getFotoFace2().getFoto().getPuntoFoto().getDescrizione();
        currentFs = (FaceScore) vecFsTarget.nextElement();
        
        if ((i % STEP_STATUS_MSG) == 0){
          StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "2. creazione query globale: current punto foto:"+puntoFotoDesc+" ("+i+"/"+vecFsTarget.getTotNumberOfRecords()+")");
        }

        JsonObject jsonQueryRow = new JsonObject();
        jsonQueryRow.addProperty("id",currentFs.getId_fotoFace());
        jsonQueryRow.addProperty("id_foto",currentFs.getFotoFace().getId_foto());
        jsonQueryRow.addProperty("path",currentFs.getFotoFace().getFacePath());
        jsonQueryRow.addProperty("md5",currentFs.getFotoFace().getMd5());
        jsonQueryRow.addProperty("type","face");
        i++;
        jsonQuery.add(jsonQueryRow);
      }
      
     // aggressivo per calcolo ETA
      long totConfrontiFatti = 0;
      long totConfrontiTarget = 0;
      
      long totMd5Toremove = 0;
      double mediaMd5ToRemove = 0;
      i = 0;
      long l_id_curretFoto = 0; // per conteggio del numero di fotoface processate della foto in modo da avere flag target done globale corretto

//***************************** CICLO PRINCIPALE  START **********************************************
      while ((jsonQuery.size() > 0) && !threadEventoScoringSTOP) {
        
        timerTarget.start(); // faccio ripartire timer target
        i++;        
        totConfrontiTarget = jsonQuery.size();
        totConfrontiFatti = totConfrontiFatti+jsonQuery.size();
        StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, 
                "3 MAIN. actualTargetVelox: "+getNf().format(actualTargetVelox)+" targ./sec"
              + " currentTargetTime: "+currentTargetTime+" sec."
              + " currentTargetVelox: "+getNf().format(currentTargetVelox)+" conf/sec"
              + " punto foto:"+puntoFotoDesc+" ("+i+"/"+jsonQuery.size()+")"
              + " target uniti: "+targetUniti+" mediaMd5ToRemove: "+mediaMd5ToRemove
              + " ..... ETA: "+eta+"\n"+smartFaceScoringQueue.getStatus());
        
        AppStats.setScoring7CurrentTargetVelox(currentTargetVelox);
        AppStats.setScoring7ETA(eta);
        
        targetProcessati++;
        
        // Replaces the target in the shared request data on every cycle. The dis_type and
        // conf_threshold values set once above stay the same across cycles.
        jsonData.add("target", jsonTarget);

        DBAdapter.printDebug(debug2, "# 2 # scoring target: "+currentFs.getId_fotoFace()+" jsonQuery.size(): "+jsonQuery.size());
        // The scoring queue works on its own copies, so later removals from jsonQuery and
        // replacement of jsonTarget in this thread cannot alter a request still being scored.
        JsonArray jsonQueryCopy = jsonQuery.deepCopy(); // copia per scoring per impedire di fare cambiamenti successivi mentre lavora lo scoring
        JsonObject jsonTargetCopy = jsonTarget.deepCopy(); // copia per scoring per impedire di fare cambiamenti successivi mentre lavora lo scoring
        
        DBAdapter.printDebug(debug3, "# 4 #  inizio scoring - "+smartFaceScoringQueue.getStatus());

        Vectumerator<Future<ResParm>> vecF = smartFaceScoringQueue.faceScoring(evento, jsonQueryCopy, jsonTargetCopy, confDetectLevel,  priority);
        
        DBAdapter.printDebug(debug3, "# 4 # future arrivato");
        DBAdapter.printDebug(debug3, "# 5 # vecF.getTotNumberOfRecords(): "+vecF.getTotNumberOfRecords());
        
        DBAdapter.printDebug(debug2, "# 6 # FUTURE start vecF.getTotNumberOfRecords():"+vecF.getTotNumberOfRecords());
        
        Set<String> md5ToRemove = new HashSet<>();
        
        for (int fidx=0; fidx<vecF.getTotNumberOfRecords(); fidx++) {
          
          Future<ResParm> currentFuture = (Future<ResParm>)vecF.nextElement();
            
          // A null future marks the result as failed but does not stop the other futures from
          // being processed.
          if (currentFuture == null) {
            rp.setStatus(false);
            rp.setMsg("Errore: Future null per indice " + fidx);
            DBAdapter.printDebug(debug3, "# 7 # null Errore: Future null per indice " + fidx);
            continue; // Salta al prossimo Future
          }
          
          try {

            // Each future waits at most 45 seconds. A timeout, an interruption or an execution
            // error skips only that future, and rp keeps the value from the previous future. The
            // loop never stops early, even after the interrupt flag is set again.
            rp = currentFuture.get(45, TimeUnit.SECONDS);
           
          } catch (TimeoutException e) {
              DBAdapter.printDebug(debug3, "# 8 #  Errore Timeout su future index " + fidx + ", ignorando.");
              continue;
          } catch (InterruptedException e) {
              DBAdapter.printDebug(debug3, "# 9 #  Errore Interruzione rilevata, terminazione del ciclo.");
              // Ripristina interruzione esplicitamente
              Thread.currentThread().interrupt();
              continue;
          } catch (ExecutionException e) {
              DBAdapter.printDebug(debug3, "# 10 #  Errore durante l'esecuzione del task " + fidx + ": " + e.getMessage());
              e.printStackTrace();  // Logga il problema per debug
              continue;
          } catch (Exception e) {
              DBAdapter.printDebug(debug3, "# 11 #  Errore generico su future index " + fidx + ": " + e.getMessage());
              e.printStackTrace();
              continue;
          }

          if (!rp.getStatus()){
            DBAdapter.printDebug(debug || debug2, "# 12 #  errore future: "+rp.getMsg());
            errMsg.append(rp.getErrMsg()+"\n");
            DBAdapter.printDebug(debug3, "# 13 #    errore future: "+rp.getMsg());
            StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, 
                       "4 FUTURE. currentTargetTime: "+currentTargetTime+" sec."
                     + " punto foto:"+puntoFotoDesc+" ("+i+"/"+jsonQuery.size()+")"
                     + " target uniti: "+targetUniti+" mediaMd5ToRemove: "+mediaMd5ToRemove
                     + " future: "+fidx+"/"+vecF.getTotNumberOfRecords()
                     + " - "+eta+"\n"+smartFaceScoringQueue.getStatus());
          
            AppStats.setScoring7CurrentTargetVelox(currentTargetVelox);
            AppStats.setScoring7ETA(eta);
        
          } else {
            // A successful result carries the set of faces judged to be the same person as the
            // current target. Each one is merged into the target and its md5 is recorded, so it
            // leaves the query and is never scored as a target itself.
            HashSet<FaceScore> hsFs = (HashSet<FaceScore>) rp.getReturnObj();
            if (hsFs != null){
              if (debug || debug2) DBAdapter.printDebug(debug,"# 14 # FS UNITI.... LI TOLGO DA HASHMAP se LSH SIZE>0 ===> CURRENT LSH SIZE: "+hsFs.size());

              int hsIdx = 0;
              for (FaceScore fsTargetSul2 :hsFs){

                StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, 
                       "5 CLEAN MD5. actualTargetVelox: "+getNf().format(actualTargetVelox)+" targ./sec"
                     + " currentTargetTime: "+currentTargetTime+" sec."
                     + " currentTargetVelox: "+getNf().format(currentTargetVelox)+" conf/sec"
                     + " punto foto:"+puntoFotoDesc+" ("+i+"/"+jsonQuery.size()+")"
                     + " target uniti: "+targetUniti+"/"+targetProcessati+" mediaMd5ToRemove: "+mediaMd5ToRemove
                     + " future: "+fidx+"/"+vecF.getTotNumberOfRecords()
                     + " unisci target "+hsIdx+"/"+hsFs.size()+" - "+eta+"\n"+smartFaceScoringQueue.getStatus());

                
                // The result of unisciTarget replaces rp, so the final returned rp reflects the
                // last merge or future, not the overall outcome. Errors from earlier futures
                // survive only in errMsg.
                rp = fs.unisciTarget(jsonTarget.get("id").getAsLong(), fsTargetSul2.getId_fotoFace2());
                targetUniti++;
                
                md5ToRemove.add(fsTargetSul2.getFotoFace2().getMd5()); // aggiungo MD5 da rimuovere            
                
                
                hsIdx++;
              }
            }
          }
        }        
         
        DBAdapter.printDebug(debug3, "# 15 # . ciclo future finito faccio shutdown ");        
        if (md5ToRemove.size()>0){ // ESTRAZIONE TARGET DA ELIMINARE

          JsonArray newJsonQuery = new JsonArray();
          jsonTarget =null;
          DBAdapter.printDebug(debug,"# 16 #  MD5 DA RIMUOVERE:"+md5ToRemove.size()+" ...... : creo newJsonQuery e lo copio su jsonQuery  ");
          // Walks the list from the end, so the new target is the last surviving item and
          // newJsonQuery holds the remaining survivors in reverse order. Any item whose md5
          // matched a merged target is dropped, along with any duplicates sharing that md5.
          for (int j=jsonQuery.size()-1; j>=0; j--) {

            JsonObject item = jsonQuery.get(j).getAsJsonObject();
            String currentMd5 = item.get("md5").getAsString();
            if (!md5ToRemove.contains(currentMd5)){
              if (jsonTarget == null) {
                DBAdapter.printDebug(debug,"# 17 # nuovo target : "+currentMd5);
                jsonTarget = item; // estraggo nuovo target
              } else {
                newJsonQuery.add(item);  
                DBAdapter.printDebug(false,"# 19 # newJsonQuery.add  jsonQuery size:"+jsonQuery.size()+" newJsonQuery size : "+newJsonQuery.size());  
              }
            } else {
              DBAdapter.printDebug(debug, "# 20 # rimosso : "+currentMd5);
            }

          }
          
          // l_id_fotoTarget is only updated in this branch, so the per-photo done flag (3) is
          // written for the previous photo only when a merge cycle sees the target's photo change.
          // Cycles with nothing to remove never advance it.
          if (l_id_curretFoto == 0){ l_id_curretFoto = l_id_fotoTarget;
          } else {
            if (l_id_curretFoto != l_id_fotoTarget){ 
              foto.findByPrimaryKey(l_id_curretFoto);
              foto.updateCurrentFlgFaceScoringDone(3);
              DBAdapter.printDebug(true, "# XXXX # updateCurrentFlgFaceScoringDone FACE_SCORING_DONE_GLOBAL_3 FOTO  "+foto.getFileName()+" id: "+foto.getId_foto());
              l_id_curretFoto = l_id_fotoTarget;
            }
          }
          
          jsonQuery = newJsonQuery.deepCopy();
          
          // After the backward scan jsonTarget is already set whenever anything survived, so this
          // overwrites it with the first survivor and takes that one out of the queue. The item
          // picked as target by the scan is still left in newJsonQuery.
          if (jsonQuery.size() > 0) {
            jsonTarget = jsonQuery.get(0).getAsJsonObject();
            jsonQuery.remove(0); // tolgo primo elemento che è target
          }
          if (jsonTarget != null) l_id_fotoTarget = jsonTarget.get("id_foto").getAsLong();
          
        } else {
          DBAdapter.printDebug(debug,"# 21 # NIENTE DA RIMUOVERE estraggo target e tolgo primo elemento a query ");          
          // With no merges the next target is simply the head of the queue, and the queue shrinks
          // by exactly one per cycle, so the loop always ends even if scoring fails.
          jsonTarget = jsonQuery.get(0).getAsJsonObject();
          jsonQuery.remove(0); // tolgo primo elemento che è target
        }
        
        totMd5Toremove = totMd5Toremove + md5ToRemove.size();
        // Both operands are long, so this is integer division and the fraction is dropped before
        // widening to double: 7 removals over 2 cycles gives 3.0, not 3.5. mediaMd5ToRemove is
        // therefore always a whole number.
        mediaMd5ToRemove = totMd5Toremove/i;
        
        DBAdapter.printDebug(debug,"# 22 # fine ciclo rimozione md5! totMd5Toremove: "+totMd5Toremove+" cicli i: "+i+" mediaMd5ToRemove: "+mediaMd5ToRemove);       
        
       
        
        DBAdapter.printDebug(debug,"# 23 # nuova query ripulita dei target trovati. jsonQuery.size: "+jsonQuery.size());
        
        DBAdapter.printDebug(debug2, "# 24 # FUTURE STOP. faccio shutdown ");
        // The pool is shut down after every target, once all of its futures have been read.
        smartFaceScoringQueue.poolShutdown();
        DBAdapter.printDebug(debug3, "# 25 #. shutdown concluso ");
        
        DBAdapter.printDebug(debug, "# 26 # tot confronti fatti:"+totConfrontiFatti);
        
        // The stored index only moves forward, so a rerun that starts lower does not lower the
        // saved progress.
        if (evento.getCurrentTargetindex7()<i) evento.updateCurrentTargetindex7(i);
        
        // calcolo la velocità attuale
        timerTarget.stop(); // fermo timer target per misura velocità
        
        // Speed is measured once, on the first cycle only. It is the number of comparisons in that
        // cycle divided by its duration, for example 5000 comparisons in 2500 ms gives 2000
        // conf/sec. It is never updated afterwards.
        if (currentTargetTime == 0){
          currentTargetTime = timerTarget.getDurataSecLong(); // fisso il velore del tempo attuale iniziale  
          currentTargetVelox = (double) totConfrontiTarget/timerTarget.getDurataMilliSec()*1000;      // fisso il velore del tempo attuale iniziale  
        }
        
        long numeroQueryRimanenti = jsonQuery.size();
        
        // The remaining work is estimated from the queue size and the average number of removals
        // per cycle, because merges shrink the queue faster than one item per cycle.
        long stimaConfrontiDaFare = stimaConfrontiMergeAggressivo(numeroQueryRimanenti, mediaMd5ToRemove);

        eta = timer.getEta(stimaConfrontiDaFare , totConfrontiFatti);

        // This is the overall rate since the start, using every comparison made so far divided by
        // the total elapsed time.
        actualTargetVelox = (double) totConfrontiFatti/timer.getDurataMilliSec()*1000; // VELOCITA REALE FINO AD ADESSO QUINDI (CONFFATTI/TEMPO REALE AD ADESSO)
        DBAdapter.printDebug(debug2, "# 27 # FUTURE STOP currentTargetVelox: "+currentTargetVelox+" actualTargetVelox: "+actualTargetVelox+" currentTargetTime: "+currentTargetTime);
        
      }
//***************************** CICLO PRINCIPALE  STOP **********************************************
      
      long lastidxFaceTarget = i-1;

      // After the loop, i counts the cycles actually run, so this saves i-1. If no cycle ran, it
      // saves -1.
      evento.setCurrentTargetindex7(lastidxFaceTarget);
      evento.save();
      
      timer.stop();
      
      DBAdapter.printDebug(debug, "# 28 # FINE!!!: "+timer.getDurata());
      StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);

      Log.addAltro(getApFull(), "127.0.0.1", 1, " fase7ScoringTargetSuTargetPerEvento: FINE!!! Target uniti/processati:"+targetUniti+"/"+targetProcessati+" mediaMd5ToRemove: "+mediaMd5ToRemove+" currentTargetVelox: "+getNf().format(currentTargetVelox)+" conf/sec currentTargetTime: "+currentTargetTime+" sec.\n"+timer.getDurata()+"\nRisultato: "+rp.getMsg()); 
      return rp;
    }
  
  }
}
