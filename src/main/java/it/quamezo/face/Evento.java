/*
 * Persists an event and runs the background jobs that work on its photos: face detection, creation
 * of PuntoFoto records from the event folder tree, photo indexing, several face-scoring phases
 * that merge matching targets, label propagation, recognizer training and recognition with a
 * trained model. Each job is an inner Thread whose constructor starts it only when a static guard
 * flag is clear, and the flag is cleared when run ends. Many loops poll a static STOP flag that
 * the stop methods set. Progress is published through StatusMsg under a tag that is deleted a few
 * seconds after the job ends. Getters replace out-of-range settings with defaults, and save
 * derives the event path.
 */
package it.quamezo.face;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import it.quamezo.anag.Clifor;
import it.quamezo.common.StatusMsg;
import it.quamezo.db.AddImgInterface;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.db.WcString;
import it.quamezo.dm.FaceDetectionMethod;
import it.quamezo.face.api.FaceRecognitionApi;
import it.quamezo.face.api.FaceRecognitionApiResult;
import it.quamezo.face.callable.FotoFaceRecognizerByModelCallable;
import it.quamezo.face.callable.IndexFotoFaceCallable;
import it.quamezo.face.callable.Scoring1PuntoFotoCallableOld;
import it.quamezo.face.callable.ScoringFaceCallableGson;
import it.quamezo.face.dispatcher.EventoProcessingDispatcher;
import it.quamezo.face.pc.SaveScoreProcessor;
import it.quamezo.face.scoring.SmartFaceScoringQueue;
import it.quamezo.log.Log;
import it.quamezo.util.FileWr;
import it.quamezo.util.SimpleDateFormat;
import it.quamezo.util.StringTokenizer;
import it.quamezo.util.Timer;
import it.quamezo.util.Vectumerator;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Serializable;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The job flags below are static, so every Evento instance in the JVM shares them. Starting a job
 * for one event blocks the same job for any other event until the running thread clears its flag
 * at the end of run.
 */
public class Evento extends _FaceAdapter implements Serializable, AddImgInterface  {
	
	private static final long serialVersionUID = 1688718313582L;
	
	public static boolean threadInvioEventoWww = false;

	//Tipo evento 1= evento pix
	public static final long FLG_TIPO_EVENTO_STANDARD = 0;
	/**
	 * save() and the folder walk in ThreadCreaPuntiFoto compare getFlgTipoEvento() with the
	 * literals 0 and 1, which match these two constants. A value of 1 changes both the derived
	 * event path and how nested folders are turned into PuntoFoto.
	 */
	public static final long FLG_TIPO_EVENTO_PIX = 1;
	/**
	 * The defaults from here down are repeated as literals in initFields() and in the getters'
	 * fallbacks. A change to one of these constants must be made in those places too, or it has no
	 * effect.
	 */
	public static final long DEFAULT_MIN_DIM_FOTO_FACE_EVENTO = 25l;
	public static final long DEFAULT_FR_IMAGE_WIDTH  = 2560l;
	/**
	 * getDetectFaceConfidentThresold() and getScoreThresold() treat any stored value outside the
	 * range above 0 and up to 0.99 as unset, and return these defaults instead.
	 */
	public static final double  DEFAULT_DETECT_FACE_CONFIDENT_THRESOLD  = 0.7d;
	public static final double  DEFAULT_SCORE_THRESOLD = 0.6d; //serve la loggica LBPH min score per considerare lo stesso target
	/**
	 * getScoreThresoldSelfieSearch() applies the same range check and falls back to 0.2.
	 * getScoreThresoldSelfieSearch2() only rejects values at or below 0 and falls back to 0.6, so
	 * a stored 1.5 is returned as it is.
	 */
	public static final double  DEFAULT_SCORE_THRESOLD_SELFIE_SEARCH_MIN = 0.2d;//serve la loggica LBPH min score  
	public static final double  DEFAULT_SCORE_THRESOLD_SELFIE_SEARCH2 = 0.6d;//serve la loggica LBPH min score  
	public static final long DEFAULT_SELFIE_RANGE_EXT = 0;
	/**
	 * getScoreSelfieNTarget() and getScoreSelfieTargetThresold() return these values when the
	 * stored value is 0 or negative.
	 */
	public static final long DEFAULT_SCORE_SELFIE_N_TARGET = 20;
	public static final long DEFAULT_SCORE_SELFIE_TARGET_THRESOLD = 25;
	public static final long DEFAULT_FLG_DETECT_NUMBERS = 0;
	/**
	 * getId_faceDetectionMethodEvento() returns 14 when the stored id is 0 or negative, and
	 * initFields() sets the same id for a fresh bean.
	 */
	public static final long DEFAULT_ID_FACE_DETECTION_METHOD_EVENTO_yunet = 14;
	
	
	/**
	 * getNumFotoNoScore() returns 2 for a stored value of 0 or less. runPfxPf reads it as the
	 * number of consecutive query photos without a match after which it stops searching, and it
	 * also sizes that method's query page.
	 */
	private static final long DEFAULT_NUM_FOTO_NO_SCORE = 2l; //Rotazione scoring
	
	/**
	 * A value of 0 means the bean has no database row yet. save() inserts first to obtain an id,
	 * the detection threads and indexFotoByCsv refuse to work, and updateCurrentTargetindex7
	 * returns an error.
	 */
	private long id_evento;
	/**
	 * Changing it through setId_clifor() also drops the cached Clifor, so the next getClifor()
	 * call loads the record for the new id.
	 */
	private long id_clifor;
	private String descrizioneEvento;
	/**
	 * When pathEvento is still empty, save() reads the year of this date to build it. findByCR
	 * sorts on this column, newest first, and applies its year and date-range filters to it.
	 */
	private Date dataEvento;
	private String codiceEventoCliente;
	
	//-------
	private long margineFotoDx;
	private long margineFotoSx;
	private long margineFotoTop;
	private long margineFotoBottom;
	/**
	 * Smallest face size setting; a value of 0 or less is read back as 25 through the getter.
	 */
	private long dimMinFotoFaceEvento;
	/**
	 * A value of 0 or less is read back as 2560 through getFrImageWidth().
	 */
	private long frImageWidth;
	private long flgDetectNumbers;
	/**
	 * Key of the recognizer that getFaceRecognizer() loads lazily into faceRecognizer. Its code is
	 * required by the label, training and model-indexing jobs, each of which stops early with an
	 * error message when the code is empty.
	 */
	private long id_faceRecognizer;
	private FaceRecognizer faceRecognizer;
	/**
	 * Sent as conf_threshold in every scoring request built by the phase methods.
	 * getDetectFaceConfidentThresold() first replaces an out-of-range value with 0.7.
	 */
	private double detectFaceConfidentThresold;
	private double scoreThresold;
	private double scoreThresoldSelfieSearch;
	private double scoreThresoldSelfieSearch2;
	/**
	 * Phase 2 stores here the position, minus one, reached in the main-target list of the
	 * PuntoFoto held in currentPuntofoto2. It resumes from that position only when the same
	 * PuntoFoto is processed again and the value is above 0.
	 */
	private long currentFaceTarget2; //Indica da quale faccia riparte la selfie search
	private long currentPuntofoto2; //Indica da quale punto foto riparte la selfie search
	/**
	 * Resume point of the triangular target-to-target scoring. updateCurrentTargetindex7 advances
	 * it in the database as the loop goes, and at the end of each scoring run the bean value is
	 * overwritten with the last index and saved.
	 */
	private long currentTargetindex7;
	private long scoreSelfieNTarget;
	private long scoreSelfieTargetThresold;
	
	//gestione create punti foto su thread
	//0= default
	//1= in progress
	//2= non eseguito
	private long flgProcessingDB;
	/**
	 * Set by prepareSave() when flgProcessing changes from 0, as last read or saved and kept in
	 * flgProcessingDB, to 1. It records when processing was last switched on through a save.
	 */
	private Timestamp tsLastProcess;
	
	//Tipo evento 1= evento pix
	private long flgTipoEvento = 0;
	
	/**
	 * Guard flags for ThreadCreaPuntiFoto and ThreadIndicizzaPuntiFoto. Each is set in the
	 * thread's constructor just before start() and cleared at the end of its run, after the final
	 * status message has been shown for 8 seconds.
	 */
	public static boolean threadCreaPuntiFoto = false;
	public static boolean threadIndicizzaPuntiFoto = false;
	
	/**
	 * Path relative to getPathBaseFoto(). When save() derives it, it ends with a slash.
	 * ThreadCreaPuntiFoto appends it to the base to find the folder to scan, and each PuntoFoto
	 * path is whatever follows this prefix.
	 */
	private String pathEvento;
	private Clifor clifor;
	private Date dataEventoFine;
	private String fileNameExport;
	
	/**
	 * Sorted, de-duplicated bib numbers filled by calcolaQuantitaPettorali(). The set is created
	 * on first use and nothing here clears it, so repeated calls on the same instance add to the
	 * earlier results.
	 */
	private TreeSet<String> pettoraliTS;
	
	/**
	 * Lazily loaded method for id_faceDetectionMethodEvento. setId_faceDetectionMethodEvento()
	 * clears it, so the next getter call loads the method for the new id.
	 */
	private FaceDetectionMethod faceDetectionMethodEvento;
	private long id_faceDetectionMethodEvento;
	
	
	//Nell'arco dei puntifoto di evento prende il numero max di foto da considerare per gli score
	private long numFotoNoScore;
	
	private long labelCount; //identifica nuovo label physicperson massimi
	/**
	 * Used only by events of type 1, where save() puts it in the derived path, and as the lookup
	 * key of findByCodeGara().
	 */
	private long codeGara;
	//Settaggio iniziale per la possibile ricerca selfievicina su queta range di numeri
	private long selfieRangeExt;
	
	/**
	 * startProcessing() and stopProcessing() write it straight to the database as 1 or 0 with an
	 * UPDATE. The value held in this bean does not change when they do.
	 */
	private long flgProcessing;
	
	//Utility thread scoring eventi
	public static boolean threadEventoScoring=false;
/******************************************************************************************************
Rilanciare ricostruzione del Modello con Thread con possibilità STOP
******************************************************************************************************/
	public static boolean threadBuildModel=false;
	/**
	 * Guard for ThreadIndicizzaConModello. Its STOP companion below is polled by the submission
	 * loop, the queue throttle and the result loop of indicizzaConModelloDyn.
	 */
	public static boolean threadIndicizzaConModello=false;
	/**
	 * Shared stop flag checked by every scoring loop; setting it to true ends the current phase at
	 * its next check, and because it is static it stops scoring for all events at once.
	 */
    //se true interrompe il ciclo di scoring
	public static boolean threadEventoScoringSTOP=false;
	/**
	 * Polled only by the target loop of updateLabels0. Once buildModello1 has started, it runs to
	 * completion.
	 */
	public static boolean threadBuildModelSTOP=false;
	public static boolean threadIndicizzaConModelloSTOP = false;
	/**
	 * Shared guard of ThreadDetectFaceFoto and ThreadIndexFaceFotoOld, so neither detection job
	 * can be started while the other holds it.
	 */
	public static boolean threadGaraFace=false;
	
	//Indicizza le facce delle foto di tutti i punti foto dell'evento,
	//ripetendo finche' il numero di foto senza visi non cambia piu'
	class ThreadDetectFaceFoto extends Thread
	{
		/**
		 * An inner, non-static class: getParm, getApFull and handleDebug resolve on the enclosing
		 * Evento that created the thread, while evento is the bean whose photos are processed.
		 */
		private Evento evento;
		/**
		 * The constructor both checks the guard and starts the thread. When another detection job
		 * is running, the object is still built, but run() is not executed.
		 */
		public ThreadDetectFaceFoto(Evento l_evento)
		{
			evento= l_evento;
			if (!isThreadGaraFace())
			{
				threadGaraFace= true;
				start();
			}
		}
		/**
		 * Detects faces in every photo that has none yet. It works in repeated passes over all
		 * PuntoFoto of the event and stops when a pass ends with the same count of faceless photos
		 * it started with. No STOP flag is polled, so a started run goes on until that condition
		 * holds.
		 */
		public void run() {
			boolean debug= false;
			String TAG_THREAD_MSG="DETECT FACE GARA";
			
			Timer timer=new Timer();
			timer.start();
			ResParm rp=new ResParm(true);
			StringBuffer err=new StringBuffer();
			int i=0;
			StringBuffer errMsg=new StringBuffer();
			// Values of 1 or less become 10. In this method the number appears only in status
			// messages; the pool below is sized from the CPU count.
			int maxNumberOfThread= getParm("MAX_NUMBER_OF_THREAD_INDEXING_SCALING").getNumeroInt();
			if (maxNumberOfThread <=1) {
				maxNumberOfThread=10; //Default
			}
			// A bean without id has nothing to query. The work is skipped, but the method still
			// prints, shows the closing message, logs and clears the guard at the end.
			if (evento.getId_evento()==0)
			{
				rp.setMsg("Indicizzazione foto: Bean evento non caricato");
				rp.setStatus(false);
				handleDebug("Indicizzazione foto: Bean evento non caricato", 2);
				
			} else
			{
				try 
				{
					Vectumerator<Foto> vec= null;
					// Number detection is requested from IndexFotoFaceCallable only when the event
					// flag is exactly 1.
					boolean detectNumbers= (evento.getFlgDetectNumbers() == 1);
					
					ThreadLocal<Integer> callerTaskCount = ThreadLocal.withInitial(() -> 0);
					int NUMB_OF_CORES = Runtime.getRuntime().availableProcessors();
					int corePoolSize = 4;
					int maxPoolSize = NUMB_OF_CORES * 4;
					long keepAliveTime = 360;
					int blockingQueueSize = maxPoolSize;
					// A bounded pool with 4 core threads, up to four threads per CPU, and a queue
					// as long as that maximum. With 8 CPUs this gives up to 32 threads and 32
					// waiting tasks. Threads beyond the core 4 are created only when the queue is
					// full. When threads and queue are both full, CallerRunsPolicy runs the next
					// task on this submitting thread, which pauses submission until that task
					// ends.
					ThreadPoolExecutor pool = new ThreadPoolExecutor(
					    corePoolSize,//numero di thread sempre attivi nel pool
					    maxPoolSize,
					    keepAliveTime,
					    TimeUnit.SECONDS,
					    new LinkedBlockingQueue(blockingQueueSize),//coda limitata dei task in attesa
					    new ThreadPoolExecutor.CallerRunsPolicy() { //a coda piena il task gira nel thread chiamante
					      @Override
					      public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
					        callerTaskCount.set(callerTaskCount.get() + 1);
					        super.rejectedExecution(r, e);
					      }
					    }) {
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
					    
					    
					Vectumerator<Future<ResParm>> vecF= new Vectumerator<Future<ResParm>>(); 
				
					// CR selects this event's photos that have no faces. Page 1 with one row is
					// enough, because only getTotNumberOfRecords() is read from the result.
					Foto foto= new Foto(getApFull()) ;
					FotoCR CR= new FotoCR(getApFull()) ;
					CR.setId_evento(evento.getId_evento());
					CR.setFlgHasFace(0);
					vec = foto.findByCR(CR,  1, 1);

					
					// current starts at 0, so the first pass runs whenever at least one faceless
					// photo exists. Each pass copies the total into current and recounts
					// afterwards. For example, 120 faceless photos, then 30 after pass 1, then 30
					// again after pass 2, ends the loop. With 0 at the start no pass runs.
					long currentFotoSenzaVisi=0;
					long totFotoSenzaVisi=vec.getTotNumberOfRecords();
					long ciclo=1;
					while (currentFotoSenzaVisi != totFotoSenzaVisi )
					{
						TAG_THREAD_MSG= "INDEX FACE GARA n." + ciclo ;
						ciclo++;
						if (debug)
						{
							System.out.println(TAG_THREAD_MSG+" INIZIO TOTFOTOSENZA VISI= " + totFotoSenzaVisi + " current, prima del ciclo quindi dal 2 sicurmente più grande: " + currentFotoSenzaVisi);
						}
						currentFotoSenzaVisi=totFotoSenzaVisi;
						// the futures of this pass only
						vecF = new Vectumerator<Future<ResParm>>();
						// The PuntoFoto list is loaded again on every pass, so PuntoFoto added in
						// the meantime are included in the next pass.
						Vectumerator<PuntoFoto> vecPf= new PuntoFoto(getApFull()).findPuntiFotoByEventoTipoIdx(evento.getId_evento(), 0, 0, 0);
						PuntoFoto puntoFoto ;
						while (vecPf.hasMoreElements())
						{
							puntoFoto= (PuntoFoto)vecPf.nextElement();
							StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "max thread: " + maxNumberOfThread + " - submit ...index FACE foto " + puntoFoto.getDescrizioneCompleta() + " ...");
				
								
							if (debug)
							{
								System.out.println(TAG_THREAD_MSG +"Attenzione! Thread INDEX FACE FOTO (faccina) punto foto " + puntoFoto.getDescrizioneCompleta() +  " in esecuzione!!! ");
								
							}
				
							// vec is reused here for the photos of one PuntoFoto. The faceless
							// count is fetched into it again after the pass.
							vec= foto.findByPuntofoto(puntoFoto.getId_puntoFoto());
							
							Foto row = new Foto() ;							
							
							 i=0;
							try
							{
								while (vec.hasMoreElements())
								{
									row= (Foto) vec.nextElement();
									i++;
									
									// Photos that already have faces are only counted and
									// reported. A photo with none has its detection method cleared
									// on the row before it is handed to the callable.
									if (row.getNumOfFaces() == 0) 
									{
										row.setId_faceDetectionMethod(0);
										
										// The 20 ms pause per submitted photo spaces submissions
										// out. For example, 1,000 faceless photos add at least 20
										// seconds to a pass even when the pool is idle.
										Thread.sleep(20);
										IndexFotoFaceCallable indexFotoFaceCallable= new IndexFotoFaceCallable(row, detectNumbers, false);
										vecF.add(pool.submit(indexFotoFaceCallable));
										// Status is refreshed only on every 20th photo, whether
										// submitted or skipped, which limits writes to StatusMsg.
										if ((i % 20)== 0)
										{
											StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "max thread: " + maxNumberOfThread + " - SUBMIT ...index face foto - " + row.getFileName() + " - " + puntoFoto.getDescrizioneCompleta() + " - " + (i+1) + " su " + vec.getTotNumberOfRecords() + " method: " + row.getFaceDetectionMethodReal().getDescrizione() + " eta: " + timer.getEta(vec.getTotNumberOfRecords(), (i+1))  );
										}
									} else
									{
										if ((i % 20)== 0)
										{
											StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "max thread: " + maxNumberOfThread + " - SKIP ...index face foto - " + row.getFileName() + " - " + puntoFoto.getDescrizioneCompleta() + " - " + (i+1) + " su " + vec.getTotNumberOfRecords() + " method: " + row.getFaceDetectionMethodReal().getDescrizione() + " eta: " + timer.getEta(vec.getTotNumberOfRecords(), (i+1))  );
										}
										
									}
								}
							} catch (Exception e)
							{
								// An exception while listing or submitting stops the remaining
								// photos of this PuntoFoto only. The outer loop goes on with the
								// next PuntoFoto, and the file name is kept in errMsg.
								handleDebug(e);
								errMsg.append("\nIndicizzazione fallita sul file " + row.getFileName() + "<br>"+ e.getMessage());
								
							
							}
							// The message is overwritten for each PuntoFoto, so the final one
							// reports the count of the last PuntoFoto. i counts every visited row,
							// skipped photos included.
							rp.setMsg("Indicizzazione punto foto completata.<br>Numero foto indicizzate:" + i + "<br> - Errori rilevati: " + errMsg.toString());
							rp.setStatus(true);
						}
						
						// Results are awaited in submission order, and get() blocks until each
						// detection finishes, so the recount below sees every face found in the
						// pass. An ExecutionException from get() leaves this loop, and all
						// remaining passes, through the outer catch.
						for (int j=0;j< vecF.getTotNumberOfRecords(); j++)
						{
							Future<ResParm> currentFuture= (Future<ResParm>)vecF.nextElement();
							rp = currentFuture.get();
							if (!rp.getStatus()) {
								errMsg.append(rp.getErrMsg() + "\n");
							}
							System.out.println(currentFuture.get().getMsg() + " ended");
							if ((j % 20)== 0)
							{
								StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "max thread: " + maxNumberOfThread + " - face detected on foto "  + j + " su " + vecF.getTotNumberOfRecords()
								+" eta: " + timer.getEta((vecF.getTotNumberOfRecords()), (j+1)));
							}
							
						}
						//ricarica le foto ancora senza visi
						vec= foto.findByCR(CR,  1, 1);
						// The recount decides whether another pass is needed. The per-pass tag,
						// which carries the pass number, is removed before the next pass writes
						// under its own tag.
						totFotoSenzaVisi=vec.getTotNumberOfRecords();
						StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
						if (debug)
						{
							System.out.println(TAG_THREAD_MSG+"FINE CICLO.. CONTROLLO FOTO SENZA VISI: TOTFOTOSENZA VISI= " + totFotoSenzaVisi + " current,: " + currentFotoSenzaVisi);
						}
						
					}
					if (debug)
					{
						System.out.println(TAG_THREAD_MSG+"USCITO  CICLO SENZA VISI.. : TOTFOTOSENZA VISI= " + totFotoSenzaVisi + " current,: " + currentFotoSenzaVisi);
					}
					
					// shutdown() lets queued tasks finish but accepts no new ones. It is reached
					// after the last pass.
					pool.shutdown();
				
				}
				catch (Exception e) {
					err.append("ERRORE!! " + e.getMessage());
					err.append("\n");
					if (debug)
					{
						System.out.println(TAG_THREAD_MSG +"ERRORE!!!!! exc " + e.getMessage());
						e.printStackTrace();
					}
				}
				
			} //else eventoLoaded
			// The closing message stays under the last tag for 10 seconds before it is removed.
			// The guard is cleared only after that wait, so a new detection job cannot start
			// during it.
			timer.stop();
			System.out.println(TAG_THREAD_MSG + " DURATA: " + timer.getDurata() + " " + rp.getMsg() + "\nerr: " + errMsg.toString());
			StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "Index face foto concluso: DURATA: " + timer.getDurata() + "\nRisultato: " + rp.getMsg());
			Log.addAltro(getApFull(), "127.0.0.1", 1L, " ThreadDetectFaceFoto: FINE!!! :\n" + timer.getDurata() + "\nRisultato: " + rp.getMsg() + "\nerr: " + errMsg.toString());
			try {
				sleep(10 * 1000);			
			}catch (Exception e) {}
			StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
			threadGaraFace=false;
		} 
		
		//Versione precedente di run() con pool a dimensione fissa
		public void runOld()
		{
			// Thread.start() executes run(), so this method runs only when called directly. It
			// repeats the same pass logic on a fixed pool of maxNumberOfThread threads whose queue
			// has no bound, so submitting never waits for a free thread.
			boolean debug= false;
			String TAG_THREAD_MSG="DETECT FACE GARA";
			
			Timer timer=new Timer();
			timer.start();
			ResParm rp=new ResParm(true);
			StringBuffer err=new StringBuffer();
			int i=0;
			StringBuffer errMsg=new StringBuffer();
			int maxNumberOfThread= getParm("MAX_NUMBER_OF_THREAD_INDEXING_SCALING").getNumeroInt();
			if (maxNumberOfThread <=1) {
				maxNumberOfThread=10; //Default
			}
			if (evento.getId_evento()==0)
			{
				rp.setMsg("Indicizzazione foto: Bean evento non caricato");
				rp.setStatus(false);
				handleDebug("Indicizzazione foto: Bean evento non caricato", 2);
				
			} else
			{
				try 
				{
					Vectumerator<Foto> vec= null;
					boolean detectNumbers= (evento.getFlgDetectNumbers() == 1);
										
					// A fixed pool of maxNumberOfThread threads, 10 when the parameter is 1 or
					// less. Tasks beyond that wait in the executor's queue.
					ExecutorService pool = Executors.newFixedThreadPool(maxNumberOfThread);
					Vectumerator<Future<ResParm>> vecF= new Vectumerator<Future<ResParm>>();
				
					Foto foto= new Foto(getApFull()) ;
					FotoCR CR= new FotoCR(getApFull()) ;
					CR.setId_evento(evento.getId_evento());
					CR.setFlgHasFace(0);
					vec = foto.findByCR(CR,  1, 1);

					
					long currentFotoSenzaVisi=0;
					long totFotoSenzaVisi=vec.getTotNumberOfRecords();
					long ciclo=1;
					while (currentFotoSenzaVisi != totFotoSenzaVisi )
					{
						TAG_THREAD_MSG= "INDEX FACE GARA n." + ciclo ;
						ciclo++;
						if (debug)
						{
							System.out.println(TAG_THREAD_MSG+" INIZIO TOTFOTOSENZA VISI= " + totFotoSenzaVisi + " current, prima del ciclo quindi dal 2 sicurmente più grande: " + currentFotoSenzaVisi);
						}
						currentFotoSenzaVisi=totFotoSenzaVisi;
						Vectumerator<PuntoFoto> vecPf= new PuntoFoto(getApFull()).findPuntiFotoByEventoTipoIdx(evento.getId_evento(), 0, 0, 0);
						PuntoFoto puntoFoto ;
						while (vecPf.hasMoreElements())
						{
							puntoFoto= (PuntoFoto)vecPf.nextElement();
							StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "max thread: " + maxNumberOfThread + " - submit ...index FACE foto " + puntoFoto.getDescrizioneCompleta() + " ...");
				
								
							if (debug)
							{
								System.out.println(TAG_THREAD_MSG +"Attenzione! Thread INDEX FACE FOTO (faccina) punto foto " + puntoFoto.getDescrizioneCompleta() +  " in esecuzione!!! ");
								
							}
				
							vec= foto.findByPuntofoto(puntoFoto.getId_puntoFoto());
							
							Foto row = new Foto() ;							
							
							 i=0;
							try
							{
								while (vec.hasMoreElements())
								{
									row= (Foto) vec.nextElement();
									i++;
									
									if (row.getNumOfFaces() == 0) 
									{
										row.setId_faceDetectionMethod(0);
										
										Thread.sleep(20);
										IndexFotoFaceCallable indexFotoFaceCallable= new IndexFotoFaceCallable(row, detectNumbers, false);
										vecF.add(pool.submit(indexFotoFaceCallable));
										if ((i % 20)== 0)
										{
											StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "max thread: " + maxNumberOfThread + " - SUBMIT ...index face foto - " + row.getFileName() + " - " + puntoFoto.getDescrizioneCompleta() + " - " + (i+1) + " su " + vec.getTotNumberOfRecords() + " method: " + row.getFaceDetectionMethodReal().getDescrizione() + " eta: " + timer.getEta(vec.getTotNumberOfRecords(), (i+1))  );
										}
									} else
									{
										if ((i % 20)== 0)
										{
											StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "max thread: " + maxNumberOfThread + " - SKIP ...index face foto - " + row.getFileName() + " - " + puntoFoto.getDescrizioneCompleta() + " - " + (i+1) + " su " + vec.getTotNumberOfRecords() + " method: " + row.getFaceDetectionMethodReal().getDescrizione() + " eta: " + timer.getEta(vec.getTotNumberOfRecords(), (i+1))  );
										}
										
									}
								}
							} catch (Exception e)
							{
								handleDebug(e);
								errMsg.append("\nIndicizzazione fallita sul file " + row.getFileName() + "<br>"+ e.getMessage());
								
							
							}
							rp.setMsg("Indicizzazione punto foto completata.<br>Numero foto indicizzate:" + i + "<br> - Errori rilevati: " + errMsg.toString());
							rp.setStatus(true);
						}
						
						for (int j=0;j< vecF.getTotNumberOfRecords(); j++)
						{
							Future<ResParm> currentFuture= (Future<ResParm>)vecF.nextElement();
							rp = currentFuture.get();
							if (!rp.getStatus()) {
								errMsg.append(rp.getErrMsg() + "\n");
							}
							System.out.println(currentFuture.get().getMsg() + " ended");
							if ((j % 20)== 0)
							{
								StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "max thread: " + maxNumberOfThread + " - face detected on foto "  + j + " su " + vecF.getTotNumberOfRecords()
								+" eta: " + timer.getEta((vecF.getTotNumberOfRecords()), (j+1)));
							}
							
						}
						//ricarica le foto ancora senza visi
						vec= foto.findByCR(CR,  1, 1);
						totFotoSenzaVisi=vec.getTotNumberOfRecords();
						StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
						if (debug)
						{
							System.out.println(TAG_THREAD_MSG+"FINE CICLO.. CONTROLLO FOTO SENZA VISI: TOTFOTOSENZA VISI= " + totFotoSenzaVisi + " current,: " + currentFotoSenzaVisi);
						}
						
					}
					if (debug)
					{
						System.out.println(TAG_THREAD_MSG+"USCITO  CICLO SENZA VISI.. : TOTFOTOSENZA VISI= " + totFotoSenzaVisi + " current,: " + currentFotoSenzaVisi);
					}
					
					pool.shutdown();
				
				}
				catch (Exception e) {
					err.append("ERRORE!! " + e.getMessage());
					err.append("\n");
					if (debug)
					{
						System.out.println(TAG_THREAD_MSG +"ERRORE!!!!! exc " + e.getMessage());
						e.printStackTrace();
					}
				}
				
			} //else eventoLoaded
			timer.stop();
			System.out.println(TAG_THREAD_MSG + " DURATA: " + timer.getDurata() + " " + rp.getMsg() + "\nerr: " + errMsg.toString());
			StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "Index face foto concluso: DURATA: " + timer.getDurata() + "\nRisultato: " + rp.getMsg());
			Log.addAltro(getApFull(), "127.0.0.1", 1L, " ThreadDetectFaceFoto: FINE!!! :\n" + timer.getDurata() + "\nRisultato: " + rp.getMsg() + "\nerr: " + errMsg.toString());
			try {
				sleep(10 * 1000);			
			}catch (Exception e) {}
			StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
			threadGaraFace=false;
		} 
	}

  /**
   * Builds PuntoFoto records from the folder tree under the event's base path and can index the
   * photos of each one. It runs on its own thread, guarded by threadCreaPuntiFoto.
   */
  class ThreadCreaPuntiFoto
      extends Thread {
    private boolean indicizza = false;
    private Evento evento;
    private long id_users;
    /**
     * The fields are assigned only when the guard is clear. If another creation job is running,
     * this object stays empty and is not started.
     */
    public ThreadCreaPuntiFoto(Evento evento, boolean indicizza, long id_users) {
      if (!isThreadCreaPuntiFotoAttivo()) {
        threadCreaPuntiFoto = true;
        this.evento = evento;
        this.indicizza = indicizza;
        this.id_users = id_users;
        start();
      }
    }

    private String TAG_THREAD_MSG="CREA PUNTI FOTO";
    /**
     * Scans getPathBaseFoto() + getPathEvento() recursively. A missing folder creates nothing, yet
     * the run still shows its messages and clears the guard as usual.
     */
    public void run() {
      boolean debug = false;
      java.sql.Timestamp start = new java.sql.Timestamp(java.util.Calendar.
          getInstance().getTimeInMillis());
      DBAdapter.printDebug(debug, "##############\nCREA PUNTI FOTO\nSTART: " +
                           start.toString());
      ResParm rp = new ResParm(true);
      StringBuffer str = new StringBuffer();
      StringBuilder sb = new StringBuilder();
      int i = 0, se1 = 10, se2 = 100;
       evento.getApFull();
       StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "Thread CREA PUNTI FOTO in esecuzione ....");
      // Relative paths are cut from absolute paths by the length of dirBase. With dirBase
      // '/base/Y/E_5/' and a folder '/base/Y/E_5/a/b', the PuntoFoto path is 'a/b' and its
      // description 'ab'.
      String dirBase = evento.getPathBaseFoto() + evento.getPathEvento();
      if (new File(dirBase).exists()) {
        File dir2 = new File(dirBase);

        try {
          processaDirectoryRicorsivamente(dir2, dirBase, evento, indicizza,
              id_users);
          // This success message is shown only when the walk finished without an exception. An
          // exception is logged by handleDebug, and the folders not yet visited are skipped.
          StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "Creazione punto foto evento " + evento.getDescrizione() + " ok!");
        }
        catch (Exception e) {
          handleDebug(e);
        }
      }
      Timestamp stop = new java.sql.Timestamp(java.util.Calendar.getInstance().
                                      getTimeInMillis());
      DBAdapter.printDebug(debug, "STOP: " + start.toString());
      SimpleDateFormat dfMS = new SimpleDateFormat("HH:mm:ss ");
      DBAdapter.printDebug(debug, "DURATA: " + dfMS.format(new java.sql.Time(stop.getTime() - start.getTime()-3600000))
                           + "Risultato import:\n" + rp.getMsg() +
                           "\n\nIMPORT CREA PUNTI FOTO concluso\n****************");
      StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "Thread CREA PUNTI FOTO in esecuzione ....");
      // Keeps the last message visible for 8 seconds, then deletes the tag and clears the guard.
      try {
        this.sleep(8000);
      }
      catch (Exception e) {}
      StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
      threadCreaPuntiFoto = false;

    }
    /**
     * Single-level variant: only the direct subfolders of the event folder become PuntoFoto.
     * Unlike creazioneEIndicizzazionePuntoFoto, it indexes a folder only when its PuntoFoto was
     * newly created and saved successfully. Thread.start() executes run(), not this method.
     */
    public void runUnLivello() {
      boolean debug = false;
      java.sql.Timestamp start = new java.sql.Timestamp(java.util.Calendar.
          getInstance().getTimeInMillis());
      DBAdapter.printDebug(debug, "##############\nCREA PUNTI FOTO 1 lvl\nSTART: " +
                           start.toString());
      ResParm rp = new ResParm(true);
      java.io.File dir;
      StringBuffer str = new StringBuffer();
      StringBuilder sb = new StringBuilder();
      int i = 0, se1 = 10, se2 = 100;
      ApplParmFull ap = evento.getApFull();
      StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "Thread CREA PUNTI FOTO in esecuzione ....");
      String dirBase = evento.getPathBaseFoto() + evento.getPathEvento();
      if (new File(dirBase).exists()) {
        dir = new java.io.File(dirBase);
        java.io.File[] puntiFotos = dir.listFiles();
        File thePuntoFotoDir = null;
        try {
          for (int j=0;j<puntiFotos.length;j++) {
            thePuntoFotoDir = puntiFotos[j];
            String theDir = thePuntoFotoDir.getAbsolutePath();
            if (new File(theDir).isDirectory()) {
              // Relative path means the absolute path minus the dirBase prefix. Together with the
              // event id it is the lookup key, so running again over the same folders finds the
              // existing rows instead of adding new ones.
              String path = theDir.substring(dirBase.length());
              PuntoFoto pf = new PuntoFoto(ap);
              pf.findByEventoPath(evento.getId_evento(), path);
              // A DBState of 0 after the lookup means that no row matched, and it is the only case
              // that inserts.
              if (pf.getDBState() == 0) {
                StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                         "Creazione punto foto " + path);

                pf.setId_evento(evento.getId_evento());
                pf.setPathRelativoFoto(path);
                pf.setDescrizione(path.replace("/", ""));
                rp = pf.save();
                if (rp.getStatus()) {
                  if (indicizza) {
                    StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                             "Indicizzazione punto foto " +
                                             path + "....");
                    pf.indexFoto(this.id_users, TAG_THREAD_MSG);
                  }
                }
              }
            }
          }
          StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "Creazione punto foto evento " + evento.getDescrizione() + " ok!");
        }
        catch (Exception e) {
          handleDebug(e);
        }
      }
      Timestamp stop = new java.sql.Timestamp(java.util.Calendar.getInstance().
                                      getTimeInMillis());
      DBAdapter.printDebug(debug, "STOP: " + start.toString());
      SimpleDateFormat dfMS = new SimpleDateFormat("HH:mm:ss ");
      DBAdapter.printDebug(debug, "DURATA: " + dfMS.format(new java.sql.Time(stop.getTime() - start.getTime()-3600000))
                           + "Risultato import:\n" + rp.getMsg() +
                           "\n\nIMPORT CREA PUNTI FOTO concluso\n****************");
      StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "Thread CREA PUNTI FOTO in esecuzione ....");
      try {
        this.sleep(8000);
      }
      catch (Exception e) {}
      StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
      threadCreaPuntiFoto = false;

    }
    /**
     * Decides which folders become PuntoFoto. A folder that cannot be listed, is empty, or has no
     * subfolder other than ones starting with '_' becomes one. Any other folder is descended into.
     * For example, base/A/B/ with photos in B gives one PuntoFoto 'A/B' for a type-0 event.
     */
    private void processaDirectoryRicorsivamente(File directory,
                                                 String dirBase,
                                                 Evento evento,
                                                 boolean indicizza,
                                                 long id_users) {
      // Paths that are missing or are plain files are ignored, and nothing is created for them.
      if (directory == null || !directory.exists() || !directory.isDirectory()) {
        return;
      }

      // listFiles() returns null when the folder cannot be read. Both null and an empty listing
      // turn the folder into a PuntoFoto.
      File[] files = directory.listFiles();
      if (files == null || files.length == 0) {
        // Nessun file nella cartella, creo il punto foto
        creazioneEIndicizzazionePuntoFoto(directory, dirBase, evento,
                                          indicizza, id_users);
        return;
      }

      // Verifica se ci sono sottodirectory (quelle che iniziano con "_", come le immagini
      // ridotte _<larghezza>W, non contano)
      boolean haSubDir = false;
      for (File file : files) {
        if (file.isDirectory() && !file.getName().startsWith("_")) {
          haSubDir = true;
          break;
        }
      }

      if (!haSubDir) {
        // Cartella "foglia" senza sottocartelle, creo la fotogallery foglia
        creazioneEIndicizzazionePuntoFoto(directory, dirBase, evento,
                                          indicizza, id_users);
      }
      else {
        for (File file : files) {
          if (file.isDirectory()) {
            // For type-1 events, a folder below the base that has subfolders becomes the PuntoFoto
            // itself, and its children are not visited. At the base level the walk still descends.
            // With base/A/B, a type-1 event gets PuntoFoto 'A', where type 0 would get 'A/B'.
            if (evento.getFlgTipoEvento() == 1L && directory.getAbsolutePath().
                length() > dirBase.length()) {
              // Evento di tipo 1: la sottocartella stessa diventa punto foto
              creazioneEIndicizzazionePuntoFoto(directory, dirBase, evento,
                                                indicizza, id_users);
              break;
            }
            processaDirectoryRicorsivamente(file, dirBase, evento, indicizza,
                                            id_users);
          }
        }
      }
    }
    /**
     * Looks up the PuntoFoto by event id and relative path and inserts it when missing. Indexing
     * runs when requested and the save, if one happened, succeeded. An existing PuntoFoto is
     * therefore indexed again on every run with indicizza set.
     */
    private void creazioneEIndicizzazionePuntoFoto(File directory,
        String dirBase, Evento evento, boolean indicizza, long id_users) {
      String theDir = directory.getAbsolutePath();
      String path = theDir.substring(dirBase.length());
      StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                               "Creazione punto foto " + path);
      PuntoFoto pf = new PuntoFoto(getApFull());
      pf.findByEventoPath(evento.getId_evento(), path);
      ResParm rp = new ResParm(true);
      if (pf.getDBState() == 0) {
        pf.setId_evento(evento.getId_evento());
        pf.setPathRelativoFoto(path);
        pf.setDescrizione(path.replace("/", ""));
        rp = pf.save();
      }
      if (rp.getStatus() && indicizza) {
        StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                     "Indicizzazione punto foto " +
                                     path + "....");
        // Indicizza le foto del punto foto foglia
        pf.indexFoto(id_users, TAG_THREAD_MSG);
      }
    }
  }

  /**
   * Indexes the photos of every PuntoFoto of the event one after another, on a thread guarded by
   * threadIndicizzaPuntiFoto. No STOP flag is polled, so a started run covers every PuntoFoto.
   */
  class ThreadIndicizzaPuntiFoto
      extends Thread {
    private Evento evento;
    private long id_users;

    public ThreadIndicizzaPuntiFoto(Evento evento, long id_users) {
      if (!isThreadIndicizzaPuntiFotoAttivo()) {
        threadIndicizzaPuntiFoto = true;
        this.evento = evento;
        this.id_users = id_users;
        start();
      }
    }

    public void run() {
      boolean debug = false;
      String TAG_THREAD_MSG = "INDICIZZA EVENTO";
      Timer timer = new Timer();
      timer.start();
      System.out.println(
          "##############\nINDICIZZA EVENTO\nSTART: " +
          timer.getTStart());
      ResParm rp = new ResParm(true);
      StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                               "..... in esecuzione ....");
      Vectumerator<PuntoFoto> vec = evento.getPuntiFoto(0,0);
      PuntoFoto rowPf;
      while (vec.hasMoreElements()) {
        rowPf = vec.nextElement();
        DBAdapter.println(rowPf.getDescrizione());
        StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                 "Indicizzazione punto foto " +
                                 rowPf.getDescrizioneCompleta() + "....");

        rowPf.indexFoto(this.id_users, TAG_THREAD_MSG);
      }
      timer.stop();
      System.out.println("DURATA: " + timer.getDurataHourMin()
                         + "Risultato import:\n" + rp.getMsg() +
                         "\n\nINDICIZZAZIONE PUNTI EVENTO concluso\n****************");
      try {
        this.sleep(8000);
      }
      catch (Exception e) {}
      // The guard is cleared after the 8-second hold and before the log entry is written.
      StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
      threadIndicizzaPuntiFoto = false;
      Log.addAltro(getApFull(), "127.0.0.1", 1,
          " INDICIZZA EVENTO: FINE!!! \n" + timer.getDurata() +
          "\nRisultato: " + rp.getMsg());

    }

  }

    /**
     * create a new Thread and create score faces for an event
     */
  //Scoring tra target e target
  class ThreadEventoScoring
      extends Thread {
    /**
     * Runs one scoring phase, or phases 1, 2 and 3 in that order for FASE_ALL. Phases 5, 6 and 7
     * run only when requested alone, and no constant exists for a phase 4.
     */
    private Evento evento;
    private int fase;
    private final static int FASE_ALL = 0;
    private final static int FASE_SCORING_FACE_PF_1 = 1;
    private final static int FASE_SCORING_TARGET_PF_2 = 2;
    private final static int FASE_SCORING_FACE_SENZA_SCORING_3 = 3;
    private final static int FASE_SCORING_GLOBALE_5 = 5;
    private final static int FASE_SCORING_PF_N_FOTO_6 = 6;
    private final static int FASE_SCORING_GLOBALE_7 = 7;

    /**
     * evento and fase are stored even when the guard is already set, but then start() is not
     * called. Before starting, the STOP flag and the stop state of the shared
     * SmartFaceScoringQueue are reset, so a stop sent to an earlier run does not end this one at
     * once.
     */
    public ThreadEventoScoring(Evento evento, int fase) {
      this.evento = evento;
      this.fase = fase;
      if (!isthreadEventoScoring()) {
        threadEventoScoring = true;
        threadEventoScoringSTOP = false;
        SmartFaceScoringQueue smartFaceScoringQueue = SmartFaceScoringQueue.
            getInstance(evento.getApFull());
        smartFaceScoringQueue.setStopScoring(false);
        start();
      }
    }
    /**
     * The finally block runs whether a phase returns or throws. rp holds phase 1's result, and
     * later phases append to it. When phase 1 is not run, rp starts as a successful ResParm.
     */
    public void run() {
      try {
      boolean debug = false;
      ResParm rp = new ResParm(true);
      // Phases 2 and 5 add their own suffix to this tag, so their messages appear under a separate
      // entry from the one written here at the end.
      String TAG_THREAD_MSG = "EVENTO SCORING F." + fase+" Ev.: "+evento.getId_evento();
      Timer timer = new Timer();
      timer.start();

      // Fase 1 interna
      if (fase == FASE_SCORING_FACE_PF_1||fase==FASE_ALL) {
        // Fase 1: Scoring PER OGNI PUNTO FOTO
        rp = fase1ScoringPuntifoto(TAG_THREAD_MSG);
      }
      // Fase 2 interna
      if (fase == FASE_SCORING_TARGET_PF_2||fase==FASE_ALL) {
        // Fase 2: scoring target su target
        rp.append(fase2RaggruppaScoringTarget(TAG_THREAD_MSG));

      }
      // Fase 3 interna
      if (fase==FASE_SCORING_FACE_SENZA_SCORING_3||fase==FASE_ALL){
        // Fase 3: Score Faces senza scoring per evento
        rp.append(fase3ScoringFaceSenzaScoringPerEvento(TAG_THREAD_MSG));
      }
      // The FASE_ALL block above has already run. For FASE_ALL none of these branches matches, so
      // phases 5, 6 and 7 are never part of it.
      if (fase == FASE_SCORING_GLOBALE_5) {
         // Fase 5: scoring diretto sulle foto face
         rp.append(fase5ScoringDirettoSuFotoFace(TAG_THREAD_MSG));
      }
      else if (fase == FASE_SCORING_GLOBALE_7) {
          // Phase 7 uses the merge-aggressive variant, which picks a new target from a shrinking
          // queue each round, rather than the triangular fase7ScoringTargetSuTargetPerEvento.
          rp.append(fase7ScoringTargetSuTargetMergeAggressivo(TAG_THREAD_MSG));
      }
      else if (fase == FASE_SCORING_PF_N_FOTO_6) {
        rp.append(fase6ScoringDirettoSuFotoFaceNfoto(TAG_THREAD_MSG));
      }
      else if (fase == FASE_SCORING_PF_N_FOTO_6) {
         rp.append(fase6ScoringDirettoSuFotoFaceNfoto(TAG_THREAD_MSG));
     }

      timer.stop();
      DBAdapter.printDebug(debug, TAG_THREAD_MSG +
                           " *******DURATA TOTALE********: " +
                           timer.getDurataHourMin());
      StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
          "Concluso: DURATA TOTALE: " + timer.getDurataHourMin() +
          "\nRisultato: " + rp.getMsg());
      // The final message stays for 4 seconds before its tag is deleted.
      try {
        sleep(4000);
      }
      catch (Exception e) {}
      StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
      } finally {
      // Both flags are reset and the queue re-enabled at the end of the run, also when a phase
      // throws.
      threadEventoScoring = false;
      threadEventoScoringSTOP = false;

      // Riattivo la coda di scoring

      SmartFaceScoringQueue smartFaceScoringQueue = SmartFaceScoringQueue.
          getInstance(evento.getApFull());
      smartFaceScoringQueue.setStopScoring(false);
      }

    }

		/**
		 * Phase 2 merges targets across PuntoFoto in list order. Each main target, from the
		 * PuntoFoto already in hsPuntiFoto, is scored against the targets of the current PuntoFoto
		 * in state 1. A match merges that query target into the main one and removes it from the
		 * remaining comparisons. The first PuntoFoto processed is compared with its own targets,
		 * and each finished one joins the main set for those after it.
		 */
		private ResParm fase2RaggruppaScoringTarget(String TAG_THREAD_MSG) {

			boolean debug = false;
			StringBuffer errMsg = new StringBuffer();
			ResParm rp = new ResParm(true);

			TAG_THREAD_MSG = TAG_THREAD_MSG + " FASE 2";
			final int STEP_STATUS_MSG = 300;

			Timer timer = new Timer();
			timer.start();

			long lastidxFotoTarget = 0;
			// Defaults are 200 threads and 95 query rows per callable when the parameters are 0 or
			// negative.
			int maxNumberOfThread = getParm("MAX_NUMBER_OF_THREAD_SCORING_LVL_2").getNumeroInt();
			int NUM_QUERY_CALLABLE = getParm("NUM_QUERY_CALLABLE_LVL_2").getNumeroInt();
			if (maxNumberOfThread <= 0)
				maxNumberOfThread = 200;
			if (NUM_QUERY_CALLABLE <= 0)
				NUM_QUERY_CALLABLE = 95;

			ExecutorService pool = Executors.newFixedThreadPool(maxNumberOfThread);
			Vectumerator<Future<ResParm>> vecF = new Vectumerator<Future<ResParm>>();

			// Working folder passed to every callable; it is created when missing.
			String targetDir = getParm("PATHFOTO_FACE").getTesto() + getPathTmp();
			File targetDirFile = new File(targetDir);
			if (!targetDirFile.exists())
				targetDirFile.mkdirs();

			double confDetectLevel = evento.getDetectFaceConfidentThresold();
			// Sent unchanged as dis_type in each request. Phases 2, 3, 5, 6 and 7 all read this
			// same parameter.
			long dysType = getParm("ZOO_YUNET_SCORING_DYS_TYPE").getNumeroLong();

			PuntoFoto firstPuntoFoto = null;
			Vectumerator<FaceScore> vecFsTargetMain = DBAdapter.AB_EMPTY_VECTUMERATOR;
			HashSet<Long> hsPuntiFoto = new HashSet<Long>();
			FaceScore fs = new FaceScore(getApFull());
			int targetUniti = 0;

			Timer timerPf = new Timer();
			int i = 0;
			Vectumerator<PuntoFoto> vecPf = evento.getPuntiFoto(0, 0);
			int numPf = 0;
			int totPf = vecPf.getTotNumberOfRecords();
			String etaTot = ".......";
			while (vecPf.hasMoreElements()) {

				// STOP is checked per PuntoFoto here and per main target below. A stop in the
				// middle of a PuntoFoto puts it back to state 1, so the next run redoes it from
				// the saved position.
				if (threadEventoScoringSTOP)
					break;

				String etaPf = ".......";
				timerPf.start();

				PuntoFoto puntofoto = vecPf.nextElement();
				// stato -1: punto foto scartato
				if (puntofoto.getFlgStatoScoring() == -1L) {
					continue;
				}
				// stato 2: fase 2 gia' processata, il punto foto entra tra i target main
				if (puntofoto.getFlgStatoScoring() == 2L) {
					hsPuntiFoto.add(puntofoto.getId_puntoFoto());
					if (firstPuntoFoto == null)
						firstPuntoFoto = puntofoto;
					if (debug)
						System.out.println(TAG_THREAD_MSG +
								" PUNTO FOTO: " + puntofoto.getDescrizione() +
								" STATO_SCORING_FASE2 aggiungo a hs target main il puntofoto  "
								+ puntofoto.getDescrizione());
					continue;
				}
				// si processano solo i punti foto con fase 1 completata (stato 1)
				if (puntofoto.getFlgStatoScoring() != 1L) {
					// A PuntoFoto left in state 22 passes none of the tests above as one to
					// process, so later runs skip it until its state is changed.
					continue;
				}
				if (debug)
					System.out.println(TAG_THREAD_MSG
							+
							" PUNTO FOTO: " + puntofoto.getDescrizione()
							+ " STATO_SCORING_FASE1 puntofoto da processare  " + puntofoto.getDescrizione());
				// The very first PuntoFoto enters hsPuntiFoto before the main targets are loaded,
				// so it is compared with its own targets. The pair of a target with itself is
				// skipped by id below.
				if (firstPuntoFoto == null) {
					hsPuntiFoto.add(puntofoto.getId_puntoFoto());
					if (debug)
						System.out.println(TAG_THREAD_MSG
								+
								" PUNTO FOTO: " + puntofoto.getDescrizione()
								+ " STATO_SCORING_FASE1 aggiungo a hs target main il puntofoto iniziale  "
								+ puntofoto.getDescrizione() +
								" e vado avanti....");
				}
				// stato 22: punto foto in elaborazione nella fase 2
				puntofoto.setFlgStatoScoring(22L);
				// State 22 is saved before any scoring of this PuntoFoto starts.
				puntofoto.save();

				// Loaded again for every PuntoFoto, because hsPuntiFoto grows as PuntoFoto finish.
				vecFsTargetMain = fs.findTargetByPuntiFoto(hsPuntiFoto);
				if (debug)
					System.out.println(TAG_THREAD_MSG +
							" PUNTO FOTO: " + puntofoto.getDescrizione() +
							" vecFsTargetMain len:  " + vecFsTargetMain.getTotNumberOfRecords());

				int totFsTargetMain = vecFsTargetMain.getTotNumberOfRecords();

				JsonArray jsonQuery = new JsonArray();

				StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
						" pf: " + puntofoto.getDescrizione() +
								" query target scoring .... current pf:" + etaPf + " TOTALE: " + etaTot);
				Vectumerator<FaceScore> vecFsQuery = fs.findTargetByPuntofoto(puntofoto.getId_puntoFoto());
				int totFsQuery = vecFsQuery.getTotNumberOfRecords();
				// Faccio una copia delle query in una mappa indicizzata per id foto face
				int j = 0;

				// Query rows keyed by face id, kept in load order. Merged faces are removed by
				// key, so the main targets that follow no longer score them.
				LinkedHashMap<Long, JsonObject> lhpFsQuery = new LinkedHashMap<Long, JsonObject>();
				while (vecFsQuery.hasMoreElements() && !threadEventoScoringSTOP) {
					FaceScore fsQuery = vecFsQuery.nextElement();
					if ((j % STEP_STATUS_MSG) == 0) {
						StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
								"max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE +
										" pf: " + puntofoto.getDescrizione() +
										" hspf target size:" + hsPuntiFoto.size() +
										" target uniti:  " + targetUniti +
										" main " + i + "/" + totFsTargetMain +
										" scoring target n. " + j + "/" + totFsQuery +
										" preparazione hash table query invio per scoring ..... PF:" + etaPf
										+ " TOTALE: " + etaTot);
					}

					JsonObject jsonQueryRow = new JsonObject();
					jsonQueryRow.addProperty("id", fsQuery.getId_fotoFace());
					jsonQueryRow.addProperty("path", fsQuery.getFotoFace().getFacePath());
					jsonQueryRow.addProperty("md5", fsQuery.getFotoFace().getMd5());
					jsonQueryRow.addProperty("type", "face");
					lhpFsQuery.put(fsQuery.getId_fotoFace(), jsonQueryRow);
					j++;
				}

				int aggiustaEtaTarget = 0;
				i = 0;

				// SET PER CONTENERE TUTTE LE FACE TROVATE PER IL PUNTOFOTO CORRENTE
				HashSet<FaceScore> hsFaceScoreTrovati = new HashSet<FaceScore>();

				// ripresa dall'ultimo target elaborato per lo stesso punto foto
				if (evento.getCurrentPuntofoto2() == puntofoto.getId_puntoFoto() &&
						evento.getCurrentFaceTarget2() > 0 &&
						evento.getCurrentFaceTarget2() > i) {
					// Resume: when the saved position belongs to this PuntoFoto, the main-target
					// cursor jumps there and the ETA leaves out the skipped part. With 40 of 100
					// saved, i starts at 40 and the ETA is computed over the remaining 60.
					vecFsTargetMain.setIndex((int) evento.getCurrentFaceTarget2());
					i = (int) evento.getCurrentFaceTarget2();
					aggiustaEtaTarget = (int) evento.getCurrentFaceTarget2();
				}

				lastidxFotoTarget = i;
				while (vecFsTargetMain.hasMoreElements()) {

					if (threadEventoScoringSTOP)
						break;

					StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
							"max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE +
									" pf: " + puntofoto.getDescrizione() +
									" hspf target size:" + hsPuntiFoto.size() +
									" target uniti: " + targetUniti +
									" main " + i + "/" + totFsTargetMain +
									" current pf:" + etaPf
									+ " TOTALE: " + etaTot
									+ " "
									+ DBAdapter.getTimestamp());
					FaceScore fsTargetMain = vecFsTargetMain.nextElement();

					JsonObject jsonData = new JsonObject();
					JsonObject jsonTarget = new JsonObject();
					jsonTarget.addProperty("path", fsTargetMain.getFotoFace().getFacePath());
					jsonTarget.addProperty("md5", fsTargetMain.getFotoFace().getMd5());
					String targetType = "face";

					jsonTarget.addProperty("type", targetType);

					jsonData.addProperty("dis_type", dysType);
					jsonData.addProperty("conf_threshold", confDetectLevel);
					jsonData.add("target", jsonTarget);

					// Recounted for each main target, because merges shrink lhpFsQuery.
					totFsQuery = lhpFsQuery.size();
					j = 0;
					jsonQuery = new JsonArray();
					// the futures of this target only
					vecF = new Vectumerator<Future<ResParm>>();
					// ----------------------------------------------------------------------------
					LinkedHashMap<Long, JsonObject> lhpFsQueryCopy = new LinkedHashMap<Long, JsonObject>(lhpFsQuery);
					// ----------------------------------------------------------------------------
					for (JsonObject jsonQueryRow : lhpFsQueryCopy.values()) {

						// The main target is not scored against itself, but j still advances for
						// its row.
						if (jsonQueryRow.get("id").getAsLong() != fsTargetMain.getId_fotoFace()) {

							if ((j % STEP_STATUS_MSG) == 0) {
								StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
										"max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE +
												" pf: " + puntofoto.getDescrizione() +
												" hspf target size:" + hsPuntiFoto.size() +
												" target uniti: " + targetUniti +
												" main " + i + "/" + totFsTargetMain +
												" scoring target n.  " + j + "/" + totFsQuery +
												" preparazione invio per scoring tramite hashmap .... current pf:"
												+ etaPf + " TOTALE: " + etaTot);
							}

							// A batch is sent before adding the row whose position is a positive
							// multiple of NUM_QUERY_CALLABLE. With 95, rows 0 to 94 form the first
							// callable, and any rows left at the end are sent after the loop.
							if ((j > 0) && (j % NUM_QUERY_CALLABLE) == 0) {
								String threadMsg = "max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE +
										" pf: " + puntofoto.getDescrizione() +
										" hspf target size:" + hsPuntiFoto.size() +
										" target uniti: " + targetUniti +
										" main " + i + "/" + totFsTargetMain +
										" scoring target n.  " + j + "/" + totFsQuery +
										" preparazione invio per scoring tramite hashmap .... current pf:" + etaPf
										+ " TOTALE: " + etaTot;
								// deepCopy gives each callable its own request object. jsonQuery
								// is then replaced, not cleared, so arrays already handed to a
								// callable are not touched again.
								JsonObject jsonDataCallable = jsonData.deepCopy();
								jsonDataCallable.add("query", jsonQuery);
								ScoringFaceCallableGson ifc = new ScoringFaceCallableGson(
										evento,
										jsonDataCallable,
										targetDir,
										true);

								vecF.add(pool.submit(ifc));

								// ---------------------------------- chiudo json
								jsonQuery = new JsonArray();
							}

							jsonQuery.add(jsonQueryRow);

						}
						j++;
					}

					if (jsonQuery.size() > 0) {

						String threadMsg = "max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE +
								" pf: " + puntofoto.getDescrizione() +
								" hspf target size:" + hsPuntiFoto.size() +
								" target uniti: " + targetUniti +
								" main " + i + "/" + totFsTargetMain +
								" scoring target n.  " + j + "/" + totFsQuery +
								" preparazione invio per scoring tramite hashmap .... current pf:" + etaPf + " TOTALE: "
								+ etaTot;
						JsonObject jsonDataCallable = jsonData.deepCopy();
						jsonDataCallable.add("query", jsonQuery);
						ScoringFaceCallableGson ifc = new ScoringFaceCallableGson(
								evento,
								jsonDataCallable,
								targetDir,
								true);
						vecF.add(pool.submit(ifc));
					}
					// Raccolgo i risultati delle future e unisco al target main le face trovate
					// ----------------------------------------------------------------------------

					try {
						// vecF holds the futures of this target only.
						for (int fidx = 0; fidx < vecF.getTotNumberOfRecords(); fidx++) {
							Future<ResParm> currentFuture = vecF.nextElement();
							// get() blocks, in submission order. A failed callable only adds to
							// errMsg, while a successful one returns the set of matching FaceScore
							// rows as its return object.
							rp = currentFuture.get();
							if ((j % STEP_STATUS_MSG) == 0) {
								StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
										"max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE +
												" pf: " + puntofoto.getDescrizione() +
												" hspf target size:" + hsPuntiFoto.size() +
												" target uniti: " + targetUniti +
												" main " + i + "/" + totFsTargetMain +
												" scoring target n.  " + j + "/" + totFsQuery +
												" future " + fidx + "/"
												+ vecF.getTotNumberOfRecords() +
												" .... current pf:" + etaPf
												+ " TOTALE: " + etaTot);
							}
							// ----------------------------- gestione del resParm
							if (rp.getStatus() == false) {
								errMsg.append(rp.getErrMsg() + "\n");
							} else {
								HashSet<FaceScore> hsFs = (HashSet<FaceScore>) rp.getReturnObj();
								if (hsFs == null)
									continue;

								for (FaceScore fsTargetSul2 : hsFs) {
									if (debug)
										System.out.println(
												"********************************  fase2RaggruppaScoringTarget: FS UNITI.... LI TOLGO DA HASHMAP: CURRENT LSH SIZE: "
														+ lhpFsQuery.size());
									// Each match is merged into the main target through its second
									// face id. rp now holds the merge result rather than the
									// future's.
									rp = fs.unisciTarget(fsTargetMain.getId_fotoFace(), fsTargetSul2.getId_fotoFace2());
									targetUniti = targetUniti + 1;
									lhpFsQuery.remove(fsTargetSul2.getId_fotoFace2());
									if (debug)
										System.out.println(
												"********************************  fase2RaggruppaScoringTarget: FS UNITI.... NUOVA LSH SIZE: "
														+ lhpFsQuery.size());
								}
								hsFaceScoreTrovati.addAll(hsFs);
							}

						}
					} catch (Exception e) {
						// An exception while waiting abandons the remaining results of this main
						// target only, and the loop goes on with the next main target.
						e.printStackTrace();
						rp.setStatus(false);
						rp.setMsg("Eccezione vecfuture: " + e.getMessage());
					}
					i++;
					// lastidxFotoTarget counts the main targets fully handled for this PuntoFoto,
					// including any skipped by a resume.
					lastidxFotoTarget = i;
					etaPf = timerPf.getEta(totFsTargetMain - aggiustaEtaTarget, i - aggiustaEtaTarget);
					// ----------------------------------------------------------------------------

				}

				// se interrotto il punto foto torna allo stato 1, altrimenti passa allo stato 2
				if (threadEventoScoringSTOP)
					puntofoto.setFlgStatoScoring(1L);
				else
					puntofoto.setFlgStatoScoring(2L);
				puntofoto.save();

				// The stored position is one less than the count handled. After a stop with 40
				// handled, 39 is saved, and the next run restarts at position 39, which scores the
				// 40th main target once more.
				evento.setCurrentFaceTarget2(lastidxFotoTarget - 1);
				evento.setCurrentPuntofoto2(puntofoto.getId_puntoFoto());
				// save() persists the resume fields together with the rest of the bean.
				evento.save();

				if (firstPuntoFoto == null) {
					firstPuntoFoto = puntofoto;
				} else {
					hsPuntiFoto.add(puntofoto.getId_puntoFoto());
				}

				timerPf.stop();
				numPf++;
				etaTot = timer.getEta(totPf, numPf);
			}

			// ---------------------------------------------------------------------------------
			// CHIUSURA E RITORNO
			// ---------------------------------------------------------------------------------
			pool.shutdown();

			// Pulisco SaveScoreProcessor

			SaveScoreProcessor ssProcessor = SaveScoreProcessor.getInstance(getApFull(), 10);

			// The shared SaveScoreProcessor is shut down at the end of the phase, as phases 3, 5
			// and 6 also do.
			ssProcessor.shutdown();

			timer.stop();
			if (debug)
				System.out.println("********************************  fase2RaggruppaScoringTarget: FINE!!!: "
						+ timer.getDurata());

			StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
			Log.addAltro(
					getApFull(), "127.0.0.1", 1L,
					" fase2RaggruppaScoringTarget: FINE!!!" +
							" Targetuniti: " + targetUniti + "\n" + timer.getDurata());

			// rp is the value assigned last, from a future or a merge, not a summary of the phase.
			return rp;
		}

		/**
		 * Sequential scoring of each target face against the faces of the photos that follow it in
		 * the same PuntoFoto, for PuntoFoto not in state 1. For each target face without links, it
		 * reads up to 20 + numFotoNoScore photos starting from the target's file name, and stops
		 * once numFotoNoScore consecutive photos give no positive score. It clears
		 * threadEventoScoring itself at the end. Thread.start() executes run(), not this method.
		 */
		public void runPfxPf(){
			boolean debug = false;
			String TAG_THREAD_MSG = "EVENTO SCORING ID: "+evento.getId_evento();
			Timer timer = new Timer();
	    	timer.start();
			ResParm rp = new ResParm(true);
			Foto foto = new Foto(Evento.this.getApFull());
			FotoCR fCR = new FotoCR(Evento.this.getApFull());
			// Cerco solo le foto target
			fCR.setFlgWithFaces(1);
			fCR.setFlgFotoOrFace(0);
			FotoCR fCRquery = new FotoCR(Evento.this.getApFull());
			// Cerco solo le foto target
			fCRquery.setFlgWithFaces(1);
			fCRquery.setFlgFotoOrFace(0);
			FotoFace currentFaceTarget = new FotoFace(Evento.this.getApFull());
			FotoFaceCR fFcrTarget = new FotoFaceCR(Evento.this.getApFull());
			FotoFace currentFaceQuery = new FotoFace(Evento.this.getApFull());
			FotoFaceCR fFcrQuery = new FotoFaceCR(Evento.this.getApFull());
			FaceScore fs = new FaceScore(Evento.this.getApFull());
			boolean scoringDone = false;
			long fotoCount = 0;
			long faceCount = 0;
			long faceTrovataCount = 0;
			StringBuffer errMsg = new StringBuffer();
			String targetDir = Evento.this.getParm("PATHFOTO_FACE").getTesto()+Evento.this.getPathTmp();
			File targetDirFile = new File(targetDir);
			if (!targetDirFile.exists()) {
				targetDirFile.mkdirs();
			}
			
			int numFotoNoScore = (int) evento.getNumFotoNoScore();
    		
			Vectumerator<PuntoFoto> vecPf = evento.getPuntiFoto(0,0);	
			
			while (vecPf.hasMoreElements() && !threadEventoScoringSTOP) {
				PuntoFoto puntofoto = (PuntoFoto) vecPf.nextElement();
				// Skippo i punti foto già processati
				if (puntofoto.getFlgStatoScoring() == 1) continue;
	    		
	    		if (debug) System.out.println("THREADSCORING1: PUNTO FOTO:"+puntofoto.getDescrizione());
	    		fotoCount = 0;
	    		fCR.setId_puntoFoto(puntofoto.getId_puntoFoto());
	    		fCRquery.setId_puntoFoto(puntofoto.getId_puntoFoto());
				Vectumerator<Foto> vecFoto = foto.findByCR(fCR,0,0);			
			
				while (vecFoto.hasMoreElements() && !threadEventoScoringSTOP) {
					Foto currentFoto =(Foto) vecFoto.nextElement();
					fotoCount++;
		    		StatusMsg.updateMsgByTag(getApFull(),TAG_THREAD_MSG,"Punto foto "+puntofoto.getDescrizione()+" foto "+currentFoto.getFileName()+" foto "+fotoCount+"/"+vecFoto.getTotNumberOfRecords()+" face n. "+faceCount+" face trovate n. "+faceTrovataCount+" "+timer.getEta(vecFoto.getTotNumberOfRecords(), fotoCount));
		    		if (debug) System.out.println("THREADSCORING2: Punto foto ciclo currentfoto pf "+puntofoto.getDescrizione()+" target foto "+currentFoto.getFileName()+" n. foto target "+fotoCount+"/"+vecFoto.getTotNumberOfRecords()+" n. face "+faceCount+" face trovate n. "+faceTrovataCount+" "+timer.getEta(vecFoto.getTotNumberOfRecords(), fotoCount));
		    		Vectumerator<FotoFace> vecFotoFace = currentFoto.getFotoFaces();
		    		while (vecFotoFace.hasMoreElements()) {
		    			// Faces that already have links are skipped here as targets and, further
		    			// down, as queries.
		    			currentFaceTarget = (FotoFace) vecFotoFace.nextElement();
		    			// Skippo tutte le facce su cui ho già fatto scoring
		    			if (fs.hasFaceLegami(currentFaceTarget.getId_fotoFace())) continue;
		    			faceCount++;
		    			if (debug) System.out.println("THREADSCORING3: Punto foto ciclo currenttargetface pf "+puntofoto.getDescrizione()+" target foto "+currentFoto.getFileName()+" foto "+fotoCount+"/"+vecFoto.getTotNumberOfRecords()+" face n. "+faceCount+" face trovate n. "+faceTrovataCount+" "+timer.getEta(vecFoto.getTotNumberOfRecords(), fotoCount));

		    			fCRquery.setFileNameFrom(currentFoto.getFileName());
		    			if (numFotoNoScore == 0) {
			    			foto.findByCR(fCRquery,0,0);
			    			
			    			if (debug) System.out.println("THREADSCORING3.1: Punto foto ciclo currenttargetface pf "+puntofoto.getDescrizione()+" target ffoto "+currentFoto.getFileName()+" foto "+fotoCount+"/"+vecFoto.getTotNumberOfRecords()+" face n. "+faceCount+" face trovate n. "+faceTrovataCount+" "+timer.getEta(vecFoto.getTotNumberOfRecords(), fotoCount));
			    			continue;
		    			}
		    			if (debug) System.out.println("THREADSCORING3.2: Punto foto ciclo currenttargetface pf "+puntofoto.getDescrizione()+" foto "+currentFoto.getFileName()+" foto "+fotoCount+"/"+vecFoto.getTotNumberOfRecords()+" face n. "+faceCount+" face trovate n. "+faceTrovataCount+" "+timer.getEta(vecFoto.getTotNumberOfRecords(), fotoCount));
		    			// Page 1 of 20 + numFotoNoScore rows: with the default of 2, at most 22
		    			// photos are examined per target face.
		    			Vectumerator<Foto> vecFotoQuery = foto.findByCR(fCRquery,1,20+numFotoNoScore);
		    			long fotoSenzaFacciaTrovata = 0;
		    			// fotoSenzaFacciaTrovata goes back to 0 on each photo with a match, so the
		    			// window ends after numFotoNoScore misses in a row. With 2, the sequence
		    			// hit, miss, hit, miss, miss stops after the fifth photo.
		    			while (vecFotoQuery.hasMoreElements() && fotoSenzaFacciaTrovata < numFotoNoScore) {
		    				Foto currentFotoQuery =(Foto) vecFotoQuery.nextElement();
				    		StatusMsg.updateMsgByTag(getApFull(),TAG_THREAD_MSG,"Punto foto "+puntofoto.getDescrizione()+" target foto "+currentFoto.getFileName()+" query foto "+currentFotoQuery.getFileName()+" n. foto target "+fotoCount+"/"+vecFoto.getTotNumberOfRecords()+" n. face  "+faceCount+" n. face trovate "+faceTrovataCount+" "+timer.getEta(vecFoto.getTotNumberOfRecords(), fotoCount));		    				
			    			if (debug) System.out.println("THREADSCORING4: Punto foto ciclo \ncurrentFotoQuery"+currentFotoQuery.getFileName()+"\npf "+puntofoto.getDescrizione()+" target ffoto "+currentFoto.getFileName()+" foto "+fotoCount+"/"+vecFoto.getTotNumberOfRecords()+" face n. "+faceCount+" face trovate n. "+faceTrovataCount+" fotoSenzaFacciaTrovata:"+fotoSenzaFacciaTrovata+" "+timer.getEta(vecFoto.getTotNumberOfRecords(), fotoCount));

			    			// Ciclo su tutte le face della foto query per cercare lo scoring
			    			boolean facciaTrovata = false;
			    			Vectumerator<FotoFace> vecFotoFaceQuery = currentFotoQuery.getFotoFaces();
			    			// The first face of a query photo that gives a positive score ends the
			    			// search in that photo.
			    			while (vecFotoFaceQuery.hasMoreElements() && !facciaTrovata) {
			    				currentFaceQuery = (FotoFace) vecFotoFaceQuery.nextElement();

			    				// Eseguo scoring
			    				scoringDone = false;
			    				if (fs.hasFaceLegami(currentFaceQuery.getId_fotoFace())) continue;
					    		if (debug) System.out.println("THREADSCORING5: Punto foto ciclo currentFotoQuery + facescoring \ncurrentFaceTarget"+currentFaceTarget.getFileName()+" \ncurrentFaceQuery "+currentFaceQuery.getFileName()+"\npf "+puntofoto.getDescrizione()+" foto "+currentFoto.getFileName()+" target foto "+fotoCount+"/"+vecFoto.getTotNumberOfRecords()+" face n. "+faceCount+" face trovate n. "+faceTrovataCount+" fotoSenzaFacciaTrovata:"+fotoSenzaFacciaTrovata+" "+timer.getEta(vecFoto.getTotNumberOfRecords(), fotoCount));

			    				float scoring = currentFaceTarget.getFaceScoring(currentFaceQuery,true);
				    			if (debug) System.out.println("THREADSCORING6: Punto foto ciclo currentFotoQuery + FACESCORING FATTO \ncurrentFaceTarget"+currentFaceTarget.getFileName()+" \ncurrentFaceQuery "+currentFaceQuery.getFileName()+"\npf "+puntofoto.getDescrizione()+" target foto "+currentFoto.getFileName()+" foto "+fotoCount+"/"+vecFoto.getTotNumberOfRecords()+" face n. "+faceCount+" face trovate n. "+faceTrovataCount+" fotoSenzaFacciaTrovata:"+fotoSenzaFacciaTrovata+" "+timer.getEta(vecFoto.getTotNumberOfRecords(), fotoCount));

			    				if (scoring > 0) {
			    					facciaTrovata = true;
			    					scoringDone = true;
			    					faceTrovataCount++;
			    					if (debug) System.out.println("THREADSCORING7: Punto foto ciclo currentFotoQuery + FACESCORING TROVATO\ncurrentFaceTarget"+currentFaceTarget.getFileName()+" \ncurrentFaceQuery "+currentFaceQuery.getFileName()+"\n"+puntofoto.getDescrizione()+" target foto "+currentFoto.getFileName()+" foto "+fotoCount+"/"+vecFoto.getTotNumberOfRecords()+" face n. "+faceCount+" face trovate n. "+faceTrovataCount+" fotoSenzaFacciaTrovata:"+fotoSenzaFacciaTrovata+" "+timer.getEta(vecFoto.getTotNumberOfRecords(), fotoCount));
			    				}
			    			} // end while for facce query
			    			if (facciaTrovata) {
			    				fotoSenzaFacciaTrovata = 0;
			    			} else {
			    				fotoSenzaFacciaTrovata++;
			    			}
			    			
		    			} // end while for foto query
		    		} // end while for facce target
		    		// Metto foto come scored solo se ho eseguito uno score
		    		if (scoringDone) {
		    			foto.setFlgFaceScoringDone(1);
		    			foto.save();
		    		}
		    		
				} // end while for foto target
			} // end while for punti foto
			// The message tells a manual stop apart from a complete run. fotoCount refers to the
			// last PuntoFoto, because it is reset for each one, while the face counters cover the
			// whole run.
			if (threadEventoScoringSTOP) {
				rp.setMsg("Evento Scoring STOP MANUALE!.<br>Numero foto:"+fotoCount+" facce: "+faceCount+" facce trovate: "+faceTrovataCount+"<br> - Errori rilevati: "+errMsg.toString());
			} else {
				rp.setMsg("Evento Scoring completato.<br>Numero foto: "+fotoCount+" facce: "+faceCount+" facce trovate: "+faceTrovataCount+"<br> - Errori rilevati: "+errMsg.toString());
			}
			rp.setStatus(true);
			timer.stop();
    		System.out.println(TAG_THREAD_MSG+" DURATA: "+timer.getDurata()+" "+rp.getMsg());
 		   	StatusMsg.updateMsgByTag(getApFull(),TAG_THREAD_MSG,"Concluso: DURATA: "+timer.getDurata()+"\nRisultato: "+rp.getMsg());
 		   	try {
 		   		this.sleep(4000); // per dare il tempo al browser di scaricare l'ultimo messaggio.
 		   	} catch (Exception ex) {}
			StatusMsg.deleteMsgByTag(getApFull(),TAG_THREAD_MSG);
			threadEventoScoring = false;
		} // end runPfxPf
		
			

		/**
		 * Phase 1 runs one Scoring1PuntoFotoCallableOld per PuntoFoto in state 0, in parallel.
		 * Each PuntoFoto moves to state 11 when its callable is submitted, and to 1 when the
		 * result is collected, or back to 0 if a stop was requested.
		 */
		private ResParm fase1ScoringPuntifoto(String TAG_THREAD_MSG){
			boolean debug = true;
			Timer timer = new Timer();
	    	timer.start();
			ResParm rp = new ResParm(true);
			long fotoCount = 0;
			long faceCount = 0;
			long faceTrovataCount = 0;
			
			StringBuffer errMsg = new StringBuffer();
			String targetDir = Evento.this.getParm("PATHFOTO_FACE").getTesto()+Evento.this.getPathTmp();
			File targetDirFile = new File(targetDir);
			if (!targetDirFile.exists()) {
				targetDirFile.mkdirs();
			}
			FaceScore fs = new FaceScore(Evento.this.getApFull());
			
			Vectumerator<PuntoFoto> vecPf = evento.getPuntiFoto(0,0);	
			// Verifico il numero di thread max da utilizzare per il pool
			int maxNumberOfThreadPf = Evento.this.getParm("MAX_NUMBER_OF_THREAD_PF_SCORING_LVL_1").getNumeroInt();
			// With the parameter at 0, the pool gets one thread per PuntoFoto of the event. For
			// example, 12 PuntoFoto give 12 threads, and an event with none gets the minimum of 1.
			if (maxNumberOfThreadPf < 1) maxNumberOfThreadPf = vecPf.getTotNumberOfRecords();
			// Il pool richiede almeno un thread
			if (maxNumberOfThreadPf < 1) maxNumberOfThreadPf = 1;
			ExecutorService pool = Executors.newFixedThreadPool(maxNumberOfThreadPf);
			
			Vectumerator<Future<ResParm>> vecF = new Vectumerator<Future<ResParm>>();
			while (vecPf.hasMoreElements() && !threadEventoScoringSTOP) {
				PuntoFoto puntofoto = (PuntoFoto) vecPf.nextElement();
				// Skippo i punti foto già processati
				if (puntofoto.getFlgStatoScoring() != 0) continue;
				if (debug) DBAdapter.printDebug(TAG_THREAD_MSG+" PF:"+puntofoto.getDescrizione()+" evento id: "+evento.getId_evento());
				fotoCount = 0;
				// creo un esecutor per ogni pf
		    	Scoring1PuntoFotoCallableOld ifc = new Scoring1PuntoFotoCallableOld(evento,puntofoto,TAG_THREAD_MSG+" pf: "+puntofoto.getId_puntoFoto());
		    	// The callable is submitted before state 11 is saved, so it may already be running
		    	// when that state is written.
		    	vecF.add(pool.submit(ifc));
		    	// flag inizio fase scoring
		    	puntofoto.setFlgStatoScoring(11);
				puntofoto.save();
			}
			
	 		// Recupero i Future dal vecF e controllo lo stato
			try {
			   	for (int j=0;j<vecF.getTotNumberOfRecords();j++) {
					Future<ResParm> currentFuture = (Future<ResParm>) vecF.nextElement();
					// Each result carries its PuntoFoto as return object, and that object is the
					// one whose state is set and saved here. An exception while waiting ends the
					// collection, which leaves the PuntoFoto not yet collected in state 11.
					rp = (ResParm) currentFuture.get();
					// Accumulo errori
					if (!rp.getStatus()) {
						errMsg.append(rp.getErrMsg()+"\n");
					}
	 			   	DBAdapter.printDebug(currentFuture.get().getMsg()+" ended");
	 			   	StatusMsg.updateMsgByTag(getApFull(),TAG_THREAD_MSG,"max thread: "+maxNumberOfThreadPf+" reading future..... "+(j+1)+"/"+(vecF.getTotNumberOfRecords()+1));
	 			   	PuntoFoto pfFinito = (PuntoFoto) currentFuture.get().getReturnObj();
	 			   	if (!threadEventoScoringSTOP) {
		 			   	// flag fine fase scoring
		 			   	pfFinito.setFlgStatoScoring(1);
	 			   	} else {
		 			   	pfFinito.setFlgStatoScoring(0);
	 			   	}
	 				pfFinito.save();
	 			} // end for
			} catch (Exception e) {
				e.printStackTrace();
				rp.setStatus(false);
				rp.setMsg("Eccezione vecfuture: "+e.getMessage());
			}
		   	
			// Ricerco il totale delle face score generate
			if (rp.getStatus()) {
				// Only when rp still reports success after collection is the total of face scores
				// for the event read and put into the message. The photo and face counters are not
				// incremented in this phase, so they report 0.
				faceTrovataCount = fs.getTotoFaceScoreByEvento(evento.getId_evento());
				if (threadEventoScoringSTOP) {
					rp.setMsg("Evento Scoring STOP MANUALE!.<br>Numero foto:"+fotoCount+" facce: "+faceCount+" facce trovate: "+faceTrovataCount+"<br> - Errori rilevati: "+errMsg.toString());
				} else {
					rp.setMsg("Evento Scoring completato.<br>Numero foto: "+fotoCount+" facce: "+faceCount+" facce trovate: "+faceTrovataCount+"<br> - Errori rilevati: "+errMsg.toString());
				}
				rp.setStatus(true);
			}
			// Mando in shutdown il thread container
			pool.shutdown();

			timer.stop();
    		DBAdapter.printDebug(true,TAG_THREAD_MSG+" DURATA: "+timer.getDurata()+" "+rp.getMsg());
 		   	StatusMsg.updateMsgByTag(getApFull(),TAG_THREAD_MSG,"Concluso fase 1: DURATA: "+timer.getDurata()+"\nRisultato: "+rp.getMsg());
 		   	try {
 		   		Thread.sleep(3000); // per dare il tempo al browser di scaricare l'ultimo messaggio.
 		   	} catch (Exception ex) {}
			StatusMsg.deleteMsgByTag(getApFull(),TAG_THREAD_MSG);
			Log.addAltro(getApFull(), "127.0.0.1", 1, " fase1ScoringPuntifoto: FINE!!! :\n"+timer.getDurata()+"\nRisultato: "+rp.getMsg());

			return rp;
		} // end fase1ScoringPuntifoto

		@Deprecated
		private  ResParm fase5ScoringDirettoSuFotoFace(String TAG_THREAD_MSG)
		{
			boolean debug=false;
			
			ResParm rp = new ResParm(true);
			
			
			TAG_THREAD_MSG+=" GLOBALE 5";
			int STEP_STATUS_MSG=100;
			
			Timer timer = new Timer();
			timer.start();
			
			
			String targetDir=Evento.this.getParm("PATHFOTO_FACE").getTesto()+Evento.this.getPathTmp();
			File targetDirFile=new File(targetDir);
			if(!targetDirFile.exists())targetDirFile.mkdirs();

			double confDetectLevel=evento.getDetectFaceConfidentThresold();
			long dysType = Evento.this.getParm("ZOO_YUNET_SCORING_DYS_TYPE").getNumeroLong();
			
			FaceRecognitionApi frApi = new FaceRecognitionApi(Evento.this.getApFull());
			FaceScore fs = new FaceScore(Evento.this.getApFull());
			
			int totScores=0;
			//devo prendere l'elenco di tutte le fotoface 
			
			int j=0;
			FotoFace ff = new FotoFace(Evento.this.getApFull());
			
			//una sola riga, serve solo per il numero totale di record
			Vectumerator<FotoFace> vecFf = ff.findByEvento(evento.getId_evento(),1,1);
			// Both maps are sized from the total count returned by the one-row probe above.
			LinkedHashMap<Long,FotoFace> lhpFfTarget = new LinkedHashMap<>(vecFf.getTotNumberOfRecords());
			LinkedHashMap<Long,JSONObject> lhpFfQuery = new LinkedHashMap<>(vecFf.getTotNumberOfRecords());
			
			Timer timerHt = new Timer();
			timerHt.start();

			int pageRows=20000;
			int pagenumber=1;
			StatusMsg.updateMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG, " query page "+pagenumber+" foto-face in corso  ....." );
			// Pages are requested until one comes back empty.
			while((vecFf=ff.findByEvento(evento.getId_evento(),pagenumber,pageRows)).hasMoreElements()) {
				int totFf = vecFf.getTotNumberOfRecords();
				while(vecFf.hasMoreElements() && !threadEventoScoringSTOP)
				{
					j++;
					FotoFace rowFf = vecFf.nextElement();
					if(j%STEP_STATUS_MSG==0)StatusMsg.updateMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG, " preparazione hash table target e query "+j+"/"+totFf+" ....."+timerHt.getEta(totFf, j));					
					lhpFfTarget.put(rowFf.getId_fotoFace(),rowFf);
					JSONObject jsonQueryRow = new JSONObject();
					jsonQueryRow.put("id", rowFf.getFacePath() );
					jsonQueryRow.put("path", rowFf.getFacePath()  );
					jsonQueryRow.put("md5", rowFf.getMd5() );
					jsonQueryRow.put("type", "face" );
					lhpFfQuery.put(rowFf.getId_fotoFace(),jsonQueryRow);

				}
				pagenumber++;
				StatusMsg.updateMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG, " query page "+pagenumber+" foto-face in corso  ....." );

			
			}
			timerHt.stop();
			
			JSONArray jsonQuery = new JSONArray();
			boolean nuovoJsonQuery=true;
			
			int i=0;
			
			int totFftarget=lhpFfTarget.size();
			// Iterating over a copy of the values lets the loop remove matched faces from
			// lhpFfTarget without a ConcurrentModificationException.
			for(FotoFace ffTarget:new ArrayList<>(lhpFfTarget.values()))  	
			{
				if(threadEventoScoringSTOP)break;
				
				i++;
				
				//saltato se gia' rimosso perche' trovato come coppia di un target precedente
				if(!lhpFfTarget.containsKey(ffTarget.getId_fotoFace()))continue;
				
				//rimuovo il target in modo che sia escluso da quelli su cui si cercano scores
				lhpFfQuery.remove(ffTarget.getId_fotoFace());
				
				JSONObject jsonData = new JSONObject();
				JSONObject jsonTarget = new JSONObject();
				jsonTarget.put("path", ffTarget.getFacePath());
				jsonTarget.put("md5", ffTarget.getMd5());
				String targetType;
				jsonTarget.put("type", targetType="face");
				jsonData.put("dis_type", dysType);
				jsonData.put("conf_threshold", confDetectLevel);
				jsonData.put("target", jsonTarget);
				
				// The query array is rebuilt only when nuovoJsonQuery is set, that is before the
				// first target and after a call that returned matches. Otherwise the previous
				// array is sent again.
				if( nuovoJsonQuery ) 
				{
					jsonQuery = new JSONArray();
					int totFfQuery=lhpFfQuery.size();
					j=0;
					for(JSONObject jsonQueryRow : lhpFfQuery.values())
					{
						j++;
						if(j%STEP_STATUS_MSG==0)StatusMsg.updateMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG, " scores trovati: "+totScores+" preparazione tramite hashmap del json query per scoring "+j+"/"+totFfQuery+" ...."+timer.getEta(totFfQuery, j)+" totale: "+timer.getEta(totFftarget, i));
						jsonQuery.put(jsonQueryRow);						
					}	
					nuovoJsonQuery=false;
				}
				
				jsonData.put("query", jsonQuery);

				if(threadEventoScoringSTOP)break;
				
				String jsonDataFileName=targetDir+"jsonDataScoring_"+DBAdapter.getTimeNameForFileUpload() + ".json";
				String jsonResFileName=targetDir+"jsonDataScoring_"+DBAdapter.getTimeNameForFileUpload() + "_res.json";
				
				jsonData.put("debug", "fase5ScoringDirettoSuFotoFace");
				// The request is written to jsonDataFileName, and __scoring receives both the
				// request and the result file names. The scores are then read from the result
				// object it returns.
				FileWr fw = new FileWr(jsonDataFileName,false);
				
				
				try {
					fw.writeLine(jsonData.toString(4));
					fw.closeFile();

					StatusMsg.updateMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG, " scores trovati: "+totScores+" tot query face "+jsonQuery.length()+" della foto "+ffTarget.getFoto().getFileName()+" chiamata API "+i+"/"+totFftarget+" .... totale: "+timer.getEta(totFftarget, i));
					FaceRecognitionApiResult frar= frApi.__scoring(jsonDataFileName,jsonResFileName);
					
					if(frar.isOk())
					{
						if(debug)System.out.println("********************************  fase5ScoringDirettoSuFotoFace: json reponse: ");
						
						
						StatusMsg.updateMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG, " scores trovati: "+totScores+" tot query face "+jsonQuery.length()+" della foto "+ffTarget.getFoto().getFileName()+" elaborazione scoring "+i+"/"+totFftarget+" .... totale: "+timer.getEta(totFftarget, i));
						
						rp = fs.elaboraScoringResult(new JSONObject(frar.getResult().toString()),evento,true);	
						if(rp.getStatus())
						{
							HashSet<FaceScore> hsFs = (HashSet<FaceScore>)rp.getReturnObj();
							for(FaceScore fsTargetSul2:hsFs)
							{
								totScores++;
								if(debug)System.out.println("********************************  fase5ScoringDirettoSuFotoFace: RITORNO DA API.... LI TOLGO DA HASHMAP: CURRENT LSHTARGET SIZE: "+lhpFfTarget.size()+" CURRENT LHPFQUERY SIZE: "+lhpFfQuery.size());
								lhpFfTarget.remove(fsTargetSul2.getId_fotoFace2()); //quelli trovati vanno rimossi da target
								lhpFfQuery.remove(fsTargetSul2.getId_fotoFace2()); //quelli trovati vanno rimossi dalla query
								
								StatusMsg.updateMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG, " scores trovati: "+totScores+" tot query face "+jsonQuery.length()+" della foto "+ffTarget.getFoto().getFileName()+" PULIZIA LHPF CON SCORING TROVATO "+i+"/"+totFftarget+" .... totale: "+timer.getEta(totFftarget, i));
								
								
								if(debug)System.out.println("********************************  fase5ScoringDirettoSuFotoFace: RITORNO DA API.... LI TOLGO DA HASHMAP: NUOVA LSHTARGET SIZE: "+lhpFfTarget.size()+" NUOVA LHPFQUERY SIZE: "+lhpFfQuery.size());								
								//la query e' cambiata: va ricostruita per il prossimo target
								nuovoJsonQuery=true;
								
							}
							
						}
						

					}
				}
				catch (Exception e) {
					// A failure on one target is logged, and the loop goes on with the next
					// target.
					if(debug)System.out.println("********************************  fase5ScoringDirettoSuFotoFace: ex: "+e.getMessage());
					e.printStackTrace();
					Evento.this.handleDebug(e);
				} 
				

				
			}
			
			SaveScoreProcessor ssProcessor =SaveScoreProcessor.getInstance( Evento.this.getApFull(), 10);
			ssProcessor.shutdown();

			timer.stop();
			
			if(debug)System.out.println("********************************  fase5ScoringDirettoSuFotoFace: FINE!!!: "+timer.getDurata());
			
			StatusMsg.deleteMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG);
			return rp;
			
		}

		
		/**
		 * Phase 6 works within each PuntoFoto. Every target is compared with the targets that
		 * findTargetByPuntofotoNFace returns for its file name and the value 3, with one
		 * synchronous API call per target, and each match is merged into that target. PuntoFoto
		 * scoring states are not checked, and nothing is removed from later comparisons.
		 */
		private  ResParm fase6ScoringDirettoSuFotoFaceNfoto(String TAG_THREAD_MSG)
		{
			boolean debug=false;

			ResParm rp = new ResParm(true);
			long nFotoDopo=3;

			TAG_THREAD_MSG+=" G6 >3 foto";
			int STEP_STATUS_MSG=100;

			Timer timer = new Timer();
			timer.start();

			evento.getScoreThresold();
			String targetDir=Evento.this.getParm("PATHFOTO_FACE").getTesto()+Evento.this.getPathTmp();
			File targetDirFile=new File(targetDir);
			if(!targetDirFile.exists())targetDirFile.mkdirs();

			double confDetectLevel=evento.getDetectFaceConfidentThresold();
			long dysType = Evento.this.getParm("ZOO_YUNET_SCORING_DYS_TYPE").getNumeroLong();


			FaceRecognitionApi frApi = new FaceRecognitionApi(Evento.this.getApFull());
            FaceScore fs = new FaceScore(Evento.this.getApFull());

			int totTargetUniti=0;
			
			int iPf=0;
			int iFacesTarget=0;
			Vectumerator<PuntoFoto> vecPf=evento.getPuntiFoto(0,0);
			
			Timer timerPf = new Timer();
			int numPf=0;
			
			numPf=vecPf.getTotNumberOfRecords();

			while(vecPf.hasMoreElements() && !threadEventoScoringSTOP)
			{
				iPf++;
				timerPf.start();
				PuntoFoto puntofoto = vecPf.nextElement();
				iFacesTarget=0;
				
				StatusMsg.updateMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG, "punto foto:"+puntofoto.getId_puntoFoto()+" ("+iPf+"/"+vecPf.getTotNumberOfRecords()+") target uniti: "+totTargetUniti+" QUERY TARGET PUNTOFOTO ...... "+" totale: "+timer.getEta(vecPf.getTotNumberOfRecords(), iPf));

				Vectumerator<FaceScore> vecFsTarget = fs.findTargetByPuntofoto(puntofoto.getId_puntoFoto());
				while(vecFsTarget.hasMoreElements() && !threadEventoScoringSTOP)
				{
					iFacesTarget++;
					FaceScore fsTarget = vecFsTarget.nextElement();
					Vectumerator<FaceScore> vecFsQuery=fs.findTargetByPuntofotoNFace(puntofoto.getId_puntoFoto(),fsTarget.getFoto().getFileName(),3);
										
					JsonArray jsonQueryA = new JsonArray();
					
					int j=0;
					while(vecFsQuery.hasMoreElements() && !threadEventoScoringSTOP)
					{
						j++;
						FaceScore fsQuery = vecFsQuery.nextElement();

						JsonObject jsonQueryRow = new JsonObject();						

						jsonQueryRow.addProperty("path", fsQuery.getFotoFace().getFacePath()  );
						jsonQueryRow.addProperty("md5", fsQuery.getFotoFace().getMd5() );
						jsonQueryRow.addProperty("type", "face" );

						jsonQueryA.add(jsonQueryRow);		
						
						// Status is refreshed every 50 query rows.
						if(j%50==0)StatusMsg.updateMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG, "punto foto:"+puntofoto.getId_puntoFoto()+" ("+iPf+"/"+vecPf.getTotNumberOfRecords()+") target uniti: "+totTargetUniti+" QUERY TARGET PUNTOFOTO ...... "+j+"/"+ vecFsQuery.getTotNumberOfRecords()+" totale: "+timer.getEta(vecPf.getTotNumberOfRecords(), iPf));
					}
							

					JsonObject jsonData = new JsonObject();
					JsonObject jsonTarget = new JsonObject();
					jsonTarget.addProperty("path", fsTarget.getFotoFace().getFacePath());
					jsonTarget.addProperty("md5", fsTarget.getFotoFace().getMd5());
					String targetType;
					jsonTarget.addProperty("type", targetType="face");
					jsonData.addProperty("dis_type", dysType);
					jsonData.addProperty("conf_threshold", confDetectLevel);
					jsonData.add("target", jsonTarget);

					jsonData.add("query", jsonQueryA);

					if(threadEventoScoringSTOP)break;


					String jsonDataFileName=targetDir+"jsonDataScoring_"+DBAdapter.getTimeNameForFileUpload() + ".json";
					String jsonResFileName=targetDir+"jsonDataScoring_"+DBAdapter.getTimeNameForFileUpload() + "_res.json";

					jsonData.addProperty("debug", "fase6ScoringDirettoSuFotoFaceNfoto");
					FileWr fw = new FileWr(jsonDataFileName,false);


					try {
						// gsonToString serialises the Gson request before it is written to the
						// request file.
						fw.writeLine(DBAdapter.gsonToString(jsonData));
						fw.closeFile();

						StatusMsg.updateMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG, "punto foto:"+puntofoto.getId_puntoFoto()+" ("+iPf+"/"+vecPf.getTotNumberOfRecords()+") target uniti: "+totTargetUniti+" tot query face "+jsonQueryA.size()+" chiamata API "+iFacesTarget+"/"+vecFsTarget.getTotNumberOfRecords()+" .... current PF: "+timerPf.getEta(vecFsTarget.getTotNumberOfRecords(), iFacesTarget)+" totale: "+timer.getEta(vecPf.getTotNumberOfRecords(), iPf));
						FaceRecognitionApiResult frar= frApi.__scoring(jsonDataFileName,jsonResFileName);

						if(frar.isOk())
						{
							if(debug)System.out.println("********************************  fase6ScoringDirettoSuFotoFaceNfoto: json reponse: ");
							
							StatusMsg.updateMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG, "punto foto:"+puntofoto.getId_puntoFoto()+" ("+iPf+"/"+vecPf.getTotNumberOfRecords()+") target uniti: "+totTargetUniti+" tot query face "+jsonQueryA.size()+" ELABORO SCORING "+iFacesTarget+"/"+vecFsTarget.getTotNumberOfRecords()+" .... current PF: "+timerPf.getEta(vecFsTarget.getTotNumberOfRecords(), iFacesTarget)+" totale: "+timer.getEta(vecPf.getTotNumberOfRecords(), iPf));

							rp = fs.elaboraScoringResultGson(frar.getJsonObjectResult(),evento,true);	
							
							if(rp.getStatus())
							{
								HashSet<FaceScore> hsFs = (HashSet<FaceScore>)rp.getReturnObj();
								for(FaceScore fsTargetSul2:hsFs)
								{
									totTargetUniti++;
									// Each match is merged into the current target, and rp keeps
									// the result of the last merge.
									rp=fs.unisciTarget(fsTarget.getId_fotoFace(),fsTargetSul2.getId_fotoFace2());
									if(debug)System.out.println("********************************  fase6ScoringDirettoSuFotoFaceNfoto: RITORNO DA API....faccio l'unione dei target...");
									
								}
							}

						}
					}
					catch (Exception e) {
						if(debug)System.out.println("********************************  fase6ScoringDirettoSuFotoFaceNfoto: ex: "+e.getMessage());
						e.printStackTrace();
						Evento.this.handleDebug(e);
					} 
				}

			}
			
			SaveScoreProcessor ssProcessor =SaveScoreProcessor.getInstance( Evento.this.getApFull(), 10);
			ssProcessor.shutdown();



			timer.stop();

			if(debug)System.out.println("********************************  fase6ScoringDirettoSuFotoFaceNfoto: FINE!!!: "+timer.getDurata());

			StatusMsg.deleteMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG);
			return rp;

		}

		/**
		 * Phase 3 assigns faces that have no score yet. All event targets are loaded once as query
		 * rows. Each unscored face is then sent as target against all of them in batches, and the
		 * highest positive score found is saved with its two face ids swapped.
		 */
		private ResParm fase3ScoringFaceSenzaScoringPerEvento(String TAG_THREAD_MSG) {
			boolean debug = false;
			StringBuffer errMsg = new StringBuffer();
			ResParm rp = new ResParm(true);
			int STEP_STATUS_MSG = 20;
			Timer timer = new Timer();
			timer.start();
			int maxNumberOfThread = Evento.this.getParm("MAX_NUMBER_OF_THREAD_SCORING_LVL_2").getNumeroInt();
			int NUM_QUERY_CALLABLE = Evento.this.getParm("NUM_QUERY_CALLABLE_LVL_2").getNumeroInt();
			if (maxNumberOfThread <= 0) maxNumberOfThread = 200;
			if (NUM_QUERY_CALLABLE <= 0) NUM_QUERY_CALLABLE = 95;
			
			ExecutorService pool = Executors.newFixedThreadPool(maxNumberOfThread);
			Vectumerator<Future<ResParm>> vecF = new Vectumerator<Future<ResParm>>() ;
			String targetDir = Evento.this.getParm("PATHFOTO_FACE").getTesto() + Evento.this.getPathTmp();
			File targetDirFile = new File(targetDir);
			if (!targetDirFile.exists()) targetDirFile.mkdirs();
			
			double confDetectLevel = evento.getDetectFaceConfidentThresold();
			long dysType = Evento.this.getParm("ZOO_YUNET_SCORING_DYS_TYPE").getNumeroLong();

			int idxQuery = 0;
			int faceOrfanoAssegnato = 0;

			// Query rows of all targets of the event, keyed by face id. The map is filled once and
			// is not changed during this phase.
			LinkedHashMap<Long, JsonObject> lhpFsQuery = new LinkedHashMap<Long, JsonObject>();
			HashSet<FaceScore> hsFaceScoreTrovati = new HashSet<FaceScore>();
			FaceScore fs = new FaceScore(Evento.this.getApFull());
			StatusMsg.updateMsgByTag(Evento.this.getApFull(), TAG_THREAD_MSG, "QUERY TARGET X EVENTO......");
			Vectumerator<FaceScore> vecFsTarget = fs.findTargetByEvento(evento.getId_evento(), -1L);
			int i = 0;
			int startIndex = 0;
			if (startIndex < 0)
				startIndex = 0;
			else if (startIndex >= vecFsTarget.getTotNumberOfRecords())
				startIndex = vecFsTarget.getTotNumberOfRecords();
			vecFsTarget.setIndex(startIndex);
			while (vecFsTarget.hasMoreElements()) {
				if (Evento.threadEventoScoringSTOP) {	
					break;
				}			
				FaceScore currentFs = (FaceScore) vecFsTarget.nextElement();
				if (i % STEP_STATUS_MSG == 0)
					StatusMsg.updateMsgByTag(Evento.this.getApFull(), TAG_THREAD_MSG, "max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE
							+ " punto foto:" + currentFs.getFoto().getPuntoFoto().getDescrizione() + " (" + i + "/" + vecFsTarget.getTotNumberOfRecords() + ")"
							+ " CICLO PREPARAZIONE HASH TABLE TARGET E QUERY..... ETA preparazione: " + timer.getEta(vecFsTarget.getTotNumberOfRecords(), i));

				JsonObject jsonQueryRow = new JsonObject();
				jsonQueryRow.addProperty("id", currentFs.getId_fotoFace());
				jsonQueryRow.addProperty("path", currentFs.getFotoFace().getFacePath());
				jsonQueryRow.addProperty("md5", currentFs.getFotoFace().getMd5());
				jsonQueryRow.addProperty("type", "face");
				lhpFsQuery.put(currentFs.getId_fotoFace(), jsonQueryRow);
				i++;
			}

			i = 0;
			FotoFace ff = new FotoFace(Evento.this.getApFull());
			String etaTot = ".......";
			Vectumerator<FotoFace> vecFotoFace;
			// Ids of faces already handled in this call, used to skip them when the same page is
			// fetched again.
			HashSet<Long> hsFaceProcessate = new HashSet<Long>();
			int pageFf = 1;
			boolean pageConNuove;
			// Pages of 20 unscored faces are fetched again after each pass; faces already handled
			// are skipped, and a page holding only handled faces moves the fetch to the next page,
			// so the loop ends when the query returns none.
			while ((vecFotoFace = ff.findNoScoreByEvento(evento.getId_evento(), pageFf, 20)).hasMoreElements()) {
				pageConNuove = false;
				if (Evento.threadEventoScoringSTOP) {	
					break;
				}		
				while (vecFotoFace.hasMoreElements()) {
					if (Evento.threadEventoScoringSTOP) {
						break;
					}
					FotoFace currentFf = (FotoFace) vecFotoFace.nextElement();
					// Example: page 1 holds 20 faces and 15 of them get assigned. If those 15
					// leave the unscored query, the next fetch of page 1 returns the 5 leftovers,
					// skipped here, plus 15 new faces.
					if (!hsFaceProcessate.add(currentFf.getId_fotoFace())) {
						continue;
					}
					pageConNuove = true;
					// futures and scores of this face only
					vecF = new Vectumerator<Future<ResParm>>();
					hsFaceScoreTrovati.clear();
					JsonObject fsTargetMainJO = new JsonObject();
					fsTargetMainJO.addProperty("id", currentFf.getId_fotoFace());
					fsTargetMainJO.addProperty("path", currentFf.getFacePath());
					fsTargetMainJO.addProperty("md5", currentFf.getMd5());
					fsTargetMainJO.addProperty("type", "face");
					///CICLO TARGET
					if (Evento.threadEventoScoringSTOP) {
						break;
					}
					if (i % STEP_STATUS_MSG == 0) {
						StatusMsg.updateMsgByTag(Evento.this.getApFull(), TAG_THREAD_MSG, "max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE + " orfano assegnato:" + faceOrfanoAssegnato
								+ " target face n.  " + i + "/" + vecFotoFace.getTotNumberOfRecords() + " PRAPARAZIONE TARGET E QUERY PER INVIO.... ---> " + etaTot);
					}
					///INIZIO CICLO QUERY
					JsonObject jsonData = new JsonObject();
					jsonData.addProperty("dis_type", dysType);
					jsonData.addProperty("conf_threshold", confDetectLevel);
					jsonData.add("target", fsTargetMainJO);
					idxQuery = 0;
					JsonArray jsonQuery = new JsonArray();
					for (JsonObject jsonQueryRow : lhpFsQuery.values()) {
						if (Evento.threadEventoScoringSTOP) {
							break;
						}
						if (idxQuery % STEP_STATUS_MSG == 0) {
							StatusMsg.updateMsgByTag(Evento.this.getApFull(), TAG_THREAD_MSG, "max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE + " orfano assegnato: "
									+ faceOrfanoAssegnato + " target face n.  " + i + "/" + vecFotoFace.getTotNumberOfRecords() + " CICLO PREPARAZIONE QUERY..... " + idxQuery + "/"
									+ lhpFsQuery.size() + " ---> " + etaTot);
						}
						// Same batching rule as phase 2. Here idxQuery counts every row sent.
						if (idxQuery > 0 && (idxQuery % NUM_QUERY_CALLABLE == 0)) {
							String threadMsg = "max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE + " orfano assegnato: " + faceOrfanoAssegnato + " target face n.  " + i + "/"
									+ vecFotoFace.getTotNumberOfRecords() + " callable..... " + idxQuery + "/" + lhpFsQuery.size() + " ---> " + etaTot;
							JsonObject jsonDataCallable = jsonData.deepCopy();
							jsonDataCallable.add("query", jsonQuery);
							// The last constructor argument is false here, where phase 2 passes
							// true.
							ScoringFaceCallableGson ifc = new ScoringFaceCallableGson(evento, jsonDataCallable, targetDir, false);
							vecF.add(pool.submit(ifc));
							jsonQuery = new JsonArray();
						}
						jsonQuery.add(jsonQueryRow);
						idxQuery++;
					}
					if (jsonQuery.size() > 0) {
						String threadMsg = "max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE + " orfano assegnato: " + faceOrfanoAssegnato + " target face n.  " + i + "/"
								+ vecFotoFace.getTotNumberOfRecords() + " ULTIMA callable..... " + idxQuery + "/" + lhpFsQuery.size() + " ---> " + etaTot;
						JsonObject jsonDataCallable = jsonData.deepCopy();
						jsonDataCallable.add("query", jsonQuery);
						ScoringFaceCallableGson ifc = new ScoringFaceCallableGson(evento, jsonDataCallable, targetDir, false);
						vecF.add(pool.submit(ifc));
					}
					try {
						Future<ResParm> currentFuture;
						// vecF holds the callables of this face only. With the default of 95, 250
						// query rows make three callables (95, 95 and 60).
						for (int fidx = 0; fidx < vecF.getTotNumberOfRecords(); fidx++) {
							currentFuture = (Future<ResParm>) vecF.nextElement();
							rp = currentFuture.get();
							if (idxQuery % STEP_STATUS_MSG == 0) {
								StatusMsg.updateMsgByTag(Evento.this.getApFull(), TAG_THREAD_MSG, "max thread: " + maxNumberOfThread + " qsize:" + NUM_QUERY_CALLABLE + " orfano assegnato: "
										+ faceOrfanoAssegnato + " target face n.  " + i + "/" + vecFotoFace.getTotNumberOfRecords() + " FUTURE..... " + fidx + "/" + vecF.getTotNumberOfRecords()
										+ " ---> " + etaTot);
							}
							if (!rp.getStatus()) {
								errMsg.append(rp.getErrMsg() + "\n");
							} else {
								@SuppressWarnings("unchecked")
								HashSet<FaceScore> hsFs = (HashSet<FaceScore>) rp.getReturnObj();
								if (hsFs != null) {
									hsFaceScoreTrovati.addAll(hsFs);
								}
							}
						}

						// hsFaceScoreTrovati is never null, so this block runs for every face and
						// the best score is picked from this face's scores.
						if (hsFaceScoreTrovati != null) {
							faceOrfanoAssegnato++;
							double maxScore = 0;
							FaceScore fsTrovato;
							FaceScore currentFs = null;
							// Qui occorre assegnare l'orfano al miglior match di fotoFace2
							if (debug)
								System.out.println("********************************  fase3ScoringFaceSenzaScoringPerEvento:tutti gli score trovati. Devo mantenere quello + grande: CURRENT hsFaceScoreTrovati SIZE: "
										+ hsFaceScoreTrovati.size());
							// Keeps the FaceScore with the strictly highest score. On ties, the
							// first one met in the set's iteration order wins.
							for (Iterator<FaceScore> iterator = hsFaceScoreTrovati.iterator(); iterator.hasNext();) {
								fsTrovato = (FaceScore) iterator.next();
								if (fsTrovato.getScore() > maxScore) {
									maxScore = fsTrovato.getScore();
									currentFs = fsTrovato;
								}
								if (debug)
									System.out.println("********************************  fase3ScoringFaceSenzaScoringPerEvento:tutti gli score trovati. Devo mantenere quello + grande: currentScore=" + maxScore
											+ " currentTarget: " + fsTrovato.getId_fotoFace2());
							}

							// Scores of 0 or less leave the face unassigned, and the same test
							// guarantees that currentFs is set before it is used. The swap turns a
							// pair (A, B) into (B, A) before saving.
							if (maxScore > 0) {
								//OCCORRE ASSEGNARE L'ORFANO AL TARGET CHE HA PRODOTTO LO SCORE MASSIMO. QUINDI IL FACE 2 SARÀ L'ID TARGET
								long l_id_temp = currentFs.getId_fotoFace() ;
								currentFs.setId_fotoFace(currentFs.getId_fotoFace2());
								currentFs.setId_fotoFace2(l_id_temp);
								currentFs.save();
								faceOrfanoAssegnato++;
							}
						}
					} catch (Exception e) {
						// An exception while waiting abandons this face. It is already in
						// hsFaceProcessate, so it is not retried in this run.
						e.printStackTrace();
						rp.setStatus(false);
						rp.setMsg("Eccezione vecfuture: " + e.getMessage());
					}
					i++;
					etaTot = timer.getEta(vecFsTarget.getTotNumberOfRecords(), i);
				}
				if (!pageConNuove) pageFf++;
			}
			// shutdown the pool
			pool.shutdown();
			SaveScoreProcessor ssProcessor = SaveScoreProcessor.getInstance(Evento.this.getApFull(), 10);
			ssProcessor.shutdown();
			timer.stop();
			if (debug) System.out.println("********************************  fase3ScoringFaceSenzaScoringPerEvento: FINE!!!: " + timer.getDurata());
			Log.addAltro(Evento.this.getApFull(), "127.0.0.1", 1L, " fase3ScoringFaceSenzaScoringPerEvento: FINE!!!" + timer.getDurata() + "\nRisultato: " + rp.getMsg());
			StatusMsg.deleteMsgByTag(Evento.this.getApFull(), TAG_THREAD_MSG);
			
			return rp;
		}

        /**
         * fase 7
         * variante numpy, solo da target a target
         * create the score for an Evento comparing all target to target
         * @param TAG_THREAD_MSG tag del messaggio di stato
         * @return esito dell'ultima operazione
         */
        private ResParm fase7ScoringTargetSuTargetPerEvento(String TAG_THREAD_MSG) {
            // Triangular scoring: each target, in list order, is scored against all earlier
            // targets still in jsonQuery and then appended to it. n targets therefore need at most
            // n(n-1)/2 comparisons, for example 10 for 5 targets. Targets whose position does not
            // exceed the stored currentTargetindex7 are appended without scoring, which lets a run
            // resume.
            boolean debug = false; //per msg statici
            boolean debug2 = false; // per msg stati
            boolean debug3 = true; // per msg dinamici
            DBAdapter.printDebug(debug2, "START");

            SmartFaceScoringQueue smartFaceScoringQueue = SmartFaceScoringQueue.getInstance(getApFull());
            StringBuffer errMsg = new StringBuffer();
            int priority = 1;
            ResParm rp = new ResParm(true);
            int STEP_STATUS_MSG = 100;
            Timer timer = new Timer(); //fase 7 check the target to target features
            Timer timerTarget = new Timer(); //target stop
            long currentTargetTime = 0; //fase 7;
            double currentTargetVelox = 0; //fase 7;
            double actualTargetVelox = 0; //fase 7;

            String targetDir = getParm("PATHFOTO_FACE").getTesto() + getPathTmp();
            File targetDirFile = new File(targetDir);
            if (!targetDirFile.exists())
                targetDirFile.mkdirs();

            //estraggo i target di ogni foto..
            //Fase 7
            //faccio la mia query.
            //cerco i target dell'evento a partire dal currentTargetindex7
            //partendo dall'indice X prendo un vettore a dimensione X.
            //ne faccio il punto di partenza della ricerca
            //sempre a partire da indice X
            // FINE FASE 7

            //doppio ciclo di target, q1 con q2
            double confDetectLevel = evento.getDetectFaceConfidentThresold();
            long dysType = getParm("ZOO_YUNET_SCORING_DYS_TYPE").getNumeroLong();
            int targetUniti = 0;
            int targetProcessati = 0;
            //QUERY
            FaceScore fs = new FaceScore(getApFull());
            StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "QUERY TARGET X EVENTO......");

            //singola query per estrarre tutti i target come una lista json:
            /*
                { "dis_type", "conf_threshold", "target", "query": [{"id","path","md5","type"},{"id":....]}
             */
            Vectumerator<FaceScore> vecFsTarget = fs.findTargetByEvento(evento.getId_evento(), -1L);
            //cerco i target di una foto. T: v(q1, q2, q3, q4, q5,...qN)
            // DO = [q1,q2,q3,q4...qN ]
            // DO1 = [q2,q3,q4,q5...qN]
            // DO_N-1 = [qN]
            //T1, v(q2,q3,q4...qN)
            //  T2, q3,q4...qN
            //    T3 - q4..qN
            // T_N-1, qN
            // End Loop.
            //aggiorno record (link) con abbinamenti = T2,q3,q4...qN
            //aggiorno record (link) con abbinamenti = T3,q4...qN
            long i = 0L;
            // The resume point is read once at the start. The comparisons it stands for, (s-1)s/2
            // (3 for s = 3), are subtracted on both sides of the ETA.
            long startIndex = (int) evento.getCurrentTargetindex7();
            long totTarget = vecFsTarget.getTotNumberOfRecords();
            //t*(t-1)/2
            long confrontiStartindex = ((startIndex - 1) * startIndex) / 2;
            long totConfrontiDaFare = ((totTarget - 1) * totTarget) / 2;
            long totConfrontiFatti = 0;
            long totConfrontiCheSalto = 0;


            JsonArray jsonQuery = new JsonArray();
            JsonObject jsonData = new JsonObject();
            jsonData.addProperty("dis_type", dysType);
            jsonData.addProperty("conf_threshold", confDetectLevel);
            FaceScore currentFs = null;
            // The first target has nothing before it, so it goes straight into jsonQuery and the
            // loop starts from the second.
            if (vecFsTarget.hasMoreElements()) {
                currentFs = vecFsTarget.nextElement();
                JsonObject jsonQueryRow = new JsonObject();
                jsonQueryRow.addProperty("id", currentFs.getId_fotoFace());
                jsonQueryRow.addProperty("path", currentFs.getFotoFace().getFacePath());
                jsonQueryRow.addProperty("md5", currentFs.getFotoFace().getMd5());
                jsonQueryRow.addProperty("type", "face");
                i++;
                jsonQuery.add(jsonQueryRow);
            } else
                currentFs = new FaceScore(getApFull());
            String eta = "....";
            JsonObject jsonTarget = null;
            while (vecFsTarget.hasMoreElements() && !threadEventoScoringSTOP) {
                //CICLO CONFRONTO TARGET
                //prendo un target. calcolo score con q1

                //DO LOOP
                //estraggo current target
                //DO_1
                //se non ci sono altri elmenti esco dal loop do.
                // NB: in questo modo non esegue il ciclo per l'ultimo elemento[target,q2]
                // attacco tutti i target alla jsonQuery per poter fare l'ultimo ciclo [tN,qN]
                // non si entra nel for per fare lo score tra due target identici
                //       se ho currentindex maggiore dell'indice corrente allora
                //            accodo il target corrente alla jsonQuery
                //            eseguo lo score verso gli altri target.
                //            se rs.status = true
                //               cerco solo per md5 ma la lista ritornata ha id_foto2
                if (i > startIndex || (i % STEP_STATUS_MSG == 0)) {
                    //messaggio d'inizio ciclo e di tanto in stop..
                    StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                            "actualTargetVelox: " + getNf().format(actualTargetVelox) + " targ./sec " +
                                    "currentTargetTime: " + currentTargetTime + " sec. currentTargetVelox: " + getNf().format(currentTargetVelox) + " conf/sec" +
                                    " punto foto:" + currentFs.getFoto().getPuntoFoto().getDescrizione() +
                                    " (" + i + "/" + vecFsTarget.getTotNumberOfRecords() + ") target uniti: " + targetUniti +
                                    " ..... ETA: " + eta + "\n" + smartFaceScoringQueue.getStatus());
                }
                currentFs = vecFsTarget.nextElement();
                //mi preparo il json del target.
                //Usiamo jsonQuery per fare i confronti. una volta fatti accodiamo i target allo jsonQuery
                jsonTarget = new JsonObject();
                jsonTarget.addProperty("id", currentFs.getId_fotoFace());
                //path del file del volto
                jsonTarget.addProperty("path", currentFs.getFotoFace().getFacePath());
                jsonTarget.addProperty("md5", currentFs.getFotoFace().getMd5());
                jsonTarget.addProperty("type", "face");

                // Only targets past the resume point are scored and counted as processed.
                if (i > startIndex) {
                    targetProcessati++;
                    if (!timer.isStarted())
                        timer.start();


                    //WHILE INTERNO QUERY X TARGET
                    //1. Head target
                    //2 - query loop
                    timerTarget.start();
                    jsonData.add("target", jsonTarget);
                    DBAdapter.printDebug(debug2, "scoring target:" + currentFs.getId_fotoFace() + " jsonQuery.size(): " + jsonQuery.size());

                    /*************************
                     * score
                     *****************************************/


                    JsonArray jsonQueryCopy = jsonQuery.deepCopy();
                    // Deep copies are handed to the queue, so that removals from jsonQuery further
                    // down cannot change a request still being processed.
                    JsonObject jsonTargetCopy = jsonTarget.deepCopy();
                    DBAdapter.printDebug(debug3, "1.. inizio scoring - " + smartFaceScoringQueue.getStatus());

                    // The queue returns the futures for this request. Each is read below with a
                    // 45-second limit, and a future that times out or fails is skipped without
                    // retry.
                    Vectumerator<Future<ResParm>> vecF = smartFaceScoringQueue.faceScoring(evento, jsonQueryCopy, jsonTargetCopy, confDetectLevel, priority);
                    DBAdapter.printDebug(debug3, "8. future arrivato");

                    //gestione future
                    DBAdapter.printDebug(debug3, "8.1 vecF.getTotNumberOfRecords(): " + vecF.getTotNumberOfRecords());
                    DBAdapter.printDebug(debug2, "FUTURE start vecF.getTotNumberOfRecords():" + vecF.getTotNumberOfRecords());

                    for(int fidx = 0 ; fidx <vecF.getTotNumberOfRecords();fidx++) {
                        Future<ResParm> currentFuture = vecF.nextElement();

                        if (currentFuture == null) {
                            //errore strutturale
                            rp.setStatus(false);
                            rp.setMsg("Errore: Future null per indice " + fidx);
                            DBAdapter.printDebug(debug3, "8.null Errore: Future null per indice " + fidx);
                        } else {
                            try {
                                // =============================================================
                                // **PASSO CRUCIALE**: BLOCCA QUI PER RECUPERARE IL RISULTATO
                                // .get() è un metodo bloccante. Aspetta che il task di scoring
                                // sia pronto.
                                // =============================================================
                                rp = currentFuture.get(45, TimeUnit.SECONDS);

                            } catch (TimeoutException te) {
                                // Gestisce il timeout scelto.
                                // Logga il problema e passa al prossimo elemento della lista.
                                DBAdapter.printDebug(debug3, "8.3 Errore Timeout su future index " + fidx + ", ignorando.");
                                continue; // Salta al prossimo elemento nel ciclo 'for'
                            } catch (InterruptedException ie) {
                                // Gestisce l'interruzione del thread
                                DBAdapter.printDebug(debug3, "8.4 Errore Interruzione rilevata, terminazione del ciclo.");
                                Thread.currentThread().interrupt(); // Riconferma l'interruzione del thread
                                continue; // Salta al prossimo elemento
                            } catch (ExecutionException ee) {
                                // Gestisce errori avvenuti *dentro* il task di scoring.
                                DBAdapter.printDebug(debug3, "8.5 Errore durante l'esecuzione del task " + fidx + ": " + ee.getMessage());
                                ee.printStackTrace();
                                // Il task è fallito. Passa al prossimo.
                                continue;
                            } catch (Exception e) {
                                // Cattura qualsiasi altra eccezione imprevista
                                DBAdapter.printDebug(debug3, "8.6 Errore generico su future index " + fidx + ": " + e.getMessage());
                                e.printStackTrace();
                                continue; // Salta al prossimo elemento
                            }

                            // Se rp.getStatus() è false il rp contiene l'errore
                            if (!rp.getStatus() ) {
                                DBAdapter.printDebug(debug || debug2, " errore future: " + rp.getMsg());
                                errMsg.append(rp.getErrMsg() + "\n");
                                DBAdapter.printDebug(debug3,
                                        "8.7   errore future: " + rp.getMsg());
                                StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                        "currentTargetTime: " + currentTargetTime + " sec." +
                                                " punto foto:" + currentFs.getFoto().getPuntoFoto().getDescrizione() +
                                                " (" + i + "/" + vecFsTarget.getTotNumberOfRecords() + ") target uniti: " + targetUniti + "/" + targetProcessati +
                                                " future: " + fidx + "/" + vecF.getTotNumberOfRecords() + " - " + eta + "\n" + smartFaceScoringQueue.getStatus());
                            }
                            else {
                                //NESSUN ERRORE future_index OK
                                //in rp ho le lista
                                HashSet<FaceScore> hsFs = (HashSet<FaceScore>) rp.getReturnObj();
                                Set<String> md5ToRemove = new HashSet<>();
                                if (hsFs != null) { //trovati
                                    if(debug || debug2)
                                        DBAdapter.printDebug(debug, "FS UNITI.... LI TOLGO DA HASHMAP: " +
                                                "CURRENT LSH SIZE: " + hsFs.size());

                                    //candidati alla fusione dei target
                                    //update record link
                                    int hsIdx = 0;
                                    for (FaceScore fsTargetSul2 : hsFs) {
                                        StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                                "actualTargetVelox: " + getNf().format(actualTargetVelox) + " targ./sec " +
                                                        "currentTargetTime: " + currentTargetTime + " sec. currentTargetVelox: " + getNf().format(currentTargetVelox) + " conf/sec" +
                                                        " punto foto:" + currentFs.getFoto().getPuntoFoto().getDescrizione() +
                                                        " (" + i + "/" + vecFsTarget.getTotNumberOfRecords() + ") target uniti: " + targetUniti + "/" + targetProcessati +
                                                        " future: " + fidx + "/" + vecF.getTotNumberOfRecords() + " unisci target " + hsIdx + "/" + hsFs.size() + " - " + eta + "\n" + smartFaceScoringQueue.getStatus());
                                        // Matches are merged into the current target, whose id is
                                        // read back from jsonTarget. Their md5 values are
                                        // collected so the matches can be dropped from jsonQuery.
                                        rp = fs.unisciTarget(jsonTarget.get("id").getAsLong(), fsTargetSul2.getId_fotoFace2());
                                        targetUniti++;
                                        //md5 del target da togliere
                                        md5ToRemove.add(fsTargetSul2.getFotoFace2().getMd5());
                                        hsIdx++;
                                    }

                                    //ricalcolo jsonQuery:
                                    if (md5ToRemove.size() > 0) {
                                        DBAdapter.printDebug(debug, " MD5 DA RIMUOVERE...... : ");
                                        // Scanning from the end keeps the indices of items not yet
                                        // visited valid while items are removed.
                                        for (int j = jsonQuery.size() - 1; j >= 0; j--) {
                                            JsonObject item = jsonQuery.get(j).getAsJsonObject();
                                            String currentMd5 = item.get("md5").getAsString();
                                            if (md5ToRemove.contains(currentMd5)) {
                                                jsonQuery.remove(j);
                                                DBAdapter.printDebug(debug, " rimosso : " + currentMd5);
                                            }
                                            StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                                    "actualTargetVelox: " + getNf().format(actualTargetVelox) + " targ./sec " +
                                                            "currentTargetTime: " + currentTargetTime + " sec. currentTargetVelox: " + getNf().format(currentTargetVelox) + " conf/sec" +
                                                            " punto foto:" + currentFs.getFoto().getPuntoFoto().getDescrizione() +
                                                            " (" + i + "/" + vecFsTarget.getTotNumberOfRecords() + ") target uniti: " + targetUniti + "/" + targetProcessati +
                                                            " future: " + fidx + "/" + vecF.getTotNumberOfRecords() +
                                                            " rimuovo md5 " + j + "/" + jsonQuery.size() + " - " + eta
                                                            + "\n\n" + smartFaceScoringQueue.getStatus());

                                        }
                                        //END FOR md5 da rimuovere
                                    } else {
                                        DBAdapter.printDebug(debug, " NIENTE DA RIMUOVERE : ");
                                    }

                                    DBAdapter.printDebug(debug, " fine ciclo rimuovo md5! ");
                                    //fuso tutti i target taggati -eliminati
                                    DBAdapter.printDebug(debug, " nuova query ripulita dei target trovati. " +
                                            "jsonQuery.size: " + jsonQuery.size());

                                }// END if hsFs Not Null

                            } //end else NESSUN ERRORE
                        } // end else NO NULL FUTURE
                    }//end for future list index.

                    DBAdapter.printDebug(debug3, "9. future finito faccio shutdown ");
                    DBAdapter.printDebug(debug2, "FUTURE STOP. faccio shutdown ");
                    // poolShutdown() is called on the queue after each scored target.
                    smartFaceScoringQueue.poolShutdown();
                    DBAdapter.printDebug(debug3, "11. shutdown concluso ");
                    DBAdapter.printDebug(debug, "jsonQuery.size(): " + jsonQuery.size() + " " +
                            "tctccs cf " + totConfrontiDaFare + "-" +
                            totConfrontiCheSalto + " totofatti:" + totConfrontiFatti);

                    /*************************
                     * score
                     *****************************************/
                } //END IF i>startIndex. se < questo target è stato già scored - rollback.

                //PER TUTTI I TARGET ACCODIAMO IL TARGET CORRENTE A JSONQUERY
                jsonQuery.add(jsonTarget);

                //aggiorno il current index.
                if (evento.getCurrentTargetindex7() < i)
                    evento.updateCurrentTargetindex7(i);

                // Every target, scored or not, has just been appended so it is a query for all
                // later targets. The stored index is raised through a direct UPDATE before i
                // advances, so the resume point is kept in the database as the loop goes.
                i++;
                if (i > startIndex + 1) { //controllo in fase di rollback
                    //se i > currentTargetindex trovati: totTarget-i * numTargetUniti
                    timerTarget.stop(); //fine ciclo query x ogni target interna
                    // ETA over comparisons: done is (i-1)i/2, and the expected total is n(n-1)/2
                    // minus remaining targets times targetUniti; both sides exclude the part done
                    // before the resume point. With n = 100, i = 10 and 2 merges, done is 45 and
                    // the total is 4950 - 180 = 4770.
                    totConfrontiFatti = ((i - 1) * i) / 2;
                    totConfrontiCheSalto = ((vecFsTarget.getTotNumberOfRecords() - i) * targetUniti);
                    eta = timer.getEta(totConfrontiDaFare - totConfrontiCheSalto - confrontiStartindex,
                            totConfrontiFatti - confrontiStartindex);
                    // currentTargetVelox currentTargetTime
                    if (currentTargetTime == 0) { //è il primo target
                        // Computed while currentTargetTime is still 0, in comparisons per second
                        // of that target. actualTargetVelox averages over the whole run.
                        currentTargetTime = timerTarget.getDurataSecLong();
                        currentTargetVelox = (double) jsonQuery.size() / timerTarget.getDurataMilliSec() * 1000;
                    }
                    actualTargetVelox = (double) (totConfrontiFatti - confrontiStartindex) / timer.getDurataMilliSec() * 1000;
                    DBAdapter.printDebug(debug2, "FUTURE STOP currentTargetVelox: " + currentTargetVelox + " actualTargetVelox: " + actualTargetVelox + " currentTargetTime: " + currentTargetTime);

                }


            }//end while hasMoreElements. nuovo target.
            long lastidxFaceTarget = i - 1;
            // The final position, one less than i, is stored in the bean and saved together with
            // its other fields.
            evento.setCurrentTargetindex7(lastidxFaceTarget);
            evento.save();
            timer.stop();
            DBAdapter.printDebug(debug, " FINE!!!: " + timer.getDurata());

            StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
            Log.addAltro(getApFull(), "127.0.0.1", 1L, " fase7ScoringTargetSuTargetPerEvento: FINE!!!" +
                    " Targetuniti:" + targetUniti + "/" + targetProcessati +
                    " currentTargetVelox: " + getNf().format(currentTargetVelox) + " conf/sec currentTargetTime: " + currentTargetTime + " sec.\n" + timer.getDurata() + "\nRisultato: " + rp.getMsg());

            return rp;
        } //END FASE 7 Scoring target to target
    
    // Merge aggressivo con misura della velocita effettiva.
    private ResParm fase7ScoringTargetSuTargetMergeAggressivo(String TAG_THREAD_MSG){
      // Merge-aggressive scoring: the first target from findTargetByEvento(id, 2) becomes the
      // current target, and all others form a queue. Each round scores the current target against
      // the whole queue, merges every match into it, removes the matches and picks the next
      // target. Each face is thus scored as target at most once, and merged faces never become
      // targets. startIndex stays 0, so each run starts from the first target whatever
      // currentTargetindex7 holds.
      boolean debug = true;
      boolean debug2 = true;
      boolean debug3 = true;
      DBAdapter.printDebug(debug2, "# 1 # START");
      SmartFaceScoringQueue smartFaceScoringQueue = SmartFaceScoringQueue.getInstance(getApFull());
      Foto foto = new Foto(getApFull());
      StringBuffer errMsg = new StringBuffer();        
      int priority = 1;
      ResParm rp = new ResParm(true);        
      int STEP_STATUS_MSG = 100;
      Timer timer = new Timer();
      Timer timerTarget = new Timer();
      
      
      long currentTargetTime = 0;
      double currentTargetVelox = 0;
      double actualTargetVelox = 0; //velocità reale current target e actual

      String targetDir = getParm("PATHFOTO_FACE").getTesto()+getPathTmp();
      File targetDirFile = new File(targetDir);
      
      if (!targetDirFile.exists()) targetDirFile.mkdirs();

      double confDetectLevel = evento.getDetectFaceConfidentThresold();
      long dysType = getParm("ZOO_YUNET_SCORING_DYS_TYPE").getNumeroLong();   
      
      int targetUniti = 0;
      int targetProcessati = 0;

      FaceScore fs = new FaceScore(getApFull());
      
      StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "1. QUERY TARGET X EVENTO......"); 
      Vectumerator<FaceScore> vecFsTarget = fs.findTargetByEvento(evento.getId_evento(), 2);
      timer.start();
      
      long i = 0;
      long startIndex = 0;
      long totTarget = vecFsTarget.getTotNumberOfRecords();

      JsonArray jsonQuery = new JsonArray();
                  
      JsonObject jsonData = new JsonObject();
      jsonData.addProperty("dis_type",dysType);
      jsonData.addProperty("conf_threshold",confDetectLevel);
       
      JsonObject jsonTarget = null;
      FaceScore currentFs;
      if (vecFsTarget.hasMoreElements()){
        currentFs = (FaceScore) vecFsTarget.nextElement();
          
        jsonTarget = new JsonObject();
        jsonTarget.addProperty("id",currentFs.getId_fotoFace());
        jsonTarget.addProperty("id_foto",currentFs.getFotoFace().getId_foto());
        jsonTarget.addProperty("path",currentFs.getFotoFace().getFacePath());
        jsonTarget.addProperty("md5",currentFs.getFotoFace().getMd5());
        jsonTarget.addProperty("type","face");
      } else {
        currentFs = new FaceScore(getApFull());
      }
      
      String eta = "....";
      String puntoFotoDesc = "";
      long l_id_fotoTarget = 0;
      
      while (vecFsTarget.hasMoreElements() && !threadEventoScoringSTOP) {
        
        // puntoFotoDesc is read from the element before the cursor moves on, and it is used only
        // in status text.
        puntoFotoDesc = currentFs.getFotoFace2().getFoto().getPuntoFoto().getDescrizione();
        currentFs = (FaceScore) vecFsTarget.nextElement();
        
        if ((i % STEP_STATUS_MSG) == 0){
          StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "2. creazione query globale: current punto foto:"+puntoFotoDesc+" ("+i+"/"+vecFsTarget.getTotNumberOfRecords()+")");
        }

        JsonObject jsonQueryRow = new JsonObject();
        jsonQueryRow.addProperty("id",currentFs.getId_fotoFace());
        jsonQueryRow.addProperty("id_foto",currentFs.getFotoFace().getId_foto());
        jsonQueryRow.addProperty("path",currentFs.getFotoFace().getFacePath());
        jsonQueryRow.addProperty("md5",currentFs.getFotoFace().getMd5());
        jsonQueryRow.addProperty("type","face");
        i++;
        jsonQuery.add(jsonQueryRow);
      }
      
     // aggressivo per calcolo ETA
      long totConfrontiFatti = 0;
      long totConfrontiTarget = 0;
      
      long totMd5Toremove = 0;
      double mediaMd5ToRemove = 0;
      i = 0;
      long l_id_curretFoto = 0; // per conteggio del numero di fotoface processate della foto in modo da avere flag target done globale corretto

//***************************** CICLO PRINCIPALE  START **********************************************
      while ((jsonQuery.size() > 0) && !threadEventoScoringSTOP) {
        
        // Each round compares jsonTarget with every queued face. The loop ends when the queue is
        // empty or a stop is requested.
        timerTarget.start(); // faccio ripartire timer target
        i++;        
        // totConfrontiTarget is this round's comparison count, used for the velocity measured
        // while currentTargetTime is 0. totConfrontiFatti accumulates across rounds for the ETA.
        totConfrontiTarget = jsonQuery.size();
        totConfrontiFatti = totConfrontiFatti+jsonQuery.size();
        StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, 
                "3 MAIN. actualTargetVelox: "+getNf().format(actualTargetVelox)+" targ./sec"
              + " currentTargetTime: "+currentTargetTime+" sec."
              + " currentTargetVelox: "+getNf().format(currentTargetVelox)+" conf/sec"
              + " punto foto:"+puntoFotoDesc+" ("+i+"/"+jsonQuery.size()+")"
              + " target uniti: "+targetUniti+" mediaMd5ToRemove: "+mediaMd5ToRemove
              + " ..... ETA: "+eta+"\n"+smartFaceScoringQueue.getStatus());
        
        // Published to AppStats so the current velocity and ETA can be read outside this thread.
        AppStats.setScoring7CurrentTargetVelox(currentTargetVelox);
        AppStats.setScoring7ETA(eta);
        
        targetProcessati++;
        
        jsonData.add("target", jsonTarget);

        DBAdapter.printDebug(debug2, "# 2 # scoring target: "+currentFs.getId_fotoFace()+" jsonQuery.size(): "+jsonQuery.size());
        JsonArray jsonQueryCopy = jsonQuery.deepCopy(); // copia per scoring per impedire di fare cambiamenti successivi mentre lavora lo scoring
        JsonObject jsonTargetCopy = jsonTarget.deepCopy(); // copia per scoring per impedire di fare cambiamenti successivi mentre lavora lo scoring
        
        DBAdapter.printDebug(debug3, "# 4 #  inizio scoring - "+smartFaceScoringQueue.getStatus());

        Vectumerator<Future<ResParm>> vecF = smartFaceScoringQueue.faceScoring(evento, jsonQueryCopy, jsonTargetCopy, confDetectLevel,  priority);
        
        DBAdapter.printDebug(debug3, "# 4 # future arrivato");
        DBAdapter.printDebug(debug3, "# 5 # vecF.getTotNumberOfRecords(): "+vecF.getTotNumberOfRecords());
        
        DBAdapter.printDebug(debug2, "# 6 # FUTURE start vecF.getTotNumberOfRecords():"+vecF.getTotNumberOfRecords());
        
        // Md5 values of all faces merged in this round, gathered from every future before the
        // queue is rebuilt.
        Set<String> md5ToRemove = new HashSet<>();
        
        for (int fidx=0; fidx<vecF.getTotNumberOfRecords(); fidx++) {
          
          Future<ResParm> currentFuture = (Future<ResParm>)vecF.nextElement();
            
          if (currentFuture == null) {
            rp.setStatus(false);
            rp.setMsg("Errore: Future null per indice " + fidx);
            DBAdapter.printDebug(debug3, "# 7 # null Errore: Future null per indice " + fidx);
            continue; // Salta al prossimo Future
          }
          
          try {

            rp = currentFuture.get(45, TimeUnit.SECONDS);
           
          } catch (TimeoutException e) {
              DBAdapter.printDebug(debug3, "# 8 #  Errore Timeout su future index " + fidx + ", ignorando.");
              continue;
          } catch (InterruptedException e) {
              DBAdapter.printDebug(debug3, "# 9 #  Errore Interruzione rilevata, terminazione del ciclo.");
              // Ripristina interruzione esplicitamente
              Thread.currentThread().interrupt();
              continue;
          } catch (ExecutionException e) {
              DBAdapter.printDebug(debug3, "# 10 #  Errore durante l'esecuzione del task " + fidx + ": " + e.getMessage());
              e.printStackTrace();  // Logga il problema per debug
              continue;
          } catch (Exception e) {
              DBAdapter.printDebug(debug3, "# 11 #  Errore generico su future index " + fidx + ": " + e.getMessage());
              e.printStackTrace();
              continue;
          }

          if (!rp.getStatus()){
            DBAdapter.printDebug(debug || debug2, "# 12 #  errore future: "+rp.getMsg());
            errMsg.append(rp.getErrMsg()+"\n");
            DBAdapter.printDebug(debug3, "# 13 #    errore future: "+rp.getMsg());
            StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, 
                       "4 FUTURE. currentTargetTime: "+currentTargetTime+" sec."
                     + " punto foto:"+puntoFotoDesc+" ("+i+"/"+jsonQuery.size()+")"
                     + " target uniti: "+targetUniti+" mediaMd5ToRemove: "+mediaMd5ToRemove
                     + " future: "+fidx+"/"+vecF.getTotNumberOfRecords()
                     + " - "+eta+"\n"+smartFaceScoringQueue.getStatus());
          
            AppStats.setScoring7CurrentTargetVelox(currentTargetVelox);
            AppStats.setScoring7ETA(eta);
        
          } else {
            HashSet<FaceScore> hsFs = (HashSet<FaceScore>) rp.getReturnObj();
            if (hsFs != null){
              if (debug || debug2) DBAdapter.printDebug(debug,"# 14 # FS UNITI.... LI TOLGO DA HASHMAP se LSH SIZE>0 ===> CURRENT LSH SIZE: "+hsFs.size());

              int hsIdx = 0;
              for (FaceScore fsTargetSul2 :hsFs){

                StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, 
                       "5 CLEAN MD5. actualTargetVelox: "+getNf().format(actualTargetVelox)+" targ./sec"
                     + " currentTargetTime: "+currentTargetTime+" sec."
                     + " currentTargetVelox: "+getNf().format(currentTargetVelox)+" conf/sec"
                     + " punto foto:"+puntoFotoDesc+" ("+i+"/"+jsonQuery.size()+")"
                     + " target uniti: "+targetUniti+"/"+targetProcessati+" mediaMd5ToRemove: "+mediaMd5ToRemove
                     + " future: "+fidx+"/"+vecF.getTotNumberOfRecords()
                     + " unisci target "+hsIdx+"/"+hsFs.size()+" - "+eta+"\n"+smartFaceScoringQueue.getStatus());

                
                // Merge into the current target; rp keeps the result of the last merge.
                rp = fs.unisciTarget(jsonTarget.get("id").getAsLong(), fsTargetSul2.getId_fotoFace2());
                targetUniti++;
                
                md5ToRemove.add(fsTargetSul2.getFotoFace2().getMd5()); // aggiungo MD5 da rimuovere            
                
                
                hsIdx++;
              }
            }
          }
        }        
         
        DBAdapter.printDebug(debug3, "# 15 # . ciclo future finito faccio shutdown ");        
        // With merges, the queue is rebuilt in one backward pass: matched md5 values are dropped,
        // the first survivor met from the end becomes the next target, and the rest go into
        // newJsonQuery in reverse order. Queue [a, b, c, d] with b merged gives next target d and
        // queue [c, a].
        if (md5ToRemove.size()>0){ // ESTRAZIONE TARGET DA ELIMINARE

          JsonArray newJsonQuery = new JsonArray();
          jsonTarget =null;
          DBAdapter.printDebug(debug,"# 16 #  MD5 DA RIMUOVERE:"+md5ToRemove.size()+" ...... : creo newJsonQuery e lo copio su jsonQuery  ");
          for (int j=jsonQuery.size()-1; j>=0; j--) {

            JsonObject item = jsonQuery.get(j).getAsJsonObject();
            String currentMd5 = item.get("md5").getAsString();
            if (!md5ToRemove.contains(currentMd5)){
              if (jsonTarget == null) {
                DBAdapter.printDebug(debug,"# 17 # nuovo target : "+currentMd5);
                jsonTarget = item; // estraggo nuovo target
              } else {
                newJsonQuery.add(item);  
                DBAdapter.printDebug(false,"# 19 # newJsonQuery.add  jsonQuery size:"+jsonQuery.size()+" newJsonQuery size : "+newJsonQuery.size());  
              }
            } else {
              DBAdapter.printDebug(debug, "# 20 # rimosso : "+currentMd5);
            }

          }
          
          // Photo tracking happens only in rounds with merges, because l_id_fotoTarget is set only
          // in this branch. When the tracked photo changes, the previous one gets
          // updateCurrentFlgFaceScoringDone(3).
          if (l_id_curretFoto == 0){ l_id_curretFoto = l_id_fotoTarget;
          } else {
            if (l_id_curretFoto != l_id_fotoTarget){ 
              foto.findByPrimaryKey(l_id_curretFoto);
              foto.updateCurrentFlgFaceScoringDone(3);
              DBAdapter.printDebug(true, "# XXXX # updateCurrentFlgFaceScoringDone FACE_SCORING_DONE_GLOBAL_3 FOTO  "+foto.getFileName()+" id: "+foto.getId_foto());
              l_id_curretFoto = l_id_fotoTarget;
            }
          }
          
          jsonQuery = newJsonQuery.deepCopy();
          
          // After the backward scan jsonTarget is already set whenever anything survived, and it
          // is kept; the head of the queue is taken only when the scan chose no target.
          if (jsonTarget == null && jsonQuery.size() > 0) {
            jsonTarget = jsonQuery.get(0).getAsJsonObject();
            jsonQuery.remove(0); // tolgo primo elemento che è target
          }
          if (jsonTarget != null) l_id_fotoTarget = jsonTarget.get("id_foto").getAsLong();
          
        } else {
          DBAdapter.printDebug(debug,"# 21 # NIENTE DA RIMUOVERE estraggo target e tolgo primo elemento a query ");          
          // Without merges, the head of the queue becomes the next target and the order is kept:
          // [a, b, c] gives target a and queue [b, c]. With one item left, the queue becomes empty
          // and the loop ends without scoring that last target.
          jsonTarget = jsonQuery.get(0).getAsJsonObject();
          jsonQuery.remove(0); // tolgo primo elemento che è target
        }
        
        totMd5Toremove = totMd5Toremove + md5ToRemove.size();
        // Average number of faces merged per round: 6 merged over 3 rounds gives 2. It feeds the
        // comparison estimate below.
        mediaMd5ToRemove = totMd5Toremove/i;
        
        DBAdapter.printDebug(debug,"# 22 # fine ciclo rimozione md5! totMd5Toremove: "+totMd5Toremove+" cicli i: "+i+" mediaMd5ToRemove: "+mediaMd5ToRemove);       
        
       
        
        DBAdapter.printDebug(debug,"# 23 # nuova query ripulita dei target trovati. jsonQuery.size: "+jsonQuery.size());
        
        DBAdapter.printDebug(debug2, "# 24 # FUTURE STOP. faccio shutdown ");
        // poolShutdown() is called on the queue after every round.
        smartFaceScoringQueue.poolShutdown();
        DBAdapter.printDebug(debug3, "# 25 #. shutdown concluso ");
        
        DBAdapter.printDebug(debug, "# 26 # tot confronti fatti:"+totConfrontiFatti);
        
        // The database index follows the round count i and is raised by direct UPDATE. At the end,
        // the bean value i - 1 is saved.
        if (evento.getCurrentTargetindex7()<i) evento.updateCurrentTargetindex7(i);
        
        // calcolo la velocità attuale
        timerTarget.stop(); // fermo timer target per misura velocità
        
        // Only while currentTargetTime is 0 are the target time and velocity recorded.
        if (currentTargetTime == 0){
          currentTargetTime = timerTarget.getDurataSecLong(); // fisso il velore del tempo attuale iniziale  
          currentTargetVelox = (double) totConfrontiTarget/timerTarget.getDurataMilliSec()*1000;      // fisso il velore del tempo attuale iniziale  
        }
        
        long numeroQueryRimanenti = jsonQuery.size();
        
        // Estimated comparisons still to do, from the queue length and the average merges per
        // round. With 10 faces left and 1 merged per round, the estimate is 20.
        long stimaConfrontiDaFare = stimaConfrontiMergeAggressivo(numeroQueryRimanenti, mediaMd5ToRemove);

        eta = timer.getEta(stimaConfrontiDaFare , totConfrontiFatti);

        actualTargetVelox = (double) totConfrontiFatti/timer.getDurataMilliSec()*1000; // VELOCITA REALE FINO AD ADESSO QUINDI (CONFFATTI/TEMPO REALE AD ADESSO)
        DBAdapter.printDebug(debug2, "# 27 # FUTURE STOP currentTargetVelox: "+currentTargetVelox+" actualTargetVelox: "+actualTargetVelox+" currentTargetTime: "+currentTargetTime);
        
      }
//***************************** CICLO PRINCIPALE  STOP **********************************************
      
      long lastidxFaceTarget = i-1;

      evento.setCurrentTargetindex7(lastidxFaceTarget);
      evento.save();
      
      timer.stop();
      
      DBAdapter.printDebug(debug, "# 28 # FINE!!!: "+timer.getDurata());
      StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);

      Log.addAltro(getApFull(), "127.0.0.1", 1, " fase7ScoringTargetSuTargetPerEvento: FINE!!! Target uniti/processati:"+targetUniti+"/"+targetProcessati+" mediaMd5ToRemove: "+mediaMd5ToRemove+" currentTargetVelox: "+getNf().format(currentTargetVelox)+" conf/sec currentTargetTime: "+currentTargetTime+" sec.\n"+timer.getDurata()+"\nRisultato: "+rp.getMsg()); 
      return rp;
    }

  }

  /**
   * Older, sequential detector: for every PuntoFoto it calls Foto.loadFacesByFaceRecognition on
   * each photo in turn, whether or not the photo already has faces, on this one thread. It shares
   * threadGaraFace with ThreadDetectFaceFoto, so the two cannot be started together.
   */
  class ThreadIndexFaceFotoOld
        extends Thread {
      private Evento evento;

      public ThreadIndexFaceFotoOld(Evento l_evento) {
        evento = l_evento;
        if (!isThreadGaraFace()) {
          threadGaraFace = true;
          start();
        }
      }
      public void run() {
        boolean debug = false;

        String TAG_THREAD_MSG = "INDEX FACE GARA";
        Timer timer = new Timer();
        timer.start();
        ResParm rp = new ResParm(true);
        StringBuffer err = new StringBuffer();
        StringBuilder sb = new StringBuilder();
        int i = 0;

        if (evento.getId_evento() == 0) {
          rp.setMsg("Indicizzazione foto: Bean evento non caricato");
          rp.setStatus(false);
          handleDebug("Indicizzazione foto: Bean evento non caricato",
                      2);
        }
        else {
          try { // Raggruppo per punto foto
            Vectumerator<PuntoFoto> vecPf = new PuntoFoto(getApFull()).
                findPuntiFotoByEventoTipoIdx(evento.getId_evento(),
                                             0L, 0, 0);
            while (vecPf.hasMoreElements()) {
              PuntoFoto puntoFoto = vecPf.nextElement();
              StatusMsg.updateMsgByTag(getApFull(), "INDEX FACE GARA",
                  "...index FACE foto " + puntoFoto.getDescrizioneCompleta() +
                  " ...");
              if (debug) {
                System.out.println(
                    "INDEX FACE GARAAttenzione! Thread INDEX FACE FOTO (faccina) punto foto " +
                    puntoFoto.getDescrizioneCompleta() + " in esecuzione!!! ");
              }
              int totFoto = 0;
              StringBuffer errMsg = new StringBuffer();
              String dirFoto = puntoFoto.getParm("PATHFOTO_FACE").getTesto()+
                               puntoFoto.getPathRelativoFoto();

              Foto foto = new Foto(getApFull());
              Vectumerator<Foto> vec = foto.findByPuntofoto(puntoFoto.getId_puntoFoto());
              sb = new StringBuilder();
              Foto row = new Foto();
              i = 0;
              try {
                while (vec.hasMoreElements()) {
                  row = vec.nextElement();
                  i++;
                  // A failed photo only adds its error and file name to errMsg, and the loop goes
                  // on with the next photo.
                  rp = Foto.loadFacesByFaceRecognition(row,
                      evento.getFlgDetectNumbers() == 1, false);
                  if (!rp.getStatus()) { // scrivo l'errore
                    errMsg.append(rp.getErrMsg() + " " + row.getFileName() +
                                  "\n");

                  }
                  StatusMsg.updateMsgByTag(getApFull(), "INDEX FACE GARA",
                      "...index face foto - " + row.getFileName() + " - " +
                      puntoFoto.getDescrizioneCompleta() + " - " + (i + 1) +
                      " su " + vec.getTotNumberOfRecords() + " eta: " +
                      timer.getEta(vec.getTotNumberOfRecords(), i + 1));
                }
              }
              catch (Exception e) {
                // An exception ends the photos of this PuntoFoto, and the outer loop continues
                // with the next PuntoFoto.
                handleDebug(e);
                errMsg.append("\nIndicizzazione fallita sul file " +
                              row.getFileName() + "<br>" + e.getMessage());
              }
              rp.setMsg("Indicizzazione punto foto completata.<br>" +
                        "Numero foto indicizzate:" + i +
                        "<br> - Errori rilevati: " + errMsg.toString());

              rp.setStatus(true); // comunque i faces sono stati indicizzati
            }
          }
          catch (Exception e) {
            err.append("ERRORE!! " + e.getMessage());
            err.append("\n");
          }
        }
        timer.stop();
        System.out.println("INDEX FACE GARA DURATA: " + timer.getDurata()
                           + " " + rp.getMsg());
        StatusMsg.updateMsgByTag(getApFull(), "INDEX FACE GARA",
            "Index face foto concluso: DURATA: " + timer.getDurata() +
            "\nRisultato: " + rp.getMsg());
        try {
          sleep(10000);
        }
        catch (Exception e) {}
        // Clears the shared guard after the last message has been held for 10 seconds.
        StatusMsg.deleteMsgByTag(getApFull(), "INDEX FACE GARA");
        threadGaraFace = false;

      }

  }
	
	public Evento(ApplParmFull ap) {
		super(ap);
	}

	public Evento() {
		super();
	}

	public void setId_evento(long newId_evento) {
		this.id_evento = newId_evento;
	}
	public void setId_clifor(long newId_clifor) {
		this.id_clifor = newId_clifor;
		this.setClifor(null);
	}
	public void setDescrizioneEvento(String newDescrizione) {
		this.descrizioneEvento = newDescrizione;
	}	
	
	public void setDataEvento(java.sql.Date newDataGara) {
		this.dataEvento = newDataGara;
	}
	
	public void setCodiceEventoCliente(String newCodiceEventoCliente) {
		this.codiceEventoCliente = newCodiceEventoCliente;
	}	

	public long getId_evento() {
		return id_evento;
	}

	public long getId_clifor() {
		return id_clifor;
	}


	public java.sql.Date getDataEvento() {
		return dataEvento;
	}
	
	public String getCodiceEventoCliente() {
		// Null becomes an empty string; other values are trimmed.
		return this.codiceEventoCliente==null?"":codiceEventoCliente.trim();
	}

	public void setClifor(Clifor newClifor) {
		this.clifor=newClifor;
	}
	
	public Clifor getClifor() {
		// Resolved through getSecondaryObject from the cached object and id_clifor, and the result
		// is cached again for the next call.
		this.clifor = (Clifor) this.getSecondaryObject(this.clifor, Clifor.class, this.getId_clifor());
		return this.clifor;
	}

	/**
	 * Deletion is not checked for dependants, and deleteCascade below removes nothing.
	 */
	@Override
	protected ResParm checkDeleteCascade() {
		ResParm rp = new ResParm(true);
		return rp;
	}

	@Override
	protected void deleteCascade() {

	}

	/**
	 * Runs one of two steps on its own thread: fase 0 propagates labels from targets to their
	 * linked faces, and fase 1 trains the event's recognizer. Any other value runs neither and
	 * reports the initial result.
	 */
	class ThreadBuildModel extends Thread {
		private final static int FASE_0=0;
		private final static int FASE_1=1;
		private Evento evento;
		private int fase;
		public ThreadBuildModel(Evento l_evento,int l_fase) {
			evento = l_evento;
			fase=l_fase;
			// threadBuildModelSTOP is reset here before start. Only updateLabels0 polls it.
			if ((!threadBuildModel)) {
				 threadBuildModel = true;
				 threadBuildModelSTOP=false;
				 this.start();
			}
		}

		public void run() {

			ResParm rp = new ResParm(true);
			String TAG_THREAD_MSG="BUILD MODEL. ID: "+evento.getId_evento();
			Timer timer = new Timer();
			timer.start();			
			
			if (fase==FASE_0) {
				TAG_THREAD_MSG="UPDATE LABELS ID: "+evento.getId_evento();
				rp = updateLabels0(TAG_THREAD_MSG);
			}
			else if (fase==FASE_1) {
				TAG_THREAD_MSG="BUILD MODEL. ID: "+evento.getId_evento();
				rp.append(buildModello1(TAG_THREAD_MSG));
			}
			timer.stop();
			System.out.println(TAG_THREAD_MSG+" *******DURATA TOTALE********: "+timer.getDurata());
			StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,"Concluso: DURATA TOTALE: "+timer.getDurata()+"\nRisultato: "+rp.getMsg());
			
			try {
				sleep(4000);
			}catch(Exception ex) {				
			}
			
			StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
			threadBuildModel=false;
						
		}
		/**
		 * For each event target, gives its face a label when it has none, using addNewLabelFr with
		 * the recognizer code. It then copies label and label md5 to every face linked to that
		 * target and marks them for training. rp is reset to success for each target, so a failed
		 * label only skips that target's linked faces. The counter adds one per labelled target
		 * and one per linked face, so a target with 4 links counts 5.
		 */
		private ResParm updateLabels0(String TAG_THREAD_MSG) {
			boolean debug=false;
			StringBuffer msg = new StringBuffer();
			ResParm rp = new ResParm(true);
			final int STEP_STATUS_MSG = 20;			
			int totTrainingImagesWithLabel=0;
	        Timer timer = new Timer();
	        timer.start();			

			String recognizerCode =  evento.getFaceRecognizer().getCodice();
			if (recognizerCode.isEmpty()) {
				rp.setStatus(false);
				rp.setMsg("Attenzione! Recognizer non impostato!!!");
				StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, rp.getMsg());
				return rp;
			}
							
			FaceScore fs = new FaceScore(getApFull());
			StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "QUERY TARGET X EVENTO......");
			
			Vectumerator<FaceScore> vecFsTarget=fs.findTargetByEvento(evento.getId_evento(),-1);
			if (debug) {
				  System.out.println(DBAdapter.getNow()+" updateLabels0 1");
			}
			int i=0;
		    String eta=" ...";
			while  (vecFsTarget.hasMoreElements() && !threadBuildModelSTOP) {
			    FaceScore currentFs = (FaceScore)vecFsTarget.nextElement();
				if (debug) {
					  System.out.println(DBAdapter.getNow()+" updateLabels0 2");
				}				
				
				if (i  % STEP_STATUS_MSG == 0) {
					StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "punto foto:"+currentFs.getFoto().getPuntoFoto().getDescrizione()+" ("+i+"/"+vecFsTarget.getTotNumberOfRecords()+")"+"CICLO PREPARAZIONE TRAINING IMAGES..... tot training images with label: "+totTrainingImagesWithLabel+" eta: "+eta);
				}
				rp.setStatus(true);
				
				FotoFace ffLabel = currentFs.getFotoFace();					
				if (ffLabel.getLabel()==0) {
					if (debug) {
						  System.out.println(DBAdapter.getNow()+" updateLabels0 3");
					}					
					rp = ffLabel.addNewLabelFr(recognizerCode);
					if (debug) {
						  System.out.println("updateLabels0 4 rp: "+rp.getMsg());
					}
				}
				// The FaceScore drops its cached face, while ffLabel still holds it for the
				// updates below.
				currentFs.setFotoFace(null);
				
				System.out.println(DBAdapter.getNow()+" updateLabels0 4.5 ff  e label: "+ffLabel.getId_fotoFace()+" - "+ffLabel.getLabel()+" rp: "+rp.getStatus()+" "+rp.getMsg());

				if (rp.getStatus()) {
					totTrainingImagesWithLabel++;
					if (debug) {
						  System.out.println(DBAdapter.getNow()+" updateLabels0 5");
					}
					Vectumerator<FaceScore> vecFsQuery=fs.findQueryByFace(currentFs.getId_fotoFace(),0,0);
					while  (vecFsQuery.hasMoreElements()) {
						FaceScore fsQuery = (FaceScore)vecFsQuery.nextElement();
						fsQuery.getFotoFace2().setLabel(ffLabel.getLabel());
						fsQuery.getFotoFace2().setLabelMd5(ffLabel.getLabelMd5());
						fsQuery.getFotoFace2().setFlgTrainingLock(1);
						fsQuery.getFotoFace2().setFlgTrainingOk(1);
						// Each linked face is saved with training lock and training ok set to 1
						// and its sent timestamp cleared.
						fsQuery.getFotoFace2().setTsTrainingFaceInviata(null);
						fsQuery.getFotoFace2().save();
						totTrainingImagesWithLabel++;
					}						
				}				
				i++;
				eta = timer.getEta( vecFsTarget.getTotNumberOfRecords(),i);
				if (debug) {
					  System.out.println(DBAdapter.getNow()+" updateLabels0 6");
				}					
			}
			if (debug) {
				  System.out.println(DBAdapter.getNow()+" updateLabels0 7");
			}				
			timer.stop();	
			if (debug) {
					  System.out.println(DBAdapter.getNow()+" ********************************  updateLabels0: FINE!!!: "+timer.getDurata());
			}				
			StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);				
			return rp;
		}		
		/**
		 * Addestra il recognizer dell'evento sui volti dell'evento.
		 */
		private ResParm buildModello1(String TAG_THREAD_MSG) {
			// Trains the event's recognizer through FotoFace.trainingByCR on the faces selected by
			// the criteria below. The end message is held for 5 seconds before its tag is deleted,
			// and run() then shows its own summary under the same tag.
			boolean debug=false;

			ResParm rp = new ResParm(true);
	        Timer timer = new Timer();
	        timer.start();			

			String recognizerCode =  evento.getFaceRecognizer().getCodice();
			if (recognizerCode.isEmpty()) {
				rp.setStatus(false);
				rp.setMsg("Attenzione! Recognizer non impostato!!!");
				StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, rp.getMsg());
				return rp;
			}		
			StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "......");
			
			FotoFace ff = new FotoFace(getApFull());						
			FotoCR CR = new FotoCR(getApFull());
			CR.setId_evento(evento.getId_evento());
			CR.setId_faceRecognizer(evento.getId_faceRecognizer());
			CR.setFlgWithFaces(1);
			CR.setFlgFotoOrFace(0); //volti
			CR.setFlgLabel0(0);
			if (debug) {
				  System.out.println("buildModello1 8");
			}						
			rp = ff.trainingByCR(CR,TAG_THREAD_MSG,true,false);
			StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "FINE TRAINING: "+rp.getMsg());
			if (debug) {
				  System.out.println("buildModello1 9");
			}
		
			try {
				sleep(5000);
			}catch(Exception ex) {				
			}			
			timer.stop();		
			if (debug) {
				  System.out.println("********************************  buildModello2: FINE!!!: "+timer.getDurata());
			}			
			StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);				

			return rp;
		}		
	}	

	  /**
	   * Recognizes the event's unlabelled faces with the trained model on a thread pool, one
	   * callable per face. run() uses the dynamic-pool variant.
	   */
	  class ThreadIndicizzaConModello extends Thread  {
			private final static int FASE_0=0;
			private final static int FASE_1=1;
			private Evento evento;
			
			public ThreadIndicizzaConModello(Evento l_evento) {
				evento = l_evento;				
				if ((!threadIndicizzaConModello)) {
					threadIndicizzaConModello=true;
					threadIndicizzaConModelloSTOP=false;					
					 this.start();
				}
			}

			public void run() {
				ResParm rp = new ResParm(true);
				// The tag includes the recognizer code, read when the thread starts.
				String TAG_THREAD_MSG="IDX EVENTO "+evento.getId_evento()+" MODEL "+evento.getFaceRecognizer().getCodice();
				Timer timer = new Timer();
				timer.start();							
				rp = indicizzaConModelloDyn(TAG_THREAD_MSG);
				timer.stop();
				System.out.println(TAG_THREAD_MSG+" *******DURATA TOTALE********: "+timer.getDurata());
				StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,"Concluso: DURATA TOTALE: "+timer.getDurata()+"\nRisultato: "+rp.getMsg());
				
				try {
					sleep(4000);
				}catch(Exception ex) {				
				}
				
				StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
				threadIndicizzaConModello=false;
							
			}


			  /**
			   * Fixed-pool variant with one thread per CPU and an unbounded queue, so every face
			   * is submitted before any result is read. Thread.start() executes run(), which calls
			   * indicizzaConModelloDyn instead.
			   */
			  private ResParm indicizzaConModelloFixed(String TAG_THREAD_MSG) {
				int NUMB_OF_THREADS = Runtime.getRuntime().availableProcessors();
			    
			    boolean debug=false;
				StringBuilder errMsg=new StringBuilder();
				ResParm rp = new ResParm(true);
				if (debug) {
					System.out.println("********************************  indicizzaConModello: INIZIO!!!: "+DBAdapter.getNowTs());
				}
		        Timer timer = new Timer();

				String recognizerCode =  evento.getFaceRecognizer().getCodice();
				if (recognizerCode.isEmpty()) {
					rp.setStatus(false);
					rp.setMsg("Attenzione! Recognizer non impostato!!!");
					StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, rp.getMsg());
					return rp;
				}		
				StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "......");
				
				
				FotoFace ff = new FotoFace(getApFull());
				
				StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "QUERY FOTO FACE SENZA LABEL.....: ");
						
				Vectumerator<FotoFace> vecFf=ff.findByEventoNoLabel(evento.getId_evento(),0,0);
			    timer.start();
			    int i=0;
			    String eta=" .........";
				
			    
			    ExecutorService executorService = Executors.newFixedThreadPool(NUMB_OF_THREADS);
			    List<Future<ResParm>> futures = new ArrayList<>();			    			    
				
			    while  (vecFf.hasMoreElements() && !threadIndicizzaConModelloSTOP) {
			    	FotoFace row=(FotoFace)vecFf.nextElement();
				    FotoFaceRecognizerByModelCallable task = new FotoFaceRecognizerByModelCallable(row, evento.getFaceRecognizer());
				    futures.add(executorService.submit(task));

					if (i % 20==0) {		
						StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,"recognizing threads: "+NUMB_OF_THREADS+ " ... "+i+"/"+vecFf.getTotNumberOfRecords()+eta);						
					}
					eta = timer.getEta(vecFf.getTotNumberOfRecords(),i);
					
					i++;					
				}
			    for (Future<ResParm> future : futures) {
			      try {
					rp = future.get();
				      if (rp.getStatus()) {
				    	  errMsg.append(rp.getErrMsg()).append("\n");				    	  
				      }				      				      
				      
			      } catch (InterruptedException | ExecutionException e) {
					e.printStackTrace();
				}
			    }
			    executorService.shutdown();
				DBAdapter.sleepInSecond(10);			    
				timer.stop();	
				if (debug) {
						  System.out.println("********************************  indicizzaConModello: FINE!!!: "+timer.getDurata());
				}				
				StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);				
				return rp;				
			}
			
	    /**
	     * Dynamic-pool variant with throttled submission. Results are read in submission order
	     * after all faces have been submitted or a stop has been requested.
	     */
	    private ResParm indicizzaConModelloDyn(String TAG_THREAD_MSG) {		    	
		    boolean debug=false;
			StringBuilder errMsg=new StringBuilder();
			ResParm rp = new ResParm(true);
			if (debug) {
				System.out.println("********************************  indicizzaConModello: INIZIO!!!: "+DBAdapter.getNowTs());
			}
	        Timer timer = new Timer();
	        Timer timerF = new Timer();

			String recognizerCode =  evento.getFaceRecognizer().getCodice();
			if (recognizerCode.isEmpty()) {
				rp.setStatus(false);
				rp.setMsg("Attenzione! Recognizer non impostato!!!");
				StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, rp.getMsg());
				return rp;
			}		
			StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "......");
			
			
			FotoFace ff = new FotoFace(getApFull());
			
			StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "QUERY FOTO FACE SENZA LABEL.....: ");
					
			Vectumerator<FotoFace> vecFf=ff.findByEventoNoLabel(evento.getId_evento(),0,0);
		    timer.start();
		    int i=0;
		    String eta=" .........";
		    
		   
		    // Counts the tasks run on the current thread by the rejection policy
		    ThreadLocal<Integer> callerTaskCount = ThreadLocal.withInitial(() -> 0);		    
		    int NUMB_OF_CORES = Runtime.getRuntime().availableProcessors();		    		    
		    int corePoolSize = 4; // Number of core threads
		    int maxPoolSize = NUMB_OF_CORES*4; //con 4 core fa 16 task in parallelo, oltre si mette in coda
		    long keepAliveTime = 360L; // Time to live for idle threads
		    int blockingQueueSize = maxPoolSize;
		    
		    
		    // 4 core threads, up to four threads per CPU, and a queue as long as that maximum.
		    // When queue and threads are full, the caller runs the task itself, and the overridden
		    // handler counts those runs in callerTaskCount for the status line.
		    ThreadPoolExecutor executorService = new ThreadPoolExecutor(
		            corePoolSize,
		            maxPoolSize,
		            keepAliveTime,
		            TimeUnit.SECONDS,
		            new LinkedBlockingQueue<Runnable>(blockingQueueSize),
		            new ThreadPoolExecutor.CallerRunsPolicy() { // Custom rejected execution handler
		                @Override
		                public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
		                    // Increment the counter for the caller's thread
		                    callerTaskCount.set(callerTaskCount.get() + 1);
		                    super.rejectedExecution(r, e); // Call default CallerRunsPolicy behavior
		                }
		            }
		    ) {
		        @Override
		        protected void afterExecute(Runnable r, Throwable t) {
		            super.afterExecute(r, t); // Call superclass implementation
		            // Decrement the task count of the current thread
		            if (Thread.currentThread() == Thread.currentThread()) {
		                int count = callerTaskCount.get();
		                if (count > 0) {
		                    callerTaskCount.set(count - 1);
		                }
		            }
		        }
		    };	    
		    List<Future<ResParm>> futures = new ArrayList<>();			    			    
			
		    while  (vecFf.hasMoreElements() && !threadIndicizzaConModelloSTOP) {
		    	FotoFace row=(FotoFace)vecFf.nextElement();
			    FotoFaceRecognizerByModelCallable task = new FotoFaceRecognizerByModelCallable(row, evento.getFaceRecognizer());
			    futures.add(executorService.submit(task));
		        // Throttle: after each submit, waits in 5-second steps while the queue holds
		        // blocking size minus one tasks or more, for example 15 of 16 with 4 CPUs. A stop
		        // ends the wait.
		        while (executorService.getQueue().size()>=blockingQueueSize-1) {	
		        	DBAdapter.sleepInSecond(5);
		        	if (threadIndicizzaConModelloSTOP) {
		        		break;
		        	}
		        }
				if (i % 20==0) {
					int activeThreads = executorService.getActiveCount(); // Number of currently active threads
					StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
							"recognizing." +
			                " cores: "+NUMB_OF_CORES+
			                " maxPoolSize:" +maxPoolSize+
							" current threads number: " + activeThreads+
			                " task in coda: " + executorService.getQueue().size() +  	// Number of tasks in the queue					
			                " task sul thread attuale: " + callerTaskCount.get() +// Number of tasks executed by the caller thread (if any)
					        " ... "+i+"/"+vecFf.getTotNumberOfRecords()+" "+eta);						
				}
				eta = timer.getEta(vecFf.getTotNumberOfRecords(),i);				
				i++;					
			}
		    
		    i=0;
		    eta=" .........";
		    timerF.start();
		    int activeThreads = executorService.getActiveCount(); // Number of currently active threads
			StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG+"_F",
					"FUTURE TASKS." +
	                " cores: "+NUMB_OF_CORES+
	                " maxPoolSize:" +maxPoolSize+
					" current threads number: " + activeThreads+
	                " task in coda: " + executorService.getQueue().size() +  	// Number of tasks in the queue					
	                " task sul thread attuale: " + callerTaskCount.get() +// Number of tasks executed by the caller thread (if any)
			        " ... "+i+"/"+futures.size()+" "+eta
					);				    
		    for (Future<ResParm> future : futures) {
		    	// A stop skips reading the remaining futures. shutdown() below still lets the
		    	// submitted tasks run.
		    	if (threadIndicizzaConModelloSTOP) {
		    		break;
		    	}
		      try {
		    	if (i % 20  == 0) {
		    		  activeThreads = executorService.getActiveCount(); // Number of currently active threads
					  StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG+"_F",
							"FUTURE TASKS." +
			                " cores: "+NUMB_OF_CORES+
			                " maxPoolSize:" +maxPoolSize+
							" current threads number: " + activeThreads+
			                " task in coda: " + executorService.getQueue().size() +  	// Number of tasks in the queue					
			                " task sul thread attuale: " + callerTaskCount.get() +// Number of tasks executed by the caller thread (if any)
					        " ... "+i+"/"+futures.size()+" "+eta
							);				    			    			    		  
		    	}
				rp = future.get();
			      if (rp.getStatus()) {
			    	  errMsg.append(rp.getErrMsg()).append("\n");				    	  
			      }				      				      
			      
		      } catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
			}
		      eta = timerF.getEta(futures.size(),i);			      			      
		      i++;
		    }
			executorService.shutdown();
		    try {
		        // Waits up to 60 seconds for running tasks, then interrupts them with
		        // shutdownNow(). An interrupt while waiting does the same.
		        if (!executorService.awaitTermination(60, TimeUnit.SECONDS)) {
		            executorService.shutdownNow();
		        }
		    } catch (InterruptedException e) {
		        executorService.shutdownNow();
		    }
			timer.stop();	
			
			
			  timerF.stop();
			
			  StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG+"_F",
						"FUTURE TASKS." +
		                " cores: "+NUMB_OF_CORES+
		                " maxPoolSize:" +maxPoolSize+
		                " FINE!!! ... "+timerF.getDurata()
						);				    			    			    		  
			  StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
				      "recognizing." +
		              " cores: "+NUMB_OF_CORES+
		              " maxPoolSize:" +maxPoolSize+
		              " FINE!!!!: "+timer.getDurata()
				  );			
			
			// 10-second hold before both tags are deleted.
			DBAdapter.sleepInSecond(10);	
			if (debug) {
					  System.out.println("********************************  indicizzaConModello: FINE!!!: "+timer.getDurata());
			}				
			StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);				
			StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG+"_F");
			return rp;				
		}			
	}

	/**
	 * Builds the event search. A positive id selects that event alone and ignores every other
	 * criterion. Otherwise every word of searchTxt must appear in the description, and
	 * description, year and date filters are added. Results are ordered by event date, newest
	 * first, and an SQL error returns the empty list.
	 */
	public Vectumerator<Evento> findByCR(EventoCR CR, int pageNumber, int pageRows) {
		String		s_Sql_Find ="select A.* from EVENTO AS A";
		String		s_Sql_Order =" order by A.dataEvento desc";
		PreparedStatement stmt;
		WcString wc = new WcString(); 
		ArrayList<String> likeParams = new ArrayList<>();
		int numData;

		if ( CR.getId_evento() > 0) {
			wc.addWc("A.id_evento=" + CR.getId_evento());
		} else {
			if ( !CR.getSearchTxt().trim().isEmpty()) {
				// Each word becomes a LIKE on the description, joined with AND: 'run city' gives
				// ((A.descrizioneEvento like ?) and (A.descrizioneEvento like ?)), bound to
				// '%run%' and '%city%'.
				StringTokenizer st = new StringTokenizer(CR.getSearchTxt().trim(), " ");
				StringBuffer txt = new StringBuffer("(");
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					txt.append("(A.descrizioneEvento like ?)");
					likeParams.add("%" + token + "%");
					if ( st.hasMoreTokens()) {
						txt.append(" and ");
					}
				}
				txt.append(")");
				wc.addWc(txt.toString());
			}
			if ( !CR.getDescrizione().isEmpty()) {
				wc.addWc("A.descrizioneEvento like ?");
				likeParams.add("%" + CR.getDescrizione() + "%");
			}

			// A year adds two placeholders, bound below to the first and last day of that year.
			if ( CR.getAnno() > 0) {
				wc.addWc("A.dataEvento>=?");
				wc.addWc("A.dataEvento<=?");
			}
			if ( CR.getDataDa() != null) {
				// An event passes the from-date when either its start date or its end date is on
				// or after it. Each placeholder of the pair is bound with the same date.
				wc.addWc("(A.dataEvento>=? or A.dataEventoFine>=?)");
			}
			if ( CR.getDataA() != null) {
				wc.addWc("(A.dataEvento<=? or A.dataEventoFine<=?)");
			}
		}
		try {
			stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
			numData = 1;
			// text search parameters come first, in the order they were added to the where clause
			for (String likeParam : likeParams) {
				stmt.setString(numData, likeParam);
				numData++;
			}
			// Dates are bound only when no id was given, which matches the branch that added their
			// placeholders, and in the same order.
			if ( CR.getId_evento() == 0 ) {
				if ( CR.getAnno() > 0) {
					stmt.setDate(numData, DBAdapter.getFirstOfYear((int)CR.getAnno()));
					numData++;
					stmt.setDate(numData, DBAdapter.getLastOfYear((int)CR.getAnno()));
					numData++;
				}
				if ( CR.getDataDa() != null) {
					stmt.setDate(numData, CR.getDataDa());
					numData++;
					stmt.setDate(numData, CR.getDataDa());
					numData++;
				}
				if ( CR.getDataA() != null) {
					stmt.setDate(numData, CR.getDataA());
					numData++;
					stmt.setDate(numData, CR.getDataA());
					numData++;
				}
			}
			return findRows(stmt, pageNumber, pageRows);
		} catch (SQLException e) {
			handleDebug( e);
			return AB_EMPTY_VECTUMERATOR;
		}
	}

	
	public String getDescrizioneEvento() {
		return descrizioneEvento == null ? "" : descrizioneEvento.trim();
	}


	public String getImgWmSlomoFilename() {
		return getDocBase() + getPathImg() + getImgFileName(6);
	}

	public String getPathImg() {
		return "img/gare/";
	}	

	public Date getDataEventoFine()
	{
		return dataEventoFine;
	}

	public void setDataEventoFine(Date dataEventoFine)
	{
		this.dataEventoFine = dataEventoFine;
	}


	/**
	 * Checks the guard before creating the thread, whose constructor checks it again before
	 * starting.
	 */
	public final ResParm startDetectFaceFoto() {
		ResParm rp;

		if ( !isThreadGaraFace()) {
			new ThreadDetectFaceFoto(this);
			rp = new ResParm(true, "Thread Index Face EVENTO  avviato");
		} else {
			rp = new ResParm(false, "ATTENZIONE!! Thread foto face sulla gara  gia' in esecuzione!!!");
		}
		return rp;
	}
		
	public static boolean isThreadGaraFace() {
		return threadGaraFace;
	}

	public final ResParm startCreaPuntiFoto(Evento l_evento, boolean l_indicizza, long l_id_users) {
		ResParm rp;

		if ( !isThreadCreaPuntiFotoAttivo()) {
			new ThreadCreaPuntiFoto(l_evento, l_indicizza, l_id_users);
			rp = new ResParm(true, "Thread Creazione Punti foto avviato");
		} else {
			rp = new ResParm(false, "ATTENZIONE!! Thread in esecuzione!!!");
		}
		return rp;
	}

	public static boolean isThreadCreaPuntiFotoAttivo() {
		return threadCreaPuntiFoto;
	}

	public static boolean isThreadIndicizzaPuntiFotoAttivo() {
		return threadIndicizzaPuntiFoto;
	}

	public String getPathEvento() {
		return pathEvento == null ? "" : pathEvento.trim();
	}

	public void setPathEvento(String pathEvento) {
		this.pathEvento = pathEvento;
	}
	
	
	/**
	 * All PuntoFoto of the event, looked up with -1 as the second argument. The scoring phases go
	 * through them in the order this list returns.
	 */
	public Vectumerator<PuntoFoto> getPuntiFoto(int pageNumber, int pageRows) {
		return new PuntoFoto(getApFull()).findPuntiFotoByEventoTipoIdx(getId_evento(), -1, pageNumber, pageRows);
	}

	/**
	 * A new PuntoFoto (id 0) is marked for insert. For an existing id, the state read from the
	 * database decides between update and insert. The event id is set to this event before saving.
	 */
	public ResParm addPuntoFoto(PuntoFoto ab) {
		PuntoFoto bean = new PuntoFoto(getApFull());
		if ( ab.getId_puntoFoto() == 0) {
			ab.setDBState(0);
		} else {
			bean.findByPrimaryKey(ab.getId_puntoFoto());
			if ( bean != null ) 
				ab.setDBState(bean.getDBState());
		}
		ab.setId_evento(getId_evento());
		return ab.save();
	}

	public ResParm delPuntoFoto(long l_id) {
		PuntoFoto bean = new PuntoFoto(getApFull());
		bean.findByPrimaryKey(l_id);
		return bean.delete();
	}
	
	
	public String getFileNameExport() {
		return fileNameExport == null ? "" : fileNameExport.trim();
	}
	public void setFileNameExport(String fileName) {
		this.fileNameExport = fileName;
	}

	
	/**
	 * Writes a semicolon-separated file with the header filename;md5;pettorali;labels and one row
	 * per event photo that has bib numbers or labels. The old file is deleted first. The result
	 * starts as a failure and becomes a success only when the file is closed without exception.
	 */
	public ResParm exportFileIdx(String fileName) {
		int numTot = 0;
		int numRec = 0;
		String sep = ";";

		new File(fileName).delete();

		FileWr outFile = new FileWr(fileName, false);
		String temp2 = System.getProperty("line.separator");
		if ( temp2.equals("\n"))
			temp2 = "\n";
		ResParm rp = new ResParm(false, "Errore in export: " + fileName + "<br>");
		try {
			outFile.writeLine("filename;md5;pettorali;labels");
			FotoCR CR = new FotoCR();
			CR.setId_evento(getId_evento());
			Vectumerator<Foto> vec = new Foto(getApFull()).findByCR(CR, 0, 0);
			StringBuilder temp = new StringBuilder();
			while (vec.hasMoreElements()) {
				Foto currentFoto = (Foto) vec.nextElement();
				if ( !currentFoto.getPettorali().isEmpty() || !currentFoto.getLabels().isEmpty()) {
					temp.append(currentFoto.getFileName());
					temp.append(sep);
					temp.append(currentFoto.getMd5());
					temp.append(sep);
					temp.append(currentFoto.getPettorali());
					temp.append(sep);
					temp.append(currentFoto.getLabels());
					outFile.writeLine(temp.toString());
					temp = new StringBuilder();
					numRec++;
				}
				numTot++;
				// Progress on the console: a dot every 10 photos and a count line every 100.
				if ( numTot % 100 == 0)
					System.out.println((numTot + "/" + vec.getTotNumberOfRecords()) + " ("+ numRec + ")");
				else if ( numTot % 10 == 0)
					System.out.print(".");
			}
			outFile.closeFile();
			rp.setStatus(true);
			rp.setMsg("Generazione file export avvenuta con successo.<br>" + " n. foto esportate: " + numRec) ;
		} catch (Exception e ) {
			handleDebug( e);
			rp.setException(e);
			rp.setStatus(false);
		}
		return rp;
	}

	
	public String getImpCsvFileName() {
		return getDocBase() + "csv/" + getId_evento() + ".csv";
	}
	
	

	/**
	 * Reads a semicolon-separated file and updates the bib numbers of each event photo named in
	 * the first column. Lines for unknown photos are counted and skipped. An exception, such as a
	 * line with fewer columns than needed, ends the import and reports the counts reached so far.
	 */
	public ResParm indexFotoByCsv( String l_fileName, String TAG_THREAD_MSG) {

		StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "...index foto by csv ..."  );
		boolean debug = false;
		ResParm rp = new ResParm();
		int se1 = 10;
		int se2 = 100;
		int i = 0;
		int nrighe = 0;
		int fotoTrovate = 0;
		int fotoNonTrovate = 0;
		
		if (debug)
			System.out.println("indexFotoByCsv: start: filename; " + l_fileName);


		StringBuffer s = new StringBuffer();
		
        if (getId_evento() == 0) {
        	rp.setMsg("Indicizzazione foto: Bean gara non caricato");
        	rp.setStatus(false);
			handleDebug("Indicizzazione foto: Bean gara non caricato", 2);
			return rp;
        }
        
		BufferedReader reader = null;
		Foto foto = new Foto(getApFull());
		try {
			reader = new BufferedReader(new FileReader(l_fileName));
			if ( reader != null) {
				String currentLine = reader.readLine();
				String[] intestazione = currentLine.split(";");
				
				// Column choice: 1 by default, 2 when the header has exactly three columns, and
				// the position of a column named pettorali when there is one, which takes
				// precedence. For the export header filename;md5;pettorali;labels that position is
				// 2.
				int colPettorali = 1;
				
				// with three header columns the bib numbers are in the third one
				if (intestazione.length == 3)
					colPettorali = 2;
				// a header that names the column (the export file: filename;md5;pettorali;labels)
				if (java.util.Arrays.asList(intestazione).contains("pettorali"))
					colPettorali = java.util.Arrays.asList(intestazione).indexOf("pettorali");
				
				while ((currentLine = reader.readLine()) != null) {
					nrighe++;
					
					if (debug)
						System.out.println("indexFotoByCsv: currentline: " + currentLine);

					String[] row = currentLine.split(";");
					String nomeFoto = row[0];
					String pettorali = row[colPettorali];
					
					if (debug)
						System.out.println("indexFotoByCsv: pettorali " + nomeFoto + "  - " + pettorali);

					foto.findByFilenameEvento(nomeFoto, getId_evento());
					if (foto.getDBState() == 1) {
						fotoTrovate++;
						
						// Double quotes are removed before the bib list is applied with
						// syncAggiornaPettorale_2.
						pettorali = pettorali.replace("\"", "");
						
						if (debug)
							System.out.println("indexFotoByCsv: pettorali con replace" + nomeFoto + " - " + pettorali);
						
						Foto.syncAggiornaPettorale_2( foto, pettorali );						
					}else {
						fotoNonTrovate++;
					}
					
					StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, 
							"Index csv: n. riga:" + nrighe  + " foto trovate:" + fotoTrovate + " NON trovate:"+ fotoNonTrovate);
					i++;
					if (se1>0 && i % se1 == 0) {
					}
					if (se2>0 && i % se2 == 0) {
					}

				}
			}

		} catch (Exception e) {
			rp.setStatus(false);
			rp.appendMsg("-------------------\nECCEZIONE !!!\n");
			rp.appendMsg(e.getMessage());
			rp.appendMsg(" \n Numero righe importate: " + nrighe);
			rp.appendMsg(" \nFoto Trovate: " + fotoTrovate + " foto Non trovate: " + fotoNonTrovate);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
			// The summary replaces the message only when the status still reports success.
			if (rp.getStatus())
				rp.setMsg(" Numero righe importate: " + nrighe + " \nFoto Trovate: " + fotoTrovate + " foto Non trovate: " + fotoNonTrovate);
		
			StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, 
					"Index csv: Numero righe importate: " + nrighe + " Foto Trovate: " + fotoTrovate + " foto Non trovate: " + fotoNonTrovate);
			StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
		return rp;
	}
	
	
	public boolean isImportFileExist() {
		String theFile = getImpCsvFileName();
		return isFileExist(theFile);
	}

	public final ResParm startIndicizzaPuntiFoto(Evento l_evento, long l_id_users) {
		ResParm rp;

		if ( !isThreadIndicizzaPuntiFotoAttivo()) {
			new ThreadIndicizzaPuntiFoto( l_evento, l_id_users);
			rp = new ResParm(true, "Thread Indicizza Punti foto avviato");
		} else {
			rp = new ResParm(false, "ATTENZIONE!! Thread in esecuzione!!!");
		}
		return rp;
	
	}	
	
	public String getPathEventoFace() {
		return getPathEvento() + "_FACES";
	}

	/**
	 * Collects the distinct bib numbers of the event's photos that have some into the sorted set.
	 * It then writes them to a CSV in PATH_TMP, ten per line, and returns the file name, not the
	 * full path, in returnObj. An empty set returns a failure without writing a file.
	 */
	public ResParm calcolaQuantitaPettorali(FotoCR CR) {
		ResParm rp = new ResParm();
		try {
			if ( getId_evento() > 0) {
				CR.setFlgConPettorali(1);
				CR.setId_evento(getId_evento());
				Foto foto = new Foto(getApFull());
				Vectumerator<Foto> vec = foto.findByCR(CR, 0, 0);
				while (vec.hasMoreElements()) {
					Foto row = (Foto) vec.nextElement();
					StringTokenizer st = new StringTokenizer(row.getPettorali(), ",");
					while (st.hasMoreTokens()) {
						String pet = st.nextToken();
						// TreeSet orders strings, not numbers, so '100' comes before '20'.
						if ( !pet.isEmpty() && !getPettoraliTS().contains(pet))
							getPettoraliTS().add(pet);
					}
				}
			}
			if ( getPettoraliTS().size() == 0) {
				rp.setMsg("Numero pettorali trovati: 0");
				rp.setStatus(false);
			} else {
				// The current time in milliseconds in the name keeps the files of separate calls
				// apart.
				String fileCsv = "pettorali_" + getNow().getTime() + ".csv";
				String filename = getDocBase() + getParm("PATH_TMP").getTesto() + fileCsv;
				new File(filename).delete();
				FileWr outFile = new FileWr(filename, "UTF-8", false);
				outFile.writeLine("Evento: " + getDescrizioneEvento());
				outFile.writeLine("\nTOT PETTORALI: " + getPettoraliTS().size());
				StringBuilder sb = new StringBuilder();
				int i = 0;
				// ten bib numbers per line
				for (String pett : getPettoraliTS()) {
					i++;
					sb.append(pett + ",");
					if ( i % 10 == 0)
						sb.append("\n");
				}
				System.out.println("calcolaQuantitaPettorali " + i);
				outFile.writeLine("\n" + sb.toString());
				rp.setMsg("Numero pettorali trovati: " + getPettoraliTS().size());
				rp.setStatus(true);
				outFile.closeFile();
				rp.setReturnObj(fileCsv);
			}
		} catch (Exception e) {
			handleDebug( e);
			rp.setException(e);
			rp.setStatus(false);
		}
		return rp;
	}

	public TreeSet<String> getPettoraliTS() {
		if ( pettoraliTS == null)
			pettoraliTS = new TreeSet<>();
		return pettoraliTS;
	}

	public void setPettoraliTS(TreeSet<String> pettoraliTS) {
		this.pettoraliTS = pettoraliTS;
	}
	
	public long getMargineFotoDx() {
		return this.margineFotoDx;
	}

	public void setMargineFotoDx(long margineFotoDx) {
		this.margineFotoDx = margineFotoDx;
	}

	public long getMargineFotoSx() {
		return this.margineFotoSx;
	}

	public void setMargineFotoSx(long margineFotoSx) {
		this.margineFotoSx = margineFotoSx;
	}

	public long getMargineFotoTop() {
		return this.margineFotoTop;
	}

	public void setMargineFotoTop(long margineFotoTop) {
		this.margineFotoTop = margineFotoTop;
	}

	public long getMargineFotoBottom() {
		return this.margineFotoBottom;
	}

	public void setMargineFotoBottom(long margineFotoBottom) {
		this.margineFotoBottom = margineFotoBottom;
		setFaceRecognizer(null);
	}

	public long getDimMinFotoFaceEvento()
	{
		// A value of 0 or less reads as 25.
		return dimMinFotoFaceEvento <= 0 ? 25 : dimMinFotoFaceEvento;
	}

	public void setDimMinFotoFaceEvento(long dimMinFotoFace)
	{
		this.dimMinFotoFaceEvento = dimMinFotoFace;
	}
	
	/**
	 * Sets the defaults for a fresh bean and aligns flgProcessingDB with flgProcessing. A later
	 * save then stamps tsLastProcess only when processing is switched from 0 to 1.
	 */
	@Override
	protected void initFields() {
		super.initFields();
		setFlgProcessingDB(getFlgProcessing());
		setScoreThresoldSelfieSearch(0.2);
		setScoreThresoldSelfieSearch2(0.6);
		setId_faceDetectionMethodEvento(14L);
		setDimMinFotoFaceEvento(25L);
		setFrImageWidth(2560L);
		setDetectFaceConfidentThresold(0.7);
		setScoreThresold(0.6);
		setNumFotoNoScore(2L);
		setScoreSelfieTargetThresold(25L);
		setScoreSelfieNTarget(20L);
	}
	
	public long getFrImageWidth() {
		return frImageWidth<= 0 ? 2560L : frImageWidth;
	}
	public void setFrImageWidth(long frImageWidth) {
		this.frImageWidth = frImageWidth;
	}
	
	public long getFlgDetectNumbers() {
		return flgDetectNumbers;
	}
	public void setFlgDetectNumbers(long flgDetectNumbers) {
		this.flgDetectNumbers = flgDetectNumbers;
	}
	
	
	public long getId_faceRecognizer() {
		return id_faceRecognizer;
	}

	public void setId_faceRecognizer(long id_faceRecognizer) {
		this.id_faceRecognizer = id_faceRecognizer;
	}

	public FaceRecognizer getFaceRecognizer() {
		faceRecognizer = (FaceRecognizer)getSecondaryObject( faceRecognizer, FaceRecognizer.class, getId_faceRecognizer()); 
		return faceRecognizer;
	}

	public void setFaceRecognizer(FaceRecognizer faceRecognizer) {
		this.faceRecognizer = faceRecognizer;
	}
	
	
	
	public FaceDetectionMethod getFaceDetectionMethodEvento() {
		faceDetectionMethodEvento = (FaceDetectionMethod)getSecondaryObject(faceDetectionMethodEvento, FaceDetectionMethod.class, getId_faceDetectionMethodEvento()); 
		return faceDetectionMethodEvento;
	}

	public long getId_faceDetectionMethodEvento() {
		return id_faceDetectionMethodEvento <=0 ? 14L : id_faceDetectionMethodEvento;
	}
	public void setFaceDetectionMethodEvento(FaceDetectionMethod faceDetectionMethod) {
		this.faceDetectionMethodEvento = faceDetectionMethod;
	}
	
	public void setId_faceDetectionMethodEvento(long id_faceDetectionMethod) {
		this.id_faceDetectionMethodEvento = id_faceDetectionMethod;
		setFaceDetectionMethodEvento(null);
	}
	
	

	public double getDetectFaceConfidentThresold() {
		// The accepted range is above 0 and up to 0.99: 0.85 is kept, while 0 or 1.0 read as 0.7.
		return detectFaceConfidentThresold <=0 || detectFaceConfidentThresold > 0.99 ? 0.7 : detectFaceConfidentThresold ;
	}
	public void setDetectFaceConfidentThresold(double detectFaceConfidentThresold) {
		this.detectFaceConfidentThresold = detectFaceConfidentThresold;
	}
	

	public double getScoreThresold() {
		// Same range rule as the detection threshold, with 0.6 as the fallback.
		return scoreThresold <=0 || scoreThresold > 0.99 ? 0.6 : scoreThresold ;
	}
	public void setScoreThresold(double scoreThresold) {
		this.scoreThresold = scoreThresold;
	}

	/**
	 * When pathEvento is empty, it is derived from the event year. Type 0 gives '<year>/E_<id>/'
	 * and inserts a new event first so its id exists; type 1 gives '<year>/<codeGara>/'; other
	 * types keep an empty path. For example, event 42 of type 0 gets 'Y/E_42/', and the save that
	 * follows writes it.
	 */
	@Override
	public ResParm save() {
		getFlgProcessingDB();
		if ( getPathEvento().isEmpty()) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(getDataEvento());
			if ( getFlgTipoEvento() == 0) {
				// A new event is inserted first, so that the path carries its id.
				if ( getId_evento() == 0)
					super.save();
				setPathEvento ( cal.get(Calendar.YEAR) + "/E_" + getId_evento() + "/");
			} else if ( getFlgTipoEvento() == 1) {
				setPathEvento ( cal.get(Calendar.YEAR) + "/" + getCodeGara() + "/");
			}
		}
		
		ResParm rp = super.save();
		if (rp.getStatus()) {
		    // After a successful save, the stored flag becomes the baseline for the next 0-to-1
		    // check in prepareSave.
		    setFlgProcessingDB(getFlgProcessing());
		}
		return rp;
		
	}

	public long getNumFotoNoScore() {
		return numFotoNoScore <=0  ? 2L : numFotoNoScore;
	}

	public void setNumFotoNoScore(long numFotoNoScore) {
		this.numFotoNoScore = numFotoNoScore;
	}


	public static boolean isthreadEventoScoring() {
		return threadEventoScoring;
	}

	public final ResParm startEventoScoring(Evento l_evento, int fase) {
		ResParm rp;
		if ( !isthreadEventoScoring()) {
			new ThreadEventoScoring(l_evento, fase);
			rp = new ResParm(true, "Thread Evento Scoring avviato");
		} else {
			rp = new ResParm(false, "ATTENZIONE!! Thread in esecuzione!!!");
		}
		return rp;
	}
	
	/**
	 * Sets the shared STOP flag and stops the scoring queue. The running phase notices at its next
	 * check, and run() resets both when it ends.
	 */
	public final ResParm stopScoring() {
		ResParm rp;
		
		if ( !isthreadEventoScoring()) {
			rp = new ResParm(false, "ATTENZIONE!! Thread NON in esecuzione!!!");
		} else {
			threadEventoScoringSTOP = true;
			SmartFaceScoringQueue smartFaceScoringQueue = SmartFaceScoringQueue.getInstance(getApFull());
			smartFaceScoringQueue.setStopScoring(true);
			rp = new ResParm(true,"Stop Evento Scoring inviato!!!");
		}
		return rp;
	}
	
	public long getCodeGara() {
		return codeGara;
	}
	public void setCodeGara(long codGara) {
		codeGara=codGara;
	}
	
	/**
	 * Fills this bean with the first event whose codeGara matches. On an SQL error the connection
	 * is removed from the pool and the error is logged.
	 */
	public void findByCodeGara(long l_codeGara) {
		String s_Sql_Find = "select A.* from EVENTO AS A";  
	    String s_Sql_Order = "";
		WcString wc=new WcString();
		wc.addWc("A.codeGara="+l_codeGara);
		try{
			PreparedStatement stmt = this.getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
	    	findFirstRecord(stmt);				
		} catch (SQLException e) {
			removeCPConnection();
			handleDebug(e);
		} //try-catch
	}//findByCodeGara
	
	public double getScoreThresoldSelfieSearch() {
		if(scoreThresoldSelfieSearch<=0 || scoreThresoldSelfieSearch>0.99)
			return 0.20d;
		
		return scoreThresoldSelfieSearch;
	}
	public void setScoreThresoldSelfieSearch(double scoreThresoldSelfieSearch) {
		this.scoreThresoldSelfieSearch = scoreThresoldSelfieSearch;
	}


	/**
	 * Reports the state of the shared SaveScoreProcessor and shuts it down only when it is idle.
	 * All three outcomes return a successful ResParm.
	 */
	public ResParm checkSaveScoreExecutor()
	{
		SaveScoreProcessor ssProcessor=SaveScoreProcessor.getInstance(this.getApFull());
		if(ssProcessor==null)
		{
			return new ResParm(true, "SaveScoreProcessor non attivo" );
		} else if(ssProcessor.isIdle())
		{
			ssProcessor.shutdown();
			return new ResParm(true, "SaveScoreProcessor: shutdown lanciato" );
		}else
		{
			return new ResParm(true, "SaveScoreProcessor: shutdown attivo. "+ ssProcessor.getDescProcess() );
		}
		
	}//
	
	
	/**
	 * Builds a notificaApp command with the given id as id_gara, hands it to startRemoteCmdWWW,
	 * and appends that call's result to the message.
	 */
	public static ResParm inviaNotificaRemotaWww(ApplParmFull apFull, long l_id_gara)
	{
		ResParm rp=new ResParm();
		Properties p=new Properties();
		p.setProperty("cmd", "notificaApp");
		p.setProperty("id_gara",String.valueOf(l_id_gara));
		rp.setMsg("Invio comando manda notifica al www..\n");
		rp.append(_FaceAdapter.startRemoteCmdWWW(apFull, p));
	return rp;
	}

	public long getFlgTipoEvento() {
		return flgTipoEvento;
	}
	public void setFlgTipoEvento(long flgTipoEvento) {
		this.flgTipoEvento = flgTipoEvento;
	}
	
	public long getScoreSelfieNTarget() {
		if(scoreSelfieNTarget<=0)
			return 20L;
		return scoreSelfieNTarget;
	}
	public void setScoreSelfieNTarget(long scoreSelfieNTarget) {
		this.scoreSelfieNTarget = scoreSelfieNTarget;
	}
	
	public long getScoreSelfieTargetThresold() {
		if(scoreSelfieTargetThresold<=0)
			return 25L;
		return scoreSelfieTargetThresold;
	}
	public void setScoreSelfieTargetThresold(long scoreSelfieTargetThresold) {
		this.scoreSelfieTargetThresold = scoreSelfieTargetThresold;
	}
	public double getScoreThresoldSelfieSearch2() {
		if(scoreThresoldSelfieSearch2<=0)
			return 0.60d;
		
		return scoreThresoldSelfieSearch2;
	}
	public void setScoreThresoldSelfieSearch2(double scoreThresoldSelfieSearch2) {
		this.scoreThresoldSelfieSearch2 = scoreThresoldSelfieSearch2;
	}
	
	public long getCurrentPuntofoto2() {
		return currentPuntofoto2;
	}
	public void setCurrentPuntofoto2(long currentPuntofoto2) {
		this.currentPuntofoto2 = currentPuntofoto2;
	}//
	
	@Deprecated
	public long getCurrentFaceTarget2() {
		return currentFaceTarget2;
	}

	@Deprecated
	public void setCurrentFaceTarget2(long currentFaceTarget2) {
		this.currentFaceTarget2 = currentFaceTarget2;
	}

	@Deprecated
	public long getCurrentTargetindex7() {
		return currentTargetindex7;
	}

	@Deprecated
	public void setCurrentTargetindex7(long currentTargetindex7) {
		this.currentTargetindex7 = currentTargetindex7;
	}

	/**
	 * Writes only this column with a direct UPDATE, so other pending changes of the bean are not
	 * saved. The in-memory value changes only when the UPDATE succeeds.
	 */
	public ResParm updateCurrentTargetindex7(long L_currentTargetindex7)
	{
		if(this.getId_evento()==0)
			return new ResParm(false,"Evento con id a 0");
		
		ResParm rp=update("UPDATE EVENTO SET currentTargetindex7=" + L_currentTargetindex7 + " where id_evento=" + this.getId_evento());
		if(rp.getStatus())
			setCurrentTargetindex7(L_currentTargetindex7);
		return rp;
	}//updateCurrentTargetindex7
	
	public final ResParm startBuildModel(Evento l_evento,int fase) {
		if (!threadBuildModel) { 
	       new ThreadBuildModel(l_evento,fase);
	        return new ResParm(true,"Thread Build Model avviato");
	      }
	    return new ResParm(false,"ATTENZIONE!! Thread in esecuzione!!!");
	  } //
	
	public final ResParm startBuildIndicizzaConModello(Evento l_evento) {
		if (!threadIndicizzaConModello) { 
	       new ThreadIndicizzaConModello(l_evento);
	        return new ResParm(true,"Thread Indicizza Con Modello avviato");
	      }
	    return new ResParm(false,"ATTENZIONE!! Thread in esecuzione!!!");
	  } //
	
	/******************************************************************************************************
	Ferma Thread Build Model
	******************************************************************************************************/
	public final ResParm stopBuildModel() {
      // Only updateLabels0 polls the flag, so a training already running in buildModello1 is not
      // interrupted.
      if (!threadBuildModel) {
    	  return(new ResParm(false,"ATTENZIONE!! Thread NON in esecuzione!!!"));
      }else {
        threadBuildModelSTOP = true;
        return(new ResParm(true,"Stop Build Model inviato!!!"));
      }
    } // stopBuildModel
	
	public final ResParm stopIndicizzaConModello() {
      if (!threadIndicizzaConModello) {
    	  return(new ResParm(false,"ATTENZIONE!! Thread NON in esecuzione!!!"));
      }else {
        threadIndicizzaConModelloSTOP = true;
        return(new ResParm(true,"Stop Indicizza con modello inviato!!!"));
      }
    } // stopIndicizzaConModello
	
	public long getSelfieRangeExt() {
		return selfieRangeExt;
	}
	public void setSelfieRangeExt(long selfieRangeExt) {
		this.selfieRangeExt = selfieRangeExt;
	}

	/**
	 * Estimates the comparisons left in merge-aggressive scoring. The queue is modelled as
	 * shrinking by m+1 per round, one target plus m merged faces, so the k-th term is n - k(m+1),
	 * summed for k = floor(n/(m+1)) rounds. With n = 10 and m = 1, k = 5 and 8+6+4+2+0 = 20.
	 */
	public static long stimaConfrontiMergeAggressivo(long numeroQueryRimanenti, double mediaMd5ToRemove) {
	    long n = numeroQueryRimanenti;
	    double m = mediaMd5ToRemove;

	    // calcolo di k (numero di iterazioni)
	    int k = (int)Math.floor(n / (m + 1.0));

	    double confronti = (k / 2.0) * (2L * n - (k + 1) * (m + 1.0));
	    return Math.round(confronti);
	}//stimaConfrontiMergeAggressivo
	public long getFlgProcessing() {
		return flgProcessing;
	}
	public void setFlgProcessing(long flgProcessing) {
		this.flgProcessing = flgProcessing;
	}
	public Timestamp getTsLastProcess() {
		return tsLastProcess;
	}
	public void setTsLastProcess(Timestamp tsLastProcess) {
		this.tsLastProcess = tsLastProcess;
	}//
	public long getFlgProcessingDB() {
		return flgProcessingDB;
	}
	public void setFlgProcessingDB(long flgProcessingDB) {
		this.flgProcessingDB = flgProcessingDB;
	}
	
	/**
	 * Stamps tsLastProcess with the current time when the stored flag was 0 and the bean now holds
	 * 1, before the fields are written.
	 */
	@Override
	protected void prepareSave(PreparedStatement ps) throws SQLException {
		//Se il flgProcessing letto dal DB era 0 e ora vale 1 aggiorno il timestamp LastProcess
		if(getFlgProcessingDB()==0 && getFlgProcessing()==1 )
			setTsLastProcess(DBAdapter.getNowTs());
		
		super.prepareSave(ps);
	}
	/**
	 * Remembers the flag as read, so prepareSave can detect a switch from 0 to 1.
	 */
	@Override
	protected void fillFields(ResultSet rst) {
		super.fillFields(rst);
		//Memorizzo il flgProcessing letto dal DB
		setFlgProcessingDB(getFlgProcessing());
	}//fillFields
	
	//Activator
	public ResParm startProcessing()
	{
		// Starts the dispatcher loop for this event, then sets flgProcessing to 1 with a direct
		// UPDATE. The UPDATE after the try runs whatever happened inside it, and its result is
		// appended to rp. An id of 0 returns the initial ResParm without touching the database.
		ResParm rp=new ResParm();
		if(this.getId_evento()>0)
		{
			
			//Start PROCESSOR
			try {
			EventoProcessingDispatcher d=new EventoProcessingDispatcher(this);
			d.startProcessingLoop();
			
			rp=update("UPDATE EVENTO SET flgProcessing=1 where id_evento=" + this.getId_evento());
				if(rp.getStatus())
				{
					rp.setMsg("ATTENZIONE! Attivato EventoProcessingDispatcher!! "+ rp.getMsg());
				}		
			} catch (Exception e) {
				rp.setMsg("ATTENZIONE! " +e.getMessage()+ " " + rp.getMsg());
			} //
			
			rp.append(update("UPDATE EVENTO SET flgProcessing=1 where id_evento=" + this.getId_evento()));
		}
	return(rp);
	}//startProcessing
	
	//Activator
	public ResParm stopProcessing()
	{
		// Shuts down the dispatcher for this event and sets flgProcessing to 0 with a direct
		// UPDATE. As in startProcessing, the UPDATE after the try runs whatever happened inside
		// it, and an id of 0 changes nothing.
		ResParm rp=new ResParm();
		if(this.getId_evento()>0)
		{
			
			//Stop PROCESSOR
			try {
				EventoProcessingDispatcher.shutdown(this);
				rp=update("UPDATE EVENTO SET flgProcessing=0 where id_evento=" + this.getId_evento());
					if(rp.getStatus())
					{
						rp.setMsg("ATTENZIONE! SHUTDOWN GaraProcessingDispatcher!! "+ rp.getMsg());
					}		
				} catch (Exception e) {
					rp.setMsg("ATTENZIONE! " +e.getMessage()+ " " + rp.getMsg());
				}

			
			rp.append(update("UPDATE EVENTO SET flgProcessing=0 where id_evento=" + this.getId_evento()));
		}
		return(rp);
	}//stopProcessing
	

}
