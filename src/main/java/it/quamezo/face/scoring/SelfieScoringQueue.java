/*
 * Runs face-scoring requests one at a time through a singleton. Callers of faceScoring() put a
 * ScoringRequest in a priority queue and block on its CompletableFuture, while one background
 * thread takes requests and runs faceScoringMain(). That method splits the query rows into
 * batches, submits one ScoringFaceCallableGson per batch to a new fixed-size thread pool, and
 * returns their Futures before they finish. The caller must then call poolShutdown(), which closes
 * the pool, measures rows per second for the whole request and picks the direction (+10, -10 or
 * none) for the next request's batch size, recording the best speed through ScoringVelox. Pool,
 * monitor, timer and tuning values are static, so the next request waits until the previous pool
 * is shut down; pause and stop flags are checked between rows.
 */
package it.quamezo.face.scoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.quamezo.common.Parm;
import it.quamezo.common.StatusMsg;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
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
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Classe che gestisce le richieste di scoring facciale.
 * Il metodo faceScoring() sottomette le richieste di scoring attraverso una
 * coda con priorità, elaborata da un unico thread.
 * Per non sovraccaricare il sistema le query vengono suddivise in blocchi; la
 * dimensione dei blocchi e il numero di threads vengono adattati in base alla
 * velocità misurata.
 * L'algoritmo di scoring facciale è contenuto nella classe ScoringFaceCallableGson.
 */
public class SelfieScoringQueue {
	private static boolean debug = true;
    /**
     * Static stop flag set by setStopScoring(). While it is true the row loop in faceScoringMain
     * adds no more rows and the queue-full wait inside the loop gives up. It stays set for later
     * requests until it is set back to false.
     */
    private static boolean threadEventoScoringSTOP = false;
    /**
     * Created by the first getInstance() call and never replaced.
     */
    private static SelfieScoringQueue INSTANCE;
    /**
     * Pending requests, taken one by one by the worker thread. A PriorityBlockingQueue built
     * without a comparator orders them by ScoringRequest's natural ordering.
     */
    private final PriorityBlockingQueue<ScoringRequest> queue;
    /**
     * Pool of the request in progress. faceScoringMain replaces it for each request, and
     * poolShutdown() or the worker's error path closes it, so between requests it is non-null but
     * shut down.
     */
    private static ThreadPoolExecutor pool = null;
    /**
     * Scheduled logger of pool statistics. It is started with each pool and stopped by
     * poolShutdown() or when the next pool is built.
     */
    private static ScheduledExecutorService monitor = null;
    /**
     * True while the worker loop should keep taking requests. It is volatile because
     * stopProcessing() clears it from a different thread than the one that reads it in the loop.
     */
    private volatile boolean running = false;
    /**
     * Times one request, from the start of faceScoringMain to its poolShutdown(). That duration
     * drives the speed figures.
     */
    private Timer timerMain = new Timer();
    /**
     * Row count of the request in progress, kept so that poolShutdown() can turn the elapsed time
     * into rows per second.
     */
    private long jsonQuerySize = 0;
    /**
     * pauseLock guards the wait on unpaused. The row loop blocks on it while pause is true, and
     * setPause(false) wakes it.
     */
    private final ReentrantLock pauseLock = new ReentrantLock();
    private final Condition unpaused = pauseLock.newCondition();
    private volatile boolean pause = false;
    private ExecutorService executor;
    private static ApplParmFull apFull;
    private static final int NUM_QUERY_CALLABLE_MIN = 20;
    private static final int QUERY_CALLABLE_STEP = 10;
    /**
     * Step direction for the next request's batch size: +1 grows it by QUERY_CALLABLE_STEP, -1
     * shrinks it by the same step, and 0 keeps it. It is chosen in poolShutdown().
     */
    private static int queryCallableDirection = 0;
    /**
     * Elapsed milliseconds of the last measured request. 0 means there is no baseline, so the next
     * poolShutdown() only records the speed and chooses no direction.
     */
    private static long currentCallableTime = 0;
    /**
     * Rows per batch, that is, per ScoringFaceCallableGson. It is 0 until first computed and is
     * then carried from request to request.
     */
    private static long currentNumQueryCallable = 0;
    /**
     * Threads per CUDA processor. The pool size is this value times the configured processor
     * count.
     */
    private static long currentThreadxProcessoriCuda = 0;
    /**
     * Rows scored per second in the last measured request.
     */
    private static double currentCallableVelox = 0;
    private static String currentScoringStatus = "";
    /**
     * Last values read from parameters by the static getters below. numProcessoriCudaEffettivi is
     * also used by updateCallableMax().
     */
    private static int numThreadXProcessoreCuda, numQueryCallableMin,numQueryCallable, numProcessoriCudaEffettivi;
    /**
     * Cached Parm objects, reloaded by their code on each getter call.
     */
    private static Parm parmNumThreadXProcessoreCuda;
    private static Parm parmNumQueryCallable;
    private static ScoringVelox scoringVelox;

    /**
     * Reached only through getInstance(). The worker started here blocks on the empty queue until
     * a request arrives.
     */
    private SelfieScoringQueue() {
        this.queue = new PriorityBlockingQueue<>();
        //questo viene chiamato una sola volta
        startProcessing();
    }
    /**
     * Restituisce l'istanza unica della coda.
     * @return L'oggetto SelfieScoringQueue.
     */
    public static synchronized SelfieScoringQueue getInstance(ApplParmFull apFull) {
        // apFull is stored only on the first call; the argument of any later call is not used.
        if (INSTANCE == null) {
            INSTANCE = new SelfieScoringQueue();
            SelfieScoringQueue.apFull = apFull;
        }
        return INSTANCE;
    }
    /**
     * Avvia lo scoring facciale.
	 * @param evento Evento a cui appartiene lo scoring.
	 * @param jsonQuery Immagini da analizzare in formato JSON.
	 * @param jsonTarget Immagini di riferimento in formato JSON.
	 * @param confDetectLevel Confidenza di riconoscimento.
	 * @param priority Priorità dell'elaborazione dello scoring.
	 * @return I Future dei risultati dello scoring.
     */
    public final Vectumerator<Future<ResParm>> faceScoring(Evento evento, JsonArray jsonQuery, JsonObject jsonTarget, double
    												      confDetectLevel, int priority) {
    	// Restarts the worker if stopProcessing() stopped it; while the worker is running this
    	// call does nothing.
    	startProcessing();
    	return this.submitRequest(evento, jsonQuery, jsonTarget, confDetectLevel, priority);
    }

    /**
     * Blocks the calling thread until the worker has run faceScoringMain for this request and
     * completed the future with the batch Futures. Those Futures may still be running, and the
     * caller then has to call poolShutdown() before the next request can start.
     */
    private Vectumerator<Future<ResParm>> submitRequest(Evento evento, JsonArray jsonQuery,
    					    JsonObject jsonTarget, double confDetectLevel, int priority) {
        DBAdapter.printDebug(true, "preparo ScoringRequest per offer. queue.size: "+queue.size());
        CompletableFuture<Vectumerator<Future<ResParm>>> future = new CompletableFuture<>();
        ScoringRequest request = new ScoringRequest(evento, jsonQuery, jsonTarget,
        		     			     confDetectLevel, priority, future);
        this.queue.offer(request);
        DBAdapter.printDebug(true, "offer inviata. queue.size: "+queue.size());
        // ExecutionException wraps whatever the worker passed to completeExceptionally(). Every
        // failure reaches the caller as a RuntimeException.
        try { return future.get(); } 
        catch (InterruptedException e) { 
        	DBAdapter.printDebug(true, "InterruptedException. queue.size: "+queue.size() + " throwing..");
        	e.printStackTrace();
            // Restores the interrupt flag so the caller's thread still sees the interruption after
            // the wrapping exception.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Errore InterruptedException durante l'elaborazione", e);
        } catch (ExecutionException e) {
        	DBAdapter.printDebug(true, "ExecutionException. queue.size: "+queue.size());
        	e.printStackTrace();
            throw new RuntimeException("Errore ExecutionException durante l'elaborazione", e);
        }
        catch (Exception e) {
        	DBAdapter.printDebug(true, "Exception. queue.size: "+queue.size());
        	e.printStackTrace();
            throw new RuntimeException("Exception durante l'elaborazione", e);
        }
    }

	/**
	 * Synchronized with stopProcessing() so that running and executor change together. Each start
	 * builds a new single-thread executor, and requests left in the queue by an earlier stop are
	 * taken by the new loop.
	 */
	public synchronized void startProcessing() {
	    if (running) return;
	    running = true;
	    this.executor = Executors.newSingleThreadExecutor();
	
	    this.executor.submit(() -> {
	        while (running && !Thread.currentThread().isInterrupted()) {
	            ScoringRequest request = null;
	            try {
	            	// take() blocks until a request arrives. stopProcessing() interrupts it; a
	            	// request already being handled is finished before the loop ends.
	            	request = this.queue.take();
	            	DBAdapter.printDebug(debug, "2.  scoring main...");
		        	Vectumerator<Future<ResParm>> result = faceScoringMain(request.evento,
		        						  request.jsonQuery, request.jsonTarget,
		        						  request.confDetectLevel);
		        	DBAdapter.printDebug(debug, "7. scoring main... fine");
		            // Completing the future releases the caller blocked in submitRequest.
		            request.future.complete(result);
	            } 
	            catch (InterruptedException e) {
	                // Se il Thread viene interrotto (stopProcessing), non fermiamo il programma,
	                // ma reimpostiamo il flag di interruzione e il ciclo termina.
	            	DBAdapter.printDebug(debug, "7.1 Thread interrotto, ma ignorato per il server.");
	                // With the flag set, the while condition becomes false and the loop ends after
	                // this pass.
	                Thread.currentThread().interrupt(); // Re-imposta il flag di interruzione
	            }
	            catch (Exception e) {
	                // Gestisce altre eccezioni e continua l'esecuzione
	                e.printStackTrace();
	                DBAdapter.printDebug("ERRORE in startProcessing");
	                // Passes the failure to the waiting caller, which would otherwise stay blocked
	                // in future.get().
	                if (request != null) request.future.completeExceptionally(e);
	                // Shutting the pool down here also lets the wait at the start of the next
	                // request's faceScoringMain end.
	                if (pool != null) pool.shutdown(); // nessun chiamante chiudera' il pool di questa richiesta
	            }
	        }

	        // Se il server chiede di fermarsi in modo ordinato, concludiamo.
	        DBAdapter.printDebug(debug, "SmartScoringQueue interrotto.");
	    });
    }
    //####################################################################################################################
    /*SOLO TEST  INIZIO */
    //####################################################################################################################
    private Vectumerator<Future<ResParm>> faceScoringTest(Evento evento, JsonArray jsonQuery,
    										     JsonObject jsonTarget, double confDetectLevel) {
    	// Shows a status message under the same tag for five seconds and returns no Futures. This
    	// lets the queue be exercised without any scoring.
    	String TAG_THREAD_MSG = "SMART-FACE-SCORING";
       	StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG, " test 5 secondi.....");
    	DBAdapter.printDebug(debug, " test 5 secondi.....");
    	DBAdapter.sleepInSecond(5);
       	StatusMsg.deleteMsgByTag(evento.getApFull(), TAG_THREAD_MSG);
    	return new Vectumerator<Future<ResParm>>();
    }
    //####################################################################################################################
    /*SOLO TEST  FINE */
    //####################################################################################################################
    private Vectumerator<Future<ResParm>> faceScoringMain(Evento evento, JsonArray jsonQuery,
    			   				JsonObject jsonTarget, double confDetectLevel) {
    	// When test is true, every request goes through faceScoringTest instead of the scoring
    	// below.
    	boolean test = false;
        //####################################################################################################################
        // TEST dei 5 secondi  INIZIO 
        //####################################################################################################################
    	if (test) return faceScoringTest(evento, jsonQuery, jsonTarget, confDetectLevel);
        //####################################################################################################################
        // TEST dei 5 secondi  FINE 
        //####################################################################################################################

    	//per stampare messaggi
    	boolean debug = false;
    	boolean debug2 = false;
    	boolean debug3 = true;
    	
    	// Pool, monitor, timer and sizes are static: a request starts only once the caller of the
    	// previous one has closed its pool with poolShutdown(), so that call acts on its own request.
    	while (pool != null && !pool.isShutdown())
    		DBAdapter.sleepInMilliSecond(200);
    	// Set only after the previous pool is shut down, because that request's poolShutdown()
    	// divides by this size.
    	this.jsonQuerySize = jsonQuery.size();
    	ApplParmFull apFull = evento.getApFull();
        String TAG_THREAD_MSG = "SMART-FACE-SCORING";

    	// Started here and stopped in poolShutdown(). The measured time therefore covers batching
    	// plus all scoring done until the caller closes the pool.
    	this.timerMain.start();
        // Variabile thread-local per tenere traccia delle task eseguite nel thread chiamante
        ThreadLocal<Integer> callerTaskCount = ThreadLocal.withInitial(() -> 0);
        // Used only in status messages; the pool size comes from the CUDA settings.
        int NUMB_OF_CORES = Runtime.getRuntime().availableProcessors();
        // Always at least 1, because the getter turns zero or negative parameter values into 1.
        // The getter also stores the value statically for updateCallableMax().
        int numSchedeCuda = this.getNumProcessoriCudaEffettivi();
        
        //===========================================
        // CALCOLO NUMERO DI THREADS ------> INIZIO 
        //===========================================
        //===========================================
        // CALCOLO NUMERO DI THREADS ------> INIZIO 
        //===========================================
        int threadXcudaForce = this.getNumThreadXProcessoreCudaForce();
        // One-shot override: the getter resets the parameter to 0 after reading it. The forced
        // value stays the current one until the tuning below or a new override changes it.
        if (threadXcudaForce > 0) {
        	this.currentThreadxProcessoriCuda = threadXcudaForce;
            DBAdapter.printDebug(debug3, "FORCE  currentThreadxProcessoriCuda " + this.currentThreadxProcessoriCuda);        	
        }
        // Runs only while no thread count is known. It takes the threads per processor of the
        // fastest stored record for this processor count, or 2 if there is no such record.
        if (this.currentThreadxProcessoriCuda==0) {
	        //usa quello memorizzato nel sistema
        	//che è il massimo che è stato verificato
        	this.getScoringVelox().findMaxVeloxByCoreCuda(numSchedeCuda);
        	int numThreadXCuda = (int)this.getScoringVelox().getNumThreadXCuda();
      		if (numThreadXCuda > 0) {
        		this.currentThreadxProcessoriCuda = numThreadXCuda;
        		DBAdapter.printDebug(debug3, "INIT getScoringVelox currentThreadxProcessoriCuda " + this.currentThreadxProcessoriCuda);   
            }    
      		else
      			this.currentThreadxProcessoriCuda = 2;
      		DBAdapter.printDebug(debug3, "INIT 2 currentThreadxProcessoriCuda " + this.currentThreadxProcessoriCuda);        	
        }
        //numero di threads = threads per processore cuda x numero di schede cuda
        int maxNumberOfTrehreads = (int) (this.currentThreadxProcessoriCuda * numSchedeCuda);
        int maxPoolSize = maxNumberOfTrehreads;
        DBAdapter.printDebug(debug3, "--> currentThreadxProcessoriCuda " +this.currentThreadxProcessoriCuda );
        DBAdapter.printDebug(debug3, "--> maxNumberOfTrehreads " +maxNumberOfTrehreads );
        //===========================================
        // CALCOLO NUMERO DI THREADS ------> FINE 
        //===========================================
        //===========================================
        // CALCOLO NUMERO DI THREADS ------> FINE 
        //===========================================
        
        //===========================================
        // CALCOLO NUMERO DI QYERY CALLABLE --> INIZIO 
        //===========================================
        //===========================================
        // CALCOLO NUMERO DI QYERY CALLABLE --> INIZIO 
        //===========================================
    	//valore forzato da parametro, se presente
        int numQueryCallableForce = this.getNumQueryCallableForce();
        // Same one-shot override as the thread count, here for rows per batch.
        if (numQueryCallableForce > 0) {
        	this.currentNumQueryCallable = numQueryCallableForce;
        	DBAdapter.printDebug(debug3, "FORCE   currentNumQueryCallable: " +this.currentNumQueryCallable);
        }
        //deve entrare solo una volta di solito
        if (this.currentNumQueryCallable == 0) {        	
        	//prendo il massimo della nuova tabella se lo trova
        	this.getScoringVelox().findMaxVeloxByCoreCudaThreadxcuda(numSchedeCuda, this.currentThreadxProcessoriCuda);
       		if (this.getScoringVelox().getNumQueryCallable()>0) {
       			this.currentNumQueryCallable = this.getScoringVelox().getNumQueryCallable();
       			DBAdapter.printDebug(debug3, "INIT getScoringVelox currentNumQueryCallable: " +this.currentNumQueryCallable);
        	}
        }
        // Fallback is half the rows each thread would get in an even split. For example, 1000 rows
        // and 4 threads give 1000/4+1 = 251, halved to 125. The minimum applied further down can
        // raise it.
        if (this.currentNumQueryCallable == 0) {        	
        	this.currentNumQueryCallable = jsonQuery.size() / maxNumberOfTrehreads + 1; //number of rows per thread
        	this.currentNumQueryCallable = (long)this.currentNumQueryCallable / 2;
        	DBAdapter.printDebug(debug3, "INIT STD currentNumQueryCallable: " +this.currentNumQueryCallable);
        }
        //===========================================
        // CALCOLO NUMERO DI QYERY CALLABLE --> FINE 
        //===========================================
        //===========================================
        // CALCOLO NUMERO DI QYERY CALLABLE --> FINE 
        //===========================================
    	long keepAliveTime = 360L;
    	// Queue capacity equals the thread count, which allows one waiting task per thread.
    	int blockingQueueSize = maxPoolSize;
 
        // A new pool is built for every request and replaces the static one, already shut down;
        // the monitor of a request that failed is stopped here.
        if (monitor != null) monitor.shutdownNow();
        // Core and maximum size are equal, so the pool is fixed and keepAliveTime does not affect
        // its core threads. When all threads are busy and the bounded queue is full, the
        // CallerRunsPolicy subclass runs the batch in the submitting worker thread, which halts
        // batching until that batch ends.
        pool = new ThreadPoolExecutor(
                        maxNumberOfTrehreads, //corePoolSize
                        maxPoolSize, // maximumPoolSize
                        keepAliveTime,
                        TimeUnit.SECONDS, // TimeUnit per misurare il tempo di attesa
                        new LinkedBlockingQueue<>(blockingQueueSize), 
                        new ThreadPoolExecutor.CallerRunsPolicy() {
                            @Override
                            public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                                // Incrementa il contatore quando viene rifiutata una task
                                callerTaskCount.set(callerTaskCount.get() + 1);
                                DBAdapter.printDebug("rejectedExecution: eseguo il task nel thread chamante....");
                                super.rejectedExecution(r, e);  // Esegui il task nel thread chiamante
                                DBAdapter.printDebug("rejectedExecution: chiamato rejectedExecution");
                            }
                        }) {

                    // Override di afterExecute per decrementare il contatore quando la task è completata
                    @Override
                    protected void afterExecute(Runnable r, Throwable t) {
                        super.afterExecute(r, t);

                        if (Thread.currentThread() == Thread.currentThread()) {
                            // afterExecute runs in the pool thread that executed the task and
                            // lowers that thread's own callerTaskCount, never below zero.
                            int count = callerTaskCount.get();
                            if (count > 0) {
                                callerTaskCount.set(count - 1);  // Decrementa il contatore quando la task è completata
                            }
                        }
                    }
                };
        
        
        // Monitor del pool
        monitor = Executors.newSingleThreadScheduledExecutor();
        // Logs from the first tick and then every 30 seconds until poolShutdown() or the next
        // request stops it. Each tick reads the static pool.
        monitor.scheduleAtFixedRate(() -> {
            DBAdapter.printDebug(
                            "SelfieScoringQueue MONITOR ===SelfieSQ===> ThreadPool Stats .--> "
                            + "Active Threads: " + pool.getActiveCount() + 
                            " Total Tasks: " + pool.getTaskCount() +
                            " Completed Tasks: " + pool.getCompletedTaskCount() +
                            " Queued Tasks: " + pool.getQueue().size());
        }, 0, 30, TimeUnit.SECONDS);  // Mostra log ogni 30 secondi
        Vectumerator<Future<ResParm>> vecF = new Vectumerator<Future<ResParm>>();
        // Working directory for the callables, made by joining the two path parameters as they
        // are. It is created with any missing parents.
        String targetDir = apFull.getParm("PATHFOTO_FACE").getTesto() +
                                          apFull.getParm("PATH_TMP").getTesto();
        File targetDirFile = new File(targetDir);
        if (!targetDirFile.exists()) targetDirFile.mkdirs();
        
		long dysType = apFull.getParm("ZOO_YUNET_SCORING_DYS_TYPE").getNumeroLong();

        // Template shared by every batch, holding the distance type, the confidence threshold and
        // the target. Each batch gets a deep copy plus its own query array.
        JsonObject jsonData = new JsonObject();
        jsonData.addProperty("dis_type", dysType);
        jsonData.addProperty("conf_threshold", confDetectLevel);
        
		StringBuilder msgBuf = new StringBuilder();
		String eta = "....";
        int activeThreads = 0;
        activeThreads = pool.getActiveCount();
		
        //aggiungo subito il target
        jsonData.add("target", jsonTarget);

        JsonObject jsonQueryRow;
        JsonObject jsonDataCallable;
        JsonArray jsonQueryCallable = new JsonArray();
        // A request with fewer rows than one batch resets the baseline: time 0 makes
        // poolShutdown() only record speed, and direction 0 stops stepping. Otherwise the size
        // moves one step in the chosen direction; for example, 125 with direction -1 becomes 115.
        if (jsonQuery.size() < this.currentNumQueryCallable) {
        	this.currentCallableTime = 0;
        	queryCallableDirection=0;
        }
        else {
            if (this.queryCallableDirection != 0) {
        		this.currentNumQueryCallable = this.currentNumQueryCallable + this.queryCallableDirection * QUERY_CALLABLE_STEP;
            }        	
        }
        // Floor taken from the NUM_QUERY_CALLABLE_MIN parameter and never below 20. A parameter of
        // 15 or 0 gives 20; a parameter of 50 gives 50.
        if (this.currentNumQueryCallable < this.getNumQueryCallableMin()) {
        	this.currentNumQueryCallable = this.getNumQueryCallableMin();           	
        }       
        
        // Each row is added to the current batch before the boundary check. With batch size 20 the
        // first batch holds rows 0 to 20 (21 rows), and each later one holds 20 rows (21 to 40,
        // and so on). A stop flag that is set ends the loop before the next row.
        for (int idxQuery=0; idxQuery<jsonQuery.size() && !threadEventoScoringSTOP; idxQuery++) {
        	jsonQueryRow = jsonQuery.get(idxQuery).getAsJsonObject();
            jsonQueryCallable.add(jsonQueryRow);
            
            //sotto preparazione per pause
            pauseLock.lock();
            // Blocks between rows while pause is true, refreshing the status message each time it
            // wakes. An interrupt ends the wait, and the flag is set again.
            try {
                // La pausa è attiva finché pause == true
                while (pause) {
                	DBAdapter.printDebug("PAUSA ATTIVA: in attesa...");
                	StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG,
                			"IN PAUSA... " +
                        	"idxQuery "+idxQuery+"/"+jsonQuery.size()
                	    	+" cores: "+NUMB_OF_CORES
                	    	+" maxPoolSize: "+maxPoolSize
                	    	+" current threads number: "+activeThreads
                	    	+" task in coda: "+ pool.getQueue().size()
                	    	+" task sul thread attuale: "+ callerTaskCount.get()
                	    	+" maxNumberOfTrehreads: "+maxNumberOfTrehreads
                	    	+" currentNumQueryCallable: "+this.currentNumQueryCallable
                	    	+" currentCallableVelox: "+ apFull.getNf().format(this.currentCallableVelox) + " conf/sec"
                	    	+" queryCallableDirection: "+this.queryCallableDirection
                	    	+" currentCallableTime: "+this.currentCallableTime + " sec. "
                	    	+" ..... - "+eta );
                	unpaused.await();  // Attende finché non viene settato pause = false                	
                	DBAdapter.printDebug("PAUSA FINITA. CONTINUO IL CICLO SU MAIN");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                pauseLock.unlock();
            }
            
        	// Batch boundary: every nonzero multiple of the batch size.
        	if (idxQuery > 0 && idxQuery % this.currentNumQueryCallable == 0) {
                DBAdapter.printDebug(debug, "callable idxQuery: "+idxQuery+"/"+jsonQuery.size()+"...");
            	// deepCopy keeps the query field out of the shared template. The batch array
            	// itself is added by reference, which is why a new array is started after the
            	// submit.
            	jsonDataCallable = jsonData.deepCopy();
            	jsonDataCallable.add("query", jsonQueryCallable);
            	
            	ScoringFaceCallableGson ifc = new ScoringFaceCallableGson(evento, jsonDataCallable, targetDir, true);
        		// Labels the callable with the index of the last row in its batch.
        		ifc.setIdx(String.valueOf(idxQuery));
        		DBAdapter.printDebug(debug2, "SUBMIT -->  "
                				+ "idxQuery"+idxQuery+"/"+jsonQuery.size()
                				+" jsonDataCallable.size(): "+jsonDataCallable.size()
                				+" pool.getQueue().size(): "+pool.getQueue().size()
                				+" blockingQueueSize"+blockingQueueSize
                				+" task sul thread attuale: "+callerTaskCount.get()
						       	+" current threads number: "+pool.getActiveCount());
        		// Futures are collected in submission order, one per batch. A batch run through
        		// CallerRunsPolicy has already finished when submit returns.
        		vecF.add(pool.submit(ifc));  
                activeThreads = pool.getActiveCount();

                DBAdapter.printDebug(debug2, "AFTER SUBMIT -->"
                					+" pool.getQueue().size(): "+pool.getQueue().size()
 		                			+" blockingQueueSize: "+blockingQueueSize
				                	+" task sul thread attuale: "+callerTaskCount.get()
				                	+" current threads number: "+pool.getActiveCount() );
                
        		// Back-pressure: wait while the queue holds capacity minus one tasks or more.
        		// Capacity 6 waits while 5 or more are queued; capacity 1 or 2 waits while any
        		// task is queued. This keeps most batches out of CallerRunsPolicy and leaves the
        		// wait early on stop.
        		while (pool.getQueue().size() >= Math.max(1, blockingQueueSize-1)) {
                    DBAdapter.printDebug(debug2, "SLEEP-->"
                    					+" pool.getQueue().size(): "+pool.getQueue().size()
        		                		+" blockingQueueSize: "+blockingQueueSize
        		                		+" task sul thread attuale: "+callerTaskCount.get()
                           				+" current threads number: "+pool.getActiveCount() );
        			DBAdapter.sleepInMilliSecond(200);
        			//in caso di stop esco
        			if (threadEventoScoringSTOP)
        				break;
        		}
                DBAdapter.printDebug(debug2, "VADO AVANTI--->"
                				     +" pool.getQueue().size(): "+pool.getQueue().size()
                 				     +" blockingQueueSize: "+blockingQueueSize
                 				     +" task sul thread attuale: "+callerTaskCount.get()
                 			         +" current threads number: "+pool.getActiveCount() );
        		
        		// A fresh array is needed because the copy just submitted still refers to the old
        		// one.
        		jsonQueryCallable = new JsonArray();
                
        		activeThreads = pool.getActiveCount();
        		msgBuf = new StringBuilder();
                msgBuf.append("idxQuery "+idxQuery+"/"+jsonQuery.size()
                + " cores: "+NUMB_OF_CORES
                + " maxPoolSize: "+maxPoolSize
                + " current threads number: "+activeThreads
                + " task in coda: "+ pool.getQueue().size()
                + " task sul thread attuale: "+ callerTaskCount.get()
                + " maxNumberOfTrehreads: "+maxNumberOfTrehreads
        		+ " currentNumQueryCallable: "+this.currentNumQueryCallable
        		+ " currentCallableVelox: "+apFull.getNf().format(this.currentCallableVelox) + " conf/sec"
        		+ " queryCallableDirection: "+this.queryCallableDirection
        		+ " currentCallableTime: "+this.currentCallableTime + " sec. "
        		+ " ..... - "+eta );
                
                // The status line is refreshed once per batch under the request's tag.
                StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG,
                						msgBuf.toString());
                DBAdapter.printDebug(debug || debug2, msgBuf.toString() );
        	}
        	DBAdapter.printDebug(debug," jsonQuery.size(): "+jsonQuery.size()
        					 +" queryCallableDirection: "+this.queryCallableDirection
        					 +" numQueryCallable: "+this.currentNumQueryCallable);        	
        }
        
    	//resto
      	if (jsonQueryCallable.size() > 0) {        		
            // Rows after the last boundary, or the rows gathered before a stop, form one last
            // batch after the same back-pressure wait. For example, 105 rows with size 20 leave
            // rows 101 to 104 here.
            while (pool.getQueue().size() >= Math.max(1, blockingQueueSize-1)) {
                DBAdapter.printDebug(debug2,"SLEEP ultima-->"
                		+" pool.getQueue().size(): "+pool.getQueue().size()
                		+" blockingQueueSize: "+blockingQueueSize
                		+" task sul thread attuale: "+callerTaskCount.get()                              							        		                				  
   		                +" current threads number: "+pool.getActiveCount() );
    			DBAdapter.sleepInMilliSecond(200);
			}
	        DBAdapter.printDebug(debug2, "CALLABLE FINALE--->"
	        						 + " pool.getQueue().size(): "+pool.getQueue().size()
	                 				 + " blockingQueueSize: "+blockingQueueSize
	                 				 + " task sul thread attuale: "+callerTaskCount.get()
	                				 + " current threads number: "+pool.getActiveCount() );

            DBAdapter.printDebug(debug2, " jsonQueryCallable.len "+jsonQueryCallable.size());
            
			//aggiorno il dato con il i valori della coda non ancora memorizzati da
			//ScoringFaceCallableGson, 
			DBAdapter.printDebug(debug3,"3.1 callable finale. fino a "+jsonQuery.size()+
   					    " jsonQueryCallable.len "+jsonQueryCallable.size()+    		
   					    " currentNumQueryCallable: "+this.currentNumQueryCallable+
   					    " queryCallableDirection"+queryCallableDirection +	
			    	    " currentCallableVelox: "+apFull.getNf().format(this.currentCallableVelox) + " conf/sec");

			jsonDataCallable = jsonData.deepCopy();
            jsonDataCallable.add("query", jsonQueryCallable);
            
            ScoringFaceCallableGson ifc = new ScoringFaceCallableGson(evento, jsonDataCallable, targetDir, true);
            vecF.add(pool.submit(ifc));  
        }
        // Snapshot for getStatus(); the pool keeps working after this method returns.
        this.currentScoringStatus = "fine callable"+
		        	" --> pool.getQueue().size(): "+pool.getQueue().size()
        			+" blockingQueueSize: "+ blockingQueueSize
					+" task sul thread attuale: "+callerTaskCount.get()                              							        		                				  
        	        +" current threads number: "+pool.getActiveCount() ;
        DBAdapter.printDebug(debug3,"6 fine callable. durata: "+this.timerMain.getDurataMilliSec() +
        							"ms currentNumQueryCallable: "+this.currentNumQueryCallable +
        		    				" queryCallableDirection"+queryCallableDirection +
        					        " currentThreadxProcessoriCuda: "+this.currentThreadxProcessoriCuda
        );

        //STATO FINALE
        DBAdapter.printDebug(debug,"-------------------> FINE!!!: " + this.timerMain.getDurata() );
        // The status message is removed once the last batch is submitted, not when scoring ends.
        StatusMsg.deleteMsgByTag(evento.getApFull(), TAG_THREAD_MSG);
    	// The returned Futures may still be running. The worker completes the caller's future with
    	// them.
    	return vecF;
    }
    /**
     * Reads the parameter on every call and stores it in the static field; any value up to 20
     * becomes 20.
     */
    private static int getNumQueryCallableMin() {
        numQueryCallableMin = (int)apFull.getParm("NUM_QUERY_CALLABLE_MIN").getNumeroInt();
        if (numQueryCallableMin <= NUM_QUERY_CALLABLE_MIN) numQueryCallableMin = NUM_QUERY_CALLABLE_MIN;
        return numQueryCallableMin;
    }
    /**
     * One-shot override: a positive parameter is returned once, then reset to 0 and saved. The
     * direction is also reset, so the forced size is not stepped at the next batching.
     */
    private static int getNumQueryCallableForce() {
    	numQueryCallable = getParmNumQueryCallable().getNumeroInt();
    	if (numQueryCallable > 0) {
        	Parm parm = getParmNumQueryCallable();
            parm.setNumero(0.0);
            //forzo il valore a zero
            parm.save();
            queryCallableDirection=0;
        	
        }
    	return numQueryCallable;
    }
    
    //leggo i parametri di sistema
    private static int getNumProcessoriCudaEffettivi() {
        // Zero or negative parameter values become 1, so the pool always gets threads for at least
        // one processor.
        numProcessoriCudaEffettivi = (int)apFull.getParm("NUM_PROCESSORI_CUDA_EFFETTIVI").getNumeroInt();
        if (numProcessoriCudaEffettivi <= 0) numProcessoriCudaEffettivi = 1;
        return numProcessoriCudaEffettivi;
    }  

    
    /**
     * Loads the stored record for the current processor count and threads per processor. If the
     * last measured speed beats that record's maximum, the record is overwritten with the current
     * batch size, thread count and timestamp and saved. For example, a stored 180 rows/s and a
     * measured 200 rows/s saves; 170 leaves it as it is.
     */
    private void updateCallableMax() {
        this.getScoringVelox().findMaxVeloxByCoreCudaThreadxcuda( numProcessoriCudaEffettivi, this.currentThreadxProcessoriCuda);
    	if (this.currentCallableVelox > this.getScoringVelox().getMaxVelox()) {
        	this.getScoringVelox().setNumCoreCuda(SelfieScoringQueue.numProcessoriCudaEffettivi);
    		this.getScoringVelox().setMaxVelox(this.currentCallableVelox);
    		this.getScoringVelox().setNumQueryCallable(this.currentNumQueryCallable);
    		this.getScoringVelox().setNumThreadXCuda(this.currentThreadxProcessoriCuda);
    		this.getScoringVelox().setTsMax(DBAdapter.getNowTs());
    		this.getScoringVelox().save();
    		DBAdapter.printDebug("NEW VELOX: "+this.currentCallableVelox);
    	}
    }
    /**
     * Same one-shot pattern as getNumQueryCallableForce, here for threads per processor: the
     * parameter is reset to 0 and saved, and the direction is reset.
     */
    private static int getNumThreadXProcessoreCudaForce() {
    	numThreadXProcessoreCuda = getParmNumThreadXProcessoreCuda().getNumeroInt();
    	if (numThreadXProcessoreCuda > 0) {
        	Parm parm = getParmNumThreadXProcessoreCuda();
            parm.setNumero(0.0);
            //forzo il valore a zero
            parm.save();
            queryCallableDirection=0;
        }
    	return numThreadXProcessoreCuda;
    }
    /**
     * Loads the parameter by code on each call, reusing one Parm object. When no record is found
     * (id 0) it creates and saves one under that code.
     */
    private static Parm getParmNumThreadXProcessoreCuda() {
        if (parmNumThreadXProcessoreCuda == null) parmNumThreadXProcessoreCuda = new Parm(apFull);
        parmNumThreadXProcessoreCuda.findByCodice("NUM_THREAD_X_PROCESSORE_CUDA");
        if (parmNumThreadXProcessoreCuda.getId_parm() == 0) {
        	parmNumThreadXProcessoreCuda.setCodice("NUM_THREAD_X_PROCESSORE_CUDA");
        	parmNumThreadXProcessoreCuda.setDescrizione("NUM_THREAD_X_PROCESSORE_CUDA");
        	parmNumThreadXProcessoreCuda.setFlgTipo(1L);
        	parmNumThreadXProcessoreCuda.save();
        }
        return parmNumThreadXProcessoreCuda;
    }
    private static ScoringVelox getScoringVelox() {
        // Created lazily on first use and then shared by every request.
        if (scoringVelox == null) scoringVelox = new ScoringVelox(apFull);
        return scoringVelox;
    }
    /**
     * Same lookup-or-create as getParmNumThreadXProcessoreCuda, here for the NUM_QYERY_CALLABLE
     * code.
     */
    private static Parm getParmNumQueryCallable() {
        if (parmNumQueryCallable == null) parmNumQueryCallable = new Parm(apFull);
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
	 * shutdownNow() interrupts the worker so that take() ends. Requests still in the queue stay
	 * there, and their callers keep waiting until startProcessing() runs again.
	 */
	public synchronized void stopProcessing() {
        if (!running) {
        	DBAdapter.printDebug(debug, "Scoring non è in esecuzione.");
            return;
        }
        running = false;
        if (executor != null) executor.shutdownNow();
    }
	/**
	 * Setting stop also clears pause, so a row loop waiting in pause wakes and sees the flag.
	 */
	public synchronized void setStopScoring(boolean value) {
    	SelfieScoringQueue.threadEventoScoringSTOP = value;
		if (SelfieScoringQueue.threadEventoScoringSTOP) {
			this.setPause(false);
		}
	}
	/**
	 * Not synchronized, so the values shown may come from different moments of a running request.
	 * It needs apFull to have been set by getInstance().
	 */
	public String getStatus() {
        return "SelfieScoringQueue status ===>"
        		+" running: "+this.running
                +" queue.size(): "+this.queue.size()
               	+" currentCallableVelox: "+ apFull.getNf().format(this.currentCallableVelox) + " conf/sec"
               	+" currentThreadxProcessoriCuda: "+this.currentThreadxProcessoriCuda
               	+" currentNumQueryCallable: "+this.currentNumQueryCallable
               	+" currentScoringStatus: "+this.currentScoringStatus;
    }
		    
    /**
     * Called by the caller of faceScoring() once it is done with the Futures. It shuts the pool
     * down, waits up to 5 seconds before interrupting running batches, stops the monitor and the
     * timer, then updates speed and direction for the next request.
     */
    public synchronized void poolShutdown() {
        boolean debug3 = true;
		if (pool != null && !pool.isShutdown()) {
            DBAdapter.printDebug(debug3,"9 pool shutdown inizio");
            this.currentScoringStatus = "shutdown inizio --> pool.getQueue().size(): "
    		+pool.getQueue().size()                      
       	    +" current threads number: "+pool.getActiveCount() ;
            pool.shutdown();
            try {
                if (!pool.awaitTermination(5, TimeUnit.SECONDS)) {
                    DBAdapter.printDebug("9.1 Forzando shutdownNow() dopo attesa...");
                    pool.shutdownNow();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            DBAdapter.printDebug(debug3,"10 pool shutdown fine");
            this.currentScoringStatus = " pool shutdown FINE --> pool.getQueue().size(): "
            		+pool.getQueue().size()
            		+" current threads number: "+pool.getActiveCount();
        }
		if (monitor != null && !monitor.isShutdown()) {
			monitor.shutdownNow(); // Ferma il monitor
            DBAdapter.printDebug(debug3,"11 Monitor shutdown eseguito.");
		}
		timerMain.stop();
		
        double actualCallabeVelox;
        long actualCallableTime;
        // First measurement after a reset uses speed = rows / ms * 1000. For example, 5000 rows in
        // 25000 ms give 200 rows/s. Neither the direction nor the stored maximum changes here.
        if (this.currentCallableTime == 0) {
        	this.currentCallableTime = timerMain.getDurataMilliSec();
        	this.currentCallableVelox = (double)this.jsonQuerySize / this.currentCallableTime * 1000;
        }
        else {
        	// Later measurements compare whole rows per second with the previous request. Equal
        	// values stop stepping; slower reverses the direction, or picks one at random if there
        	// is none; faster keeps it, or picks one at random. For example, 200 then 190 rows/s
        	// with direction +1 gives -1.
        	actualCallabeVelox = (double)this.jsonQuerySize / timerMain.getDurataMilliSec() * 1000;
            actualCallableTime = timerMain.getDurataMilliSec();
            if ((int)this.currentCallableVelox ==  (int)actualCallabeVelox) {
            	//niente da cambiare
            	this.queryCallableDirection=0;
            }
        	else if (this.currentCallableVelox > actualCallabeVelox) {
        		if (this.queryCallableDirection==0)
        			this.queryCallableDirection = Math.random() < 0.5 ? 1: -1;
        		else
        			this.queryCallableDirection = this.queryCallableDirection * -1;
        	}
        	else  {
        		if (this.queryCallableDirection==0)
        			this.queryCallableDirection = Math.random() < 0.5 ? 1: -1;
        	}
            // These values become the baseline for the next comparison.
            this.currentCallableVelox = actualCallabeVelox;
            this.currentCallableTime = actualCallableTime;
            
            // Only the second branch records a new maximum; the first measurement after a reset
            // only sets the baseline.
            this.updateCallableMax();
            
            this.currentScoringStatus = "FINE SHUTDOWN --> pool.getQueue().size(): "
            		+pool.getQueue().size()
            		+" current threads number: "+pool.getActiveCount()
            	    +" currentCallableVelox: "+this.currentCallableVelox
            	    +" currentCallableTime: "+this.currentCallableTime/1000+" sec."
            		+" queryCallableDirection: "+this.queryCallableDirection;
        }
	}
    /**
     * pause is volatile, so it can be written outside the lock. The signal is sent under the lock,
     * so a loop that has checked pause but not yet reached await() still holds the lock and cannot
     * miss it.
     */
    private void setPause(boolean pause) { 
    	this.pause = pause; 
        if (!pause) {  // Se stiamo uscendo dalla pausa, sveglia i thread bloccati
            pauseLock.lock();
            try {unpaused.signalAll();} 
            finally {pauseLock.unlock();}
        }
    }



}
