/*
 * Runs recurring background work for one event: creating and indexing photo points from the
 * event's photo folders, detecting faces on photos, scoring faces per photo point, and merging
 * matching faces across the whole event. A static registry keyed by event id holds at most one
 * dispatcher per event. The constructor claims the slot, startProcessingLoop arms a five-thread
 * scheduler, and shutdown releases the slot, raises threadSTOP and stops the scheduler. The
 * long-running steps poll threadSTOP between items. Progress goes to StatusMsg entries keyed by
 * tag, to debug output and to Log records, while each photo's face-scoring flag records how far it
 * has got.
 */
package it.quamezo.face.dispatcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.quamezo.common.StatusMsg;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.face.AppStats;
import it.quamezo.face.Evento;
import it.quamezo.face.FaceScore;
import it.quamezo.face.Foto;
import it.quamezo.face.PuntoFoto;
import it.quamezo.face.callable.IndexFotoFaceCallable;
import it.quamezo.face.callable.Scoring2PuntoFotoCallable;
import it.quamezo.face.scoring.SmartFaceScoringQueue;
import it.quamezo.log.Log;
import it.quamezo.util.Timer;
import it.quamezo.util.Vectumerator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class EventoProcessingDispatcher {

    /**
     * Registry of live dispatchers by event id. The constructor inserts with putIfAbsent and both
     * shutdown methods remove, so an entry exists from construction onward, even before
     * startProcessingLoop is called, and isRunningForEvento reports that presence.
     */
    private static final Map<Long, EventoProcessingDispatcher> activeDispatchers = new ConcurrentHashMap<>();

    /**
     * Static and shared by every dispatcher; it gates the debug prints that pass it, while some
     * steps use their own local debug2 and debug3 switches instead.
     */
    private static boolean debug=true;
    private final Evento evento;
    private final ScheduledExecutorService scheduler;
    /**
     * Guards the start/stop pair: startProcessingLoop flips it from false to true and shutdown
     * flips it from true to false, each with compareAndSet, so a repeated start or a repeated
     * shutdown does nothing.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Tag of the StatusMsg entry used by the directory scan in createNewPhotoPointsIndexRedux0 and
     * its helpers; the entry is deleted when that scan ends.
     */
    private static final String TAG_THREAD_MSG_CREAPF="0 CREA PUNTI FOTO + INDEX";
    /**
     * Tag of the event-level StatusMsg entry that each step overwrites with its start and end
     * message; shutdown deletes it.
     */
    private static final String TAG_THREAD_DISPATCHER="DISPATCHER";

    /**
     * Volatile so that a stop set by shutdown on another thread is seen by scheduler and pool
     * threads. The detection, scoring and preparatory steps read it between items and return
     * early, because scheduler.shutdown does not interrupt a run already in progress.
     */
    private volatile boolean threadSTOP = false;
    
    /**
     * Costruttore: garantisce un solo dispatcher attivo per evento
     */
    public EventoProcessingDispatcher(Evento evento) {
        this.evento = evento;
        long id = evento.getId_evento();

        // Protezione: se già esiste, blocca nuova istanza
        EventoProcessingDispatcher existing = activeDispatchers.putIfAbsent(id, this);
        // putIfAbsent makes the check and the insert one atomic step, so two threads building a
        // dispatcher for the same event cannot both succeed; the losing constructor throws before
        // its scheduler is created, so no thread pool is left behind for it.
        if (existing != null) {
            throw new IllegalStateException("Dispatcher già attivo per l'evento ID " + id);
        }

        // Pool da 5 thread
        this.scheduler = Executors.newScheduledThreadPool(5);
    }

    /**
     * Public read of the stop flag; runScoring2 reads it through this method in its point loop and
     * hands this dispatcher to each Scoring2PuntoFotoCallable.
     */
    public boolean  isThreadSTOP() {
        return threadSTOP;
    }

    /**
     * Schedules the recurring steps on this dispatcher's scheduler and returns at once; the steps
     * then run on scheduler threads until shutdown.
     */
    public void startProcessingLoop() {
        // Set to true here, so the block below is skipped and only the preparatory photo-point
        // step is scheduled; detection and both scoring steps are scheduled only when this flag is
        // false.
        boolean mylocalHost=true;

        // compareAndSet lets only the first caller proceed; later calls log and return without
        // scheduling the steps a second time.
        if (!isRunning.compareAndSet(false, true)) {
            DBAdapter.printDebug(debug, "Dispatcher già in esecuzione per evento " + evento.getId_evento());
            return;
        }
        
        threadSTOP=false;
        DBAdapter.printDebug(debug, "✅ Dispatcher avviato per evento ID " + evento.getId_evento());
        StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_DISPATCHER, "Dispatcher avviato per evento ID " + evento.getId_evento());

        // First run immediately, then every 15 seconds. With scheduleAtFixedRate, runs of the same
        // task never overlap: if one run takes 40 seconds, the next starts right after it ends
        // rather than in parallel. An exception escaping a run suppresses every later run of that
        // task.
        scheduler.scheduleAtFixedRate(this::safeRunCreaPuntiFotoIndex0, 0, 15, TimeUnit.SECONDS);
    
        // solo se non in locale
       if(!mylocalHost){

        // ===== ogni 15 sec, ritardato di 10 sec =====
        scheduler.scheduleAtFixedRate(this::safeRunDetect1, 10, 15, TimeUnit.SECONDS);

        // ===== LOOP (ogni 15 sec ritardati di 15 e 20 sec) =====
        scheduler.scheduleAtFixedRate(() -> ScoringManager.submitTask(new ScoringTask(evento.getId_evento(), ScoringType.SCORING2, this::runScoring2)), 15, 15, TimeUnit.SECONDS);
        // The scoring steps do not run on the scheduler thread: each tick only hands
        // ScoringManager a ScoringTask with the event id, the scoring type and a method reference,
        // and ScoringManager decides when and where it runs. The first ticks come after 15 and 20
        // seconds, then every 15 seconds.
        scheduler.scheduleAtFixedRate(()->  ScoringManager.submitTask(new ScoringTask(evento.getId_evento(), ScoringType.SCORING3, this::runScoring3)), 20, 15, TimeUnit.SECONDS);
       }
    }

  
    /**
     * Preparatory step: it returns at once after a stop, and asks the event to start its
     * photo-point thread only when Evento.isThreadCreaPuntiFotoAttivo reports none active, so a
     * tick that arrives while that thread is still working does nothing.
     */
    private void safeRunCreaPuntiFotoIndex0() {
        if (threadSTOP) return;
        if(!Evento.isThreadCreaPuntiFotoAttivo()) { 
            DBAdapter.printDebug(debug, "\uD83D\uDFE1 [" + evento.getId_evento() + "] Avvio processo preparatorio (crea punti foto + indicizza)");
            ResParm res=evento.startCreaPuntiFoto(evento, true, 1);
            // A failed start is only logged; the next tick, 15 seconds later, tries again.
            if(!res.getStatus()) DBAdapter.printDebug(debug, "⚠️ ThreadCreaPuntiFoto non avviato: " + res.getMsg());
        }
    }
      @Deprecated
    private void safeRunCreatePointsIndexRedux0() {
            createNewPhotoPointsIndexRedux0();
    }

    
     /**
      * No catch here: any exception that runFaceDetection1 lets out reaches the scheduler, which
      * then stops scheduling this task.
      */
     private void safeRunDetect1() {
              runFaceDetection1();
    }

    private void safeRunScoring2() {
              runScoring2();
    }
    /**
     * Only posts a start message, sleeps 20 seconds and posts an end message; no photos or faces
     * are read or changed.
     */
    private void runScoring3Test() {    
        
         DBAdapter.printDebug(debug, "\uD83D\uDD34 [" + evento.getId_evento() + "] 3 Avvio scoring global TEST...");
       StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_DISPATCHER, "3 TEST Avvio scoring global per evento ID " + evento.getId_evento());
        DBAdapter.sleepInSecond(20);
         DBAdapter.printDebug(debug, "\uD83D\uDD34 [" + evento.getId_evento() + "] 3 test scoring FINE: ");
    }

    
    /**
     * Calls runScoring3Test, not runScoring3; the SCORING3 task built in startProcessingLoop uses
     * runScoring3 directly.
     */
    private void safeRunScoring3() {
              runScoring3Test();
    }
    
    
    
/**
 * Scans the event's photo tree under pathBaseFoto plus pathEvento on the calling thread, creating
 * a photo point per leaf folder and indexing it when needed. When the base folder does not exist
 * nothing is created, but the start and end messages are still posted.
 */
@Deprecated
private void createNewPhotoPointsIndexRedux0() {
    DBAdapter.printDebug(debug, "\uD83D\uDFE1 [" + evento.getId_evento() + "] 0 Scansione nuovi punti foto, indicizzazione immagini e riduzione...");
    StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_DISPATCHER, "0 Scansione nuovi punti foto, indicizzazione immagini e riduzione per evento ID " + evento.getId_evento());
    boolean indicizza = true;
    
    Timer timer = new Timer();
    timer.start();
    ResParm rp = new ResParm(true);

    StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG_CREAPF, "Thread CREA PUNTI FOTO in esecuzione ....");
    
    String dirBase = evento.getPathBaseFoto() + evento.getPathEvento();

    if (new File(dirBase).exists()) {
        File dir = new File(dirBase);
        try {
            processaDirectoryRicorsivamente(dir, dirBase,  evento, indicizza, evento.getLastUpdId_user());
       StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG_CREAPF, "Creazione punto foto evento "+evento.getDescrizione()+" ok!");
        
       } catch (Exception e) {
           // Any failure inside the walk is printed and ends the walk; folders not yet reached are
           // picked up only by a later scan.
           e.printStackTrace();
        }
      }
   
    timer.stop();
        
    DBAdapter.printDebug(debug, "\uD83D\uDFE1 [" + evento.getId_evento() + "] 0 Scansione nuovi punti foto, indicizzazione immagini e riduzione FINE. durata: " + timer.getDurataHourMin() + "\n" + rp.getMsg());
        StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG_CREAPF, "Thread CREA PUNTI FOTO FINE: " + rp.getMsg());

    try {
        // Holds the closing CREAPF message for 4 seconds so it can be read before its entry is
        // deleted just below.
        DBAdapter.sleepInMilliSecond(4000);
    } catch (Exception e) {  }

    StatusMsg.deleteMsgByTag(evento.getApFull(), TAG_THREAD_MSG_CREAPF);
    StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_DISPATCHER, "0 FINE Scansione nuovi punti foto, indicizzazione immagini e riduzione per evento ID " + evento.getId_evento());
    return;
}
/**
 * Decides which folders are photo points. A folder is one when it is empty, cannot be listed, or
 * has no subfolder whose name lacks a leading underscore; otherwise the method recurses into its
 * subfolders. Example: gara with subfolders arrivo and partenza, each holding images plus a
 * _thumbs folder, yields two photo points, arrivo and partenza, and none for gara.
 */
private void processaDirectoryRicorsivamente(File directory, String dirBase, Evento evento, boolean indicizza, long id_users) {
    if (directory == null || !directory.exists() || !directory.isDirectory()) {
        return;
    }

    File[] files = directory.listFiles();

    // listFiles returns null when the path cannot be read as a directory and an empty array for an
    // empty folder; both make the folder a photo point.
    if (files == null || files.length == 0) {
        creazioneEIndicizzazionePuntoFoto(directory, dirBase, evento, indicizza, id_users);
        return;
    }

    // le sottodirectory che iniziano con "_" non contano come punti foto
    boolean haSubDir = false;
    for (File file : files) {
        if (file.isDirectory() && !file.getName().startsWith("_")) {
            haSubDir = true;
            break;
        }
    }

    if (!haSubDir) {
        creazioneEIndicizzazionePuntoFoto(directory, dirBase, evento, indicizza,  id_users);
    } else {
        for (File file : files) {
            if (file.isDirectory()) {
                processaDirectoryRicorsivamente(file, dirBase, evento, indicizza,id_users);
            }
        }
    }
}
    
/**
 * Creates the photo point for one folder if the event does not have it yet, and starts indexing
 * when the database holds fewer photos than the folder has JPEG files.
 */
private void creazioneEIndicizzazionePuntoFoto(File directory, String dirBase, Evento evento, boolean indicizza, long id_users) {
    String theDir = directory.getAbsolutePath();
    // Precondition: the folder's absolute path must begin with dirBase exactly, or the cut lands
    // in the wrong place. Example: dirBase "/data/ev1" and folder "/data/ev1/gara/arrivo" give the
    // relative path "/gara/arrivo" and, once the slashes are removed, the description
    // "garaarrivo".
    String path = theDir.substring(dirBase.length());

    StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG_CREAPF, "Creazione punto foto " + path);

    PuntoFoto pf = new PuntoFoto(evento.getApFull());
    // After the lookup, a DB state of 0 means no row matched, and the point is filled in and saved
    // below; an existing point keeps its stored fields.
    pf.findByEventoPath(evento.getId_evento(), path);
    // Starts as success and becomes false only if the save below fails, which is the only case
    // that skips indexing.
    ResParm rp = new ResParm(true);

    // punto foto non ancora presente: lo creo
    if (pf.getDBState() == 0) {
        pf.setId_evento(evento.getId_evento());
        pf.setPathRelativoFoto(path);
        pf.setDescrizione(path.replace("/", ""));
        rp = pf.save();
    }

    if (rp.getStatus() && indicizza) {
        long totFotoIndicizzate = pf.getTotFoto();
        long totJpgFile = pf.getTotJpgFiles();

        // Example: 118 photos indexed against 120 JPEG files starts indexing; 120 against 120
        // skips it.
        if (totFotoIndicizzate < totJpgFile) {
            StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG_CREAPF, "Indicizzazione punto foto " + path+"....");
            rp.append(pf.startIndexFoto(evento.getLastUpdId_user()));
        }
    }
}

    /**
     * Detects faces, in passes on a local thread pool, on the event's photos whose face-scoring
     * flag is 0. Each pass submits one IndexFotoFaceCallable per photo that has no faces yet,
     * waits for the results in submission order and moves each successful photo to flag 1, the
     * value runScoring2 later counts. Passes repeat while the number of flag-0 photos changes from
     * one pass to the next.
     */
    private void runFaceDetection1() {
    String msg1="\uD83D\uDD35 ";
    DBAdapter.printDebug(debug, msg1+"[" + evento.getId_evento() + "] 1 Avvio face detection...");
    StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_DISPATCHER, "1 Avvio face detection per evento ID " + evento.getId_evento());
  
    boolean debug2 = true;
   
    String TAG_THREAD_MSG = "1 DETECT FACE GARA " + evento.getDescrizioneEvento() + "(" + evento.getId_evento()+")";
    Timer timer = new Timer();
    timer.start();
    ResParm rp = new ResParm(true);
    StringBuffer err = new StringBuffer();
    int i = 0;

    StringBuffer errMsg = new StringBuffer();

    // This value appears only in status messages, and a configured 0 or 1 is shown as 10; the pool
    // below is sized from the processor count.
    int maxNumberOfThread = evento.getParm("MAX_NUMBER_OF_THREAD_INDEXING_SCALING").getNumeroInt();

    if (maxNumberOfThread <= 1) { maxNumberOfThread = 10; }

    // An id of 0 means the event bean was not loaded; no pool is created and only the closing
    // report runs.
    if (evento.getId_evento() == 0) {
        rp.setMsg("Indicizzazione foto: Bean evento non caricato");
         rp.setStatus(false);
        DBAdapter.printDebug("Indicizzazione foto: Bean evento non caricato");
        
    } else {
     
        ThreadPoolExecutor pool = null;
        try {
   // Number detection is requested only when the event flag equals 1.
   boolean detectNumbers =(evento.getFlgDetectNumbers()==1)?true:false;
            
            ThreadLocal<Integer> callerTaskCount = ThreadLocal.withInitial(() -> 0);

            int NUMB_OF_CORES = Runtime.getRuntime().availableProcessors();
            int corePoolSize = 4;
            int maxPoolSize = Math.max(corePoolSize, NUMB_OF_CORES/2); 
            long keepAliveTime = 360L;
            // coda limitata: quando è piena il task viene eseguito dal chiamante (CallerRunsPolicy)
            int blockingQueueSize = maxPoolSize;
            // Example: with 16 processors the pool keeps 4 core threads, grows to max(4, 8) = 8
            // and queues up to 8 tasks; with 2 processors it stays at 4 threads and 4 queued
            // tasks. When all threads are busy and the queue is full, CallerRunsPolicy runs the
            // task on the submitting thread, which slows submission to the pool's pace instead of
            // rejecting work. Threads above the core four end after 360 idle seconds.
            pool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(blockingQueueSize),
                 new ThreadPoolExecutor.CallerRunsPolicy() {
                    @Override
                    public void  rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                        // Counts, in the submitting thread's ThreadLocal, each task that thread
                        // had to run itself, then runs it through the inherited policy.
                        callerTaskCount.set(callerTaskCount.get() + 1);
                        super.rejectedExecution(r, e);
                    }
                   } // Fine classe interna anonima CallerRunsPolicy
                ) { // Fine classe interna anonima ThreadPoolExecutor

            
                    @Override
                    protected void afterExecute(Runnable r, Throwable t) {
                        super.afterExecute(r, t);
                        if (Thread.currentThread() == Thread.currentThread()) { // Sempre vero
                            int count = callerTaskCount.get();
                            if (count > 0) {
                                callerTaskCount.set(count - 1);
                            }
                        }
                    }
                }; // Fine istanza ThreadPoolExecutor
            
            Vectumerator<Future<ResParm>> vecF = new Vectumerator();
            List<Foto> vecFotoF = new ArrayList<>();
            Foto foto = new Foto(evento.getApFull());
            Foto rowFoto = new Foto();
   
            // Photos of the event whose face-scoring flag is 0.
            Vectumerator<Foto> vec1 = foto.findByEventoFaceScoringDone(evento.getId_evento(), 0L); 
    
            // i1 holds the pending count at the start of the last pass and tot1 the count now.
            // Example: 50 pending gives a first pass; if 3 are still pending afterwards, 50
            // differs from 3 and a second pass runs; if 3 remain after it, the counts match and
            // the loop ends. With 0 pending at the start, no pass runs.
            long i1=0;
            long tot1=vec1.getTotNumberOfRecords();
              
            // ripete finché il numero di foto ancora da elaborare cambia
            while (i1!=tot1) {
                DBAdapter.printDebug(debug2, TAG_THREAD_MSG + " INIZIO TOTFOTOSENZA VISI= " +  tot1 +" current, prima del ciclo quindi dal 2 sicurmente più grande: "+i1);
                i1=tot1;
                /// create the future list
                i = 0;
                vecF = new Vectumerator();
                vecFotoF.clear();
                try {
                    // The stop flag is checked before each photo; photos not reached keep flag 0
                    // and are found again by the next run.
                    while ((vec1.hasMoreElements())&&(!threadSTOP)) {
                        rowFoto = (Foto) vec1.nextElement();
                        i++;
                        
                        // Only photos with no faces recorded are submitted; photos that already
                        // have faces are counted in i and skipped, and their flag is not changed
                        // here.
                        if (rowFoto.getNumOfFaces() == 0) {
                            rowFoto.setId_faceDetectionMethod(0);
                            // Adds 20 ms on this thread for each submitted photo, so 1000 photos
                            // take at least 20 seconds to submit.
                            Thread.sleep(20);
                            
                            // vecF and vecFotoF grow together, so the future at index j belongs to
                            // the photo at index j; the result loop relies on this pairing to flag
                            // the right photo.
                            IndexFotoFaceCallable ifc = new IndexFotoFaceCallable(rowFoto,detectNumbers,false);
                            vecF.add(pool.submit(ifc));
                            vecFotoF.add(rowFoto);
                            // Progress is posted only on every 20th photo visited, such as photos
                            // 20, 40 and 60.
                            if (i % 20 == 0) {
                                StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG, "max thread: " + maxNumberOfThread + " - SUBMIT ...index face foto - " + rowFoto.getFileName() + " - " + foto.getPuntoFoto().getDescrizioneCompleta() + " - " + (i + 1) + " su " + vec1.getTotNumberOfRecords() + " method: " + rowFoto.getFaceDetectionMethodReal().getDescrizione() + " eta: " + timer.getEta(vec1.getTotNumberOfRecords(), i + 1));
                            }
                        } else if (i % 20 == 0) {
                            StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG, "max thread: " + maxNumberOfThread + " - SKIP ...index face foto - " + rowFoto.getFileName() + " - " + foto.getPuntoFoto().getDescrizioneCompleta() + " - " + (i + 1) + " su " + vec1.getTotNumberOfRecords() + " method: " + rowFoto.getFaceDetectionMethodReal().getDescrizione() + " eta: " + timer.getEta(vec1.getTotNumberOfRecords(), i + 1));
                        }

                    }
                } catch (Exception e) {
                    // An exception here ends submission for the rest of this pass, but the futures
                    // already submitted are still read below.
                    DBAdapter.printDebug("ECCEZIONE! " + e.getMessage());
                    errMsg.append("\nDetect face fallita sul file " + rowFoto.getFileName()+"<br>" + e.getMessage());
                }
               
                    // i counts every photo visited in the pass, skipped ones included.
                    rp.setMsg("Detect face  completata.<br>Numero foto indicizzate:" + i + "<br> - Errori rilevati: " + errMsg.toString());
                    rp.setStatus(true);

                    // vecF is rebuilt at the start of each pass, so the loop reads only the
                    // futures submitted in this pass.
                    for (int j = 0; j < vecF.getTotNumberOfRecords(); j++) {
                        Future<ResParm> currentFuture = (Future<ResParm>) vecF.nextElement();
                        // get blocks until that photo's detection ends. A failed task's
                        // ExecutionException leaves both this loop and the pass loop for the outer
                        // catch, so later futures of the pass are not read and their photos' flags
                        // are not updated by this call.
                        rp = currentFuture.get();
                        // Only a successful detection moves the photo from flag 0 to 1; a failure
                        // leaves it at 0, so it stays in the next query.
                        if(!rp.getStatus()) errMsg.append(rp.getErrMsg() + "\n");
                        else rp.append(vecFotoF.get(j).updateCurrentFlgFaceScoringDone(1L));
                        // A second get returns the same completed result; the task does not run
                        // again.
                        DBAdapter.printDebug(debug2, currentFuture.get().getMsg() + " ended");
                        if (i % 20 == 0) {
                            StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG, "max thread: " + maxNumberOfThread + " - face detected on foto " + j + " su " + vecF.getTotNumberOfRecords() +  " eta: " + timer.getEta(vecF.getTotNumberOfRecords(), j+1));
                        }
                    }
                    

                    
                    // Requeried after each pass; at the top of the loop tot1 is compared with i1,
                    // the count at the start of this pass.
                    vec1 = foto.findByEventoFaceScoringDone(evento.getId_evento(), 0L); 
                    tot1=vec1.getTotNumberOfRecords();
               

                    StatusMsg.deleteMsgByTag(evento.getApFull(), TAG_THREAD_MSG);   
                    DBAdapter.printDebug(debug2, TAG_THREAD_MSG + "FINE CICLO.. CONTROLLO FOTO SENZA VISI: TOTFOTOSENZA VISI= " +  tot1 +" current,: "+i1);
             
                }  
             DBAdapter.printDebug(debug2, TAG_THREAD_MSG + "USCITO  CICLO SENZA VISI.. : TOTFOTOSENZA VISI= " +  tot1 +" current,: "+i1);
            } catch (Exception e) {
            err.append("ERRORE!! " + e.getMessage());
            err.append("\n");
            DBAdapter.printDebug(true, TAG_THREAD_MSG + "ERRORE!!!!! exc " + e.getMessage());
            e.printStackTrace();
        } finally {
            // shutdown stops new submissions but lets tasks already queued finish, and it does not
            // wait for them.
            if (pool != null) pool.shutdown();
        }

    
    } // else

   
    timer.stop();
    DBAdapter.printDebug(debug2, TAG_THREAD_MSG + " DURATA: " + timer.getDurataHourMin() + " " + rp.getMsg() + "\nerr: " + errMsg.toString());
    StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG, "DETECT face foto concluso: DURATA: " + timer.getDurata() + "\nRisultato: " + rp.getMsg());
    // Written with the loopback address as the source.
    Log.addAltro(evento.getApFull(), "127.0.0.1", 1, " runFaceDetection1: FINE!!! :\n" + timer.getDurata() + "\nRisultato: " + rp.getMsg() + "\nerr: " + errMsg.toString());
    try {
        // One-second pause so the closing message is visible before its entry is deleted.
        DBAdapter.sleepInMilliSecond(1000);
    } catch (Exception e) {
        e.printStackTrace();
    }


    StatusMsg.deleteMsgByTag(evento.getApFull(), TAG_THREAD_MSG);
    DBAdapter.printDebug(debug, "\uD83D\uDD35 [" + evento.getId_evento() + "] 1 FINE face detection");
    StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_DISPATCHER, "1 FINE face detection per evento ID " + evento.getId_evento());
    return;
}
        
/**
 * Near scoring per photo point. For each point where foto.getNumFotoFaceByPuntoFotoFaceScoringDone
 * reports more than zero for flag value 1, one Scoring2PuntoFotoCallable is submitted to a fixed
 * pool and the point's scoring state is saved as 11. Each future is then read in submission order,
 * and the returned point is saved as 1, or as 0 when a stop was requested.
 */
private void runScoring2() {
    DBAdapter.printDebug(debug, "\uD83D\uDFE0 [" + evento.getId_evento() + "] 2 Avvio scoring near...");
    StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_DISPATCHER, "2 Avvio scoring near per evento ID " + evento.getId_evento());
    boolean debug2 = true;

    String TAG_THREAD_MSG = "2 SCORING Ev.: " + evento.getId_evento();
    Timer timer = new Timer();
    timer.start();
    ResParm rp = new ResParm(true);

    long fotoCount = 0;
    long faceCount = 0;
    long faceTrovataCount = 0;
    StringBuffer errMsg = new StringBuffer();
    String targetDir = evento.getParm("PATHFOTO_FACE").getTesto() + evento.getPathTmp();
    File targetDirFile = new File(targetDir);
    if (!targetDirFile.exists()) targetDirFile.mkdirs();

    FaceScore fs = new FaceScore(evento.getApFull());
    
    // Recupero punti foto da processare
    Vectumerator<PuntoFoto> vecPf = evento.getPuntiFoto(0,0);

    DBAdapter.printDebug(debug2, TAG_THREAD_MSG + " inizio ... vecpf.size: " + vecPf.size());

  
    // Pool di thread per i punti foto
    int maxNumberOfThreadPf = evento.getParm("MAX_NUMBER_OF_THREAD_PF_SCORING_LVL_1").getNumeroInt();
    // Example: a configured 0 with 7 points gives 7 threads, one per point; with 0 points it falls
    // to 1, because newFixedThreadPool throws IllegalArgumentException for a size below 1.
    if (maxNumberOfThreadPf <1) maxNumberOfThreadPf=vecPf.getTotNumberOfRecords();
    if (maxNumberOfThreadPf <1) maxNumberOfThreadPf=1;
    ExecutorService pool = Executors.newFixedThreadPool(maxNumberOfThreadPf); // Thread fisso

    Vectumerator<Future<ResParm>> vecF = new Vectumerator();
    Foto foto = new Foto(evento.getApFull());
     
    // Iterazione sui punti foto
    while (vecPf.hasMoreElements()&&!isThreadSTOP()) {
        // The stop flag is read before each point; points not reached are not submitted and keep
        // their scoring state.
        PuntoFoto puntofoto = (PuntoFoto) vecPf.nextElement();
        DBAdapter.printDebug(debug2, TAG_THREAD_MSG + " current pf: " + puntofoto.getId_puntoFoto() + " " + puntofoto.getDescrizione() + " .....");
          long numFotoPfDaElaborare = foto.getNumFotoFaceByPuntoFotoFaceScoringDone(puntofoto.getId_puntoFoto(),1L);
            DBAdapter.printDebug(debug2, TAG_THREAD_MSG + " current pf: " + puntofoto.getId_puntoFoto() + " " + puntofoto.getDescrizione() + "===>  fotoface da elaborare: " + numFotoPfDaElaborare);
            // Points with nothing pending get no callable and keep their scoring state.
            if (numFotoPfDaElaborare <= 0) continue;
            
            
            
            DBAdapter.printDebug(debug2, TAG_THREAD_MSG +" PF:" +puntofoto.getDescrizione()+ " evento id: " + evento.getId_evento() + " fotoface da elaborare: " + numFotoPfDaElaborare);
            fotoCount = 0;
          
            
            // una callable per ogni punto foto
            Scoring2PuntoFotoCallable ifc = new Scoring2PuntoFotoCallable(this, puntofoto,  TAG_THREAD_MSG+" pf: "+puntofoto.getId_puntoFoto()); 
            // The callable is given this dispatcher and a status tag naming the point.
            DBAdapter.printDebug(debug2, "Submit pf " + puntofoto.getId_puntoFoto());
            vecF.add(pool.submit(ifc));  
              // Saved after submission, so the callable may already be running when state 11 is
              // written.
              puntofoto.setFlgStatoScoring(11L);
          puntofoto.save();
    }

    // Gestione risultati delle callable PF
    try {
        // Futures are read in submission order, and each get blocks until that point is done. Any
        // exception, including a null return object, jumps to the catch and leaves the remaining
        // points unread here.
        for (int j = 0; j < vecF.getTotNumberOfRecords(); j++) {
            Future<ResParm> currentFuture = (Future<ResParm>) vecF.nextElement();
            rp = currentFuture.get();
            
            DBAdapter.printDebug(debug2, "Future "+j+"/"+vecF.getTotNumberOfRecords()+": rp: "+rp.getMsg());
            
            if (!rp.getStatus()) errMsg.append(rp.getErrMsg() + "\n");
            DBAdapter.printDebug(currentFuture.get().getMsg() + " ended");
            StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG, "max thread: " + maxNumberOfThreadPf + " reading future..... " + (j + 1) + "/" + (vecF.getTotNumberOfRecords() + 1));
            
            
            // The callable's ResParm must carry the finished PuntoFoto as its return object.
            PuntoFoto pfFinito = (PuntoFoto) currentFuture.get().getReturnObj();
            // A stop requested at any time before this read saves the point as 0 instead of 1.
            if(!threadSTOP) pfFinito.setFlgStatoScoring(1L);
            else pfFinito.setFlgStatoScoring(0L);
            pfFinito.save();
        }
    } catch (Exception e) {
        e.printStackTrace();
        rp.setStatus(false);
        rp.setMsg("Eccezione vecfuture: " + e.getMessage());
    }

    // Also reached after the catch, which sets rp to false, so the summary is skipped and the
    // exception message is kept.
    if (rp.getStatus()) {
        faceTrovataCount = fs.getTotoFaceScoreByEvento(evento.getId_evento());
        if(threadSTOP) rp.setMsg("Evento Scoring STOP MANUALE!.<br>Numero foto:" + fotoCount + " facce: " + faceCount + " facce trovate: " + faceTrovataCount + "<br> - Errori rilevati: " + errMsg.toString());
        else rp.setMsg("Evento Scoring completato.<br>Numero foto: " + fotoCount + " facce: " + faceCount + " facce trovate: " + faceTrovataCount + "<br> - Errori rilevati: " + errMsg.toString());
        rp.setStatus(true);
    }
    
    // Reached on both paths, so the pool is shut down even after an exception; tasks still queued
    // then run to completion.
    pool.shutdown();

    timer.stop();
    DBAdapter.printDebug(true, TAG_THREAD_MSG + " DURATA: " + timer.getDurata() + " " + rp.getMsg());
    StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG, "Concluso fase 1: DURATA: " + timer.getDurata() + "\nRisultato: " + rp.getMsg());

    try {
        // Four-second pause before the status entry is deleted, as in the other steps.
        DBAdapter.sleepInMilliSecond(4000);
    } catch (Exception e) {
    }

    StatusMsg.deleteMsgByTag(evento.getApFull(), TAG_THREAD_MSG);
   
    Log.addAltro(evento.getApFull(), "127.0.0.1", 1L, " fase1ScoringPuntifoto: FINE!!! :\n" + timer.getDurata() + "\nRisultato: " + rp.getMsg());

    DBAdapter.printDebug(debug, "\uD83D\uDFE0 [" + evento.getId_evento() + "] 2 FINE scoring: " + rp.getMsg());
    StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_DISPATCHER, "2 FINE scoring near per evento ID " + evento.getId_evento() + " "+rp.getMsg());
     

    return;
}    
    
    /**
     * Global scoring for the event, run only when there are photo faces at flag 2. Face-score
     * targets are split by photo flag into done targets (3) and queries (2), and the target list
     * is the done targets followed by the queries. Each pass takes the first target, scores every
     * remaining query against it through SmartFaceScoringQueue, merges each returned match into
     * the target, drops merged faces from the queries by MD5 and rebuilds the target list. This
     * repeats until the list is empty or a stop is requested, and a photo moves to flag 3 when the
     * target moves to another photo.
     */
    private void runScoring3() {
      ResParm rp=new ResParm(true);
      try {
        DBAdapter.printDebug(debug, "\uD83D\uDD34 [" + evento.getId_evento() + "] 3 Avvio scoring global...");
        StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_DISPATCHER, "3 Avvio scoring global per evento ID " + evento.getId_evento());

         boolean debug2=false;   
         boolean debug3=true;
         DBAdapter.printDebug(debug2,"# 1 # START");
         String TAG_THREAD_MSG = "3 SCORING Ev.: " + evento.getId_evento();
         
         // Obtained once via getInstance and used for every pass; poolShutdown is called on it at
         // the end of each pass.
         SmartFaceScoringQueue smartFaceScoringQueue = SmartFaceScoringQueue.getInstance(evento.getApFull());  

         // si procede solo se ci sono facce in stato 2 da usare come query
         Foto foto = new Foto(evento.getApFull());
         // With no flag-2 faces the method only reports that there is nothing to do and skips the
         // whole scoring.
         long fotoQuery = foto.getNumFotoFaceByEventoFaceScoringDone(evento.getId_evento(),2L);
         DBAdapter.printDebug(debug2,"fotoQuery: "+fotoQuery);
              
         
         if(fotoQuery<=0){
             rp.setStatus(true);
              rp.setMsg("Non ci sono face query. Niente da fare!");            
              DBAdapter.printDebug(debug2,"FACCIO NIENTE");
         }else {
         DBAdapter.printDebug(debug2,"VADO AVANTI");
    
          StringBuffer errMsg = new StringBuffer();
          int priority = 1;
          //COSTANTE
          int STEP_STATUS_MSG = 100;
          Timer timer = new Timer();
          Timer timerTarget = new Timer();
          long currentTargetTime = 0;
          double currentTargetVelox = 0.0;
          double actualTargetVelox = 0.0;

         String targetDir = evento.getParm("PATHFOTO_FACE").getTesto() + evento.getPathTmp();
         File targetDirFile = new File(targetDir);

        if (!targetDirFile.exists()) {
            targetDirFile.mkdirs();
        }
        double confDetectLevel = evento.getDetectFaceConfidentThresold();
        long dysType = evento.getParm("ZOO_YUNET_SCORING_DYS_TYPE").getNumeroLong(); 
        int targetUniti = 0;
        int targetProcessati = 0;
        FaceScore fs = new FaceScore(evento.getApFull());
            
         ///CERCO I TARGET dell'evento
       
        StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG, "1. QUERY TARGET X EVENTO......");
        DBAdapter.printDebug(debug2,"1. QUERY TARGET X EVENTO......");
        // Face scores that are targets for the event, queried with the value 2.
        Vectumerator<FaceScore> vecFsTarget = fs.findTargetByEvento(evento.getId_evento(),2L);
        
        DBAdapter.printDebug(debug2,"1.1 vecFsTarget.getTotNumberOfRecords(): "+vecFsTarget.getTotNumberOfRecords()+" threadSTOP: "+threadSTOP);
        
        timer.start();
        int i = 0;
        JsonArray jsonQueryArray = new JsonArray();
        JsonArray jsonTargetDoneArray = new JsonArray();
        JsonObject jsonData = new JsonObject();
        jsonData.addProperty("dis_type", dysType);
        jsonData.addProperty("conf_threshold", confDetectLevel);
        FaceScore currentFs = null;
        JsonObject jsonTarget = null;
        String eta = "....";
        String puntoFotoDesc="";
        long l_id_fotoTarget = 0; 
        // The build loop also stops on thread interruption, which the main loop below does not
        // check.
        while (vecFsTarget.hasMoreElements() && (!threadSTOP) && !Thread.currentThread().isInterrupted()) {
            currentFs = (FaceScore) vecFsTarget.nextElement();
            // puntoFotoDesc keeps the value from the last row read, and that value appears in
            // every later status message.
            puntoFotoDesc=currentFs.getFotoFace2().getFoto().getPuntoFoto().getDescrizione();
            DBAdapter.printDebug(false,"2. creazione query globale: current punto foto:" + puntoFotoDesc + " (" +  i + "/" + vecFsTarget.getTotNumberOfRecords()+")  currentFs.getId_fotoFace(): "+currentFs.getId_fotoFace()+ " scoring_done_val: "+currentFs.getFotoFace().getFoto().getFlgFaceScoringDone());
            if (i % STEP_STATUS_MSG == 0) StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG, "2. creazione query globale: current punto foto:" + puntoFotoDesc + " (" + i + "/" + vecFsTarget.getTotNumberOfRecords()+")");
            JsonObject jsonQueryRow = new JsonObject();
            // Each row carries the face id from currentFs plus the id_foto, path and MD5 of its
            // FotoFace; the MD5 is the key later used to remove merged faces.
            jsonQueryRow.addProperty("id", currentFs.getId_fotoFace());
            jsonQueryRow.addProperty("id_foto", currentFs.getFotoFace().getId_foto());
            jsonQueryRow.addProperty("path", currentFs.getFotoFace().getFacePath());
            jsonQueryRow.addProperty("md5", currentFs.getFotoFace().getMd5());
            jsonQueryRow.addProperty("type", "face");
            // A row whose photo flag is neither 2 nor 3 goes into neither list and takes no part
            // in scoring.
            i++;
            // stato 3: target già elaborati; stato 2: facce da usare come query
                if (currentFs.getFotoFace().getFoto().getFlgFaceScoringDone() == 3L) { 
                    jsonTargetDoneArray.add(jsonQueryRow);
                    DBAdapter.printDebug(debug2,"ciclo creo query e targetDone. aggiunto targetDone");
                }
                if (currentFs.getFotoFace().getFoto().getFlgFaceScoringDone() == 2L )    {
                     jsonQueryArray.add(jsonQueryRow);
                     DBAdapter.printDebug(debug2,"ciclo creo query e targetDone. aggiunto jsonQueryArray");
                  }
         
        } 
        
        DBAdapter.printDebug(debug2,"fine while");
        
        // i target sono prima quelli già elaborati, poi le query
        JsonArray jsonTargetArray = new JsonArray();
        for (JsonElement elem : jsonTargetDoneArray) {
           jsonTargetArray.add(elem); 
        }
        for (JsonElement elem : jsonQueryArray) {
           jsonTargetArray.add(elem); 
        }
         
        DBAdapter.printDebug(debug2,"jsonTargetDoneArray: "+jsonTargetDoneArray.size());
         DBAdapter.printDebug(debug2,"jsonQueryArray: "+jsonQueryArray.size());
         DBAdapter.printDebug(debug2,"jsonTargetArray: "+jsonTargetArray.size());
       
        
         JsonArray jsonQueryCopy;
       
        long totConfrontiFatti= 0;
        long totConfrontiTarget = 0;
        long totMd5Toremove=0;
        double mediaMd5ToRemove=0;
        i=0;
        long l_id_curretFoto=0; 
        
          //3. LOOP PRINCIPALE SUI TARGET
 
        while  (jsonTargetArray.size()> 0 && !threadSTOP){
        
             timerTarget.start();
            i++; 
            // totConfrontiTarget is the size of the target list at the start of this pass, and
            // totConfrontiFatti sums these sizes over all passes; for example, lists of 5, 4 and 3
            // give 12. Both feed the speed and ETA figures below.
            totConfrontiTarget=jsonTargetArray.size();
            totConfrontiFatti+=jsonTargetArray.size();
            StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG, "3 MAIN. actualTargetVelox: "+evento.getNf().format(actualTargetVelox)+" targ./sec currentTargetTime: "+currentTargetTime+" sec. currentTargetVelox: "+evento.getNf().format(currentTargetVelox)+" conf/sec punto foto:" + puntoFotoDesc + " (" +  i + "/" + jsonTargetArray.size()+ ") target uniti: "+targetUniti+" mediaMd5ToRemove: "+mediaMd5ToRemove+" ..... ETA: " + eta+"\n"+smartFaceScoringQueue.getStatus());
            AppStats.setScoring7CurrentTargetVelox(currentTargetVelox);
            AppStats.setScoring7ETA(eta);
                
            targetProcessati++;
            // The target is always the head of the list rebuilt at the end of the previous pass.
            jsonTarget = jsonTargetArray.get(0).getAsJsonObject();
            
            jsonData.add("target",jsonTarget);
            
            // The target's photo id, compared with l_id_curretFoto below to detect when scoring
            // moves on to another photo.
            l_id_fotoTarget = jsonTarget.get("id_foto").getAsLong(); 
            // Only when the first query is the current target, matched by id_fotoFace, is it
            // removed from the queries, so a face is not scored against itself. Index 0 of
            // jsonQueryArray is read only when that array is not empty.
            long l_id_fotoFacequery1 = jsonQueryArray.size() > 0 ? jsonQueryArray.get(0).getAsJsonObject().get("id").getAsLong() : 0L; 
             // While done targets remain, the target is one of them and the queries are left
             // intact; once they are used up, the target is the head of the queries and leaves
             // them here.
             if (jsonQueryArray.size() > 0 && l_id_fotoFacequery1==jsonTarget.get("id").getAsLong()){
                   jsonQueryArray.remove(0);
                   DBAdapter.printDebug(debug2,"# 2 # tolto il target da jsonQueryArray perchè stesso id_fotoFace di target (corretto se non ci sono global2 done) l_id_fotoFacequery1: "+l_id_fotoFacequery1);
             }
              DBAdapter.printDebug(debug2,"# 2.1 # scoring target: "+currentFs.getId_fotoFace()+" jsonTargetArray.size(): "+jsonTargetArray.size());
            // Deep copies give the scoring tasks their own JSON objects, so removing or rebuilding
            // queries below cannot change objects the tasks still read.
            jsonQueryCopy = jsonQueryArray.deepCopy();
            JsonObject jsonTargetCopy = jsonTarget.deepCopy();
           
         DBAdapter.printDebug(debug2,"# 3 #  inizio scoring - "+smartFaceScoringQueue.getStatus());

         // Returns the futures of the tasks created for this pass; the priority is 1 on every
         // pass.
         Vectumerator<Future<ResParm>> vecF = smartFaceScoringQueue.faceScoring(evento, jsonQueryCopy, jsonTargetCopy,confDetectLevel,priority);
         DBAdapter.printDebug(debug2,"# 4 # future arrivato");
         DBAdapter.printDebug(debug2,"# 5 # vecF.getTotNumberOfRecords(): "+vecF.getTotNumberOfRecords());
         DBAdapter.printDebug(debug2,"# 6 # FUTURE start vecF.getTotNumberOfRecords():"+vecF.getTotNumberOfRecords());
          
          Set<String> md5ToRemove = new HashSet<>();
          
          for (int fidx = 0; fidx < vecF.getTotNumberOfRecords(); fidx++) {
            Future<ResParm> currentFuture = (Future<ResParm>) vecF.nextElement();
            if (currentFuture == null) {
                rp.setStatus(false);
                rp.setMsg("Errore: Future null per indice " + fidx);
                DBAdapter.printDebug(debug2,"# 7 # null Errore: Future null per indice " + fidx);
                continue;
            }
            try {
               // Each future gets at most 45 seconds. A timed-out future is skipped without being
               // cancelled, and any matches it would have returned are not merged in this pass.
               rp = currentFuture.get(45,TimeUnit.SECONDS);
        } catch (TimeoutException e) {
                    DBAdapter.printDebug(debug2,"# 8 #  Errore Timeout su future index " + fidx + ", ignorando.");
                    continue; // Salta al prossimo futuro
        } catch (InterruptedException e) {
                    DBAdapter.printDebug(debug2,"# 9 #  Errore Interruzione rilevata, terminazione del ciclo.");
                    // Ripristina lo stato interrotto della thread
                    Thread.currentThread().interrupt();
                    continue; 
        } catch (ExecutionException e) {
                    DBAdapter.printDebug(debug2,"# 10 #  Errore durante l'esecuzione del task " + fidx + ": " + e.getMessage());
                    // fallita solo questa operazione: si prosegue con le successive
                    e.printStackTrace();
              
                    continue;
                } catch (Exception e) { // Gestione generica di qualsiasi altra eccezione
                    DBAdapter.printDebug(debug2,"# 11 #  Errore generico su future index " + fidx + ": " + e.getMessage());
                    e.printStackTrace();
                    continue; // Prova il prossimo
                }
            // A failed task adds its error and refreshes the status line; its faces are neither
            // merged nor removed.
            if (!rp.getStatus()) {
               DBAdapter.printDebug(debug||debug2,"# 12 #  errore future: "+rp.getMsg());
                errMsg.append(rp.getErrMsg() + "\n"); 
                DBAdapter.printDebug(debug2,"# 13 #    errore future: "+rp.getMsg());
                StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG, "4 FUTURE. currentTargetTime: "+currentTargetTime+" sec. punto foto:"+puntoFotoDesc+" (" + i + "/" + jsonTargetArray.size()+ ") target uniti: "+targetUniti+" mediaMd5ToRemove: "+mediaMd5ToRemove+" future: "+fidx+"/"+vecF.getTotNumberOfRecords()+" - "+eta+"\n"+smartFaceScoringQueue.getStatus());
                AppStats.setScoring7CurrentTargetVelox(currentTargetVelox);
                AppStats.setScoring7ETA(eta);

            } else {
                // A successful result must carry a HashSet of FaceScore, or null when there are no
                // matches.
                HashSet<FaceScore> hsFs = (HashSet<FaceScore>)rp.getReturnObj();
                
                if(hsFs!=null){
                       if(debug||debug2) DBAdapter.printDebug(debug2,"# 14 # FS UNITI.... LI TOLGO DA HASHMAP se LSH SIZE>0 ===> CURRENT LSH SIZE: "+hsFs.size());
               
                     int hsIdx=0;
                    for (FaceScore fsTargetSul2:hsFs ) {
                      
                        StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_MSG, "5 CLEAN MD5. actualTargetVelox: "+evento.getNf().format(actualTargetVelox)+" targ./sec currentTargetTime: "+currentTargetTime+" sec. currentTargetVelox: "+evento.getNf().format(currentTargetVelox)+" conf/sec punto foto:"+puntoFotoDesc+" (" + i + "/" + jsonTargetArray.size()+ ") target uniti: "+targetUniti+"/"+targetProcessati +" mediaMd5ToRemove: "+mediaMd5ToRemove+" future: "+fidx+"/"+vecF.getTotNumberOfRecords()+" unisci target "+hsIdx+"/"+hsFs.size()+" - "+eta+"\n"+smartFaceScoringQueue.getStatus());
                        // Each match merges its second face into the current target by face id;
                        // targetUniti counts merges, and rp takes the result of the last merge.
                        rp = fs.unisciTarget(jsonTarget.get("id").getAsLong(), fsTargetSul2.getId_fotoFace2());
                        targetUniti++;
                        // le facce unite al target vanno tolte dalla query
                        md5ToRemove.add(fsTargetSul2.getFotoFace2().getMd5());
                        hsIdx++;
                    }
                    }
            }
          }
          DBAdapter.printDebug(debug2,"# 15 # . ciclo future finito faccio shutdown ");

  // rimozione dalla query delle facce già unite (per md5)
  if (md5ToRemove.size()>0) {
  JsonArray newJsonQuery = new JsonArray();
  
  DBAdapter.printDebug(debug2, "# 16 #  MD5 DA RIMUOVERE:" + md5ToRemove.size()+ " ...... : creo newJsonQuery e lo copio su jsonQuery  ");
        
  // Walks the queries from last to first and appends the kept ones, so the new list is in reverse
  // order. Example: queries [Q1, Q2, Q3] with Q2 merged give [Q3, Q1], and Q3 becomes the next
  // query head. A query sharing an MD5 with a merged face is dropped as well.
  for (int j = jsonQueryArray.size() - 1; j >= 0; j--) {
      JsonObject item = jsonQueryArray.get(j).getAsJsonObject();
      String currentMd5 = item.get("md5").getAsString();

        if (!md5ToRemove.contains(currentMd5)) {
            newJsonQuery.add(item);
            DBAdapter.printDebug(false,"# 19 # newJsonQuery.add  jsonQuery size:"+jsonQueryArray.size()+" newJsonQuery size : "+newJsonQuery.size());             
        } else 
            DBAdapter.printDebug(debug2,"# 20 # rimosso : " + currentMd5);
  }
  // Replaces the queries for the next pass; when nothing was merged the order stays as it was.
  jsonQueryArray = newJsonQuery.deepCopy();
} else {
    DBAdapter.printDebug(debug2, "# 21 # NIENTE DA RIMUOVERE estraggo target e tolgo primo elemento a query ");
}

            // quando cambia la foto del target, la foto precedente è marcata come scoring globale fatto (3)
            if(l_id_curretFoto==0) l_id_curretFoto=l_id_fotoTarget;
            else if(l_id_curretFoto!=l_id_fotoTarget){
                 // Reuses the foto bean, loads the previous photo by key, and writes flag 3 only
                 // if it is not already 3. Example: targets from photos 10, 10 and 12 mark photo
                 // 10 in the third pass.
                 foto.findByPrimaryKey(l_id_curretFoto);
                 if(foto.getFlgFaceScoringDone()!=3L) {
                    foto.updateCurrentFlgFaceScoringDone(3L);
                    DBAdapter.printDebug(true,"# XXXX # updateCurrentFlgFaceScoringDone FACE_SCORING_DONE_GLOBAL_3 FOTO  "+foto.getFileName()+" id: "+foto.getId_foto());
                 } else DBAdapter.printDebug(true,"# YYYY # updateCurrentFlgFaceScoringDone NON AGGIORNATO PERCHE' IL SUO STATO E' :  "+foto.getFaceScoringDone()+" FOTO "+foto.getFileName()+" id: "+foto.getId_foto());
                         
                l_id_curretFoto=l_id_fotoTarget;
            }  
            // ricostruisce l'elenco dei target: target già elaborati rimanenti + query
           jsonTargetArray = new JsonArray();
           if(jsonTargetDoneArray.size()>0) {
            // j starts at i, the number of passes so far, to skip the done targets already used.
            // Example: with done [D1, D2], pass 1 keeps D2, pass 2 keeps none, and from then on
            // the list holds only the queries.
            for (int j = i; j < jsonTargetDoneArray.size(); j++) {
                 JsonObject item =  jsonTargetDoneArray.get(j).getAsJsonObject();
                 jsonTargetArray.add(item);    
           }  
          }
            for (JsonElement elem : jsonQueryArray) {
            jsonTargetArray.add(elem); 
            }
           
            // Average number of merged MD5s per pass: 6 removed over 3 passes gives 2.0, a figure
            // that feeds the ETA estimate.
            totMd5Toremove = totMd5Toremove + md5ToRemove.size();
            mediaMd5ToRemove = (double) totMd5Toremove / i;
            DBAdapter.printDebug(debug2,"# 22 # fine ciclo rimozione md5! totMd5Toremove: "+totMd5Toremove+" cicli i: "+i+" mediaMd5ToRemove: "+mediaMd5ToRemove);
          
            DBAdapter.printDebug(debug2,"# 23 # nuova query ripulita dei target trovati. jsonQueryArray.size: "+jsonQueryArray.size()); 
            DBAdapter.printDebug(debug2,"# 23.1 # nuova TARGET ripulita dei target trovati. jsonTargetArray.size: "+jsonTargetArray.size()); 
            DBAdapter.printDebug(debug2,"# 24 # FUTURE STOP. faccio shutdown ");    
            // Called at the end of each pass, after all its futures were read or skipped.
            smartFaceScoringQueue.poolShutdown();
            
            DBAdapter.printDebug(debug2,"# 25 #. shutdown concluso ");
            DBAdapter.printDebug(debug2,"# 26 # tot confronti fatti:"+totConfrontiFatti);   
            timerTarget.stop();
            // Pass time and speed are set from the first pass and set again on later passes only
            // while currentTargetTime is still 0. Example: a list of 500 targets timed at 2000 ms
            // gives 250 per second.
            if(currentTargetTime==0){
                currentTargetTime = timerTarget.getDurataSecLong();
                currentTargetVelox = ((double)totConfrontiTarget / timerTarget.getDurataMilliSec()) * 1000;
            }
            
            //CALCOLO ETA
            long numeroQueryRimanenti = jsonQueryArray.size();
            // The ETA is built from the remaining query count and the mean of merged faces per
            // pass, against the comparisons done so far across all passes.
            long stimaConfrontiDaFare=Evento.stimaConfrontiMergeAggressivo(numeroQueryRimanenti,mediaMd5ToRemove);
           
            eta = timer.getEta(stimaConfrontiDaFare,totConfrontiFatti);
            DBAdapter.printDebug(debug3,"# ETA # numeroQueryRimanenti: "+numeroQueryRimanenti+" numeroQueryRimanenti: "+numeroQueryRimanenti+" stimaConfrontiDaFare: "+stimaConfrontiDaFare+"currentTargetVelox: "+currentTargetVelox+" actualTargetVelox: "+actualTargetVelox+" currentTargetTime: "+currentTargetTime);
            // Overall rate since the run began: 12000 comparisons over 60000 ms gives 200 per
            // second.
            actualTargetVelox = ((double) totConfrontiFatti / timer.getDurataMilliSec()) * 1000; 
            
            DBAdapter.printDebug(debug2,"# 27 # FUTURE STOP currentTargetVelox: "+currentTargetVelox+" actualTargetVelox: "+actualTargetVelox+" currentTargetTime: "+currentTargetTime);
        }
         
         // ultima foto elaborata
            if(l_id_curretFoto!=0){
                 // After the loop the last target's photo is marked 3 in the same way, also when
                 // the loop ended through a stop.
                 foto.findByPrimaryKey(l_id_curretFoto);
                 if(foto.getFlgFaceScoringDone()!=3L) {
                    foto.updateCurrentFlgFaceScoringDone(3L);
                    DBAdapter.printDebug(true,"# XXXX L # updateCurrentFlgFaceScoringDone FACE_SCORING_DONE_GLOBAL_3 FOTO  "+foto.getFileName()+" id: "+foto.getId_foto());
                 } else DBAdapter.printDebug(true,"# YYYY L # updateCurrentFlgFaceScoringDone NON AGGIORNATO PERCHE' IL SUO STATO E' :  "+foto.getFaceScoringDone()+" FOTO "+foto.getFileName()+" id: "+foto.getId_foto());
                         
                l_id_curretFoto=l_id_fotoTarget;
            }   
        timer.stop();
          DBAdapter.printDebug(debug2, "# 28 # FINE!!!: "+ timer.getDurata());
          StatusMsg.deleteMsgByTag(evento.getApFull(), TAG_THREAD_MSG);

        Log.addAltro(evento.getApFull(), "127.0.0.1", 1L, 
                    " fase7ScoringTargetSuTargetPerEvento: FINE!!! Target uniti/processati:"+targetUniti+"/"+targetProcessati+" mediaMd5ToRemove: "+mediaMd5ToRemove+" currentTargetVelox: "+evento.getNf().format(currentTargetVelox)+" conf/sec currentTargetTime: "+currentTargetTime+" sec.\n" + timer.getDurata() +"\nRisultato: " + rp.getMsg());
        }    
      } catch (Exception e) {
          // Any exception in the global scoring lands here; the closing messages below are still
          // posted, with rp marked as failed.
          DBAdapter.printDebug("# 99 # ECCEZIONE SCORING 3!!!!! " + e.getMessage());
              e.printStackTrace();
          rp.setStatus(false);
          rp.setException(e);
      }
      

      DBAdapter.printDebug(debug,"\uD83D\uDD34 [" + evento.getId_evento() + "] 3 scoring FINE: "+rp.getMsg());
      StatusMsg.updateMsgByTag(evento.getApFull(), TAG_THREAD_DISPATCHER, "3 FINE scoring global per evento ID " + evento.getId_evento()+" "+rp.getMsg());
      
      return;
    }    
        
    
    /**
     * Removes the event's dispatcher from the registry first, then stops it; when the event has no
     * dispatcher it does nothing.
     */
    public static void shutdown(Evento evento) {
         
        EventoProcessingDispatcher dispatcher = activeDispatchers.remove(evento.getId_evento());
        if (dispatcher != null) {
            dispatcher.shutdown();
        }
    }

    /**
     * Only the call that moves isRunning from true to false stops anything. The map removal here
     * also covers callers such as shutdownAll, which do not remove the entry themselves.
     */
    private void shutdown() {
     if (isRunning.compareAndSet(true, false)) {
          threadSTOP=true;   
         // shutdown cancels the pending periodic runs and lets any run already in progress
         // continue; that run sees threadSTOP and ends early.
         scheduler.shutdown();
            activeDispatchers.remove(evento.getId_evento());
            DBAdapter.printDebug(debug, "🛑 Dispatcher arrestato per evento ID " + evento.getId_evento());
            StatusMsg.deleteMsgByTag(evento.getApFull(), TAG_THREAD_DISPATCHER);
        }
    }

    /**
     * True from construction until shutdown, whether or not startProcessingLoop has been called.
     */
    public static boolean isRunningForEvento(long idEvento) {
        return activeDispatchers.containsKey(idEvento);
    }

    // Termina tutti i dispatcher attivi
    public static void shutdownAll() {
        // Iterating ConcurrentHashMap values while shutdown removes entries raises no
        // ConcurrentModificationException, because its iterators are weakly consistent.
        for (EventoProcessingDispatcher d : activeDispatchers.values()) {
            d.shutdown();
        }
    }
    
    /**
     * Manual run: starts a dispatcher for a new Evento and, 30 seconds later, sets its processing
     * flag to 0 from a separate single-thread scheduler. The scheduler threads are non-daemon, so
     * they keep the JVM alive after main returns.
     */
    public static void main(String[] args) {
        Evento ev = new Evento();

        EventoProcessingDispatcher d = new EventoProcessingDispatcher(ev);
        d.startProcessingLoop();
        // dopo 30 secondi azzera flgProcessing dell'evento
        Executors.newSingleThreadScheduledExecutor().schedule(() -> {
            ev.setFlgProcessing(0);
        }, 30, TimeUnit.SECONDS);
    }
    
    
    public Evento getEvento() {
        return evento;
    }
}
