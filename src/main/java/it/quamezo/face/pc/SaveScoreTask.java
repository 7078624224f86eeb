package it.quamezo.face.pc;

import com.google.gson.JsonObject;

import it.quamezo.common.StatusMsg;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.face.Evento;
import it.quamezo.face.FaceScoreZoo;

import java.util.concurrent.BlockingQueue;

/**
 * Plays two roles: with null ap and jo it is a consumer loop draining the queue; with data it is
 * the queued payload that run() reads through sst.
 */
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
            try {
                // Timestamp prefix is taken before take(), so it can predate the actual start of
                // processing by an arbitrary wait.
                String tag = DBAdapter.getTimeNameForFileUpload() + " ";

                // Dequeue task dalla coda
                SaveScoreTask sst = queue.take();

                // Aggiorna lo stato iniziale
                StatusMsg.updateMsgByTag(getApplParmFull(), SaveScoreProcessor.TAG_THREAD_MSG, tag
                        + "Elaborazione iniziata per task saveScoreResponse.  " + SaveScoreProcessor.getInstance(ap).getDescProcess());
                DBAdapter.printDebug(debug, "Elaborazione iniziata per task: "+SaveScoreProcessor.getInstance(ap).getDescProcess());

                // Salva il punteggio
                FaceScoreZoo fsz = new FaceScoreZoo(sst.getApplParmFull());
                // Only InterruptedException is caught; a runtime exception from here ends the loop
                // and that pool thread stops consuming.
                fsz.saveScoreResponse(sst.getJsonObject());

                // Aggiorna lo stato finale
                StatusMsg.updateMsgByTag(getApplParmFull(), SaveScoreProcessor.TAG_THREAD_MSG, tag
                        + "Elaborazione conclusa per task saveScoreResponse. qs: " + SaveScoreProcessor.getInstance(ap).getDescProcess());

                Evento.inviaNotificaRemotaWww(getApplParmFull(), 0L);

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                System.err.println("SaveScoreTask interrotto: " + e.getMessage());
                break;
            } finally {
                // Decrementa sempre il contatore activeConsumers
                synchronized (SaveScoreProcessor.class) {
                    // Throws NullPointerException if the processor was never created or has been
                    // shut down, because getInstance(ap) then returns null.
                    SaveScoreProcessor.getInstance(this.ap).decrementActiveConsumers();
                }

                // Elimina il messaggio di stato se il processore è Idle
                if (SaveScoreProcessor.getInstance(this.ap).isIdle()) {
                    StatusMsg.deleteMsgByTag(getApplParmFull(), SaveScoreProcessor.TAG_THREAD_MSG);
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
