/*
 * Runs face-scoring requests one at a time on a background worker and splits each request's query
 * rows into batches scored in parallel on a fixed-size thread pool. faceScoring puts a
 * ScoringRequest on a priority queue and blocks on its future. The worker takes requests in the
 * queue's ordering, runs faceScoringMain, and completes the future with one Future per submitted
 * batch. The pool, monitor, timer and tuning values are shared static state, so each request's
 * caller must call poolShutdown before the next request can start. poolShutdown measures rows per
 * second and picks the direction in which the next batch size moves, and the best result is saved
 * through ScoringVelox; setPause and setStopScoring hold or end batch submission.
 */
package it.quamezo.face.scoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.quamezo.common.Parm;
import it.quamezo.common.StatusMsg;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.face.AppStats;
import it.quamezo.face.Evento;
import it.quamezo.face.ScoringVelox;
import it.quamezo.face.callable.ScoringFaceCallableGson;
import it.quamezo.util.Timer;
import it.quamezo.util.Vectumerator;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Singleton: the instance owns the request queue, the worker flag and the pause lock, while most
 * tuning values are static so they carry over from one request to the next.
 */
public class SmartFaceScoringQueue {
	/**
	 * Debug switch for the worker loop's messages; faceScoringMain and poolShutdown use their own
	 * local flags instead.
	 */
	private static boolean debug = true;
	/**
	 * Set by setStopScoring and checked by the batching loop and before each submit; it stays set
	 * until setStopScoring(false), so meanwhile a request submits no batches and returns an empty
	 * list.
	 */
	private static boolean threadEventoScoringSTOP = false;
	private static SmartFaceScoringQueue INSTANCE;
	/**
	 * Pending requests; the worker's take blocks until submitRequest offers one.
	 */
	private final PriorityBlockingQueue<ScoringRequest> queue;
	/**
	 * Replaced by a new pool on each request; while it is not shut down, faceScoringMain treats
	 * the previous request as still open and waits.
	 */
	private static ThreadPoolExecutor pool = null;
	/**
	 * Logs pool and semaphore figures every 30 seconds while a request's batches run; poolShutdown
	 * closes it.
	 */
	private static ScheduledExecutorService monitor = null;
	/**
	 * Read by the worker loop without the lock, so it is volatile; written only in the
	 * synchronized start and stop methods.
	 */
	private volatile boolean running = false;
	/**
	 * Started in faceScoringMain and stopped in poolShutdown, so the measured time covers batching
	 * plus whatever the caller does with the futures before shutting down.
	 */
	private Timer timerMain = new Timer();
	/**
	 * Row count of the last request, used by poolShutdown to turn elapsed time into rows per
	 * second.
	 */
	private long jsonQuerySize = 0; 

	/**
	 * The pause lock and its condition let setPause wake a batching loop that is waiting between
	 * batches.
	 */
	private final ReentrantLock pauseLock = new ReentrantLock();
	/**
	 * Signalled by setPause(false); awaited in the batching loops while pause is true.
	 */
	private final Condition unpaused = pauseLock.newCondition();
	/**
	 * Volatile so the batching loop sees a change made by setPause from another thread.
	 */
	private volatile boolean pause = false;

	/**
	 * Single worker thread that drains the request queue; a new one is made each time
	 * startProcessing finds running false.
	 */
	private ExecutorService executor;

	/**
	 * Stored only on the first getInstance call and used by every parameter getter.
	 */
	private static ApplParmFull apFull;
	/**
	 * Floor for the batch size; the NUM_QUERY_CALLABLE_MIN parameter can raise it but not lower
	 * it.
	 */
	private static final int NUM_QUERY_CALLABLE_MIN = 20;
	/**
	 * Rows added to or removed from the batch size per request when the tuning direction is
	 * nonzero.
	 */
	private static final int QUERY_CALLABLE_STEP = 10;
	/**
	 * Tuning direction: +1 grows the batch size, -1 shrinks it, 0 keeps it; set by poolShutdown
	 * and reset by the force parameters.
	 */
	private static int queryCallableDirection = 0;
	/** piu il tempo e' piccolo meglio e'*/
	private static long currentCallableTime = 0;
	/**
	 * Rows per batch; 0 means not chosen yet, which makes faceScoringMain read the stored best or
	 * compute a default.
	 */
	private static long currentNumQueryCallable = 0;
	/**
	 * Threads per CUDA processor; 0 means not chosen yet, and the pool size is this times the
	 * processor count.
	 */
	private static long currentThreadxProcessoriCuda = 0;
	/**
	 * Rows per second of the last measured request, compared with the next one in poolShutdown.
	 */
	private static double currentCallableVelox = 0; 
	/**
	 * Latest progress text, read by getStatus from any thread.
	 */
	private static String currentScoringStatus = "";
	/**
	 * The next four fields cache the last values their getters read from the parameters.
	 */
	private static int numThreadXProcessoreCuda;
	private static int numQueryCallableMin;
	private static int numQueryCallable;
	private static int numProcessoriCudaEffettivi;
	/**
	 * Parm objects reused between calls; their getters reload them by code each time, so edits
	 * made elsewhere are seen.
	 */
	private static Parm parmNumThreadXProcessoreCuda;
	private static Parm parmNumQueryCallable;
	/**
	 * Created lazily by getScoringVelox; holds the stored best speed and the settings that reached
	 * it.
	 */
	private static ScoringVelox scoringVelox;

	/**
	 * Starts the worker at once, so the first faceScoring call finds it already running.
	 */
	private SmartFaceScoringQueue() {	
		queue = new PriorityBlockingQueue<ScoringRequest>();
		startProcessing();
	}

	/**
	 * Synchronized, so concurrent first calls create one instance; the apFull given on later calls
	 * is ignored.
	 */
	public static synchronized SmartFaceScoringQueue getInstance(ApplParmFull apFull) {
		if (INSTANCE == null) {	
			INSTANCE = new SmartFaceScoringQueue();
			SmartFaceScoringQueue.apFull = apFull;
		} 
		return INSTANCE;
	}



	/**
	 * Blocks until the worker has split and submitted every batch, not until scoring ends: the
	 * returned futures may still be running, and the caller must call poolShutdown afterwards so
	 * the next request can start.
	 */
	public final Vectumerator<Future<ResParm>> faceScoring(Evento evento, JsonArray jsonQuery , JsonObject jsonTarget, double confDetectLevel, int priority) {
		// Restarts the worker if stopProcessing cleared running; otherwise it returns immediately.
		startProcessing();
		return submitRequest(evento, jsonQuery, jsonTarget, confDetectLevel, priority);
	}

	/**
	 * Hands the request to the worker thread and blocks the caller on a CompletableFuture, turning
	 * the queue into a synchronous call.
	 */
	private Vectumerator<Future<ResParm>> submitRequest(Evento evento, JsonArray jsonQuery , JsonObject jsonTarget, double confDetectLevel, int priority) {
		DBAdapter.printDebug(true, "preparo ScoringRequest per offer. queue.size: " + queue.size() );		
		// Completed by the worker with the batch futures, or exceptionally if faceScoringMain
		// throws.
		CompletableFuture<Vectumerator<Future<ResParm>>> future = new CompletableFuture<>();
		ScoringRequest request = new ScoringRequest(evento, jsonQuery, jsonTarget, confDetectLevel, priority, future);
		// PriorityBlockingQueue is unbounded, so offer does not block.
		queue.offer(request);

		DBAdapter.printDebug(true, "offer inviata. queue.size: " + queue.size() );
		//il thread entra qui dentro
		try {
			// Waits for the worker thread to complete the future; if faceScoringMain throws, the
			// worker completes it with that exception.
			return future.get(); // L'operazione è sincrona
		} catch (InterruptedException e) {
			DBAdapter.printDebug(true, "InterruptedException. queue.size: " + queue.size() + " throwing.." );
			e.printStackTrace();
			// Sets the interrupt flag again before wrapping, so code higher up can still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new RuntimeException("Errore InterruptedException durante l'elaborazione", e);		
		} catch (ExecutionException e) {
			DBAdapter.printDebug(true, "ExecutionException. queue.size: " + queue.size()  );
			e.printStackTrace();
			throw new RuntimeException("Errore ExecutionException durante l'elaborazione", e);
		} catch (Exception e) {
			DBAdapter.printDebug(true, "Exception. queue.size: " + queue.size()  );
			e.printStackTrace();
			throw new RuntimeException("Exception durante l'elaborazione", e);
		}
	}
	
	/**
	 * running is checked and set under the lock, so only one worker thread is started. Requests are
	 * taken from the priority queue one at a time on that thread.
	 */
	public synchronized void startProcessing() {
		// A second call while the worker runs does nothing, which is what lets faceScoring call
		// this on every request.
		if ( running ) {
			return;
		}
		running = true;
		// Only this executor's thread runs faceScoringMain, which is what keeps requests one at a
		// time.
		executor = Executors.newSingleThreadExecutor(); // Un thread separato
		executor.submit(() -> {			
			// running is rechecked only after a request finishes; after stopProcessing, a worker
			// blocked in take keeps waiting until the next offer.
			while (running) {
				ScoringRequest request = null;
				try {
					request = queue.take(); // thread bloccato fino ad offer

					DBAdapter.printDebug(debug,"2.  scoring main...");

					// Runs the whole batching for this request on the worker thread; batches
					// themselves run on the pool.
					Vectumerator<Future<ResParm>> result = faceScoringMain(request.evento, request.jsonQuery, request.jsonTarget, request.confDetectLevel);

					DBAdapter.printDebug(debug,"7. scoring main... fine");

					// Releases the caller blocked in submitRequest with the list of batch futures.
					request.future.complete(result);
				} catch (InterruptedException e) {
					DBAdapter.printDebug(debug,"7.1 Thread interrotto, ma ignorato per il server.");
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					e.printStackTrace();
					DBAdapter.printDebug("ERRORE in startProcessing" );
					// Without this the caller would wait forever on future.get; with it, get
					// throws ExecutionException.
					if (request != null) request.future.completeExceptionally(e);
					// Shutting the pool also lets the next faceScoringMain leave its wait loop,
					// which polls until the pool is shut down.
					if (pool != null) pool.shutdown(); // nessun chiamante chiudera' il pool di questa richiesta
				}
			}
			DBAdapter.printDebug(debug,"SmartScoringQueue interrotto.");
		});
	}



	/**
	 * @deprecated only for test
	 * */
	private Vectumerator<Future<ResParm>> faceScoringTest(Evento evento, JsonArray jsonQuery , JsonObject jsonTarget, double confDetectLevel){
		// Runs only when faceScoringMain's local test flag is true: it posts a status message,
		// sleeps five seconds, removes the message and returns an empty list.
		String TAG_THREAD_MSG = "SMART-FACE-SCORING" ;
		StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG,	" test 5 secondi....." );
		DBAdapter.printDebug(debug,	" test 5 secondi....." );

		DBAdapter.sleepInSecond(5);
		StatusMsg.deleteMsgByTag(evento.getApFull(), TAG_THREAD_MSG);
		return new Vectumerator<Future<ResParm>>() ;
	}	

	/**
	 * Sizes a pool from the CUDA processor count and threads per processor, splits jsonQuery into
	 * batches sharing one target, and submits each batch as a ScoringFaceCallableGson, throttled
	 * by a semaphore and held by pause. The returned futures are in submission order; the pool
	 * stays open for the caller to close with poolShutdown.
	 */
	private Vectumerator<Future<ResParm>> faceScoringMain(Evento evento, JsonArray jsonQuery , JsonObject jsonTarget, double confDetectLevel) {
		boolean test = false;
		if ( test ) {
			return faceScoringTest(evento, jsonQuery, jsonTarget, confDetectLevel);
		}
		// Local switches that shadow the static debug field for this method's messages.
		boolean debug = false;
		boolean debug2 = false;
		boolean debug3 = true;
		// Pool, monitor, timer and sizes are static: a request starts only once the caller of the
		// previous one has closed its pool with poolShutdown, so that call acts on its own request.
		while ( pool != null && !pool.isShutdown() ) {
			// Polls every 200 ms; the pool from the previous request is shut down by its caller's
			// poolShutdown or by the worker's error path.
			DBAdapter.sleepInMilliSecond(200);
		}
		// Saved for poolShutdown, which divides it by the elapsed time.
		jsonQuerySize = jsonQuery.size();
		ApplParmFull apFull = evento.getApFull();
		String TAG_THREAD_MSG = "SMART-FACE-SCORING" ;
		// Starts timing the request; poolShutdown stops the timer and turns the elapsed time into
		// rows per second.
		timerMain.start();
		/** richiesta submit dal thread chiamato quindi se è <> 0 vuol dire che non ci sono piu thread*/
		ThreadLocal<Integer> callerTaskCount = ThreadLocal.withInitial(() -> 0);	
		// Used only in the status texts.
		int NUMB_OF_CORES = Runtime.getRuntime().availableProcessors();
		// At least 1, because the getter turns zero or negative values into 1.
		int numSchedeCuda = getNumProcessoriCudaEffettivi();
		/**servirebbe a dire quanti thread X processore (sotto processi) del processore */
		int threadXcudaForce = getNumThreadXProcessoreCudaForce();
		// A positive forced value is applied once: the getter resets the parameter to 0 in the
		// database, and the value then lives on in the static field.
		if ( threadXcudaForce > 0 ) {
			currentThreadxProcessoriCuda = threadXcudaForce;
			DBAdapter.printDebug(debug3,"FORCE  currentThreadxProcessoriCuda " + currentThreadxProcessoriCuda );
		}
		// First request only: take the threads per processor from the best stored record for this
		// processor count, or fall back to 2.
		if ( currentThreadxProcessoriCuda == 0 ) {
			getScoringVelox().findMaxVeloxByCoreCuda(numSchedeCuda);
			int numThreadXCuda = (int)getScoringVelox().getNumThreadXCuda();		
			if ( numThreadXCuda > 0) {
				currentThreadxProcessoriCuda = numThreadXCuda;
				DBAdapter.printDebug(debug3,"INIT getScoringVelox currentThreadxProcessoriCuda " + currentThreadxProcessoriCuda );
			} else {
				currentThreadxProcessoriCuda = 2;
			}
			DBAdapter.printDebug(debug3,"INIT 2 currentThreadxProcessoriCuda " + currentThreadxProcessoriCuda );
		}
		// num thread * processori scoring
		int maxNumberOfTrehreads = (int) ( currentThreadxProcessoriCuda * numSchedeCuda );
		// Core and maximum size are equal, so the pool keeps a fixed number of threads; for
		// example 2 threads per processor on 3 processors gives 6 threads, 6 permits and a queue
		// of 6.
		int maxPoolSize = maxNumberOfTrehreads;

		DBAdapter.printDebug(debug3,"--> currentThreadxProcessoriCuda " + currentThreadxProcessoriCuda );
		DBAdapter.printDebug(debug3,"--> maxNumberOfTrehreads " + maxNumberOfTrehreads );
		// One permit per pool thread: acquired before each submit and released in afterExecute, so
		// submitted but unfinished batches stay within the thread count.
		Semaphore semaphore = new Semaphore(maxNumberOfTrehreads); // max thread

		// Like the thread count, a positive forced batch size is used once and then kept in the
		// static field.
		int numQueryCallableForce = getNumQueryCallableForce();
		if ( numQueryCallableForce > 0 ) {
			currentNumQueryCallable = numQueryCallableForce;
			DBAdapter.printDebug(debug3,"FORCE   currentNumQueryCallable: " + currentNumQueryCallable );
		} 
		// Otherwise the first request takes the batch size of the best stored record for this
		// processor and thread count.
		if ( currentNumQueryCallable == 0 ) {
			getScoringVelox().findMaxVeloxByCoreCudaThreadxcuda(numSchedeCuda, currentThreadxProcessoriCuda);	
			if ( getScoringVelox().getNumQueryCallable() > 0 ) {
				currentNumQueryCallable = getScoringVelox().getNumQueryCallable();
				DBAdapter.printDebug(debug3,"INIT getScoringVelox currentNumQueryCallable: " + currentNumQueryCallable );
			}
		} 
		// With 1000 rows and 6 threads: 1000 / 6 = 166, plus 1 is 167, halved is 83 rows per
		// batch; the minimum check below may still raise it.
		if ( currentNumQueryCallable == 0 ) {//solo per la prima volta
			currentNumQueryCallable = ( jsonQuery.size() / maxNumberOfTrehreads ) + 1;
			currentNumQueryCallable = currentNumQueryCallable / 2;
			DBAdapter.printDebug(debug3,"INIT STD currentNumQueryCallable: " + currentNumQueryCallable );
		}

		// With core and maximum size equal, the keep-alive has no effect unless core thread
		// timeout is enabled.
		long keepAliveTime = 360;// 6 minuti

		// Queue capacity equals the thread count, so the pool holds at most twice that many tasks
		// before it rejects one.
		int blockingQueueSize = maxPoolSize;
		// A new pool and monitor are created on every call and stored in static fields;
		// poolShutdown closes them, before the next request starts.
		pool = new ThreadPoolExecutor(
				maxNumberOfTrehreads, // corePoolSize
				maxPoolSize, // maximumPoolSize - se il corePoolSize e' piu piccolo aggiunge fino a maxPoolSize e se si sono liberati riparte da corePoolSize
				keepAliveTime,
				TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(blockingQueueSize),
				new ThreadPoolExecutor.CallerRunsPolicy() {				
					// Counts a rejected task and lets CallerRunsPolicy run it on the submitting
					// thread, which is the scoring worker, so batching stalls until that batch
					// ends; a pool already shut down discards it instead.
					@Override
					public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
						callerTaskCount.set(callerTaskCount.get() + 1);
						DBAdapter.printDebug("rejectedExecution: eseguo il task nel thread chamante....");
						super.rejectedExecution(r, e);
						DBAdapter.printDebug("rejectedExecution: chiamato rejectedExecution");	
					}
				} 
				) {
			// Runs on the pool thread after each batch, including batches whose callable threw,
			// since submit captures the exception in the future.
			@Override
			protected void afterExecute(Runnable r, Throwable t) {
				super.afterExecute(r, t);  
				// Each pool task gives back the permit taken before its submit, which unblocks the
				// next acquire.
				semaphore.release(); // Rilascia il semaforo quando il task del pool finisce

				int count = callerTaskCount.get();
				if (count > 0) {
					// Decrementa il contatore quando il task è stato completato
					callerTaskCount.set(count - 1);
				}
				// Snapshot read by getStatus while the batches run.
				currentScoringStatus = "afterExecute --> pool.getQueue().size(): " + pool.getQueue().size() + " blockingQueueSize: " + blockingQueueSize + " task sul thread attuale: " + callerTaskCount.get() + " current threads number: " + pool.getActiveCount() + " semaphore availablePermits: " + semaphore.availablePermits() + " semaphore QueueLength: " + semaphore.getQueueLength();
			}
		};
		// One monitor per request, logging immediately and then every 30 seconds until
		// poolShutdown closes it.
		monitor = Executors.newSingleThreadScheduledExecutor();
		monitor.scheduleAtFixedRate(() -> {
			DBAdapter.printDebug("SmartFaceScoringQueue Monitor ====> ThreadPool Stats .--> Active Threads: " + pool.getActiveCount() + " Total Tasks: " + 
					pool.getTaskCount() + " Completed Tasks: " + pool.getCompletedTaskCount() + " Queued Tasks: " + 
					pool.getQueue().size() + " semaphore availablePermits: " + semaphore.availablePermits() + " semaphore QueueLength: " + semaphore.getQueueLength() );
		}, 0, 30, TimeUnit.SECONDS);

		// Batch futures in submission order; this is what the caller receives.
		Vectumerator<Future<ResParm>> vecF = new Vectumerator<Future<ResParm>>();

		// Working directory for the callables, built by joining two path parameters and created if
		// missing.
		String targetDir = apFull.getParm("PATHFOTO_FACE").getTesto() + apFull.getParm("PATH_TMP").getTesto();
		File targetDirFile = new File(targetDir);
		if (!targetDirFile.exists())
			targetDirFile.mkdirs();

		// Passed to every batch as dis_type, beside the detection threshold.
		long dysType = apFull.getParm("ZOO_YUNET_SCORING_DYS_TYPE").getNumeroLong();


		// Template for every batch; each batch takes a deep copy and adds its own query rows, so
		// no two batches share the target object.
		JsonObject jsonData = new JsonObject();
		jsonData.addProperty("dis_type", dysType);
		jsonData.addProperty("conf_threshold", confDetectLevel);

		// Fixed text appended to the status messages.
		String eta = "....";

		int activeThreads = 0;
		//numero di thread attualmente attivi;
		activeThreads = pool.getActiveCount();

		jsonData.add("target", jsonTarget);


		// Rows gathered for the batch now being built.
		JsonArray jsonQueryCallable = new JsonArray();
		// A request smaller than the batch size resets the tuning, so poolShutdown treats the next
		// measurement as the first; otherwise a nonzero direction moves the size by 10, e.g. 83
		// becomes 93 or 73.
		if (jsonQuery.size() < currentNumQueryCallable) {
			currentCallableTime = 0;
			queryCallableDirection = 0;
		}else if (queryCallableDirection != 0) {
			currentNumQueryCallable = currentNumQueryCallable + (queryCallableDirection * QUERY_CALLABLE_STEP);
		}
		// The floor is reread from the parameter each time; e.g. a size of 13 with floor 20
		// becomes 20.
		if ( currentNumQueryCallable < getNumQueryCallableMin() ) {
			currentNumQueryCallable = getNumQueryCallableMin();
		}
		// Each row is added to the batch first; the loop also ends early once the stop flag is
		// set.
		for (int idxQuery = 0; idxQuery < jsonQuery.size() && ! threadEventoScoringSTOP; idxQuery++) {
			JsonObject jsonQueryRow = jsonQuery.get(idxQuery).getAsJsonObject();
			jsonQueryCallable.add(jsonQueryRow);
			// With size 20 and 50 rows, batches close at index 20 (rows 0-20, 21 rows) and 40 (20
			// rows), and rows 41-49 go to the final batch below.
			if (idxQuery > 0 && (idxQuery % currentNumQueryCallable) == 0) {
				DBAdapter.printDebug(debug, "callable idxQuery: " + idxQuery + "/" + jsonQuery.size() + "...");
				// A fresh copy per batch, because the callable keeps the JsonObject it is given.
				JsonObject jsonDataCallable = jsonData.deepCopy();
				jsonDataCallable.add("query", jsonQueryCallable);	

				ScoringFaceCallableGson ifc = new ScoringFaceCallableGson(evento, jsonDataCallable, targetDir, true);
				// Marks the batch by the index of its last row.
				ifc.setIdx(String.valueOf(idxQuery));					
				DBAdapter.printDebug(debug2,"SUBMIT -->  idxQuery" + idxQuery + "/" + jsonQuery.size() 
				+ " jsonDataCallable.size(): " + jsonDataCallable.size() + " pool.getQueue().size(): " + pool.getQueue().size()
				+ " blockingQueueSize" + blockingQueueSize + " task sul thread attuale: " + callerTaskCount.get() +  " current threads number: " + pool.getActiveCount());	
				// Publishes pool and semaphore figures for the application statistics.
				AppStats.updateFromPoolAndSemaphore(pool, semaphore);

				try { 
					// Same text as the status message below, kept for getStatus.
					currentScoringStatus = "acquire --> " + idxQuery + "/" + jsonQuery.size()
					+ " cores: " + NUMB_OF_CORES + " maxPoolSize: " + maxPoolSize + " current threads number: " + activeThreads
					+ " task in coda: " + pool.getQueue().size() + " task sul thread attuale: " + callerTaskCount.get()
					+ " maxNumberOfTrehreads: " + maxNumberOfTrehreads
					+ " currentNumQueryCallable: " + currentNumQueryCallable + " currentCallableVelox: "
					+ apFull.getNf().format(currentCallableVelox) + " conf/sec queryCallableDirection: "
					+ queryCallableDirection + " currentCallableTime: " + (currentCallableTime/1000)
							+ " sec.  semaphore availablePermits: " + semaphore.availablePermits() + " semaphore QueueLength: " + semaphore.getQueueLength() + " - " + eta;
					StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG, 
							"acquire --> " + idxQuery + "/" + jsonQuery.size()
							+ " cores: " + NUMB_OF_CORES + " maxPoolSize: " + maxPoolSize + " current threads number: " + activeThreads
							+ " task in coda: " + pool.getQueue().size() + " task sul thread attuale: " + callerTaskCount.get()
							+ " maxNumberOfTrehreads: " + maxNumberOfTrehreads
							+ " currentNumQueryCallable: " + currentNumQueryCallable + " currentCallableVelox: "
							+ apFull.getNf().format(currentCallableVelox) + " conf/sec queryCallableDirection: "
							+ queryCallableDirection + " currentCallableTime: " + (currentCallableTime/1000)
							+ " sec. semaphore availablePermits: " + semaphore.availablePermits() + " semaphore QueueLength: " + semaphore.getQueueLength() + " - " + eta);

					// Blocks until a pool task finishes and releases a permit whenever every
					// permit is taken.
					semaphore.acquire();

					// Pause is checked after taking the permit, so a paused loop holds one permit;
					// the while loop rechecks pause after every wake.
					pauseLock.lock();
					try {
						while ( pause ) {
							DBAdapter.printDebug("SmartFaceScoringQueue3 PAUSA ATTIVA: in attesa...");
							StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG, "IN PAUSA 3 ... ultima callable. cores: "
									+ NUMB_OF_CORES + " maxPoolSize: " + maxPoolSize + " current threads number: "
									+ activeThreads + " task in coda: " + pool.getQueue().size() + " task sul thread attuale: "
									+ callerTaskCount.get() + " maxNumberOfTrehreads: " + maxNumberOfTrehreads
									+ " currentNumQueryCallable: " + currentNumQueryCallable + " currentCallableVelox: "
									+ apFull.getNf().format(currentCallableVelox) + " conf/sec queryCallableDirection: "
									+ queryCallableDirection + " currentCallableTime: " + (currentCallableTime/1000)
									+ " sec. semaphore availablePermits: " + semaphore.availablePermits()
									+ " semaphore QueueLength: " + semaphore.getQueueLength() + " - " + eta);
							unpaused.await(); 
							DBAdapter.printDebug("SmartFaceScoringQueue3 PAUSA FINITA. CONTINUO IL CICLO SU MAIN");
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt(); 
					}finally {
						pauseLock.unlock();
					}
					// No task will release this permit, so it is returned here; the break skips
					// the reset below, so the rows still in the accumulator reach the final-batch
					// block, which releases its permit again after its own stop check.
					if ( threadEventoScoringSTOP ) {
						semaphore.release();
						break;
					}
					// ThreadPoolExecutor.submit wraps the callable in a FutureTask, which
					// afterExecute sees once it ends.
					vecF.add(pool.submit(ifc));
				} catch (InterruptedException e) {
					DBAdapter.printDebug(debug3,"3.1 InterruptedException sul semaforo dentro il ciclo. idxQuery=" + idxQuery + "/" + jsonQuery.size() + " durata " + timerMain.getDurataMilliSec() + "ms currentNumQueryCallable: " + currentNumQueryCallable + " queryCallableDirection" + queryCallableDirection + " currentThreadxProcessoriCuda: " + currentThreadxProcessoriCuda);
					Thread.currentThread().interrupt(); 
				}
				activeThreads = pool.getActiveCount();
				DBAdapter.printDebug(debug2,"AFTER SUBMIT --> pool.getQueue().size(): " + pool.getQueue().size() + " blockingQueueSize: " + blockingQueueSize + " task sul thread attuale: " + callerTaskCount.get() +  " current threads number: " + pool.getActiveCount());	
				// A new array rather than clearing this one, because the copied data just handed
				// to the callable holds this same array.
				jsonQueryCallable = new JsonArray();
				activeThreads = pool.getActiveCount();
				// Progress message under the scoring tag, replaced after every batch and deleted
				// when batching ends.
				StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG, "idxQuery " + idxQuery + "/" + jsonQuery.size()
				+ " cores: " + NUMB_OF_CORES + " maxPoolSize: " + maxPoolSize + " current threads number: " + activeThreads
				+ " task in coda: " + pool.getQueue().size() + " task sul thread attuale: " + callerTaskCount.get()
				+ " maxNumberOfTrehreads: " + maxNumberOfTrehreads
				+ " currentNumQueryCallable: " + currentNumQueryCallable + " currentCallableVelox: "
				+ apFull.getNf().format(currentCallableVelox) + " conf/sec queryCallableDirection: "
				+ queryCallableDirection + " currentCallableTime: " + (currentCallableTime/1000)
				+ " sec. semaphore availablePermits: " + semaphore.availablePermits() + " semaphore QueueLength: " + semaphore.getQueueLength() + " - " + eta);
				DBAdapter.printDebug(debug || debug2, "idxQuery " + idxQuery + "/" + jsonQuery.size()
				+ " cores: " + NUMB_OF_CORES + " maxPoolSize: " + maxPoolSize + " current threads number: " + activeThreads
				+ " task in coda: " + pool.getQueue().size() + " task sul thread attuale: " + callerTaskCount.get()
				+ " maxNumberOfTrehreads: " + maxNumberOfTrehreads
				+ " currentNumQueryCallable: " + currentNumQueryCallable + " currentCallableVelox: "
				+ apFull.getNf().format(currentCallableVelox) + " conf/sec queryCallableDirection: "
				+ queryCallableDirection + " currentCallableTime: " + (currentCallableTime/1000)
				+ " sec. semaphore availablePermits: " + semaphore.availablePermits() + " semaphore QueueLength: " + semaphore.getQueueLength() + " - " + eta);
	

			}
			// Per-row trace, shown only when the local debug flag is on.
			DBAdapter.printDebug(debug," jsonQuery.size(): " + jsonQuery.size() + " queryCallableDirection: " + queryCallableDirection + " numQueryCallable: " + currentNumQueryCallable);

		}
		// Leftover rows after the last full batch, e.g. the 9 rows of a 50-row request with batch
		// size 20.
		if (jsonQueryCallable.size() > 0) {
			// The final batch waits by polling until the pool queue has at least two free slots,
			// or is empty when it holds only one, before acquiring a permit.
			while ( pool.getQueue().size() >= Math.max(1, blockingQueueSize - 1) ) {
				DBAdapter.printDebug(debug2,"SLEEP ultima--> pool.getQueue().size(): " + pool.getQueue().size() + " blockingQueueSize: " + blockingQueueSize + " task sul thread attuale: " + callerTaskCount.get() +  " current threads number: " + pool.getActiveCount());	
				DBAdapter.sleepInMilliSecond(200);
			}
			DBAdapter.printDebug(debug2,"CALLABLE FINALE---> pool.getQueue().size(): " + pool.getQueue().size() + " blockingQueueSize: " + blockingQueueSize + " task sul thread attuale: " + callerTaskCount.get() +  " current threads number: " + pool.getActiveCount());	
			DBAdapter.printDebug(debug2," jsonQueryCallable.len " + jsonQueryCallable.size());
			DBAdapter.printDebug(debug3,"3.1 callable finale. fino a " + jsonQuery.size() + " jsonQueryCallable.len " + jsonQueryCallable.size() + " currentNumQueryCallable: " + currentNumQueryCallable + " queryCallableDirection" + queryCallableDirection + " currentCallableVelox: " + apFull.getNf().format(currentCallableVelox) + " conf/sec");		

			// The final batch gets the same data copy and pause check as the others, but no
			// setIdx.
			JsonObject jsonDataCallable = jsonData.deepCopy();
			jsonDataCallable.add("query", jsonQueryCallable);

			ScoringFaceCallableGson ifc = new ScoringFaceCallableGson(evento, jsonDataCallable, targetDir, true);

			try {
				currentScoringStatus = "acquire --> ultima callable. cores: "
						+ NUMB_OF_CORES + " maxPoolSize: " + maxPoolSize + " current threads number: " + activeThreads
						+ " task in coda: " + pool.getQueue().size() + " task sul thread attuale: " + callerTaskCount.get()
						+ " maxNumberOfTrehreads: " + maxNumberOfTrehreads
						+ " currentNumQueryCallable: " + currentNumQueryCallable + " currentCallableVelox: "
						+ apFull.getNf().format(currentCallableVelox) + " conf/sec queryCallableDirection: "
						+ queryCallableDirection + " currentCallableTime: " + (currentCallableTime/1000)
						+ " sec.  semaphore availablePermits: " + semaphore.availablePermits() + " semaphore QueueLength: " + semaphore.getQueueLength() + " - " + eta;
				StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG, 
						"acquire --> ultima callable. cores: "
						+ NUMB_OF_CORES + " maxPoolSize: " + maxPoolSize + " current threads number: " + activeThreads
						+ " task in coda: " + pool.getQueue().size() + " task sul thread attuale: " + callerTaskCount.get()
						+ " maxNumberOfTrehreads: " + maxNumberOfTrehreads
						+ " currentNumQueryCallable: " + currentNumQueryCallable + " currentCallableVelox: "
						+ apFull.getNf().format(currentCallableVelox) + " conf/sec queryCallableDirection: "
						+ queryCallableDirection + " currentCallableTime: " + (currentCallableTime/1000)
						+ " sec.  semaphore availablePermits: " + semaphore.availablePermits() + " semaphore QueueLength: " + semaphore.getQueueLength() + " - " + eta);

				// Same permit rule as in the loop; afterExecute releases it when this batch ends.
				semaphore.acquire();

				pauseLock.lock();
				try {
					while ( pause ) {
						DBAdapter.printDebug("SmartFaceScoringQueue4 PAUSA ATTIVA: in attesa...");
						StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG, "IN PAUSA 4 ... ultima callable. cores: "
								+ NUMB_OF_CORES + " maxPoolSize: " + maxPoolSize + " current threads number: " + activeThreads
								+ " task in coda: " + pool.getQueue().size() + " task sul thread attuale: " + callerTaskCount.get()
								+ " maxNumberOfTrehreads: " + maxNumberOfTrehreads
								+ " currentNumQueryCallable: " + currentNumQueryCallable + " currentCallableVelox: "
								+ apFull.getNf().format(currentCallableVelox) + " conf/sec queryCallableDirection: "
								+ queryCallableDirection + " currentCallableTime: " + (currentCallableTime/1000)
								+ " sec.  semaphore availablePermits: " + semaphore.availablePermits()
								+ " semaphore QueueLength: " + semaphore.getQueueLength() + " - " + eta);
						unpaused.await();
						DBAdapter.printDebug("SmartFaceScoringQueue3 PAUSA FINITA. CONTINUO IL CICLO SU MAIN");
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt(); 
				}finally {
					pauseLock.unlock();
				}
				// On stop the permit is returned and the leftover rows are not submitted.
				if ( threadEventoScoringSTOP ) {
					semaphore.release();
				} else {
					vecF.add(pool.submit(ifc));
				}

			} catch (InterruptedException e) {
				DBAdapter.printDebug(debug3,"3.2 InterruptedException sul semaforo ultima chiamata. durata " + timerMain.getDurataMilliSec() + "ms currentNumQueryCallable: " + currentNumQueryCallable + " queryCallableDirection" + queryCallableDirection + " currentThreadxProcessoriCuda: " + currentThreadxProcessoriCuda);
				Thread.currentThread().interrupt(); 
			}	
		}
		// Last snapshot of this request's batching, read by getStatus until poolShutdown replaces
		// it.
		currentScoringStatus = "fine callable -->  cores: "
				+ NUMB_OF_CORES + " maxPoolSize: " + maxPoolSize + " current threads number: " + activeThreads
				+ " task in coda: " + pool.getQueue().size() + " task sul thread attuale: " + callerTaskCount.get()
				+ " maxNumberOfTrehreads: " + maxNumberOfTrehreads
				+ " currentNumQueryCallable: " + currentNumQueryCallable + " currentCallableVelox: "
				+ apFull.getNf().format(currentCallableVelox) + " conf/sec queryCallableDirection: "
				+ queryCallableDirection + " currentCallableTime: " + (currentCallableTime/1000)
				+ " sec.  semaphore availablePermits: " + semaphore.availablePermits() + " semaphore QueueLength: " + semaphore.getQueueLength() + " - " + eta;

		DBAdapter.printDebug(debug3,"6 fine callable. durata: " + timerMain.getDurataMilliSec() + "ms currentNumQueryCallable: " + currentNumQueryCallable + " queryCallableDirection" + queryCallableDirection + " currentThreadxProcessoriCuda: " + currentThreadxProcessoriCuda + " currentCallableTime: " + (currentCallableTime/1000) + " sec.  semaphore availablePermits: " + semaphore.availablePermits() + " semaphore QueueLength: " + semaphore.getQueueLength());

		DBAdapter.printDebug(debug, "-------------------> FINE!!!: " + timerMain.getDurata());
		// The status message is removed as soon as batching ends, while batches may still be
		// running.
		StatusMsg.deleteMsgByTag(evento.getApFull(), TAG_THREAD_MSG);		
		// The pool is left open: the caller reads these futures and then calls poolShutdown.
		return vecF;
	}

	/**
	 * Reads NUM_QUERY_CALLABLE_MIN each call; values up to 20 become 20, e.g. 50 stays 50 and 0
	 * becomes 20.
	 */
	private static int getNumQueryCallableMin() {
		numQueryCallableMin = apFull.getParm("NUM_QUERY_CALLABLE_MIN").getNumeroInt();
		if ( numQueryCallableMin <= NUM_QUERY_CALLABLE_MIN ) {
			numQueryCallableMin = NUM_QUERY_CALLABLE_MIN;
		}
		return numQueryCallableMin;
	}

	/**
	 * A positive value is returned once: the parameter is saved back as 0 and the tuning direction
	 * reset, so the forced size is not changed by a step on this request; zero or negative values
	 * are returned as read.
	 */
	private static int getNumQueryCallableForce() {
		numQueryCallable = getParmNumQueryCallable().getNumeroInt();
		if ( numQueryCallable > 0 ) {
			Parm parm = getParmNumQueryCallable();
			parm.setNumero(0);
			parm.save();
			queryCallableDirection = 0;
		}
		return numQueryCallable;
	}

	/**
	 * Zero or negative becomes 1, which keeps the thread count at least the threads-per-processor
	 * value.
	 */
	private static int getNumProcessoriCudaEffettivi() {
		numProcessoriCudaEffettivi = apFull.getParm("NUM_PROCESSORI_CUDA_EFFETTIVI").getNumeroInt();
		if (numProcessoriCudaEffettivi <= 0) {
			numProcessoriCudaEffettivi = 1;
		}	
		return numProcessoriCudaEffettivi; 
	}

	/**
	 * Loads the best stored record for the current processor and thread count; if this request was
	 * faster, it overwrites the record with the current batch size, thread count, speed and
	 * timestamp.
	 */
	private void updateCallableMax() {
		getScoringVelox().findMaxVeloxByCoreCudaThreadxcuda(numProcessoriCudaEffettivi, currentThreadxProcessoriCuda);
		if (currentCallableVelox > getScoringVelox().getMaxVelox()) {
			getScoringVelox().setNumCoreCuda(numProcessoriCudaEffettivi);
			getScoringVelox().setMaxVelox(currentCallableVelox);
			getScoringVelox().setNumQueryCallable(currentNumQueryCallable);
			getScoringVelox().setNumThreadXCuda(currentThreadxProcessoriCuda);
			getScoringVelox().setTsMax(DBAdapter.getNowTs());
			getScoringVelox().save();
			DBAdapter.printDebug("NEW VELOX: " + currentCallableVelox);
		}
	}

	/**
	 * Same one-shot pattern as the batch-size force: a positive value is returned, the parameter
	 * is saved back as 0 and the direction reset.
	 */
	private static int getNumThreadXProcessoreCudaForce() {
		numThreadXProcessoreCuda = getParmNumThreadXProcessoreCuda().getNumeroInt();
		if (numThreadXProcessoreCuda > 0) {
			Parm parm = getParmNumThreadXProcessoreCuda();
			parm.setNumero(0);
			parm.save();
			queryCallableDirection = 0;
		}
		return numThreadXProcessoreCuda;
	}

	/**
	 * Reloads the parameter by its code on every call and creates the record if the lookup finds
	 * none, which the code detects as id 0.
	 */
	private static Parm getParmNumThreadXProcessoreCuda() {
		if (parmNumThreadXProcessoreCuda == null) {
			parmNumThreadXProcessoreCuda = new Parm(apFull);
		}
		parmNumThreadXProcessoreCuda.findByCodice("NUM_THREAD_X_PROCESSORE_CUDA");
		if (parmNumThreadXProcessoreCuda.getId_parm() == 0) {
			parmNumThreadXProcessoreCuda.setCodice("NUM_THREAD_X_PROCESSORE_CUDA");
			parmNumThreadXProcessoreCuda.setDescrizione("NUM_THREAD_X_PROCESSORE_CUDA");
			parmNumThreadXProcessoreCuda.setFlgTipo(1L);
			parmNumThreadXProcessoreCuda.save();
		}

		return parmNumThreadXProcessoreCuda;
	}

	/**
	 * One shared ScoringVelox, created on first use with the apFull given to getInstance.
	 */
	private static ScoringVelox getScoringVelox() {
		if (scoringVelox == null) {
			scoringVelox = new ScoringVelox(apFull);
		}
		return scoringVelox;
	}

	/**
	 * Same load-or-create pattern, using the code exactly as written here; a record stored under
	 * another spelling is not found.
	 */
	private static Parm getParmNumQueryCallable() { 
		if (parmNumQueryCallable == null) {
			parmNumQueryCallable = new Parm(apFull);
		}
		parmNumQueryCallable.findByCodice("NUM_QYERY_CALLABLE");
		if (parmNumQueryCallable.getId_parm() == 0) {
			parmNumQueryCallable.setCodice("NUM_QYERY_CALLABLE");
			parmNumQueryCallable.setDescrizione("NUM_QYERY_CALLABLE");
			parmNumQueryCallable.setFlgTipo(1L);
			parmNumQueryCallable.save();
		}
		return parmNumQueryCallable;
	}

	/**
	 * Only clears the flag: the worker ends after its current take returns and that request
	 * finishes, and the pool and executor are left as they are.
	 */
	public synchronized void stopProcessing() {
		if (!running) {
			DBAdapter.printDebug(debug,"Scoring non è in esecuzione.");			
			return;
		}
		running = false;
	}

	/**
	 * Safe to read from other threads only as far as the volatile and static fields allow; it
	 * reports the queue size, last speed, tuning values and the latest progress text.
	 */
	public String getStatus() {  
		return "SmartFaceScoringQueue status ===> running: " + running   + " queue.size(): " + queue.size()  
				+ " currentCallableVelox: " + apFull.getNf().format(currentCallableVelox) + " conf/sec currentThreadxProcessoriCuda: " + currentThreadxProcessoriCuda 
				+ " currentNumQueryCallable: " + currentNumQueryCallable + " currentScoringStatus: " + currentScoringStatus ;
	}

	/**
	 * Chiude il pool e il monitor, valuta la velocita' ottenuta
	 * e aggiorna la direzione di variazione di currentNumQueryCallable
	 */
	public synchronized void poolShutdown() {
		// Local switch for the shutdown messages.
		boolean debug3 = false;

		// Skipped when the worker's error path has already shut the pool down, but the speed
		// evaluation below still runs.
		if (pool != null && !pool.isShutdown()) {
			DBAdapter.printDebug(debug3,"9 pool shutdown inizio");		
			currentScoringStatus = "shutdown inizio --> pool.getQueue().size(): " + pool.getQueue().size() + " current threads number: " + pool.getActiveCount();
			pool.shutdown();  // Smette di accettare nuovi task
			try {
				// Batches still running after 5 seconds are interrupted by shutdownNow, and
				// batches still queued are dropped, so their futures do not complete.
				if (!pool.awaitTermination(5, TimeUnit.SECONDS)) { // Aspetta fino a 5 secondi per finire i task
					DBAdapter.printDebug("9.1 Forzando shutdownNow() dopo attesa...");
					pool.shutdownNow();  // Prova a interrompere i task in esecuzione
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			DBAdapter.printDebug(debug3,"10 pool shutdown fine");
			currentScoringStatus = " pool shutdown FINE --> pool.getQueue().size(): " + pool.getQueue().size() + " current threads number: " + pool.getActiveCount();
		}
		if (monitor != null && !monitor.isShutdown()) {
			monitor.shutdown();
		}
		// Ends the timing begun in faceScoringMain.
		timerMain.stop();

		// First measurement only stores the result: 1000 rows in 4000 ms gives 250 rows per
		// second.
		if ( currentCallableTime == 0 ) { //nessun dato
			currentCallableTime = timerMain.getDurataMilliSec();
			currentCallableVelox = (double) jsonQuerySize / currentCallableTime * 1000;
		} else { 
			// Later measurements compare whole rows per second: 250.7 and 250.2 both count as 250,
			// so the direction becomes 0 and the batch size stays.
			double actualCallabeVelox = (double) jsonQuerySize / timerMain.getDurataMilliSec() * 1000; //conf/sec
			long actualCallableTime = timerMain.getDurataMilliSec();
			if( (int)currentCallableVelox == (int)actualCallabeVelox){
				queryCallableDirection = 0; 
			} else if (currentCallableVelox > actualCallabeVelox) { // attualVELOCE è MINORE
				if ( queryCallableDirection == 0 ) { // primo estato 
					queryCallableDirection =  Math.random() < 0.5 ? 1 : -1;
				} else {
					queryCallableDirection = (int) queryCallableDirection * -1;
				}		
			} else { //ATTUALMENTE è PIU VELOCE
				if ( queryCallableDirection == 0 ) { // primo estato 
					queryCallableDirection =  Math.random() < 0.5 ? 1 : -1;
				}
			}
			// The new figures become the reference for the next request and may replace the stored
			// best.
			currentCallableVelox = actualCallabeVelox;
			currentCallableTime = actualCallableTime;
			updateCallableMax();
			currentScoringStatus = "FINE SHUTDOWN --> pool.getQueue().size(): " + pool.getQueue().size() + " current threads number: " + pool.getActiveCount() + " currentCallableVelox: " + currentCallableVelox + " currentCallableTime: " + (currentCallableTime/1000) + " sec. queryCallableDirection: " + queryCallableDirection;

		}
	}

	/**
	 * The flag takes effect at the next batch's check and does not pause batches already running.
	 */
	public void setPause(boolean pause) {
		this.pause = pause;
		// signalAll must be called under the lock; it wakes a batching loop waiting in
		// unpaused.await so it can recheck the flag.
		if ( !pause ) {
			DBAdapter.printDebug(true,"PAUSE wake up!!!");
			pauseLock.lock();
			try {
				unpaused.signalAll();
			} finally {
				pauseLock.unlock();
			}
		} else {
			DBAdapter.printDebug(true,"PAUSE ON!!!");
		}
	}

	/**
	 * Stopping also clears pause, so a loop waiting for unpause wakes, sees the stop flag and
	 * ends.
	 */
	public synchronized void setStopScoring(boolean value) {
		threadEventoScoringSTOP = value;
		if ( threadEventoScoringSTOP ) {
			setPause(false);
		}
	}


	/**
	 * Versione precedente di faceScoringMain, senza semaforo
	 * */
	private Vectumerator<Future<ResParm>> faceScoringMainOld(Evento evento, JsonArray jsonQuery , JsonObject jsonTarget, double confDetectLevel) {
		boolean test = false;
		if ( test ) {
			return faceScoringTest(evento, jsonQuery, jsonTarget, confDetectLevel);
		}
		boolean debug = false;
		boolean debug2 = false;
		boolean debug3 = true;
		jsonQuerySize = jsonQuery.size();
		ApplParmFull apFull = evento.getApFull();
		String TAG_THREAD_MSG = "SMART-FACE-SCORING" ;
		// Declared here but not read by this method.
		int STEP_STATUS_MSG = 40;
		timerMain.start();
		/** richiesta submit dal thread chiamato quindi se è <> 0 vuol dire che non ci sono piu thread*/
		ThreadLocal<Integer> callerTaskCount = ThreadLocal.withInitial(() -> 0);	
		int NUMB_OF_CORES = Runtime.getRuntime().availableProcessors();
		int numSchedeCuda = getNumProcessoriCudaEffettivi();
		/**servirebbe a dire quanti thread X processore (sotto processi) del processore */
		int threadXcudaForce = getNumThreadXProcessoreCudaForce();
		if ( threadXcudaForce > 0 ) {
			currentThreadxProcessoriCuda = threadXcudaForce;
			DBAdapter.printDebug(debug3,"FORCE  currentThreadxProcessoriCuda " + currentThreadxProcessoriCuda );
		}
		if ( currentThreadxProcessoriCuda == 0 ) {
			getScoringVelox().findMaxVeloxByCoreCuda(numSchedeCuda);
			int numThreadXCuda = (int)getScoringVelox().getNumThreadXCuda();		
			if ( numThreadXCuda > 0) {
				currentThreadxProcessoriCuda = numThreadXCuda;
				DBAdapter.printDebug(debug3,"INIT getScoringVelox currentThreadxProcessoriCuda " + currentThreadxProcessoriCuda );
			} else {
				currentThreadxProcessoriCuda = 2;
			}
			DBAdapter.printDebug(debug3,"INIT 2 currentThreadxProcessoriCuda " + currentThreadxProcessoriCuda );
		}
		// num thread * processori scoring
		int maxNumberOfTrehreads = (int) ( currentThreadxProcessoriCuda * numSchedeCuda );
		int maxPoolSize = maxNumberOfTrehreads;

		DBAdapter.printDebug(debug3,"--> currentThreadxProcessoriCuda " + currentThreadxProcessoriCuda );
		DBAdapter.printDebug(debug3,"--> maxNumberOfTrehreads " + maxNumberOfTrehreads );

		int numQueryCallableForce = getNumQueryCallableForce();
		if ( numQueryCallableForce > 0 ) {
			currentNumQueryCallable = numQueryCallableForce;
			DBAdapter.printDebug(debug3,"FORCE   currentNumQueryCallable: " + currentNumQueryCallable );
		} 
		if ( currentNumQueryCallable == 0 ) {
			getScoringVelox().findMaxVeloxByCoreCudaThreadxcuda(numSchedeCuda, currentThreadxProcessoriCuda);	
			if ( getScoringVelox().getNumQueryCallable() > 0 ) {
				currentNumQueryCallable = getScoringVelox().getNumQueryCallable();
				DBAdapter.printDebug(debug3,"INIT getScoringVelox currentNumQueryCallable: " + currentNumQueryCallable );
			}
		} 
		if ( currentNumQueryCallable == 0 ) {//solo per la prima volta
			currentNumQueryCallable = ( jsonQuery.size() / maxNumberOfTrehreads ) + 1;
			currentNumQueryCallable = currentNumQueryCallable / 2;
			DBAdapter.printDebug(debug3,"INIT STD currentNumQueryCallable: " + currentNumQueryCallable );
		}

		long keepAliveTime = 360;// 6 minuti

		int blockingQueueSize = maxPoolSize;
		// Same fixed-size pool; afterExecute here only adjusts the caller-run counter, because
		// there are no permits to release.
		pool = new ThreadPoolExecutor(
				maxNumberOfTrehreads, // corePoolSize
				maxPoolSize, // maximumPoolSize - se il corePoolSize e' piu piccolo aggiunge fino a maxPoolSize e se si sono liberati riparte da corePoolSize
				keepAliveTime,
				TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(blockingQueueSize),
				new ThreadPoolExecutor.CallerRunsPolicy() {				
					@Override
					public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
						callerTaskCount.set(callerTaskCount.get() + 1);
						DBAdapter.printDebug("rejectedExecution: eseguo il task nel thread chamante....");
						super.rejectedExecution(r, e);
						DBAdapter.printDebug("rejectedExecution: chiamato rejectedExecution");	
					}
				} 
				) {
			@Override
			protected void afterExecute(Runnable r, Throwable t) {
				super.afterExecute(r, t);   
				int count = callerTaskCount.get();
				if (count > 0) {
					// Decrementa il contatore quando il task è stato completato
					callerTaskCount.set(count - 1);
				}
			}
		};
		monitor = Executors.newSingleThreadScheduledExecutor();
		monitor.scheduleAtFixedRate(() -> {
			DBAdapter.printDebug("SmartFaceScoringQueue MONITOR ===SFSQ===> ThreadPool Stats .--> Active Threads: " + pool.getActiveCount() + " Total Tasks: " + 
					pool.getTaskCount() + " Completed Tasks: " + pool.getCompletedTaskCount() + " Queued Tasks: " + 
					pool.getQueue().size());
		}, 0, 30, TimeUnit.SECONDS);

		Vectumerator<Future<ResParm>> vecF = new Vectumerator<Future<ResParm>>();

		String targetDir = apFull.getParm("PATHFOTO_FACE").getTesto() + apFull.getParm("PATH_TMP").getTesto();
		File targetDirFile = new File(targetDir);
		if (!targetDirFile.exists())
			targetDirFile.mkdirs();

		long dysType = apFull.getParm("ZOO_YUNET_SCORING_DYS_TYPE").getNumeroLong();


		JsonObject jsonData = new JsonObject();
		jsonData.addProperty("dis_type", dysType);
		jsonData.addProperty("conf_threshold", confDetectLevel);

		String eta = "....";

		int activeThreads = 0;
		//numero di thread attualmente attivi;
		activeThreads = pool.getActiveCount();

		jsonData.add("target", jsonTarget);


		JsonArray jsonQueryCallable = new JsonArray();
		if (jsonQuery.size() < currentNumQueryCallable) {
			currentCallableTime = 0;
			queryCallableDirection = 0;
		}else if (queryCallableDirection != 0) {
			currentNumQueryCallable = currentNumQueryCallable + (queryCallableDirection * QUERY_CALLABLE_STEP);
		}
		if ( currentNumQueryCallable < getNumQueryCallableMin() ) {
			currentNumQueryCallable = getNumQueryCallableMin();
		}
		for (int idxQuery = 0; idxQuery < jsonQuery.size() && ! threadEventoScoringSTOP; idxQuery++) {
			JsonObject jsonQueryRow = jsonQuery.get(idxQuery).getAsJsonObject();
			jsonQueryCallable.add(jsonQueryRow);
			if (idxQuery > 0 && (idxQuery % currentNumQueryCallable) == 0) {
				DBAdapter.printDebug(debug, "callable idxQuery: " + idxQuery + "/" + jsonQuery.size() + "...");
				JsonObject jsonDataCallable = jsonData.deepCopy();
				jsonDataCallable.add("query", jsonQueryCallable);		

				// Pause is checked before the callable is built and submitted, holding the whole
				// batch.
				pauseLock.lock();
				try {
					while ( pause ) {
						DBAdapter.printDebug("SmartFaceScoringQueue3 PAUSA ATTIVA: in attesa...");
						StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG, "IN PAUSA 3 ... ultima callable. cores: "
								+ NUMB_OF_CORES + " maxPoolSize: " + maxPoolSize + " current threads number: "
								+ activeThreads + " task in coda: " + pool.getQueue().size() + " task sul thread attuale: "
								+ callerTaskCount.get() + " maxNumberOfTrehreads: " + maxNumberOfTrehreads
								+ " currentNumQueryCallable: " + currentNumQueryCallable + " currentCallableVelox: "
								+ apFull.getNf().format(currentCallableVelox) + " conf/sec queryCallableDirection: "
								+ queryCallableDirection + " currentCallableTime: " + currentCallableTime
								+ " sec.  ..... - " + eta);
						unpaused.await(); 
						DBAdapter.printDebug("SmartFaceScoringQueue3 PAUSA FINITA. CONTINUO IL CICLO SU MAIN");
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt(); 
				}finally {
					pauseLock.unlock();
				}

				ScoringFaceCallableGson ifc = new ScoringFaceCallableGson(evento, jsonDataCallable, targetDir, true);
				ifc.setIdx(String.valueOf(idxQuery));					
				DBAdapter.printDebug(debug2,"SUBMIT -->  idxQuery" + idxQuery + "/" + jsonQuery.size() 
				+ " jsonDataCallable.size(): " + jsonDataCallable.size() + " pool.getQueue().size(): " + pool.getQueue().size()
				+ " blockingQueueSize" + blockingQueueSize + " task sul thread attuale: " + callerTaskCount.get() +  " current threads number: " + pool.getActiveCount());	

				// If all threads are busy and the queue is full, CallerRunsPolicy runs this batch
				// on the worker thread before submit returns.
				vecF.add(pool.submit(ifc));

				activeThreads = pool.getActiveCount();
				DBAdapter.printDebug(debug2,"AFTER SUBMIT --> pool.getQueue().size(): " + pool.getQueue().size() + " blockingQueueSize: " + blockingQueueSize + " task sul thread attuale: " + callerTaskCount.get() +  " current threads number: " + pool.getActiveCount());	

				// Back-pressure by polling: with a queue capacity of 6 the loop sleeps in 200 ms
				// steps while 5 or more tasks wait, and stops early on the stop flag.
				while ( pool.getQueue().size() >= blockingQueueSize - 1) {
					DBAdapter.printDebug(debug2,"SLEEP--> pool.getQueue().size(): " + pool.getQueue().size() + " blockingQueueSize: " + blockingQueueSize + " task sul thread attuale: " + callerTaskCount.get() +  " current threads number: " + pool.getActiveCount());	
					DBAdapter.sleepInMilliSecond(200);
					if ( threadEventoScoringSTOP ) {
						break;
					}
				}
				DBAdapter.printDebug(debug2,"VADO AVANTI---> pool.getQueue().size(): " + pool.getQueue().size() + " blockingQueueSize: " + blockingQueueSize + " task sul thread attuale: " + callerTaskCount.get() +  " current threads number: " + pool.getActiveCount());	


				// New array, because the submitted data holds the previous one.
				jsonQueryCallable = new JsonArray();

				activeThreads = pool.getActiveCount();
				StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG, "idxQuery " + idxQuery + "/" + jsonQuery.size()
				+ " cores: " + NUMB_OF_CORES + " maxPoolSize: " + maxPoolSize + " current threads number: " + activeThreads
				+ " task in coda: " + pool.getQueue().size() + " task sul thread attuale: " + callerTaskCount.get()
				+ " maxNumberOfTrehreads: " + maxNumberOfTrehreads
				+ " currentNumQueryCallable: " + currentNumQueryCallable + " currentCallableVelox: "
				+ apFull.getNf().format(currentCallableVelox) + " conf/sec queryCallableDirection: "
				+ queryCallableDirection + " currentCallableTime: " + currentCallableTime
				+ " sec.  ..... - " + eta);
				DBAdapter.printDebug(debug || debug2, "idxQuery " + idxQuery + "/" + jsonQuery.size()
				+ " cores: " + NUMB_OF_CORES + " maxPoolSize: " + maxPoolSize + " current threads number: " + activeThreads
				+ " task in coda: " + pool.getQueue().size() + " task sul thread attuale: " + callerTaskCount.get()
				+ " maxNumberOfTrehreads: " + maxNumberOfTrehreads
				+ " currentNumQueryCallable: " + currentNumQueryCallable + " currentCallableVelox: "
				+ apFull.getNf().format(currentCallableVelox) + " conf/sec queryCallableDirection: "
				+ queryCallableDirection + " currentCallableTime: " + currentCallableTime
				+ " sec.  ..... - " + eta);


			}
			DBAdapter.printDebug(debug," jsonQuery.size(): " + jsonQuery.size() + " queryCallableDirection: " + queryCallableDirection + " numQueryCallable: " + currentNumQueryCallable);

		}
		// Leftover rows after the last full batch go into one final batch.
		if (jsonQueryCallable.size() > 0) {
			// Same polling as in the loop, without the stop check.
			while ( pool.getQueue().size() >= blockingQueueSize - 1 ) {
				DBAdapter.printDebug(debug2,"SLEEP ultima--> pool.getQueue().size(): " + pool.getQueue().size() + " blockingQueueSize: " + blockingQueueSize + " task sul thread attuale: " + callerTaskCount.get() +  " current threads number: " + pool.getActiveCount());	
				DBAdapter.sleepInMilliSecond(200);
			}
			DBAdapter.printDebug(debug2,"CALLABLE FINALE---> pool.getQueue().size(): " + pool.getQueue().size() + " blockingQueueSize: " + blockingQueueSize + " task sul thread attuale: " + callerTaskCount.get() +  " current threads number: " + pool.getActiveCount());	
			DBAdapter.printDebug(debug2," jsonQueryCallable.len " + jsonQueryCallable.size());
			DBAdapter.printDebug(debug3,"3.1 callable finale. fino a " + jsonQuery.size() + " jsonQueryCallable.len " + jsonQueryCallable.size() + " currentNumQueryCallable: " + currentNumQueryCallable + " queryCallableDirection" + queryCallableDirection + " currentCallableVelox: " + apFull.getNf().format(currentCallableVelox) + " conf/sec");		

			JsonObject jsonDataCallable = jsonData.deepCopy();
			jsonDataCallable.add("query", jsonQueryCallable);

			pauseLock.lock();
			try {
				while ( pause ) {
					DBAdapter.printDebug("SmartFaceScoringQueue3 PAUSA ATTIVA: in attesa...");
					StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG, "IN PAUSA 3 ... ultima callable. cores: "
							+ NUMB_OF_CORES + " maxPoolSize: " + maxPoolSize + " current threads number: "
							+ activeThreads + " task in coda: " + pool.getQueue().size() + " task sul thread attuale: "
							+ callerTaskCount.get() + " maxNumberOfTrehreads: " + maxNumberOfTrehreads
							+ " currentNumQueryCallable: " + currentNumQueryCallable + " currentCallableVelox: "
							+ apFull.getNf().format(currentCallableVelox) + " conf/sec queryCallableDirection: "
							+ queryCallableDirection + " currentCallableTime: " + currentCallableTime
							+ " sec.  ..... - " + eta);
					unpaused.await(); 
					DBAdapter.printDebug("SmartFaceScoringQueue3 PAUSA FINITA. CONTINUO IL CICLO SU MAIN");
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt(); 
			}finally {
				pauseLock.unlock();
			}
			// The final batch is submitted even if the stop flag was set during batching, since
			// there is no stop check here.
			ScoringFaceCallableGson ifc = new ScoringFaceCallableGson(evento, jsonDataCallable, targetDir, true);
			vecF.add(pool.submit(ifc));
		}
		currentScoringStatus = "fine callable --> pool.getQueue().size(): " + pool.getQueue().size() + " blockingQueueSize: " + blockingQueueSize + " task sul thread attuale: " + callerTaskCount.get() +  " current threads number: " + pool.getActiveCount();

		DBAdapter.printDebug(debug3,"6 fine callable. durata: " + timerMain.getDurataMilliSec() + "ms currentNumQueryCallable: " + currentNumQueryCallable + " queryCallableDirection" + queryCallableDirection + " currentThreadxProcessoriCuda: " + currentThreadxProcessoriCuda);

		DBAdapter.printDebug(debug, "-------------------> FINE!!!: " + timerMain.getDurata());
		StatusMsg.deleteMsgByTag(evento.getApFull(), TAG_THREAD_MSG);		
		return vecF;
	}





}
