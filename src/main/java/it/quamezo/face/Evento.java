package it.quamezo.face;

import it.quamezo.anag.Clifor;
import it.quamezo.common.StatusMsg;
import it.quamezo.db.AddImgInterface;
import it.quamezo.db.ResParm;
import it.quamezo.dm.FaceDetectionMethod;
import it.quamezo.face.callable.IndexFotoFaceCallable;
import it.quamezo.log.Log;
import it.quamezo.util.Timer;
import it.quamezo.util.Vectumerator;
import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Evento extends _FaceAdapter implements Serializable, AddImgInterface  {
	
	private static final long serialVersionUID = 1688718313582L;
	
	public static boolean threadInvioEventoWww = false;

	//Tipo evento 1= evento pix
	public static final long FLG_TIPO_EVENTO_STANDARD = 0;
	public static final long FLG_TIPO_EVENTO_PIX = 1;
	public static final long DEFAULT_MIN_DIM_FOTO_FACE_EVENTO = 25l;
	public static final long DEFAULT_FR_IMAGE_WIDTH  = 2560l;
	public static final double  DEFAULT_DETECT_FACE_CONFIDENT_THRESOLD  = 0.7d;
	public static final double  DEFAULT_SCORE_THRESOLD = 0.6d; //serve la loggica LBPH min score per considerare lo stesso target
	public static final double  DEFAULT_SCORE_THRESOLD_SELFIE_SEARCH_MIN = 0.2d;//serve la loggica LBPH min score  
	public static final double  DEFAULT_SCORE_THRESOLD_SELFIE_SEARCH2 = 0.6d;//serve la loggica LBPH min score  
	public static final long DEFAULT_SELFIE_RANGE_EXT = 0;
	public static final long DEFAULT_SCORE_SELFIE_N_TARGET = 20;
	public static final long DEFAULT_SCORE_SELFIE_TARGET_THRESOLD = 25;
	public static final long DEFAULT_FLG_DETECT_NUMBERS = 0;
	public static final long DEFAULT_ID_FACE_DETECTION_METHOD_EVENTO_yunet = 14;
	
	
	private static final long DEFAULT_NUM_FOTO_NO_SCORE = 2l; //Rotazione scoring
	
	private long id_evento;
	private long id_clifor;
	private String descrizioneEvento;
	private Date dataEvento;
	private String codiceEventoCliente;
	
	//-------
	private long margineFotoDx;
	private long margineFotoSx;
	private long margineFotoTop;
	private long margineFotoBottom;
	private long dimMinFotoFaceEvento;
	private long frImageWidth;
	private long flgDetectNumbers;
	private long id_faceRecognizer;
	private FaceRecognizer faceRecognizer;
	private double detectFaceConfidentThresold;
	private double scoreThresold;
	private double scoreThresoldSelfieSearch;
	private double scoreThresoldSelfieSearch2;
	private long currentFaceTarget2; //Indica da quale faccia riparte la selfie search
	private long currentPuntofoto2; //Indica da quale punto foto riparte la selfie search
	private long currentTargetindex7;
	private long scoreSelfieNTarget;
	private long scoreSelfieTargetThresold;
	
	//gestione create punti foto su thread
	//0= default
	//1= in progress
	//2= non eseguito
	private long flgProcessingDB;
	private Timestamp tsLastProcess;
	
	//Tipo evento 1= evento pix
	private long flgTipoEvento = 0;
	
	public static boolean threadCreaPuntiFoto = false;
	public static boolean threadIndicizzaPuntiFoto = false;
	
	private String pathEvento;
	private Clifor clifor;
	private Date dataEventoFine;
	private String fileNameExport;
	
	private TreeSet<String> pettoraliTS;
	
	private FaceDetectionMethod faceDetectionMethodEvento;
	private long id_faceDetectionMethodEvento;
	
	
	//Nell'arco dei puntifoto di evento prende il numero max di foto da considerare per gli score
	private long numFotoNoScore;
	
	private long labelCount; //identifica nuovo label physicperson massimi
	private long codeGara;
	//Settaggio iniziale per la possibile ricerca selfievicina su queta range di numeri
	private long selfieRangeExt;
	
	private long flgProcessing;
	
	//Utility thread scoring eventi
	public static boolean threadEventoScoring=false;
	public static boolean threadBuildModel=false;
	public static boolean threadIndicizzaConModello=false;
	public static boolean threadEventoScoringSTOP=false;
	public static boolean threadBuildModelSTOP=false;
	public static boolean threadIndicizzaConModelloSTOP = false;
	public static boolean threadGaraFace=false;
	
	//Indicizza le facce delle foto di tutti i punti foto dell'evento,
	//ripetendo finche' il numero di foto senza visi non cambia piu'
	class ThreadDetectFaceFoto extends Thread
	{
		private Evento evento;
		/**
		 * The thread starts only when no other face-detection run is active; otherwise the object
		 * is built but never started and run does nothing.
		 */
		public ThreadDetectFaceFoto(Evento l_evento)
		{
			evento= l_evento;
			if (!isThreadGaraFace())
			{
				// The flag is set before start() and cleared only at the very end of run, so it
				// blocks a second run for the whole pass plus the final 10 seconds.
				threadGaraFace= true;
				start();
			}
		}
		public void run() {
			boolean debug= false;
			String TAG_THREAD_MSG="DETECT FACE GARA";
			
			Timer timer=new Timer();
			timer.start();
			ResParm rp=new ResParm(true);
			StringBuffer err=new StringBuffer();
			int i=0;
			StringBuffer errMsg=new StringBuffer();
			// A value of 1 or less is treated as unset and replaced by 10; this number only
			// appears in status text, the pool size is set from the core count.
			int maxNumberOfThread= getParm("MAX_NUMBER_OF_THREAD_INDEXING_SCALING").getNumeroInt();
			if (maxNumberOfThread <=1) {
				maxNumberOfThread=10; //Default
			}
			// An id of 0 means the Evento bean was not loaded; no detection runs, but the closing
			// log and status lines below are still written.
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
					
					ThreadLocal<Integer> callerTaskCount = ThreadLocal.withInitial(() -> 0);
					int NUMB_OF_CORES = Runtime.getRuntime().availableProcessors();
					int corePoolSize = 4;
					int maxPoolSize = NUMB_OF_CORES * 4;
					long keepAliveTime = 360;
					int blockingQueueSize = maxPoolSize;
					// Core 4 threads, up to cores*4 threads, a queue of cores*4 tasks; on 8 cores
					// that is 32 threads and 32 queued tasks before a submit runs the task in this
					// thread instead.
					ThreadPoolExecutor pool = new ThreadPoolExecutor(
					    corePoolSize,//numero di thread sempre attivi nel pool
					    maxPoolSize,
					    keepAliveTime,
					    TimeUnit.SECONDS,
					    new LinkedBlockingQueue(blockingQueueSize),//coda limitata dei task in attesa
					    new ThreadPoolExecutor.CallerRunsPolicy() { //a coda piena il task gira nel thread chiamante
					      @Override
					      public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
					        // Counts tasks run in the submitting thread when the queue is full;
					        // the count lives in a ThreadLocal, so it is kept per thread.
					        callerTaskCount.set(callerTaskCount.get() + 1);
					        super.rejectedExecution(r, e);
					      }
					    }) {
					      @Override
					      protected void afterExecute(Runnable r, Throwable t) {
					        super.afterExecute(r, t);
					        // Both sides of this test are the same call, so it is always true;
					        // only the counter floor at zero decides whether the caller-run count
					        // is decremented.
					        if (Thread.currentThread() == Thread.currentThread()) {
					          int count = callerTaskCount.get();
					          if (count > 0) {
					            callerTaskCount.set(count - 1);
					          }
					        }
					      }
					    };
					    
					    
					Vectumerator<Future<ResParm>> vecF= new Vectumerator<Future<ResParm>>(); 
				
					Foto foto= new Foto(getApFull()) ;
					FotoCR CR= new FotoCR(getApFull()) ;
					CR.setId_evento(evento.getId_evento());
					CR.setFlgHasFace(0);
					vec = foto.findByCR(CR,  1, 1);

					
					long currentFotoSenzaVisi=0;
					long totFotoSenzaVisi=vec.getTotNumberOfRecords();
					long ciclo=1;
					// Repeats whole passes until a pass leaves the count of photos without faces
					// unchanged; the first pass always runs because the count starts at 0 against
					// the real total, unless that total is also 0.
					while (currentFotoSenzaVisi != totFotoSenzaVisi )
					{
						TAG_THREAD_MSG= "INDEX FACE GARA n." + ciclo ;
						ciclo++;
						if (debug)
						{
							System.out.println(TAG_THREAD_MSG+" INIZIO TOTFOTOSENZA VISI= " + totFotoSenzaVisi + " current, prima del ciclo quindi dal 2 sicurmente più grande: " + currentFotoSenzaVisi);
						}
						// The total read before the pass becomes the reference, so the loop stops
						// once a pass gains no new faces.
						currentFotoSenzaVisi=totFotoSenzaVisi;
						// The photo points of the event are reloaded at the start of every pass.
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
				
							// Reuses vec for the photos of one photo point; the count of faceless
							// photos is read again after the pass.
							vec= foto.findByPuntofoto(puntoFoto.getId_puntoFoto());
							
							Foto row = new Foto() ;							
							
							 i=0;
							try
							{
								while (vec.hasMoreElements())
								{
									row= (Foto) vec.nextElement();
									i++;
									
									// Only photos with no faces are submitted again; the others
									// are just counted for the progress message.
									if (row.getNumOfFaces() == 0) 
									{
										// Resets the detection method to 0 on the row before it is
										// handed to the callable.
										row.setId_faceDetectionMethod(0);
										
										// A 20 ms pause between submits, paid in this thread for
										// every faceless photo.
										Thread.sleep(20);
										IndexFotoFaceCallable indexFotoFaceCallable= new IndexFotoFaceCallable(row, detectNumbers, false);
										vecF.add(pool.submit(indexFotoFaceCallable));
										// The progress message is written once every 20 photos;
										// the text shows i+1 although i is already 1-based.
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
							// Overwritten for each photo point and then by each future result, so
							// rp ends up holding the last ResParm read.
							rp.setMsg("Indicizzazione punto foto completata.<br>Numero foto indicizzate:" + i + "<br> - Errori rilevati: " + errMsg.toString());
							rp.setStatus(true);
						}
						
						// vecF keeps every future from earlier passes as well, and nextElement
						// continues from where the previous pass stopped, so j counts up to the
						// full total while only the remaining elements are read.
						for (int j=0;j< vecF.getTotNumberOfRecords(); j++)
						{
							Future<ResParm> currentFuture= (Future<ResParm>)vecF.nextElement();
							// get() blocks until that photo's detection ends, so this loop is the
							// point where the pass waits for every submitted task.
							rp = currentFuture.get();
							if (!rp.getStatus()) {
								errMsg.append(rp.getErrMsg() + "\n");
							}
							// Calls get() a second time on a finished future, which returns the
							// same ResParm without running the task again.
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
					
					// shutdown lets queued tasks finish but does not wait; every future has
					// already been read above, so nothing is left pending here.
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
				// Leaves the final status message visible for 10 seconds before it is deleted and
				// the flag is released.
				sleep(10 * 1000);			
			}catch (Exception e) {}
			StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
			// This static flag is read and written without synchronization, so two threads can
			// both see it as false at the same time.
			threadGaraFace=false;
		} 
		
		//Versione precedente di run() con pool a dimensione fissa
		public void runOld()
		{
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
										
					// Here maxNumberOfThread really sets the pool size; it falls back to 10 when
					// the parameter is 1 or less.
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
	

}
