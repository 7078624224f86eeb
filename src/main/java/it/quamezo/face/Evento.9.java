package it.quamezo.face;

import it.quamezo.anag.Clifor;
import it.quamezo.common.StatusMsg;
import it.quamezo.db.AddImgInterface;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.face.callable.FotoFaceRecognizerByModelCallable;
import it.quamezo.util.Timer;
import it.quamezo.util.Vectumerator;
import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Evento extends _FaceAdapter implements Serializable, AddImgInterface{

	private long id_evento;
	private long id_clifor;

	private String descrizioneEvento;
	private java.sql.Date dataEvento;
	private String codiceEventoCliente;

	private Clifor clifor;

	/**
	 * Static, not per event: these flags coordinate background threads across all instances. The
	 * STOP flags are polled inside loops to end work early and are reset to false whenever a new
	 * thread starts.
	 */
	public static boolean threadBuildModel=false;
	public static boolean threadIndicizzaConModello=false;	

	public static boolean threadBuildModelSTOP=false;
	public static boolean threadIndicizzaConModelloSTOP=false;	
	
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
		// Drops the cached Clifor so the next getClifor() loads it for the new id.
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
		// Never returns null; a missing code becomes an empty string and whitespace is trimmed.
		return this.codiceEventoCliente==null?"":codiceEventoCliente.trim();
	}

	public void setClifor(Clifor newClifor) {
		this.clifor=newClifor;
	}
	
	public Clifor getClifor() {
		// Loads the Clifor lazily through getSecondaryObject, using id_clifor.
		this.clifor = (Clifor) this.getSecondaryObject(this.clifor, Clifor.class, this.getId_clifor());
		return this.clifor;
	}

	@Override
	protected ResParm checkDeleteCascade() {
		ResParm rp = new ResParm(true);
		return rp;
	}

	@Override
	protected void deleteCascade() {

	}

	/**
	 * Runs one phase per thread: FASE_0 assigns labels to target faces and copies them to matched
	 * faces, FASE_1 trains the recognizer. Any other phase value does nothing but report the
	 * duration.
	 */
	class ThreadBuildModel extends Thread {
		private final static int FASE_0=0;
		private final static int FASE_1=1;
		private Evento evento;
		private int fase;
		public ThreadBuildModel(Evento l_evento,int l_fase) {
			evento = l_evento;
			fase=l_fase;
			// Start is guarded by a static flag shared by every Evento, so at most one build
			// thread runs in the whole JVM at a time. A constructor called while one is running
			// creates a thread object that is never started. The flag is reset only at the end of
			// run().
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
			
			// Leaves the final status message visible for about 4 seconds before it is removed.
			try {
				sleep(4000);
			}catch(Exception ex) {				
			}
			
			StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
			threadBuildModel=false;
						
		}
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
				
				// Status is refreshed every 20 targets (0, 20, 40...) to limit status writes.
				if (i  % STEP_STATUS_MSG == 0) {
					StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "punto foto:"+currentFs.getFoto().getPuntoFoto().getDescrizione()+" ("+i+"/"+vecFsTarget.getTotNumberOfRecords()+")"+"CICLO PREPARAZIONE TRAINING IMAGES..... tot training images with label: "+totTrainingImagesWithLabel+" eta: "+eta);
				}
				rp.setStatus(true);
				
				FotoFace ffLabel = currentFs.getFotoFace();					
				// A label of 0 means unlabeled; only those get a new label from the recognizer. An
				// existing label is reused, and rp keeps the status reset just above.
				if (ffLabel.getLabel()==0) {
					if (debug) {
						  System.out.println(DBAdapter.getNow()+" updateLabels0 3");
					}					
					rp = ffLabel.addNewLabelFr(recognizerCode);
					if (debug) {
						  System.out.println("updateLabels0 4 rp: "+rp.getMsg());
					}
				}
				// Clears the cached face so the next access reloads it instead of keeping every
				// face in memory for the whole loop.
				currentFs.setFotoFace(null);
				
				System.out.println(DBAdapter.getNow()+" updateLabels0 4.5 ff  e label: "+ffLabel.getId_fotoFace()+" - "+ffLabel.getLabel()+" rp: "+rp.getStatus()+" "+rp.getMsg());

				// On success, each face matched by this target's query gets the same label and
				// md5, is locked and marked for training, and has its send timestamp cleared. The
				// counter counts the target plus each copied face.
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
						fsQuery.getFotoFace2().setTsTrainingFaceInviata(null);
						fsQuery.getFotoFace2().save();
						totTrainingImagesWithLabel++;
					}						
				}				
				i++;
				// i is incremented first, so the estimate is based on completed items; for
				// example, after 10 of 100 the remaining time is projected from those 10.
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
			// Deletes the phase message; run() then sets a final message with the same tag.
			StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);				
			return rp;
		}		
		/**
		 * Addestra il recognizer dell'evento sui volti dell'evento.
		 */
		private ResParm buildModello1(String TAG_THREAD_MSG) {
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
			// Training is limited to this event's faces (not whole photos) for this event's
			// recognizer, with the label filter set to 0.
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

	  class ThreadIndicizzaConModello extends Thread  {
			private final static int FASE_0=0;
			private final static int FASE_1=1;
			private Evento evento;
			
			public ThreadIndicizzaConModello(Evento l_evento) {
				evento = l_evento;				
				// The static flag allows only one indexing thread per JVM; a second request while
				// one runs is silently ignored. The flag is cleared at the end of run().
				if ((!threadIndicizzaConModello)) {
					threadIndicizzaConModello=true;
					threadIndicizzaConModelloSTOP=false;					
					 this.start();
				}
			}

			public void run() {
				ResParm rp = new ResParm(true);
				// The tag includes the recognizer code, so runs for different models have separate
				// status entries.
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
			   * Fixed-pool variant with one thread per processor and an unbounded queue: every
			   * face is submitted at once before any result is read.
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
			    // Success results add their error text to errMsg. errMsg is never returned, and a
			    // failed future only prints its stack trace.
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
	     * Bounded-pool variant used by run(): it recognizes unlabeled faces of the event while
	     * keeping memory bounded by throttling submission.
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
		    
		    
		    // Pool grows from 4 core threads up to maxPoolSize only once the bounded queue is
		    // full; with 8 processors that is 32 threads and a queue of 32. When both are full,
		    // CallerRunsPolicy runs the task on this loop's own thread, which stalls submission
		    // until that task ends.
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
		        // Throttles submission before the queue fills, so rejected tasks rarely run on
		        // this thread. With a queue of 32 the loop waits while 31 or more tasks are
		        // queued, checking the stop flag every 5 seconds.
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
		    
		    // Resets counter and ETA for the second phase, which waits for the futures; its
		    // progress goes to a separate tag with the "_F" suffix.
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
		    // Futures are drained in submission order, so one slow task delays the progress count
		    // for all later ones even if they are finished. A stop request leaves the remaining
		    // futures unread.
		    for (Future<ResParm> future : futures) {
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
				// rp is overwritten on every iteration, so the method returns the result of the
				// last future read, not a summary of all of them.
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
			// Stops accepting tasks, then waits up to 60 seconds for running ones; after that, or
			// on interrupt, running tasks are interrupted and queued ones are discarded.
			executorService.shutdown();
		    try {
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
			
			// Keeps both final messages visible for 10 seconds before both tags are removed.
			DBAdapter.sleepInSecond(10);	
			if (debug) {
					  System.out.println("********************************  indicizzaConModello: FINE!!!: "+timer.getDurata());
			}				
			StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);				
			StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG+"_F");
			return rp;				
		}			
	}

}
