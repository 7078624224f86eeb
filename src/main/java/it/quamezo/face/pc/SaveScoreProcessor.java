package it.quamezo.face.pc;

import com.google.gson.JsonObject;

import it.quamezo.common.StatusMsg;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that feeds SaveScoreTask consumers through a bounded hand-off queue of 200 entries;
 * the pool itself has its own separate queue of the same capacity.
 */
public class SaveScoreProcessor {
	private static boolean debug = true;
	private static SaveScoreProcessor instance;
	private final BlockingQueue<SaveScoreTask> taskQueue;
	private final ExecutorService executor;
	private int activeConsumers = 0; // Contatore interno per i thread attivi
	private static ApplParmFull ap;
	private static int numThreads = 10;
	public static final String TAG_THREAD_MSG = "SAVE_SCORE_TASK";

	private static final int QUEUE_CAPACITY = 200;

	private SaveScoreProcessor(int numThreads) {
		this.taskQueue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
		// Core and max are equal, so the pool never grows past numThreads; AbortPolicy makes
		// submit throw RejectedExecutionException once all threads are busy and the pool's own
		// queue holds 200 tasks.
		this.executor = new ThreadPoolExecutor(numThreads, numThreads, // Core e Max pool size
				60L, TimeUnit.SECONDS, // Timeout per thread inattivi
				new ArrayBlockingQueue<>(QUEUE_CAPACITY), // Coda per i task in attesa
				new ThreadPoolExecutor.AbortPolicy() // Politica di rifiuto dei task
		);

		// Avvia i consumatori
		for (int i = 0; i < numThreads; i++) {
			// These consumers run an endless take() loop, so each one permanently occupies a pool
			// thread; activeConsumers is not incremented for them and stays 0.
			executor.submit(new SaveScoreTask(taskQueue, null, null));
		}
	}

	/**
	 * The first call fixes the pool size; later calls overwrite ap and the static numThreads,
	 * which changes the consumer limit used in aggiungiInCoda but not the pool size.
	 */
	public static synchronized SaveScoreProcessor getInstance(ApplParmFull l_ap, int numThreads) {
		ap = l_ap;
		SaveScoreProcessor.numThreads = numThreads; // Imposta statico il numero di thread
		if (instance == null) {
			instance = new SaveScoreProcessor(numThreads);
		}
		return instance;
	}

	// Overload per evitare di passare sempre l'altro parametro se già definito
	// (ad es. se conosci già il valore).
	public static synchronized SaveScoreProcessor getInstance(ApplParmFull l_ap) {
		ap = l_ap; // Non modificare numThreads
		// Returns null until the two-argument overload has run once, or again after shutdown.
		return instance; // Può essere nullo se non inizializzato
	}

	/**
	 * Waits up to one second for space; on a full queue the task is dropped with only a debug
	 * message.
	 */
	public synchronized void aggiungiInCoda(ApplParmFull ap, JsonObject jo) {
		try {
			// Controlla se la coda può ospitare il task
			if (taskQueue.offer(new SaveScoreTask(taskQueue, ap, jo), 1, TimeUnit.SECONDS)) {
				DBAdapter.printDebug(debug, "Task aggiunto alla coda.");

				// Controlla se bisogna creare nuovi thread consumer
				ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
				if (activeConsumers < numThreads && pool.getActiveCount() < pool.getMaximumPoolSize()) {
					DBAdapter.printDebug(debug,
							"Avvio di un nuovo thread consumer. Consumer attivi: " + activeConsumers);
					executor.submit(new SaveScoreTask(taskQueue, null, null));
					activeConsumers++; // Incrementa il contatore interno per i thread attivi
				}

				StatusMsg.updateMsgByTag(ap, TAG_THREAD_MSG,
						"AggiungiInCoda. activeConsumers: " + activeConsumers + "  " + getInstance(ap).getDescProcess());

			} else {
				DBAdapter.printDebug(debug, "Coda piena, impossibile aggiungere il task.");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			DBAdapter.printDebug(debug, "Errore durante l'aggiunta alla coda: " + e.getMessage());
		} catch (Exception e) {
			// Any other exception, such as a rejection from submit, is only logged.
			DBAdapter.printDebug(debug, "Errore durante l'aggiunta alla coda: " + e.getMessage());
		}
	}

	// Metodo per arrestare il processore
	public void shutdown() {
		executor.shutdown();
		try {
			if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
				DBAdapter.printDebug(debug, "Forzando l'arresto dei thread...");
				executor.shutdownNow();
			}
		} catch (InterruptedException e) {
			executor.shutdownNow();
			Thread.currentThread().interrupt();
		}
		// Resetta l'istanza
		instance = null;
		DBAdapter.printDebug(debug, "SaveScoreProcessor è stato arrestato e l'istanza è stata resettata.");
	}

	// Metodo per ottenere la dimensione della coda
	public final int getQueueSize() {
		return taskQueue.size();
	}

	public boolean isIdle() {
	    if (executor == null) {
	        return false;
	    }

	    ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) executor;

	    // Controlla se il pool di thread è inattivo
	    boolean isIdle = taskQueue.isEmpty() && threadPoolExecutor.getActiveCount() == 0;

	    return isIdle;
	}

	
	public String getDescProcess() {
	    if (executor == null) {
	        return "Executor non attivo";
	    }

	    ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) executor;
	    
	    return "Active thread: "+threadPoolExecutor.getActiveCount()+" task queue len: "+taskQueue.size();
	    

	}

	// Metodo per decrementare il numero di consumer attivi
	public synchronized void decrementActiveConsumers() {
		// Clamped at zero because every consumer loop iteration decrements, even though the
		// constructor's consumers were never counted.
		if (activeConsumers > 0) {
			activeConsumers--;
		}
		DBAdapter.printDebug(debug, "Consumer attivi decrementati: " + activeConsumers);
		if(activeConsumers > 0) StatusMsg.updateMsgByTag(ap, TAG_THREAD_MSG,
				"Consumer attivi decrementati: " + activeConsumers + "  " + getInstance(ap).getDescProcess());
	}

	// Metodo per ottenere il numero di consumer attivi
	public synchronized int getActiveConsumers() {
		return activeConsumers;
	}
}
