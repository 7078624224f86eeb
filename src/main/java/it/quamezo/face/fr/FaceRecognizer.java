/*
 * Stores face-recognizer records in the FACE_RECOGNIZER table and builds OpenCV face models for
 * them. The models live in one static cache shared by every instance, keyed by recognizer type
 * plus model file path. Training reads a record's labelled face images from the database, converts
 * them to grayscale and trains this instance's OpenCV recognizer. It then optionally writes the
 * model to disk, puts it in the cache and saves the run's timing and image count. Lookups check
 * the cache first and, on a miss under a shared lock, either train or read the model file. A
 * background thread walks the records to preload models, and progress is shown through tagged
 * status messages that are deleted after a short pause.
 */
package it.quamezo.face.fr;

import it.quamezo.common.StatusMsg;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.db.WcString;
import it.quamezo.face.api.opencv.FaceRecognition;
import it.quamezo.face.api.opencv.TrainingImage;
import it.quamezo.util.Timer;
import it.quamezo.util.Vectumerator;

import java.io.File;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.face.EigenFaceRecognizer;
import org.opencv.face.FisherFaceRecognizer;
import org.opencv.face.LBPHFaceRecognizer;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class FaceRecognizer extends it.quamezo.dm.FaceRecognizer implements Serializable {

	/**
	 * Background preload of models for the records found by findByCR. Depending on useFile, it
	 * either reads existing type-0 model files or trains each enabled record.
	 */
	class ThreadCaricaModelli extends Thread {	
		private FaceRecognizerCR CR;
		private boolean useFile=false;
		
		/**
		 * The constructor starts the thread only when the static flag is clear, and sets the flag
		 * first. If the flag is already set, the object is built but never started.
		 */
		public ThreadCaricaModelli(FaceRecognizerCR l_CR, boolean l_usaFile) {
			CR=l_CR;
			useFile=l_usaFile;	
			if(!threadCaricaModelli) {
				threadCaricaModelli=true;
				this.start();
			}
		}
		
		@Override
		public void run() {		
			try {
			boolean debug=true;
			String TAG_THREAD_MSG=" CACHE MODELS ";
			
			Timer timerTotal = new Timer();
			Timer timer = new Timer();
			
			
			if(debug)
				System.out.println(DBAdapter.getNow()+TAG_THREAD_MSG+"  FaceRecognition.getInstance ");
			// The FaceRecognition instance is requested before any model work. The returned value
			// is not kept.
			FaceRecognition.getInstance(getApFull());
			
			timerTotal.start();
			
			Vectumerator<FaceRecognizer> vec = findByCR( CR , 0 , 0);
			FaceRecognizer row;
			int i=0;
			while(vec.hasMoreElements()){
				i++;
				row = (FaceRecognizer)vec.nextElement();
				
				// File mode skips records without a type-0 model file and does not check
				// flgDisabilita. Training mode handles only records whose flgDisabilita is 0.
				if(useFile) {
					if(row.isModelFileExist(0)) {
						timer.start();
						if(debug)
							System.out.println(DBAdapter.getNow()+TAG_THREAD_MSG+"  Recognizer modelli files "+row.getCodice() + " ...."+timer.getTStart());
						StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, " Recognizer "+row.getCodice() + " ...."+timer.getTStart());					
						row.precaricaModelliFiles();
						timer.stop();
						if(debug)
							System.out.println(DBAdapter.getNow()+TAG_THREAD_MSG+"  Recognizer modelli files "+row.getCodice() + " ...."+timer.getDurata());
					}else {
						if(debug)
							System.out.println(DBAdapter.getNow()+TAG_THREAD_MSG+"  Recognizer modelli files "+row.getCodice() + " FILE NON TROVATO: "+row.getFullFileName(0));
					}
				}else {
					//CARICO con training se FaceRecognizer attivo
					if(row.getFlgDisabilita()==0) {
						timer.start();
						if(debug)
							System.out.println(DBAdapter.getNow()+TAG_THREAD_MSG+"  Recognizer by training "+row.getCodice() + " ...."+timer.getTStart());
						StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, " Recognizer "+row.getCodice() + " ...."+timer.getTStart());					
						// A recognizer whose training fails is skipped, so the others are still loaded.
						try {
							// precaricaModelli throws IllegalStateException when training leaves
							// no cache entry, which is the failure this catch absorbs.
							row.precaricaModelli();
						} catch (RuntimeException e) {
							System.out.println(DBAdapter.getNow()+TAG_THREAD_MSG+"  Recognizer by training "+row.getCodice() + " ERRORE: "+e.getMessage());
						}
						timer.stop();
						if(debug)
							System.out.println(DBAdapter.getNow()+TAG_THREAD_MSG+"  Recognizer by training "+row.getCodice() + " ...."+timer.getDurataHourMin());
					}
				}
			}
			
			timerTotal.stop();
			StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,"FINE: "+timerTotal.getDurata());
			if(debug)
				System.out.println(DBAdapter.getNow()+TAG_THREAD_MSG+"FINE: "+timerTotal.getDurata());
			
			//Attendo alcuni secondi prima del cancellamento del messaggio
			DBAdapter.sleepInSecond(4);
			//cancello il messaggio
			StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
			} finally {
			// The flag is cleared here, at the end of run(), after the delay or when loading fails. A new load can
			// start only after this point.
			threadCaricaModelli=false;
			}
		}// run
	} // ThreadCaricaModelli
	
	/**
	 * Field default false. Most methods declare their own local debug, but code outside those
	 * locals' scope, such as the catch blocks below, reads this field.
	 */
	private boolean debug = false;
	
	private static final long serialVersionUID = 1701089773600L;
	
	private long id_users;
	private Users users;
	
	
	private org.opencv.face.FaceRecognizer ocvFrLBPH;
	private org.opencv.face.FaceRecognizer ocvFrEigen;
	private org.opencv.face.FaceRecognizer ocvFrFish;
	
	/**
	 * Static, so one flag covers every instance. It is set by the thread constructor and cleared
	 * at the end of run().
	 */
	public static boolean threadCaricaModelli = false;
	private long nTrainingImagesMax;
	private long flgTrainingMode;
	private long flgDisabilita;
	
	// Cache per i FaceRecognizer
    private static final ConcurrentHashMap<String, org.opencv.face.FaceRecognizer> recognizerCache = new ConcurrentHashMap<>();
    
    // Lock per operazioni di training/caricamento
    private static final ReentrantLock trainingLock = new ReentrantLock();
    
    public static final String TAG_TRAINING_RUN = "TRAINING_RUN";

	public FaceRecognizer(ApplParmFull newApplParmFull) {
		super(newApplParmFull);
	}
	
	public FaceRecognizer() {
	}
	
	/**
	 * Static synchronized locks the class, so two calls through this method cannot interleave
	 * their read-add-save. For example, a count of 5 plus 3 is saved as 8.
	 */
	public static synchronized ResParm addNTrainingImages(FaceRecognizer bean, long newNTrainingImages) {
        bean.setNTrainingImages(bean.getNTrainingImages()+newNTrainingImages);
        return bean.save();
		
	}

	@Override
	protected ResParm checkDeleteCascade() {
		// Always reports that deletion may proceed; deleteCascade below has no related rows to
		// remove.
		return new ResParm(true);
	}

	@Override
	protected void deleteCascade() {
	}
	

	public Vectumerator<FaceRecognizer> findByCR(FaceRecognizerCR CR, int pageNumber, int pageRows){
		String s_Sql_Find="select A.* from FACE_RECOGNIZER AS A";
		String s_Sql_Order=" order by A.descrizione";
		
		WcString wc = new WcString();
		// The filter is added only for an id above 0. Otherwise every record is returned, ordered
		// by descrizione.
		if(CR.getId_faceRecognizer()>0)
			wc.addWc("A.id_faceRecognizer="+CR.getId_faceRecognizer());
		
		try {
			PreparedStatement stmt=getConn().prepareStatement(s_Sql_Find+wc.toString()+s_Sql_Order);
			return findRows(stmt, pageNumber, pageRows);
		} catch (SQLException e) {
			removeCPConnection();
			handleDebug(e);
            return AB_EMPTY_VECTUMERATOR;
		}
	}

	@Override
	public void findByCode(String l_code) {
		String s_Sql_Find="select A.* from FACE_RECOGNIZER AS A";
		String s_Sql_Order="";

		WcString wc = new WcString();
		// The code is bound as a parameter rather than concatenated into the SQL.
		wc.addWc("A.codice=?");

		try {
			PreparedStatement stmt=getConn().prepareStatement(s_Sql_Find+wc.toString()+s_Sql_Order);
			stmt.setString(1, l_code);
			findFirstRecord(stmt);
		} catch (SQLException e) {
			removeCPConnection();
			handleDebug(e);
		}
	}
	
	public void findByFaceRecognizer (long l_id_faceRecognizer) {
		// Queries FACE_FACE_RECOGNIZER, not FACE_RECOGNIZER, with the id concatenated into the
		// WHERE clause.
		String s_Sql_Find="select A.* from FACE_FACE_RECOGNIZER AS A";
		String s_Sql_Order="";
		
		WcString wc =new WcString();
		wc.addWc("A.id_faceRecognizer="+ l_id_faceRecognizer);
		try {
			PreparedStatement stmt= getConn().prepareStatement(s_Sql_Find+wc.toString()+s_Sql_Order);
			findFirstRecord(stmt);
		}catch(SQLException e) {
			removeCPConnection();
			handleDebug(e);
		}
		
	}
	
	public boolean isModelFileExist(long recognizerType) {
		// Checks the plain model path, not the ".dat" variant from getFullFileNameBin.
		String fullFileName=getFullFileName(recognizerType);
		return new File(fullFileName).exists();
	}
	
	@Deprecated
	public org.opencv.face.FaceRecognizer getOcvFaceRecognizerWithLoadedModelOriginal(long recognizerType) {
	    String fullFileName = getFullFileName(recognizerType);
	    String cacheKey = recognizerType + ":" + fullFileName;		
		
		if (recognizerCache.containsKey(cacheKey)) {
	        return recognizerCache.get(cacheKey);
	    }
		
		return null;
	}
	
	@SuppressWarnings("resource")
	public org.opencv.face.FaceRecognizer getOcvFaceRecognizerWithLoadedModel(long recognizerType) {
		boolean debug=false;
	
	    String fullFileName = getFullFileName(recognizerType);
	    String cacheKey = recognizerType + ":" + fullFileName;
	    
	    if(debug)
			DBAdapter.printDebug(debug, " getOcvFaceRecognizerWithLoadedModel key: "+cacheKey);

		if(debug) {
			DBAdapter.printDebug(debug, " getOcvFaceRecognizerWithLoadedModel elenco chiavi presenti!!");
			for (String key : recognizerCache.keySet()) {
	            System.out.println("Key: " + key);    
	        }
		}
	    
	    // Fast path without the lock. The map is concurrent, so reads need no extra locking.
	    if (recognizerCache.containsKey(cacheKey)) {
			DBAdapter.printDebug(debug, " getOcvFaceRecognizerWithLoadedModel key: "+cacheKey+ " TROVATO!!!!");
	        return recognizerCache.get(cacheKey);
	    }
	    
	    // Usa il lock solo quando necessario
	    trainingLock.lock();
	    try {
	    	if(debug)
	    		DBAdapter.printDebug(debug, " getOcvFaceRecognizerWithLoadedModel key: "+cacheKey+" DENTRO IL LOCK!");
			
	        // Secondo controllo (double-checked locking)
	        if (recognizerCache.containsKey(cacheKey)) {
	        	if(debug)
	        		DBAdapter.printDebug(debug, " getOcvFaceRecognizerWithLoadedModel key: "+cacheKey+ " TROVATO ALL'INTERNO DEL LOCK!!!!");
	            return recognizerCache.get(cacheKey);
	        }
	        
	        // Se non esiste, esegui il training
			DBAdapter.printDebug(debug, " getOcvFaceRecognizerWithLoadedModel prima di trainingAndCreateModel...");
	        // The training call also sleeps five seconds before returning, so other threads
	        // waiting on the lock wait out that pause too.
	        trainingAndCreateModel(false); // Aggiunge automaticamente alla cache
			DBAdapter.printDebug(debug, " getOcvFaceRecognizerWithLoadedModel FATTO!!!");
	        
			// Verifica che il modello sia stato effettivamente aggiunto
	        if (!recognizerCache.containsKey(cacheKey)) {
	        	if(debug)
	        		DBAdapter.printDebug(debug, " getOcvFaceRecognizerWithLoadedModel key: "+cacheKey+ " NON TROVATO DOPO IL TRAINING!!!!");
	            throw new IllegalStateException("Impossibile creare il modello per il tipo di recognizer: " + recognizerType);
	        }
	        
	        if(debug)
	        	System.out.println(DBAdapter.getNowTs()+" getOcvFaceRecognizerWithLoadedModel key: "+cacheKey+ " TROVATO DOPO IL TRAINING");
	        return recognizerCache.get(cacheKey);
	    } finally {
	        trainingLock.unlock();
	        if(debug)
	        	DBAdapter.printDebug(debug, " getOcvFaceRecognizerWithLoadedModel key: "+cacheKey+ " FUORI IL LOCK!");
	    }
	}	
	
	
	@SuppressWarnings("resource")
	public org.opencv.face.FaceRecognizer getOcvFaceRecognizerWithLoadedModelByFile(long recognizerType) {
		boolean debug=true;
	
	    String fullFileName = getFullFileName(recognizerType);
	    String cacheKey = recognizerType + ":" + fullFileName;
	    
	    if(debug)
			DBAdapter.printDebug(debug, " getOcvFaceRecognizerWithLoadedModelByFile key: "+cacheKey);

		if(debug) {
			DBAdapter.printDebug(debug, " getOcvFaceRecognizerWithLoadedModelByFile elenco chiavi presenti!!");
			for (String key : recognizerCache.keySet()) {
	            System.out.println("Key: " + key);    
	        }
		}
	    
	    if (recognizerCache.containsKey(cacheKey)) {
	        if(debug) DBAdapter.printDebug(debug, " getOcvFaceRecognizerWithLoadedModelByFile key: "+cacheKey+ " TROVATO!!!!");
	        return recognizerCache.get(cacheKey);
	    }
	    
	    // Verifica esistenza file prima del lock
	    if (!isModelFileExist(recognizerType)) {
	        if(debug) DBAdapter.printDebug(debug, " getOcvFaceRecognizerWithLoadedModelByFile key: "+cacheKey+ " CACHE NON TROVATA E FILE MODELLO NON TROVATO! RITORNO NULL");
	        return null;
	    }
	    
	    // Usa il lock solo quando necessario
	    trainingLock.lock();
	    try {
	    	if(debug) System.out.println(DBAdapter.getNowTs()+" getOcvFaceRecognizerWithLoadedModelByFile key: "+cacheKey+" DENTRO IL LOCK!");
			
	        // Secondo controllo (double-checked locking)
	        if (recognizerCache.containsKey(cacheKey)) {
	        	if(debug) DBAdapter.printDebug(debug, " getOcvFaceRecognizerWithLoadedModelByFile key: "+cacheKey+ " TROVATO ALL'INTERNO DEL LOCK!!!!");
	            return recognizerCache.get(cacheKey);
	        }
	        
	        // Se non esiste, leggi il modello dal file
			if(debug) DBAdapter.printDebug(debug, " getOcvFaceRecognizerWithLoadedModelByFile prima di recognizer.read...");
			// A fresh recognizer is built for each read, separate from this instance's trained
			// fields. For a type other than 0, 1 or 2 this is null, and the resulting error is
			// caught below.
			org.opencv.face.FaceRecognizer recognizer = getOcvFaceRecognizerForModel(recognizerType);
	        try {
				recognizer.read(fullFileName);
				recognizerCache.put(cacheKey, recognizer);
	        }catch(Exception e) {
	        	System.out.println(DBAdapter.getNowTs()+" getOcvFaceRecognizerWithLoadedModelByFile prima di recognizer.read ECCEZIONE! "+e.getMessage());
	        	e.printStackTrace();
	        }
	        if(debug) DBAdapter.printDebug(debug, " getOcvFaceRecognizerWithLoadedModelByFile FATTO!!!");
	        
			// Verifica che il modello sia stato effettivamente aggiunto
	        if (!recognizerCache.containsKey(cacheKey)) {
	        	if(debug) DBAdapter.printDebug(debug, " getOcvFaceRecognizerWithLoadedModelByFile key: "+cacheKey+ " NON TROVATO DOPO IL TRAINING!!!!");
	            throw new IllegalStateException("Impossibile creare il modello per il tipo di recognizer: " + recognizerType);
	        }
	        
	        if(debug) DBAdapter.printDebug(debug, " getOcvFaceRecognizerWithLoadedModelByFile key: "+cacheKey+ " TROVATO DOPO IL TRAINING");
	        return recognizerCache.get(cacheKey);
	    } finally {
	        trainingLock.unlock();
	        if(debug) System.out.println(DBAdapter.getNowTs()+" getOcvFaceRecognizerWithLoadedModelByFile key: "+cacheKey+ " FUORI IL LOCK!");
	    }
	}
	
	
	public void removeOcvFaceRecognizerWithLoadedModel(long recognizerType) {
	    String fullFileName = getFullFileName(recognizerType);
	    String cacheKey = recognizerType + ":" + fullFileName;
		
	    // Removes only this record's entry for the given type. Later lookups will train or read
	    // the file again.
	    if (recognizerCache.containsKey(cacheKey)) {
	    	recognizerCache.remove(cacheKey);
	    }			
	}

	
	
	public void removeAllOcvFaceRecognizerWithLoadedModel() {
	    synchronized(recognizerCache) {
	    	// Because the map is static, this empties the models of every record, not just this
	    	// one.
	    	recognizerCache.clear();
	    }
	}
	
	public void addOcvFaceRecognizerWithLoadedModel(long recognizerType, org.opencv.face.FaceRecognizer recognizer) {
	    String fullFileName = getFullFileName(recognizerType);
	    String cacheKey = recognizerType + ":" + fullFileName;
		
	    // Sostituisce l'eventuale modello gia' presente
	    if (recognizerCache.containsKey(cacheKey)) {
	    	recognizerCache.remove(cacheKey);
	    }
	    
		DBAdapter.printDebug(debug, " addOcvFaceRecognizerWithLoadedModel key: "+cacheKey);
	    recognizerCache.put(cacheKey, recognizer);
	}		
	
	public void precaricaModelliFiles() {
		// The loop bound of 1 means only type 0 (LBPH) is loaded.
		for(int i=0;i<1;i++) {
			getOcvFaceRecognizerWithLoadedModelByFile(i);
		}
	}
	
	
	public void precaricaModelli() {
		// Only type 0 is preloaded, so a single cache miss trains this record once.
		for(int i=0;i<1;i++) {
			getOcvFaceRecognizerWithLoadedModel(i);
		}
	}	
	
	/**
	 * Returns a new, untrained recognizer on each call: 0 gives LBPH, 1 Fisher, 2 Eigen, and any
	 * other value null.
	 */
	private org.opencv.face.FaceRecognizer getOcvFaceRecognizerForModel(long recognizerType) {
		//Tipo 0: LBPH
		//Tipo 1: Fisher
		//Tipo 2: Eigen
		
	    if (recognizerType == 0) {
	        return LBPHFaceRecognizer.create();
	    }
	    if (recognizerType == 2) {
	        return EigenFaceRecognizer.create();
	    }
	    if (recognizerType == 1) {
	        return FisherFaceRecognizer.create();
	    }
	    return null;
	}

	public long getId_users() {
		return id_users;
	}
	public Users getUsers() {
		// Resolved lazily from id_users and kept in the field until setId_users clears it.
		users = (Users) getSecondaryObject(users, Users.class, getId_users());
		return users;
	}
	public void setId_users(long newId_users) {
		this.id_users = newId_users;
		// Clearing the cached Users object makes the next getUsers call load the row for the new
		// id.
		setUsers(null);
	}
	public void setUsers(Users newUsers) {
		this.users = newUsers;
	}

	
	public String getFullFileName(long l_tipo) {
		// Built as directory + getTipo(type) + "_" + getFileName(). The cache key and the file
		// checks all depend on this value.
		return getPathRecognizer()+getTipo(l_tipo)+"_"+getFileName();
	}	
	public String getFullFileNameBin(long l_tipo) {
		return getPathRecognizer()+getTipo(l_tipo)+"_"+getFileName()+".dat";
	}		
	
	public String getPathRecognizer() {
		// Appends "_recognizer/" to the path_img_base parameter text. For example, "/data/img"
		// gives "/data/img_recognizer/".
		return getParm("path_img_base").getTesto()+"_recognizer"+"/";
	}	
	
	@SuppressWarnings("resource")
	public ResParm trainingAndCreateModel(boolean saveModel){
		ResParm rp = new ResParm();		
		String TAG_THREAD_MSG = TAG_TRAINING_RUN;
		
        Timer timer = new Timer();
        timer.start();

		try {			
			boolean debug=true;
			
			if(debug)
				System.out.println(DBAdapter.getNowTs()+" TRAINING_RUN trainingAndCreateModel FaceRecognition.getInstance ");
			
			FaceRecognition.getInstance(getApFull());

			// A record with id 0 is not trained. It still gets the closing status message and the
			// five-second pause below.
			if(getId_faceRecognizer() == 0) {			
				if(debug)
					DBAdapter.printDebug(debug, " TRAINING_RUN trainingAndCreateModel NO getId_faceRecognizer ");
				rp.setStatus(false);
				rp.setMsg("Errore! FaceRecognizer nullo !!");
			}else {
		        StatusMsg.updateMsgByTag(getApFull(), TAG_TRAINING_RUN,"START TRAINING FOR: "+getCodice());
				if(debug)
					DBAdapter.printDebug(debug, " TRAINING_RUN START TRAINING FOR: "+getCodice());
		        
				// Capped by getNTrainingImagesMax, which falls back to 10000 when the stored value
				// is 0 or less.
				final int NUM_IMMAGINI_MAX = (int)getNTrainingImagesMax();
				int totFotoElaborate = 0;
				FaceFaceRecognizer faceFR = new FaceFaceRecognizer(getApFull());
				long totRecord = faceFR.getTotFaceByFaceRecognizer(getId_faceRecognizer());
				if(debug)
					DBAdapter.printDebug(debug, " TRAINING_RUN totrecordfacebyfacerec: "+totRecord);
				FaceFaceRecognizer row;
				int j=0;
				List<TrainingImage> imageFilenames = new ArrayList<>();
				// Requests page 1 with the cap as the page size.
				Vectumerator<FaceFaceRecognizer> vec=faceFR.findByFaceRecognizer(getId_faceRecognizer(), 1, NUM_IMMAGINI_MAX);
				while(vec.hasMoreElements()){
					j++;
					row = (FaceFaceRecognizer)vec.nextElement();
					imageFilenames.add(new TrainingImage(row.getFace().getFullFileName(), (int)row.getId_faceLabel()));
					// The progress message is refreshed every tenth image, e.g. at 10, 20, 30.
					if((j%10)==0)
				        StatusMsg.updateMsgByTag(getApFull(), TAG_TRAINING_RUN,"(MAX: "+NUM_IMMAGINI_MAX+") Preparing images for model: " + j + "/" + totRecord);
				}
				totFotoElaborate=j;

		        StatusMsg.updateMsgByTag(getApFull(), TAG_TRAINING_RUN,"Training create for " + totFotoElaborate + "/" + totRecord+" ... FR CODE: "+getCodice()+" .... ");
				if(debug)
					DBAdapter.printDebug(debug, " TRAINING_RUN trainingCreate --> trainingcreate");
				
				// trainingCreate rethrows any failure as a RuntimeException. That jumps to the
				// catch below, skipping the save and cache steps, so the status is false and
				// nothing is cached.
				rp= this.trainingCreate(imageFilenames, totFotoElaborate);
				
				File path = new File(getPathRecognizer());			
				// The recognizer directory is created if missing before the model file is written
				// or deleted.
				if (!path.exists())	path.mkdirs();
				
				for(int i=0;i<1;i++) {
					if(debug)
						DBAdapter.printDebug(debug, " TRAINING_RUN trainingAndCreateModel salvo modello: "+getFullFileName(i));
			        StatusMsg.updateMsgByTag(getApFull(), TAG_TRAINING_RUN,"Saving "+getFullFileName(i)+" "+ totFotoElaborate + "/" + totRecord+" ... FR CODE: "+getCodice()+" .... ");
			        if(saveModel) {
			        	this.getOcvFaceRecognizer(i).save(getFullFileName(i));	
					}else {
						File theFile = new File(getFullFileName(i));
						if(theFile.exists()) theFile.delete();
					}
					
					if(debug)
						DBAdapter.printDebug(debug, " TRAINING_RUN trainingAndCreateModel metto in CACHE....: "+getFullFileName(i));
					// The cached object is this instance's own recognizer field, so a later train
					// on this instance changes what the cache holds.
					this.addOcvFaceRecognizerWithLoadedModel(i, this.getOcvFaceRecognizer(i));
				}
		        
		        timer.stop();
		        this.setTsStart(timer.getTStart());
		        this.setTsStop(timer.getTStop());
		        // Records the number of images gathered, not a running total; addNTrainingImages
		        // is the method that adds to the count.
		        this.setNTrainingImages(totFotoElaborate);
		        rp.append(this.save());
			}
		}catch(Exception e) {
			e.printStackTrace();
			rp.setStatus(false);
			rp.setException(e);
			// The local debug declared inside the try is out of scope here, so this tests the
			// field, which is false.
			if(debug)
				DBAdapter.printDebug(debug, " TRAINING_RUN trainingAndCreateModel ECCEZIONE!!!! "+ e.getMessage());			
		}
		
		if(debug)
			System.out.println(DBAdapter.getNowTs()+" TRAINING_RUN FINITO MODELLO "+getCodice()+" DURATA: "+timer.getDurata());			
        StatusMsg.updateMsgByTag(getApFull(), TAG_TRAINING_RUN,"FINITO MODELLO "+getCodice()+" DURATA: "+timer.getDurata());
		// This pause and the message deletion run after success and failure alike, and while any
		// caller still holds trainingLock.
		DBAdapter.sleepInSecond(5);
        StatusMsg.deleteMsgByTag(getApFull(), TAG_TRAINING_RUN);	
		
		return rp;
	}
	
	@SuppressWarnings("resource")
	private ResParm trainingCreate(List<TrainingImage> trainingImages, int counter){
		ResParm rp = new ResParm();
		try{
			boolean debug=true;

			int j=0;
			
			if(debug)
				System.out.println(DBAdapter.getNow()+"trainingCreate "+trainingImages.size()+" immagini.  counterStart: "+counter);			
			if(trainingImages.size()>0) {
		        // One 32-bit signed label per image, as a column of N rows. Row j receives the
		        // label of the j-th image in list order.
		        Mat labels = new Mat(trainingImages.size(), 1, CvType.CV_32SC1);
		        MatOfInt labelsMat = new MatOfInt();
		        
		        
				List<Mat> trainingImagesMat = new ArrayList<>();
		
				// read all training images as grayscale matrices
		        if(debug)
					System.out.println(DBAdapter.getNow()+"train: ciclo trainingImages. size: "+trainingImages.size());			
		        for (TrainingImage trainingImage : trainingImages) {
		
		            File imageFile = new File(trainingImage.getImageFileName());
		            // An unreadable file gives an empty Mat, which makes cvtColor throw. The
		            // exception is caught below and ends the whole training run.
		            Mat image = Imgcodecs.imread(imageFile.getAbsolutePath());
		
		            Mat grayImage = new Mat();
		            // Images are read as BGR and converted to single-channel grayscale before
		            // training.
		            Imgproc.cvtColor(image, grayImage, Imgproc.COLOR_BGR2GRAY);
		
		            trainingImagesMat.add(grayImage);
		            labels.put(j, 0, trainingImage.getLabel());
		
		            j++;
		            if(debug)
		            	System.out.println(DBAdapter.getNow()+" train: "+trainingImage.getImageFileName()+" count...:"+j+"/"+counter+" label: "+trainingImage.getLabel());
		        }
		
		        labels.convertTo(labelsMat, CvType.CV_32SC1);
		        for(int i=0;i<1;i++) {
		        	if(debug)
		        		System.out.println(DBAdapter.getNow()+" addestramento per modello n.: "+i+" ...");			
		        	// Training uses the labels Mat filled above, with one label row per image in
		        	// the same order as trainingImagesMat.
		        	this.getOcvFaceRecognizer(i).train(trainingImagesMat, labels);
		        	
		        	if(debug)
		        		System.out.println(DBAdapter.getNow()+" addestramento per modello n.: "+i+" FATTO!");			
		        	
		        }

			}
		}catch(Exception e) {
			e.printStackTrace();
			rp.setStatus(false);
			rp.setException(e);
			// As in trainingAndCreateModel, the local debug is out of scope in this catch, so the
			// field is tested.
			if(debug)
				System.out.println(DBAdapter.getNow()+" trainingCreate ECCEZIONE!!!! "+e.getMessage());			
			// Rethrown so the caller's catch marks the run as failed. The rp status set above is
			// never returned.
			throw new RuntimeException(e);
		}
		
		return rp;
	}		
	
	public ResParm resetTraining() {		
		FaceFaceRecognizer ffr = new FaceFaceRecognizer(getApFull());
		// Delegates the reset to FaceFaceRecognizer for this record's id.
		return ffr.resetTrainingByFaceRecognizer(getId_faceRecognizer());
	}

	/**
	 * Creates each type's recognizer on first use and reuses it afterwards. Training, saving and
	 * caching therefore all act on the same object; an unknown type gives null.
	 */
	private org.opencv.face.FaceRecognizer getOcvFaceRecognizer(long l_type) {
		//Tipo 0: LBPH
		//Tipo 1: Fisher
		//Tipo 2: Eigen
		if(l_type == 0) {		
			if(ocvFrLBPH == null) 
				ocvFrLBPH = LBPHFaceRecognizer.create();		
			return ocvFrLBPH;
		}else if(l_type == 2) {
			if(ocvFrEigen == null) ocvFrEigen = EigenFaceRecognizer.create();
			return ocvFrEigen;
		}else if(l_type == 1) {
			if(ocvFrFish == null) ocvFrFish = FisherFaceRecognizer.create();
			return ocvFrFish;
		}		
		return null;
	}	
	
	
	public final ResParm startCaricaModelli(FaceRecognizerCR l_CR, boolean useFile) {
		// Checked here and again in the thread constructor. While a preload is running or pausing,
		// the request is refused with a false result.
		if(!threadCaricaModelli) {
			new ThreadCaricaModelli(l_CR, useFile);
			return new ResParm(true,"Thread threadCaricaModelli avviato. usefile: "+useFile);
		}else {
			return new ResParm(false,"ATTENZIONE!! Thread in esecuzione!!!");			
		}
	}

	/**
	 * @return the nTrainingImagesMax
	 */
	public long getNTrainingImagesMax() {
		// A stored value of 0 or below means the default cap: 0 gives 10000, while 500 gives 500.
		if(this.nTrainingImagesMax<=0)
			return 10000;
		return nTrainingImagesMax;
	}

	/**
	 * @param nTrainingImagesMax the nTrainingImagesMax to set
	 */
	public void setNTrainingImagesMax(long nTrainingImagesMax) {
		this.nTrainingImagesMax = nTrainingImagesMax;
	}

	/**
	 * @return the flgTrainingMode
	 */
	public long getFlgTrainingMode() {
		return flgTrainingMode;
	}

	/**
	 * @param flgTrainingMode the flgTrainingMode to set
	 */
	public void setFlgTrainingMode(long flgTrainingMode) {
		this.flgTrainingMode = flgTrainingMode;
	}

	/**
	 * @return the flgDisabilita
	 */
	public long getFlgDisabilita() {
		return flgDisabilita;
	}

	/**
	 * @param flgDisabilita the flgDisabilita to set
	 */
	public void setFlgDisabilita(long flgDisabilita) {
		this.flgDisabilita = flgDisabilita;
	}
	

	
}
