/*
 * Builds one shared holder of OpenCV settings, read by key from an ApplParmFull: the native
 * library path, model and config names for box detection and recognition, and image and
 * training-model directories. getInstance creates the instance on its first call and loads the
 * native library from the configured path before returning it. Every later call returns that same
 * instance and ignores its argument. The values are plain strings fixed at construction, though
 * the setters let callers overwrite them afterwards.
 */
package it.quamezo.face.api.opencv;

import it.quamezo.db.ApplParmFull;

public class FaceRecognitionProperties {
	public final static String mainConfigFile = "/etc/com-quamezo-face/quamezo-face.properties";
	
	/**
	 * Parameter names looked up through ApplParmFull.getParm. The constructor reads this one, the
	 * four NUMBER_ keys and the image and training-model paths below, each as text through
	 * getTesto.
	 */
	public final static String PROP_path_opencv_lib="path_opencv_lib";
	public final static String PROP_NUMBER_BOX_DECT_CONFIG = "NUMBER_BOX_DECT_CONFIG";
	public final static String PROP_NUMBER_BOX_DECT_MODEL = "NUMBER_BOX_DECT_MODEL";
	public final static String PROP_NUMBER_RECOG_CONFIG = "NUMBER_RECOG_CONFIG";
	public final static String PROP_NUMBER_RECOG_MODEL = "NUMBER_RECOG_MODEL";
	
	public final static String PROP_path_img_base="path_img_base";
	public final static String PROP_path_img_tmp="path_img_tmp";

	public final static String PROP_PATH_FACE_TRAINING_MODELS="PATH_FACE_TRAINING_MODELS";
	
	/**
	 * Path dove si trova lo script di riconoscimento facciale dello zoo
	 */
	public final static String PROP_PATH_ZOO_FACE_RECOGNITION_SCRIPT="PATH_ZOO_FACE_RECOGNITION_SCRIPT";
	public final static String PROP_PATH_ZOO_FACE_DETECTION_SCRIPT="PATH_ZOO_FACE_DETECTION_SCRIPT";
	public final static String PROP_PATH_ZOO_BACKEND_TARGET="PATH_ZOO_BACKEND_TARGET";
	
	/**
	 * Stays null until the first getInstance call and is then reused for the life of the class.
	 */
	private static FaceRecognitionProperties instance;
	private ApplParmFull apFull;
	private String openCvLibPath;
	private String numberBoxDetectionModel;
	private String numberBoxDetectionConfig;
	private String numberRecognitionDetectionModel;
	private String numberRecognitionDetectionConfig;
	private String pathImgBase;
	private String pathImgTmp;
	private String pathFaceTrainingModels;
	
	
	
	public static FaceRecognitionProperties getInstance(final ApplParmFull  l_apFull){
		// Only the first call builds the instance and loads the library, so the ApplParmFull given
		// on any later call has no effect. System.load expects an absolute path to the native
		// library file.
		if (instance==null){
			instance = new FaceRecognitionProperties(l_apFull);
			//Carica libreria openCv
			System.load(instance.getOpenCvLibPath());
			
		}
		return instance;
	}
	
	/**
	 * Costruttore
	 * @param l_apfFull contiene l'oggetto contenente i parametri di configurazione
	 */
	public FaceRecognitionProperties(ApplParmFull l_apfFull) {
		// Creating an object with this constructor rather than through getInstance reads the same
		// settings but does not load the OpenCV library.
		this.apFull=l_apfFull;
		this.setOpenCvLibPath(apFull.getParm(PROP_path_opencv_lib).getTesto());
		this.setPathImgBase(apFull.getParm(PROP_path_img_base).getTesto());
		this.setPathImgTmp(apFull.getParm(PROP_path_img_tmp).getTesto());
		this.setPathFaceTrainingModels(apFull.getParm(PROP_PATH_FACE_TRAINING_MODELS).getTesto());

		// Detector and recognizer model and config names are stored exactly as the parameters give
		// them, with no check that the files exist.
		this.setNumberBoxDetectionConfig(apFull.getParm(PROP_NUMBER_BOX_DECT_CONFIG).getTesto());
		this.setNumberBoxDetectionModel(apFull.getParm(PROP_NUMBER_BOX_DECT_MODEL).getTesto());
		this.setNumberRecognitionDetectionConfig(apFull.getParm(PROP_NUMBER_RECOG_CONFIG).getTesto());
		this.setNumberRecognitionDetectionModel(apFull.getParm(PROP_NUMBER_RECOG_MODEL).getTesto());
		
		
	}
	public String getOpenCvLibPath() {
		return openCvLibPath;
	}
	public void setOpenCvLibPath(String openCvLibPath) {
		this.openCvLibPath = openCvLibPath;
	}
	public String getPathImgBase() {
		return pathImgBase;
	}
	public void setPathImgBase(String patImgBase) {
		this.pathImgBase = patImgBase;
	}
	public String getNumberBoxDetectionModel() {
		return numberBoxDetectionModel;
	}
	public void setNumberBoxDetectionModel(String numberBoxDetectionModel) {
		this.numberBoxDetectionModel = numberBoxDetectionModel;
	}
	public String getNumberBoxDetectionConfig() {
		return numberBoxDetectionConfig;
	}
	public void setNumberBoxDetectionConfig(String numberBoxDetectionConfig) {
		this.numberBoxDetectionConfig = numberBoxDetectionConfig;
	}
	public String getNumberRecognitionDetectionModel() {
		return numberRecognitionDetectionModel;
	}
	public void setNumberRecognitionDetectionModel(String numberRecognitionDetectionModel) {
		this.numberRecognitionDetectionModel = numberRecognitionDetectionModel;
	}
	public String getNumberRecognitionDetectionConfig() {
		return numberRecognitionDetectionConfig;
	}
	public void setNumberRecognitionDetectionConfig(String numberRecognitionDetectionConfig) {
		this.numberRecognitionDetectionConfig = numberRecognitionDetectionConfig;
	}
	public String getPathFaceTrainingModels() {
		return pathFaceTrainingModels;
	}
	public void setPathFaceTrainingModels(String patFaceTrainingModels) {
		this.pathFaceTrainingModels = patFaceTrainingModels;
	}
	public String getPathImgTmp() {
		return pathImgTmp;
	}

	public void setPathImgTmp(String pathImgTmp) {
		this.pathImgTmp = pathImgTmp;
	}
	
}
