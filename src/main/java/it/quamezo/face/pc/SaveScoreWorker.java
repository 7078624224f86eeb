/*
 * A deprecated consumer loop takes SaveScoreTask payloads from a queue and saves each score
 * response through FaceScoreZoo. It then keeps or clears the SAVE_SCORE_TASK status message
 * depending on how many tasks remain. All workers share one static ApplParmFull, which each
 * constructor call overwrites.
 */
package it.quamezo.face.pc;

import it.quamezo.common.StatusMsg;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.face.FaceScoreZoo;

import java.util.concurrent.BlockingQueue;

@Deprecated
public class SaveScoreWorker implements Runnable {
    private static boolean debug = true;

    private final BlockingQueue<SaveScoreTask> queue;
    private static ApplParmFull ap;

    public SaveScoreWorker(ApplParmFull l_ap, BlockingQueue<SaveScoreTask> queue) {
        SaveScoreWorker.ap = l_ap;
        this.queue = queue;
    }

    @Override
    public void run() {
        try {
            while (true) {
                
            	String tag = DBAdapter.getTimeNameForFileUpload()+" ";
            	
                // Prende un task dalla coda (bloccante)
                SaveScoreTask sst = queue.take();
                                
                StatusMsg.updateMsgByTag(ap, SaveScoreProcessor.TAG_THREAD_MSG, tag+"Elaborazione iniziata per task saveScoreResponse. qs: "+SaveScoreProcessor.getInstance(ap).getDescProcess());
                DBAdapter.printDebug(debug, "Elaborazione iniziata per task: ");
                
                // Elabora il task
                FaceScoreZoo fsz = new FaceScoreZoo(sst.getApplParmFull());
                fsz.saveScoreResponse(sst.getJsonObject());                
                
                // Aggiorna il messaggio di stato o lo rimuove in base alla coda
                if(SaveScoreProcessor.getInstance(ap, 30).getQueueSize()>1) {
                                        
                    // The size check above calls getInstance(ap, 30), which sets the processor's
                    // consumer cap to 30 and builds the singleton if none exists; this update runs
                    // only when more than one task is queued, and with 0 or 1 the message is
                    // deleted.
                    StatusMsg.updateMsgByTag(ap, SaveScoreProcessor.TAG_THREAD_MSG, tag+"Elaborazione conclusa per task saveScoreResponse. qs: "+SaveScoreProcessor.getInstance(ap).getDescProcess());
                }
                else StatusMsg.deleteMsgByTag(ap, SaveScoreProcessor.TAG_THREAD_MSG);
            }
        } catch (InterruptedException e) {
            // Only interruption is caught, so a runtime exception from saveScoreResponse also ends
            // the loop and the worker.
            Thread.currentThread().interrupt();
            System.err.println("SelfieWorker interrotto: " + e.getMessage());
        }
    }

}
