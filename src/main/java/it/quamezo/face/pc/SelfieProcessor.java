/*
 * A fixed pool of SelfieWorker threads shares one unbounded queue of Selfie objects, fed through
 * aggiungiInCoda. A custom thread factory gives each pool thread a handler that submits a fresh
 * SelfieWorker when that thread dies from an uncaught exception. A separate scheduled thread logs
 * queue length and pool activity, and one instance lives in a static field until shutdown clears
 * it.
 */
package it.quamezo.face.pc;

import it.quamezo.db.DBAdapter;
import it.quamezo.face.Selfie;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SelfieProcessor {
    private static SelfieProcessor instance;
    private final BlockingQueue<Selfie> queue = new LinkedBlockingQueue<>();
    private final ThreadPoolExecutor executor;
    private final ScheduledExecutorService monitor;
    private static int numThreads = 10;
    private static final boolean debug =true;

    private SelfieProcessor(int numThreads) {
        // Core and maximum sizes are equal, so the pool never grows past numThreads, and the zero
        // keep-alive does not apply to these core threads.
        this.executor = new ThreadPoolExecutor(
            numThreads,  // core pool size
            numThreads,  // massimo numero di thread
            0L, TimeUnit.MILLISECONDS,  // keep-alive dei thread inattivi
            new LinkedBlockingQueue<>(), // coda interna del pool
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    // The handler runs on the dying thread after the executor field has been
                    // assigned, so it can submit a replacement worker bound to the same selfie
                    // queue.
                    t.setUncaughtExceptionHandler((thread, e) -> {
                        DBAdapter.printDebug("ERRORE!!!!!!! Thread " + thread.getName() + " terminato con errore: " + e.getMessage());
                        // Once the pool has been shut down, this execute is rejected and the dying
                        // thread throws again.
                        executor.execute(new SelfieWorker(queue));
                        DBAdapter.printDebug(true,"Riavviato nuovo thread!");
                    });
                    return t;
                }
            }
        );

        // Inserisce i worker iniziali
        for (int i = 0; i < numThreads; i++) {
        	DBAdapter.printDebug(true, "Avviato selfieworker n. "+i);
            executor.execute(new SelfieWorker(queue));
        }

        // Monitor della coda
        this.monitor = Executors.newSingleThreadScheduledExecutor();
        // First log after 10 seconds, then every 30; the catch matters because scheduleAtFixedRate
        // stops all later runs once one run throws.
        this.monitor.scheduleAtFixedRate(() -> {
            try {
                int queueSize = queue.size();
                int activeThreads = executor.getActiveCount();
                int totalThreads = executor.getPoolSize();
                DBAdapter.printDebug(true, "SelfieProcessor Monitor ====> Coda attuale: " + queueSize + " | Thread attivi: " + activeThreads + " su " + totalThreads);
            } catch (Exception e) {
                DBAdapter.printDebug(true, "====> Errore nel monitor: " + e.getMessage());
            }
        }, 10, 30, TimeUnit.SECONDS);
    }

    // Singleton pattern
    public static synchronized SelfieProcessor getInstance(int l_numThreads) {
        if (instance == null) {
            // A zero or negative count falls back to the default of 10; once an instance exists
            // the argument is ignored.
            int threads = (l_numThreads > 0) ? l_numThreads : numThreads;
            instance = new SelfieProcessor(threads);
        }
        return instance;
    }

    // Aggiunge un'operazione alla coda se il flg_status è 0
    public void aggiungiInCoda(Selfie selfie) {
        // Only status 0 is queued, after being set to 1 so a second call for the same selfie is
        // rejected; any other status returns without queuing.
        if (selfie.getFlgStatus() == 0) selfie.updateFlgStatus(1);
        else {
        	DBAdapter.printDebug(true, "Selfie già elaborato: " + selfie.getId_selfie());
        	return;
        }
    	
    	try {
            // The queue's capacity is Integer.MAX_VALUE, so put waits only if that many selfies
            // are pending.
            queue.put(selfie);
            DBAdapter.printDebug(true, "Selfie aggiunto alla coda: " + selfie.getId_selfie());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            DBAdapter.printDebug(true, "Errore durante l'aggiunta alla coda: " + e.getMessage());
        }
    }

    // Shutdown del processore
    public void shutdown() {
        try {
            DBAdapter.printDebug(true, "Arresto di SelfieProcessor...");
            executor.shutdown();
            // Gives workers up to 10 seconds after shutdown before interrupting them with
            // shutdownNow.
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                DBAdapter.printDebug(true, "Forzatura della chiusura del pool di thread...");
                executor.shutdownNow();
            }
            monitor.shutdownNow();
            // Reached only when the wait is not interrupted; on interruption the catch skips both
            // this line and the monitor shutdown.
            instance = null;
            DBAdapter.printDebug(true, "SelfieProcessor è stato arrestato e l'istanza è stata resettata.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            DBAdapter.printDebug(true, "Errore durante lo shutdown: " + e.getMessage());
        }
    }
}
