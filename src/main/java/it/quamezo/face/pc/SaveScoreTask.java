/*
 * A SaveScoreTask is either a payload holding an ApplParmFull and a JSON score response, or a
 * consumer built with a null payload that loops over the shared queue. Each consumer takes payload
 * tasks, saves their JSON through FaceScoreZoo, sends a remote notification and reports progress
 * under the SAVE_SCORE_TASK tag. It reads counters and idleness from the SaveScoreProcessor
 * singleton.
 */
package it.quamezo.face.pc;

import com.google.gson.JsonObject;

import it.quamezo.common.StatusMsg;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.face.Evento;
import it.quamezo.face.FaceScoreZoo;

import java.util.concurrent.BlockingQueue;

public class SaveScoreTask implements Runnable {
    private static boolean debug = true;
    private final JsonObject jo;
    private final ApplParmFull ap;
    private final BlockingQueue<SaveScoreTask> queue;

    public JsonObject getJsonObject() {
        return jo;
    }

    @Override
    public void run() {
        while (true) {
            // Starts as this task's own parameters, which are null for a consumer, and takes the
            // dequeued task's once take returns, so the finally block uses whichever was last set.
            ApplParmFull apTask = this.ap;
            try {
                String tag = DBAdapter.getTimeNameForFileUpload() + " ";

                // Dequeue task dalla coda
                SaveScoreTask sst = queue.take();
                apTask = sst.getApplParmFull();

                // Aggiorna lo stato iniziale
                StatusMsg.updateMsgByTag(apTask, SaveScoreProcessor.TAG_THREAD_MSG, tag
                        + "Elaborazione iniziata per task saveScoreResponse.  " + SaveScoreProcessor.getInstance(apTask).getDescProcess());
                DBAdapter.printDebug(debug, "Elaborazione iniziata per task: "+SaveScoreProcessor.getInstance(apTask).getDescProcess());

                // Salva il punteggio
                FaceScoreZoo fsz = new FaceScoreZoo(sst.getApplParmFull());
                // A runtime exception from here is logged and the loop continues with the next task.
                fsz.saveScoreResponse(sst.getJsonObject());

                // Aggiorna lo stato finale
                StatusMsg.updateMsgByTag(apTask, SaveScoreProcessor.TAG_THREAD_MSG, tag
                        + "Elaborazione conclusa per task saveScoreResponse. qs: " + SaveScoreProcessor.getInstance(apTask).getDescProcess());

                Evento.inviaNotificaRemotaWww(apTask, 0L);

            } catch (InterruptedException e) {
                // Restores the interrupt flag and leaves the loop, which ends this consumer
                // thread.
                Thread.currentThread().interrupt();
                System.err.println("SaveScoreTask interrotto: " + e.getMessage());
                break;
            } catch (RuntimeException e) {
                System.err.println("SaveScoreTask errore: " + e.getMessage());
            } finally {
                // Decrementa sempre il contatore activeConsumers
                SaveScoreProcessor proc = SaveScoreProcessor.getInstance(apTask);
                // The finally runs after every iteration, including the interrupted exit, so
                // activeConsumers drops once per processed task; each getInstance call here also
                // replaces the processor's shared ApplParmFull with apTask.
                synchronized (proc) {
                    proc.decrementActiveConsumers();
                }

                // Elimina il messaggio di stato se il processore è Idle
                if (SaveScoreProcessor.getInstance(apTask).isIdle()) {
                    // Idle means the shared queue is empty and the pool reports no active threads;
                    // only then is the message removed.
                    StatusMsg.deleteMsgByTag(apTask, SaveScoreProcessor.TAG_THREAD_MSG);
                }
            }
        }
    }




    public SaveScoreTask(BlockingQueue<SaveScoreTask> queue, ApplParmFull ap, JsonObject jo) {
        this.queue = queue;
        this.jo = jo;
        this.ap = ap;
    }

    public ApplParmFull getApplParmFull() {
        return ap;
    }
}
