/*
 * Runs a background consumer that takes selfies from a blocking queue and scores each one against
 * the stored face records of its event. For each selfie, scoringSelfie splits those records into
 * JSON batches and submits each batch as a ScoringFaceCallableGson to a thread pool created for
 * that selfie. It then waits on every Future in submission order, updates the selfie status, sends
 * a remote notification and writes a log entry. Progress is published as a status message keyed by
 * a tag built from the selfie id.
 */
package it.quamezo.face.pc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.quamezo.common.StatusMsg;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.face.Evento;
import it.quamezo.face.FaceScore;
import it.quamezo.face.Selfie;
import it.quamezo.face.callable.ScoringFaceCallableGson;
import it.quamezo.log.Log;
import it.quamezo.util.Timer;
import it.quamezo.util.Vectumerator;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Meant to run on its own thread; selfies are handled one at a time, each finished before the next
 * is taken.
 */
public class SelfieWorker implements Runnable {
    private final BlockingQueue<Selfie> queue;

    public SelfieWorker(BlockingQueue<Selfie> queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        // Loops until interrupted; take blocks while the queue is empty.
        while (true) {
            try {
                Selfie selfie = queue.take();
                System.out.println("Elaborazione iniziata per Selfie: " + selfie.getId_selfie());
                scoringSelfie(selfie);
                System.out.println("Elaborazione completata per Selfie: " + selfie.getId_selfie());
            } catch (InterruptedException e) {
                // Restores the interrupt flag that take cleared before leaving the loop, so the
                // thread's owner can still see the interrupt.
                Thread.currentThread().interrupt();
                System.err.println("SelfieWorker interrotto: " + e.getMessage());
                break;
            }
        }
    }
    
    
	/**
	 * The returned ResParm is replaced by each Future's result, so it reflects the last batch
	 * unless collection fails or meets a null Future.
	 */
	private ResParm scoringSelfie(Selfie selfie) {
	        Evento evento = selfie.getEvento();
	        String TAG_THREAD_MSG = "SCORING SELFIE " + selfie.getId_selfie();
	        boolean debug = true;
	        StringBuffer errMsg = new StringBuffer();
	        ResParm rp = new ResParm(true);
	        int STEP_STATUS_MSG = 20;
	        Timer timer = new Timer();
	        timer.start();
	        if (debug) {
	            DBAdapter.printDebug(debug, "scoring selfie su worker inizio ");
	        }
	        int maxNumberOfThread = selfie.getParm("MAX_NUMBER_OF_THREAD_SCORING_LVL_2").getNumeroInt();
	        int NUM_QUERY_CALLABLE_MAX = selfie.getParm("NUM_QUERY_CALLABLE_LVL_2").getNumeroInt();
			// Non-positive parameter values fall back to 200 and 95.
			if(maxNumberOfThread<=0) maxNumberOfThread = 200;	            
			if(NUM_QUERY_CALLABLE_MAX<=0) NUM_QUERY_CALLABLE_MAX = 95;
	        int NUM_QUERY_CALLABLE = NUM_QUERY_CALLABLE_MAX;
	        // Per-thread count of tasks the rejection handler ran on the submitting thread; it is
	        // read only for progress text.
	        ThreadLocal<Integer> callerTaskCount = ThreadLocal.withInitial(() -> 0);
	        int NUMB_OF_CORES = Runtime.getRuntime().availableProcessors();
	        int corePoolSize = 4; 
	        // Example on 8 cores: 4 core threads, up to 32 threads and a queue of 32 tasks. New
	        // tasks fill the core threads, then the queue, then extra threads, and when all are
	        // full CallerRunsPolicy runs the task on the submitting thread, blocking the batching
	        // loop until it completes.
	        int maxPoolSize = NUMB_OF_CORES * 4; 
	        // Idle threads above the core count end after 360 seconds.
	        long keepAliveTime = 360;  
	        int blockingQueueSize = maxPoolSize;
	     // Definizione del ThreadPoolExecutor
	        ThreadPoolExecutor pool = new ThreadPoolExecutor(
	            corePoolSize,
	            maxPoolSize,
	            keepAliveTime,
	            TimeUnit.SECONDS,
	            new LinkedBlockingQueue<>(blockingQueueSize),
	            new ThreadPoolExecutor.CallerRunsPolicy() {
	                @Override
	                public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
	                    // Counts before delegating, since the superclass then runs the task on
	                    // this same thread.
	                    callerTaskCount.set(callerTaskCount.get() + 1);
	                    super.rejectedExecution(r, e);
	                }
	            }) {
	                // Lowers the counter of the thread that ran the task, never below zero.
	                @Override
	                protected void afterExecute(Runnable r, Throwable t) {
	                    super.afterExecute(r, t);
	                    if (Thread.currentThread() == Thread.currentThread()) {
	                        int count = callerTaskCount.get();
	                        if (count > 0) {
	                            callerTaskCount.set(count - 1);
	                        }
	                    }
	                }
	            };
	        // Futures kept in submission order; they are collected later in that same order.
	        Vectumerator<Future<ResParm>> vecF = new Vectumerator<Future<ResParm>>();
	        // Parameter base path plus the selfie's temp path, created if missing and passed to
	        // every callable.
	        String targetDir = selfie.getParm("PATHFOTO_FACE").getTesto() + selfie.getPathTmp();
	        File targetDirFile = new File(targetDir);
	        if (!targetDirFile.exists()) {
	            targetDirFile.mkdirs();
	        }
	        double confDetectLevel = evento.getDetectFaceConfidentThresold();			
	        long dysType = selfie.getParm("ZOO_YUNET_SCORING_DYS_TYPE").getNumeroLong();	
			FaceScore fs = new FaceScore(selfie.getApFull());
			StatusMsg.updateMsgByTag(selfie.getApFull(), TAG_THREAD_MSG,"QUERY TARGET X EVENTO......");
			// Face records to compare against; the iterator also gives the total used for progress
			// and ETA.
			Vectumerator<FaceScore> vecFsTarget = fs.findTargetByEvento(evento.getId_evento(), -1l );
			long i = 0;
			// Header shared by all batches: detection settings plus the selfie as the single
			// target.
			JsonObject jsonData = new JsonObject();
			jsonData.addProperty("dis_type", Long.valueOf(dysType));
			jsonData.addProperty("conf_threshold", Double.valueOf(confDetectLevel));
			JsonObject jsonTarget = new JsonObject();
			 jsonTarget.addProperty("id", Long.valueOf(selfie.getId_selfie()));
			 jsonTarget.addProperty("path", selfie.getRealSelfieImgPath());
			 jsonTarget.addProperty("md5", selfie.getMd5());
			 jsonTarget.addProperty("type", "selfie");
			 jsonData.add("target", jsonTarget);
			 FaceScore currentFs = new FaceScore();
			 String eta = "....";
			 JsonArray jsonQuery = new JsonArray();
			while (vecFsTarget.hasMoreElements() ) {	
				currentFs = vecFsTarget.nextElement();
				 JsonObject jsonQueryRow = new JsonObject();
				 jsonQueryRow.addProperty("id", Long.valueOf(currentFs.getId_fotoFace()));
				 jsonQueryRow.addProperty("path", currentFs.getFotoFace().getFacePath());
				 jsonQueryRow.addProperty("md5", currentFs.getFotoFace().getMd5());
				 jsonQueryRow.addProperty("type", "face");
	                jsonQuery.add(jsonQueryRow);
	                // Example with a batch size of 95: the first submit happens at i 95 and
	                // carries rows 0 to 95 (96 rows). Later batches carry 95 rows each, at i 190,
	                // 285 and so on. The i > 0 check stops a submit after the very first row.
	                if (i > 0 && i % NUM_QUERY_CALLABLE == 0) {
	                	if (debug) {
	                		DBAdapter.printDebug(debug, "scoringSelfie: callable sul %. jsonQueryCallable.len " + jsonQuery.size() );
	                	}
	                	// Each callable gets its own copy of the header, so different batches
	                	// never share one query array.
	                	JsonObject jsonDataCallable = jsonData.deepCopy();
	                	jsonDataCallable.add("query", jsonQuery);
	                	ScoringFaceCallableGson ifc = new ScoringFaceCallableGson(evento, jsonDataCallable, targetDir, true);
	        			vecF.add(pool.submit(ifc));
	                    // blockingQueueSize equals maxPoolSize, so this waits in 2-second steps
	                    // while every allowed pool thread is busy.
	                    while (pool.getActiveCount() >= blockingQueueSize) {
	                        DBAdapter.sleepInSecond(2);
	                    }
	                    // A fresh array, so the one already handed to the callable is not changed
	                    // further.
	                    jsonQuery = new JsonArray();
	                    if(debug) {
	                    	int activeThreads = pool.getActiveCount();
	                    	DBAdapter.printDebug(debug, " scoringSelfie: cores: " + NUMB_OF_CORES + " maxPoolSize:" 
	    						+ maxPoolSize + " current threads number: " + activeThreads +
	    						" task in coda: " + pool.getQueue().size() + " task sul thread attuale: " 
	    						+ String.valueOf(callerTaskCount.get()) + "  len:" + jsonQuery.size() + " numero query callable: " + NUM_QUERY_CALLABLE + " max: " + NUM_QUERY_CALLABLE_MAX);
	                    }
	                    // Reached only on batch boundaries; with 95 and 20 the status message is
	                    // refreshed when i is a multiple of 380.
	                    if (i % STEP_STATUS_MSG == 0) {
	                    	int activeThreads = pool.getActiveCount();
	                		StatusMsg.updateMsgByTag(selfie.getApFull(), TAG_THREAD_MSG, "cores: " + NUMB_OF_CORES + " maxPoolSize:" 
	    						+ maxPoolSize + " current threads number: " + activeThreads +" task in coda: " 
	                				+ pool.getQueue().size() + " task sul thread attuale: " + String.valueOf(callerTaskCount.get() )
	                				+ " NUM_QUERY_CALLABLE:" + NUM_QUERY_CALLABLE
	                				+ "sec. punto foto:" + currentFs.getFoto().getPuntoFoto().getDescrizione() + " (" + i + "/" 
	                				+  vecFsTarget.getTotNumberOfRecords() + ") ..... ETA: " + eta);
	                    }
	                }
	                i++;
	                // Recomputed after each row from elapsed time and rows done, but shown only in
	                // the next status message.
	                eta = timer.getEta(i, vecFsTarget.getTotNumberOfRecords());
			}
	        // Sends leftover rows; with 300 records and a batch size of 95 this is rows 286 to
	        // 299, 14 rows. currentFs is then the last record, which exists because there are
	        // leftover rows.
	        if (jsonQuery.size() > 0) {
	        	if (debug) {
	        		DBAdapter.printDebug(debug, "scoringSelfie: callable  finale jsonQueryCallable.len " + jsonQuery.size() );
	        	}
	           	JsonObject jsonDataCallable = jsonData.deepCopy();
	        	jsonDataCallable.add("query", jsonQuery);
	           	ScoringFaceCallableGson ifc = new ScoringFaceCallableGson(evento, jsonDataCallable, targetDir, true);
	    		vecF.add(pool.submit(ifc));
	            int activeThreads = pool.getActiveCount();
	            StatusMsg.updateMsgByTag(selfie.getApFull(), TAG_THREAD_MSG, "cores: " + NUMB_OF_CORES + " maxPoolSize:" 
						+ maxPoolSize + " current threads number: " + activeThreads +" task in coda: " 
	        				+ pool.getQueue().size() + " task sul thread attuale: " + String.valueOf(callerTaskCount.get() )
	        				+ " NUM_QUERY_CALLABLE:" + NUM_QUERY_CALLABLE
	        				+ "sec. punto foto:" + currentFs.getFoto().getPuntoFoto().getDescrizione() + " (" + i + "/" 
	        				+  vecFsTarget.getTotNumberOfRecords() + ") ..... ETA: " + eta);
	        }
	        // Progress text is removed before the blocking wait on results.
	        StatusMsg.deleteMsgByTag(selfie.getApFull(), TAG_THREAD_MSG);
	        HashSet<FaceScore> hsFs = null;
	        try {
	            // Each get blocks until its batch finishes, so this loop ends only after all
	            // batches are done or an exception stops it.
	            for (int fidx = 0; fidx < vecF.getTotNumberOfRecords(); fidx++) {
	                Future<ResParm> currentFuture = vecF.nextElement();
	                if (currentFuture == null) {
	                    rp.setStatus(false);
	                    rp.setMsg("Errore: Future null per indice " + fidx);
	                    continue;
	                }
	                rp = currentFuture.get();
	                if (!rp.getStatus()) {
	                    errMsg.append(rp.getErrMsg() + "\n");
	                } else {
	                    hsFs = (HashSet) rp.getReturnObj();
	                }
	            }
	        } catch (Exception e) {
	            // Any exception, including a batch's ExecutionException, skips the remaining
	            // Futures; an interrupt is re-flagged on the thread.
	            if (e instanceof InterruptedException) {
	                Thread.currentThread().interrupt();
	            }
	            e.printStackTrace();
	            rp.setStatus(false);
	            rp.setMsg("Eccezione vecfuture: " + e.getMessage());
	        } finally {
	            // Refuses new tasks but lets submitted ones run to completion without waiting for
	            // them.
	            pool.shutdown();
	        }
	        timer.stop();
	        if (debug) {
	            DBAdapter.printDebug(debug, " scoringSelfie: FINE!!!: " + timer.getDurata());
	        }
	        // Runs whether scoring succeeded or not.
	        selfie.updateFlgStatus(99L);
	        if (debug) {
	            DBAdapter.printDebug(debug, " scoringSelfie: INVIO COMANDO NOTIFICHE!!!: " + timer.getDurata());
	        }
	        Evento.inviaNotificaRemotaWww(selfie.getApFull(), Long.valueOf(selfie.getEvento().getCodiceEventoCliente()));
	        StatusMsg.deleteMsgByTag(selfie.getApFull(), TAG_THREAD_MSG);
	        // The log entry carries the duration and the message of the final ResParm.
	        Log.addAltro(selfie.getApFull(), "127.0.0.1", 1l, " scoringSelfie: FINE!!! \n" + timer.getDurata() + "\nRisultato: " + rp.getMsg());
	        return rp;
	    }
}
