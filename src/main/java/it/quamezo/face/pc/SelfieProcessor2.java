/*
 * The same design as SelfieProcessor is built here on a standard fixed thread pool: SelfieWorker
 * tasks share one unbounded Selfie queue filled by aggiungiInCoda. A scheduled thread logs
 * progress every 30 seconds, and a static instance lives until shutdown. Pool threads get no
 * replacement hook.
 */
package it.quamezo.face.pc;

import it.quamezo.db.DBAdapter;
import it.quamezo.face.Selfie;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SelfieProcessor2 {
	private static boolean debug = true;

	private static SelfieProcessor2 instance;
	private final BlockingQueue<Selfie> queue = new LinkedBlockingQueue<>();
	private final ExecutorService executor;
	private final ScheduledExecutorService monitor;
	private static int numThreads = 10;

	private SelfieProcessor2(int numThreads) {
		this.executor = Executors.newFixedThreadPool(numThreads);

		// Inserisce i worker iniziali
		for (int i = 0; i < numThreads; i++) {
			// submit wraps each worker in a Future, so an exception thrown by a worker is stored
			// there instead of ending the pool thread; the returned Futures are discarded.
			executor.submit(new SelfieWorker(queue));
		}

		// Monitor della coda
		this.monitor = Executors.newSingleThreadScheduledExecutor();
		this.monitor.scheduleAtFixedRate(() -> {
			try {
				int queueSize = queue.size();
				// The cast holds because newFixedThreadPool builds a ThreadPoolExecutor; the total
				// printed is the constructor parameter, which shadows the static field.
				int activeThreads = ((ThreadPoolExecutor) executor).getActiveCount();
				DBAdapter.printDebug(debug,
						"Coda attuale: " + queueSize + " | Thread attivi: " + activeThreads + " su " + numThreads);
			} catch (Exception e) {
				DBAdapter.printDebug(debug, "Errore nel monitor: " + e.getMessage());
			}
		}, 10, 30, TimeUnit.SECONDS);
	}

	// Singleton pattern
	public static synchronized SelfieProcessor2 getInstance(int l_numThreads) {
		if (instance == null) {
			// Non-positive counts fall back to the default of 10; later calls ignore the argument
			// and return the existing instance.
			int threads = (l_numThreads > 0) ? l_numThreads : numThreads;
			instance = new SelfieProcessor2(threads);
		}
		return instance;
	}

	// Aggiunge un'operazione alla coda se il flg_status è 0
	public void aggiungiInCoda(Selfie selfie) {
		// Status 0 is set to 1 before queuing so the same selfie is not queued twice; other
		// statuses are only logged.
		if (selfie.getFlgStatus() == 0) selfie.updateFlgStatus(1);
        else {
        	DBAdapter.printDebug(debug, "Selfie già elaborato: " + selfie.getId_selfie());
        	return;
        }

		try {
			queue.put(selfie);
			DBAdapter.printDebug(debug, "Selfie aggiunto alla coda: " + selfie.getId_selfie());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			DBAdapter.printDebug(debug, "Errore durante l'aggiunta alla coda: " + e.getMessage());
		}
	}

	// Shutdown del processore
	public void shutdown() {
		try {
			DBAdapter.printDebug(debug, "Arresto di SelfieProcessor...");
			executor.shutdown();
			if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
				DBAdapter.printDebug(debug, "Forzatura della chiusura del pool di thread...");
				executor.shutdownNow();
			}
			monitor.shutdownNow();
			instance = null;
			DBAdapter.printDebug(debug, "SelfieProcessor è stato arrestato e l'istanza è stata resettata.");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			DBAdapter.printDebug(debug, "Errore durante lo shutdown: " + e.getMessage());
		}
		// Resetta l'istanza
		instance = null;
		// Runs on both paths, so the instance is cleared even after an interrupted wait, and on
		// the normal path this message is logged twice.
		DBAdapter.printDebug(debug, "SelfieProcessor è stato arrestato e l'istanza è stata resettata.");
	}
}
