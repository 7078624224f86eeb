/*
 * Detects faces and digit sequences in image files and predicts who a face belongs to, returning
 * the results as JSON. detectFaces loads a detection method record by its code and then either
 * runs an OpenCV cascade classifier on a grayscale copy or sends the file to the Google Vision
 * client. When asked, it also runs a two-stage DNN digit pipeline: box detection, then per-box
 * digit detection, non-maximum suppression and left-to-right ordering. faceRecognition predicts a
 * label with a cached LBPH model and turns its distance into a percentage. One shared instance is
 * built by getInstance, and trainingCreateTest must run before comparisoRect because it sets the
 * reference size.
 */
package it.quamezo.face.api.opencv;

import it.quamezo.db.ApplParm;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.dm.FaceDetectionMethod;
import it.quamezo.face.api.vision.GoogleVisionApi;
import it.quamezo.face.api.vision.GoogleVisionResult;
import it.quamezo.face.fr.Face;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.math3.util.Pair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.dnn.Dnn;
import org.opencv.dnn.Net;
import org.opencv.face.FaceRecognizer;
import org.opencv.face.LBPHFaceRecognizer;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

/**
 * Keeps the database parameters, lazily loaded properties and the LBPH recognizer state between
 * calls on the shared instance.
 */
public class FaceRecognition {

	/**
	 * Controls both console tracing and the writing of intermediate images to the temporary
	 * folder.
	 */
	private static boolean debug = false;
	public static final boolean _IS_LOCAL =	false;

	/**
	 * The box-detection net receives a 416x416 blob; detected ratios are scaled back to the real
	 * image size later.
	 */
	private static final int WIDTH_DETECT = 416;
	private static final int HEIGHT_DETECT = 416;
	/**
	 * Size takes width first, so recognition blobs are 140 wide by 120 high.
	 */
	private static final int WIDTH_NUMBER = 140;
	private static final int HEIGHT_NUMBER = 120;
	/**
	 * blobFromImage multiplies every pixel by this value, so 255 becomes about 0.9996 and 8-bit
	 * pixels fall roughly in 0..1.
	 */
	private static final double SCALE = 0.00392;
	/**
	 * A detection row survives only if its best class score is strictly greater than 0.5.
	 */
	private static final double CONFIDENCE_THRESHOLD_NUMBER = 0.5;
	/**
	 * A lower-ranked box is dropped when its IoU with an already kept box exceeds 0.4.
	 */
	private static final double NMS_THRESHOLD = 0.4;
	/**
	 * The class id returned by confidence() is an index into this list, so id 7 yields the label
	 * "7".
	 */
	private static final List<String> NUMBER_CLASSES = new ArrayList<String>();
	/**
	 * Used in faceRecognition: a distance of 50 gives 100*(1-50/200)=75, a distance of 200 gives
	 * 0, and larger distances go negative.
	 */
	private static final double CONFIDENCE_CALC_MAX_DISTANCE = 200.0d;

	private FaceRecognitionProperties faceRecognitionProperties;
	/**
	 * Set on the first getInstance call; later calls return it and ignore their argument.
	 */
	private static FaceRecognition instance;

	private static final String cascadePath = "/usr/local/share/opencv4/haarcascades/haarcascade_frontalface_default.xml";

	public static final String pretrainedFrontFace = "/usr/local/share/opencv4/lbpcascades/lbpcascade_frontalface.xml";
	public static final String pretrainedFrontFaceImproved = "/usr/local/share/opencv4/lbpcascades/lbpcascade_frontalface_improved.xml";

	private FaceRecognizer recognizerLBPH;
	private FaceRecognizer faceRecognizerEigen;
	private FaceRecognizer faceRecognizerFish;
	/**
	 * Grayscale copy of the first training image; comparisoRect resizes every face crop to its
	 * size, so it stays null until trainingCreateTest runs.
	 */
	private Mat referenceImage;


	static {
		NUMBER_CLASSES.add("0");
		NUMBER_CLASSES.add("1");
		NUMBER_CLASSES.add("2");
		NUMBER_CLASSES.add("3");
		NUMBER_CLASSES.add("4");
		NUMBER_CLASSES.add("5");
		NUMBER_CLASSES.add("6");
		NUMBER_CLASSES.add("7");
		NUMBER_CLASSES.add("8");
		NUMBER_CLASSES.add("9");
	}

	private FaceRecognition(ApplParmFull l_apFull) {
		super();
		// apFull must be assigned before the properties are loaded, because
		// getFaceRecognitionProperties passes this.apFull to the properties factory.
		this.apFull = l_apFull;
		this.getFaceRecognitionProperties();
	}

	private String fileModelloLBPH	 = null;
	private ApplParmFull apFull = null;
	
	/**
	 * Builds parameters for a local database, runs face and digit detection on a sample image and
	 * prints the JSON only when debug is on.
	 */
	public static void main(String[] args) {
		String hostname = "localhost:3308";
		String db = "fr";

		ApplParmFull ap = new ApplParmFull( new ApplParm(17, "//"+hostname+"/" + db, db, "root", "changeme", 1, 10, 300));
		
		FaceRecognition fr = new FaceRecognition(ap);

		String pathImgDir = "/Users/demo/Downloads/_ocv/img/";

		String pathToSelfie1 = pathImgDir + "selfie_652_r.JPG";
		String pathToSelfie2 = pathImgDir + "652_2_si.jpg";

		String testDetect = pathImgDir + "652_2_volti.jpg";
		String testDetect2 = pathImgDir + "AMG_4123_10_VOLTI.jpeg";

		JSONObject jo = fr.detectFaces(testDetect2, true);
		if (debug) {
			System.out.println(jo.toString(4));
		}
	}

	/**
	 * A null image name falls back to a sample file name resolved against the base image path.
	 * Faces are found once with the Haar cascade and then scored twice, first with the given model
	 * file and then with a recognizer read from the improved LBP cascade path.
	 */
	public void faceRecognitionTest(String imgToCheck, String modelFileName) {

		if (imgToCheck ==null) {
			imgToCheck = "652_2_volti.jpg";
		}
		String imagePath = this.getFaceRecognitionProperties().getPathImgBase() + imgToCheck;

		if (debug) {
			System.out.println("imgToCheck: " + imagePath);
		}

		// In OpenCV possiamo caricare immagini con imread()
		Mat originalImage = Imgcodecs.imread(imagePath,  Imgcodecs.IMREAD_GRAYSCALE);

		CascadeClassifier faceCascade = new CascadeClassifier(cascadePath);
		MatOfRect faceRectangles = new MatOfRect();
		faceCascade.detectMultiScale(originalImage, faceRectangles);
		Rect[] comparisonFaceRectangles = faceRectangles.toArray();
		// Creare un riconoscitore e caricare il modello

		if (debug) {
			System.out.println("Recognizer training");
		}
		// A fresh recognizer is created before read so no state from an earlier model remains.
		recognizerLBPH = LBPHFaceRecognizer.create();

		recognizerLBPH.read(modelFileName);	

		comparisoRect(comparisonFaceRectangles, originalImage, imagePath,recognizerLBPH );


		if (debug) {
			System.out.println("Recognizer pretrainedFrontFaceImproved");
		}

		recognizerLBPH = LBPHFaceRecognizer.create();
		recognizerLBPH.read(pretrainedFrontFaceImproved);	
		comparisoRect(comparisonFaceRectangles, originalImage, imagePath,recognizerLBPH );
	}

	/**
	 * Each rectangle becomes a crop of the grayscale image, resized to referenceImage's size and
	 * passed to predict. The label and distance are only printed in debug mode. Nothing is
	 * returned.
	 */
	public void comparisoRect(Rect[] comparisonFaceRectangles, Mat originalImage, String imagePath, FaceRecognizer l_recognizerLBPH) {
		// per ogni volto riconosciuto
		for (Rect faceRect : comparisonFaceRectangles) {
			Mat faceImage = originalImage.submat(faceRect);
			Imgproc.resize(faceImage, faceImage, referenceImage.size());

			// Testare
			int[] predictedLabel = new int[1];
			double[] confidenceLBPH = new double[1];
			double[] confidenceEigen = new double[1];
			double[] confidenceFish = new double[1];
			l_recognizerLBPH.predict(faceImage, predictedLabel, confidenceLBPH);
			if (debug) {
				System.out.println("LBPH Confidenza di confronto. Immagine:" + imagePath + 
						 " per faccia su x,y" +faceRect.x + "," + faceRect.y 
						+" --> " + confidenceLBPH[0]);
			}		
		}
	}

	/**
	 * Trains an LBPH model on all given images and saves it to modelFilename. Each image is read
	 * in colour and converted to gray, and its label goes into the same row index of a one-column
	 * matrix, so images and labels stay aligned.
	 */
	public void trainingCreateTest(List<TrainingImage> trainingImages, String modelFilename ) {
		int counter = 0;
		Mat labels = new Mat(trainingImages.size(), 1, CvType.CV_32SC1);
		MatOfInt labelsMat = new MatOfInt();
		List<Mat> trainingImagesMat = new ArrayList<Mat>();

		for (TrainingImage trainingImage : trainingImages) {
			File imageFile = new File(trainingImage.getImageFileName());

			if (referenceImage == null) {
				referenceImage = Imgcodecs.imread(trainingImage.getImageFileName(), Imgcodecs.IMREAD_GRAYSCALE);
			}
			// An unreadable file yields an empty Mat, which cvtColor rejects with an exception
			// that stops training.
			Mat image = Imgcodecs.imread(imageFile.getAbsolutePath());
			Mat grayImage = new Mat();
			Imgproc.cvtColor(image, grayImage, Imgproc.COLOR_BGR2GRAY);

			trainingImagesMat.add(grayImage);
			// Labels are written one row per image, in the order of the images.
			labels.put(counter, 0, new double[] { trainingImage.getLabel() });
			counter++;
		}
		labels.convertTo(labelsMat, CvType.CV_32SC1);
		recognizerLBPH = LBPHFaceRecognizer.create();

		// train receives labels, the CV_32SC1 matrix filled in the loop.
		recognizerLBPH.train(trainingImagesMat, labels);

		// Save the model
		recognizerLBPH.save(modelFilename);	


	}

	public String getFileModelloLBPH() {
		return fileModelloLBPH;
	}

	public void setFileModelloLBPH(String fileModelloLBPH) {
		this.fileModelloLBPH = fileModelloLBPH;
	}	

	/**
	 * Defaults to method code 2 whenever no code is given.
	 */
	public JSONObject detectFaces(String l_img, boolean isNumbers) {
		return this.detectFaces(l_img, 2L, isNumbers);
	}
	public JSONObject detectFaces(String l_img) {
		return this.detectFaces(l_img, 2L, false);
	}

	public JSONObject detectFaces(String l_img, long methodNumber) {
		return this.detectFaces(l_img, methodNumber, false);
	}


	/**
	 * The result holds numOfFaces, numOfNumbers when digits were requested, and response with md5,
	 * numbers and faceAnnotations. Any exception is printed and res is returned with only the keys
	 * set before the failure, possibly none.
	 */
	public JSONObject detectFaces(String l_img, long methodNumber, boolean isNumbers) {


		JSONObject res = new JSONObject();
		System.gc();
		try {
			FaceDetectionMethod fdm = new FaceDetectionMethod(this.getApFull());
			// Loads the method record that supplies the detection type, the cascade model path and
			// the API key used below.
			fdm.findByCodice(methodNumber);

			if (debug) {
				System.out.println(fdm.getDescrizione());
			}
			JSONObject response = new JSONObject();
			// The md5 is the file name between the last '/' and the last '.': "/tmp/ab12.jpg"
			// gives "ab12". A name with no dot makes substring throw, so the outer catch returns
			// an empty result.
			String l_md5 = l_img.substring(l_img.lastIndexOf('/')+1, l_img.lastIndexOf("."));
			response.put("md5", l_md5);
			JSONArray faceAnnotationsA = new JSONArray();

			// Only used for debug image dumps.
			String tempImagePath = this.getApFull().getParm("path_img_tmp").getTesto() + DBAdapter.getTimeNameForFileUpload();
			// The grayscale Mat feeds only the cascade branch; the Vision branch and detectNumbers
			// read the file again themselves.
			Mat originalImage = Imgcodecs.imread(l_img,  Imgcodecs.IMREAD_GRAYSCALE);
			if (debug) {
				Imgcodecs.imwrite(tempImagePath + "_gray.jpg", originalImage);
			}

			if (isNumbers) {
				JSONArray numbers = detectNumbers(l_img, this.getFaceRecognitionProperties());
				response.put("numbers", numbers);
				res.put("numOfNumbers", numbers.length());

			}
			// A negative code skips face detection, so the response gets no faceAnnotations key
			// and numOfFaces is 0.
			if (methodNumber< 0) {
				res.put("numOfFaces", 0);
			} else {
				int numberOfFaces = 0;
				// Type 0 uses the cascade and type 1 uses Google Vision. Any other value leaves an
				// empty annotation list and a zero count.
				if (fdm.getFlgDetectionType() == 0) {
					CascadeClassifier faceCascade = new CascadeClassifier(fdm.getPathModello());

					MatOfRect faceRectangles = new MatOfRect();
					// A detection failure is printed and leaves the face list empty, while the
					// rest of the response is still built.
					try {
						System.out.print("detectMultiscale: "+l_md5+" ...");
						faceCascade.detectMultiScale(originalImage, faceRectangles);
						System.out.println("OK");
						Rect[] comparisonFaceRectangles = faceRectangles.toArray();
						// Each rectangle becomes four vertices running clockwise from the top-left
						// corner under fdBoundingPoly, the key Vision face annotations use. For
						// x=10, y=20, w=30, h=40 the vertices are (10,20), (40,20), (40,60) and
						// (10,60).
						for (Rect faceRect : comparisonFaceRectangles) {
							numberOfFaces++;
							JSONObject faceAnnotations = new JSONObject();
							JSONObject fdBoundingPoly = new JSONObject();
							JSONArray verticesA = new JSONArray();
	
							JSONObject j1 = new JSONObject();
							j1.put("x", faceRect.x);
							j1.put("y", faceRect.y);
	
							verticesA.put(j1);
	
							JSONObject j2 = new JSONObject();
							j2.put("x", faceRect.x + faceRect.width);
							j2.put("y", faceRect.y);
	
							verticesA.put(j2);
	
							JSONObject j3 = new JSONObject();
							j3.put("x", faceRect.x + faceRect.width);
							j3.put("y", faceRect.y + faceRect.height);
	
							verticesA.put(j3);
	
							JSONObject j4 = new JSONObject();
							j4.put("x", faceRect.x);
							j4.put("y", faceRect.y + faceRect.height);
	
							verticesA.put(j4);
	
							fdBoundingPoly.put("vertices", verticesA);
							faceAnnotations.put("fdBoundingPoly", fdBoundingPoly);
	
							faceAnnotationsA.put(faceAnnotations);
						}					
					} catch (Exception e) {
						System.out.println("detectFaces..");
						e.printStackTrace();
					}
				}
				if (fdm.getFlgDetectionType() == 1){
					System.out.println("image  "+l_img+" md5: "+ l_md5 + " ... trying google vision...");
					
					GoogleVisionApi gva = new GoogleVisionApi(fdm.getApiKey());
					GoogleVisionResult resF = gva.annotateFaces(l_img);
					// Only the first element of responses is read. A failed call or a response
					// without faceAnnotations keeps the empty list and a zero count.
					if (resF.isOk()) {
						JSONObject jo = (JSONObject) resF.getResult();
						JSONArray jaResponses = jo.getJSONArray("responses");
						if (jaResponses.length() > 0) {
							JSONObject joResponse = jaResponses.getJSONObject(0);
							if (joResponse.has("faceAnnotations")) {
								// Replaces the whole array, so each entry carries every field the
								// service returned, not only the bounding polygon.
								faceAnnotationsA = joResponse.getJSONArray("faceAnnotations");
								numberOfFaces = faceAnnotationsA.length();
								System.out.println(l_md5 + " google vision OK. Number of faces: "+numberOfFaces);
							}
						}
					}
				}
				response.put("faceAnnotations", faceAnnotationsA);
				res.put("numOfFaces", numberOfFaces);
			} 
			res.put("response", response);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return res; 
	}
	/**
	 * Loads the properties on first use and reuses them afterwards.
	 */
	public FaceRecognitionProperties getFaceRecognitionProperties() {

		if (this.faceRecognitionProperties == null) {
			this.faceRecognitionProperties = FaceRecognitionProperties.getInstance(this.apFull);
		}
		return this.faceRecognitionProperties;
	}	

	/**
	 * Runs the detection net on a 416x416 blob with R and B swapped and no cropping. Each output
	 * row is read as a centre x, y, width and height given as ratios, followed from column 5
	 * onward by class scores. Rows scoring above the threshold become pixel boxes, which NMS then
	 * thins. An exception is printed and the boxes gathered so far are returned.
	 */
	private static List<Rect> detectBoundingBoxes(Net detectionNet, Mat image) {
		// Image preprocessing
		Mat blob = Dnn.blobFromImage(image, SCALE, new Size(WIDTH_DETECT, HEIGHT_DETECT),
				new Scalar(0, 0, 0), /* swapRB */true,
				false /* crop */);

		detectionNet.setInput(blob);

		List<String> layerNames = getOutputLayers(detectionNet);

		List<Double> confidences = new ArrayList<>();
		List<Mat> outputs = new ArrayList<>();
		List<Rect> boundingBoxes = new ArrayList<>();
		try {
			detectionNet.forward(outputs, layerNames);

			for (Mat output : outputs) {
				for (int j = 0; j < output.rows(); j++) {

					Mat detectionsMat = output.row(j);

					double confidence = confidence(detectionsMat).getSecond();

					if (confidence > CONFIDENCE_THRESHOLD_NUMBER) {
						confidences.add(confidence);
						boundingBoxes.add(getRectFromDetection(detectionsMat, image));
					}
				}
			}
			boundingBoxes = NMSBoxes(boundingBoxes, confidences, (float) CONFIDENCE_THRESHOLD_NUMBER,
					(float) NMS_THRESHOLD);
		} catch (Exception e) {
			System.out.println("detectBoundingBoxes: ");
			e.printStackTrace();
		}

		return boundingBoxes;
	}

	/**
	 * Prints every element of the matrix with all of its channel values in brackets, one matrix
	 * row per line.
	 */
	private static void printMat(Mat mat) {
		System.out.println("\n" + mat);
		for (int i = 0; i < mat.rows(); i++) {
			System.out.println();
			for (int j = 0; j < mat.cols(); j++) {
				double[] f = mat.get(i, j);
				System.out.print("[");
				for (int k = 0; k < f.length; k++) {
					System.out.print(f[k] + ",");
				}
				System.out.print("]\t");
			}
		}
	}

	// [0,0.009999981,0.9900001,]
	// [0,0.9999999,1.08e-7,]
	// [0,0.000022507874,0.99997747,]

	private static Pair<Integer, Double> confidence(Mat mat) {
		// Scans columns 5 onward for the highest score and reports that column minus 5 as the
		// class id. Scores 0.1, 0.8, 0.3 in columns 5-7 give (1, 0.8), and ties keep the earlier
		// column. A row that is not 1xN with more than five columns gives (0, 0.0), which never
		// passes the threshold.
		int classid = 0;
		double confidence = 0;
		if (mat.rows() == 1 && mat.cols() > 5) {
			for (int k = 5; k < mat.cols(); k++) {
				double item = mat.get(0, k)[0];
				if (item > confidence) {
					confidence = item;
					classid = k - 5;

				}
			}

		}
		Pair<Integer, Double> resP = new Pair<>(classid, confidence);
		return resP;
	}

	/**
	 * Converts a centre box given as ratios into a top-left pixel Rect, truncating each value
	 * toward zero. On a 400x300 image the ratios 0.5, 0.5, 0.2, 0.1 give width 80, height 30,
	 * x=160 and y=135. Rows with fewer than five columns give null.
	 */
	private static Rect getRectFromDetection(Mat dec, Mat image) {
		Rect res = null;
		if (dec.rows() == 1 && dec.cols() > 4) {
			// If prediction results are between 0 and 1 then its probably a ratio.
			int width = (int) (dec.get(0, 2)[0] * image.width());
			int height = (int) (dec.get(0, 3)[0] * image.height());
			// (dec.get(row, col)[0]) the first element is x-axis
			int x = (int) (dec.get(0, 0)[0] * image.width()) - width / 2; /* Upper Left x */
			int y = (int) (dec.get(0, 1)[0] * image.height()) - height / 2; /* Upper Left y */

			res = new Rect(x, y, width, height);		
		}
		return res;
	}

	/**
	 * Both nets are loaded from the configured paths on every call. Each detected box is cropped
	 * from the colour image, its digits are recognized, and a JSON entry records the box centre
	 * and the digit string.
	 */
	private static JSONArray detectNumbers(String fileName, FaceRecognitionProperties prop) {
		
		Mat image = Imgcodecs.imread(fileName);
		int originalWidth = image.width();
		int originalHeight = image.height();		

		JSONArray numbers = new JSONArray();
		
		// Caricare i modelli di rilevamento e riconoscimento dei numeri
		Net detectionNet = Dnn.readNet(prop.getNumberBoxDetectionModel(), prop.getNumberBoxDetectionConfig());
		Net recognitionNet = Dnn.readNet(prop.getNumberRecognitionDetectionModel(), prop.getNumberRecognitionDetectionConfig());

		// Rileva i riquadri di delimitazione dei numeri
		List<Rect> boundingBoxes = detectBoundingBoxes(detectionNet, image);
		String text = "";

		String tempImagePath = prop.getPathImgTmp() + DBAdapter.getTimeNameForFileUpload(); 

		// Riconosci i numeri all'interno dei riquadri di delimitazione
		for (Rect boundingBox : boundingBoxes) {
			Mat plateImage = cropImage(image, boundingBox);

			if (debug) {
				Imgcodecs.imwrite(tempImagePath + "_" + boundingBox.x + "_" + boundingBox.y + ".jpg", plateImage);
			}
			JSONObject number = new JSONObject();
			// Integer division truncates: x=100 with width 51 gives xCenter 125.
			number.put("xCenter", boundingBox.x + (boundingBox.width / 2));
			number.put("yCenter", boundingBox.y + (boundingBox.height / 2));
			String numberValue = recognizeNumber(recognitionNet, plateImage);
			
			number.put("value", numberValue);
			
			numbers.put(number);

			// Marks the image in place; the marked image is only saved when debug is on.
			drawBoundingBox(image, numberValue, boundingBox);

			text = text+numberValue+",";
		}

		if (debug) {
			Imgcodecs.imwrite(tempImagePath + "_bounding.jpg", image);
		}

		if (debug) {
			System.out.println("pettorali:"+text);
		}
		return numbers;
	}

	/**
	 * Returns the names of the unconnected output layers in the order getLayerNames lists them;
	 * forward fills one output Mat per name.
	 */
	private static List<String> getOutputLayers(Net net) {
		List<String> layerNames = net.getLayerNames();

		List<String> outputLayers = new ArrayList<>();
		List<Integer> unconnectedLayers = new ArrayList<>();

		for (String layerName : layerNames) {
			List<String> outLayers = net.getUnconnectedOutLayersNames();

			if (outLayers.contains(layerName)) {
				unconnectedLayers.add(layerNames.indexOf(layerName));
			}
		}

		for (int i : unconnectedLayers) {
			outputLayers.add(layerNames.get(i));
		}

		return outputLayers;
	}

	/**
	 * Draws a green rectangle of thickness 2 and writes the text in red at the box's top-left
	 * corner, since OpenCV colours are BGR.
	 */
	private static void drawBoundingBox(
			Mat image,
			String licenseStr,
			Rect boundingBox) {

		int x = boundingBox.x;
		int y = boundingBox.y;
		int width = boundingBox.width;
		int height = boundingBox.height;

		Point tl = new Point(x, y);
		Point br = new Point(x + width, y + height);
		Imgproc.rectangle(image, tl, br, new Scalar(0, 255, 0), 2);
		int fontFace = 0;
		double fontScale = 0.5d;
		int thickness = 1;
		int baseline = 0;
		Imgproc.putText(image, licenseStr, new Point(x, y - baseline), fontFace, fontScale,
				new Scalar(0, 0, 255), thickness);
	}

	/**
	 * Crop an image with a bounding box.
	 */
	private static Mat cropImage(Mat image, Rect boundingBox) {
		// Example: on a 100x80 image, box x=-10, y=70, w=30, h=20 becomes x=0, y=70, w=20, h=10. A
		// box lying wholly outside gets zero width or height.
		int x = Math.max(0, boundingBox.x);
		int y = Math.max(0, boundingBox.y);
		int width = Math.max(0, Math.min(image.cols(), boundingBox.x + boundingBox.width) - x);
		int height = Math.max(0, Math.min(image.rows(), boundingBox.y + boundingBox.height) - y);
		// The crop is a view sharing pixels with image, not a copy; a box reaching outside the
		// image, which getRectFromDetection can produce, is clipped to the image bounds.
		Mat cropImage = new Mat(image, new Rect(x, y, width, height));
		return cropImage;
	}

	/**
	 * Every row scoring above the threshold gives a digit box, recorded in hmLetters under its
	 * left x. After NMS, each surviving box looks up its digit by that x. Positions come from
	 * getRectFromDetection applied to the crop, so they are relative to the crop, not the full
	 * image.
	 */
	private static String recognizeNumber(Net recognitionNet, Mat image) {
		// Recognize the number on the cropped image
		Mat blob = Dnn.blobFromImage(image, SCALE, new Size(WIDTH_NUMBER, HEIGHT_NUMBER), new Scalar(0, 0, 0),
				/* swapRB */true,
				false /* crop */);

		recognitionNet.setInput(blob);

		List<Double> confidences = new ArrayList<>();
		List<Rect> boundingBoxes = new ArrayList<>();

		String text = "";

		List<String> layerNames = getOutputLayers(recognitionNet);

		List<Mat> outputs = new ArrayList<>();
		recognitionNet.forward(outputs, layerNames);

		HashMap<Integer, String> hmLetters = new HashMap<>();

		for (Mat output : outputs) {
			for (int j = 0; j < output.rows(); j++) {
				Mat detectionsMat = output.row(j);
				Pair<Integer, Double> pClassConfidence = confidence(detectionsMat);
				double confidence = pClassConfidence.getSecond();
				int class_id = pClassConfidence.getFirst();

				if (confidence > CONFIDENCE_THRESHOLD_NUMBER) {
					Rect currentRect = getRectFromDetection(detectionsMat, image); 
					boundingBoxes.add(currentRect);
					confidences.add(confidence);
					// Two detections with the same left x share one key, so only the digit stored
					// last is kept.
					hmLetters.put(currentRect.x, NUMBER_CLASSES.get(class_id));

					String classLabel = NUMBER_CLASSES.get(class_id);
					text += classLabel;
				}
			}
		}
		List<Rect> indices = NMSBoxes(boundingBoxes, confidences, (float) CONFIDENCE_THRESHOLD_NUMBER, (float) NMS_THRESHOLD);

		// digits ordered left to right by x position
		TreeMap<Integer, String> tmLetters = new TreeMap<>();
		// NMS returns boxes sorted by confidence; the TreeMap reorders them by ascending x, so the
		// string reads left to right. Example: boxes at x=40 "7" and x=10 "3" give "37".
		for (Rect currentbox : indices) {
			if (hmLetters.containsKey(currentbox.x)) {
				tmLetters.put(currentbox.x, hmLetters.get(currentbox.x));
			}
		}
		StringBuilder sbNumber = new StringBuilder();
		for (int currentX : tmLetters.keySet()) {
			sbNumber.append(tmLetters.get(currentX));
		}

		return sbNumber.toString();
	}

	/**
	 * Greedy suppression: walking from the most confident box down, each kept box removes every
	 * later box whose IoU with it exceeds nmsThreshold. With A at 0.9 and B at 0.8, an IoU of 0.5
	 * removes B, while 0.3 keeps both. The result is ordered by descending confidence.
	 */
	private static List<Rect> NMSBoxes(List<Rect> boundingBoxes, List<Double> confidences, float confidenceThreshold,
			float nmsThreshold) {

		List<Rect> nmsBoxes = new ArrayList<>();
		// Boxes are sorted by confidence descending, so among overlapping boxes the most
		// confident one survives. confidenceThreshold is not read here, and the sort reorders
		// the caller's list in place.
		List<Integer> order = new ArrayList<>();
		for (int k = 0; k < boundingBoxes.size(); k++) {
			order.add(k);
		}
		order.sort((a, b) -> Double.compare(confidences.get(b), confidences.get(a)));
		List<Rect> sortedBoxes = new ArrayList<>();
		for (int k : order) {
			sortedBoxes.add(boundingBoxes.get(k));
		}
		boundingBoxes.clear();
		boundingBoxes.addAll(sortedBoxes);

		for (int i = 0; i < boundingBoxes.size(); i++) {
			Rect currentBox = boundingBoxes.get(i);
			for (int j = i + 1; j < boundingBoxes.size(); j++) {
				Rect remainingBox = boundingBoxes.get(j);

				float iou = IOU(currentBox, remainingBox);

				if (iou > nmsThreshold) {
					boundingBoxes.remove(j);
					// After removal the next box shifts into index j, and stepping back makes sure
					// it is still checked.
					j--;
				}
			}
			nmsBoxes.add(currentBox);
		}

		return nmsBoxes;
	}

	/**
	 * Intersection over union of two rectangles. For a=(0,0,10,10) and b=(5,0,10,10) the overlap
	 * is 5x10=50 and the union is 100+100-50=150, so the IoU is 0.333. Rectangles that do not
	 * overlap give 0.
	 */
	private static float IOU(Rect a, Rect b) {
		int intersectionX = Math.max(a.x, b.x);
		int intersectionY = Math.max(a.y, b.y);
		int intersectionWidth = Math.min(a.x + a.width, b.x + b.width) - intersectionX;
		int intersectionHeight = Math.min(a.y + a.height, b.y + b.height) - intersectionY;

		float intersectionArea = 0;
		if (intersectionWidth > 0 && intersectionHeight > 0) {
			intersectionArea = (float) intersectionWidth * intersectionHeight;
		}

		float unionArea = a.width * a.height + b.width * b.height - intersectionArea;

		return intersectionArea / unionArea;
	}

	public ApplParmFull getApFull() {
		return apFull;
	}

	/**
	 * The local debug flag hides the static one, so this method always traces. The type 0
	 * recognizer comes from frzer's cache, and predict runs on the whole grayscale image without
	 * face detection. Both return paths yield an array with exactly one row.
	 */
	public JSONArray faceRecognition(String imgToCheck,it.quamezo.face.fr.FaceRecognizer frzer) {
		
		JSONArray jLabelsA = new JSONArray();
		boolean debug = true;
		if (debug) {
			DBAdapter.printDebug(debug, " faceRecognition imgToCheck: " + imgToCheck);
		}
		// In OpenCV possiamo caricare immagini con imread()
		Mat originalImage = Imgcodecs.imread(imgToCheck, Imgcodecs.IMREAD_GRAYSCALE);
		int[] predictedLabel = new int[4];
		double[] confidenceLBPH = new double[4];
		if (debug) {
			DBAdapter.printDebug(debug, " faceRecognition carico recognizer dalla cache: "+frzer.getFullFileName(0L));
		}
		FaceRecognizer ocvFr = frzer.getOcvFaceRecognizerWithLoadedModel(0L);
		
		// Without a loaded model the row reports label -1 and confidence 0, so callers can tell it
		// apart from a real prediction.
		if (ocvFr == null) {
			if (debug) {
				DBAdapter.printDebug(debug, " faceRecognition recognizer senza file modello!!!!!!");
			}
			JSONObject joLabelsRow = new JSONObject();
			joLabelsRow.put("label",-1);
			joLabelsRow.put("confidence",0);
			joLabelsRow.put("recognizerType",0L);
			joLabelsRow.put("labelMd5","");

			jLabelsA.put(joLabelsRow);

			return jLabelsA;
			
		}
			
		if (debug) {
			DBAdapter.printDebug(debug, " faceRecognition predict.....: ");
		}

		ocvFr.predict(originalImage, predictedLabel, confidenceLBPH);
		double confidence = confidenceLBPH[0];			

		// distanza LBPH convertita in percentuale di confidenza
		confidence = 100.0d * (1.0d-confidence/CONFIDENCE_CALC_MAX_DISTANCE);
		
		if (debug) {
			DBAdapter.printDebug(debug, " faceRecognition LBPH Confidenza di confronto.\nImmagine:" + imgToCheck +"\npredictedLabel;" +predictedLabel[0]
					+ "\ndistanza: " + confidenceLBPH[0] + "\nconfidenza: " + confidence + "\n--------");
			
		}		
		JSONObject joLabelsRow = new JSONObject();
		joLabelsRow.put("label",predictedLabel[0]);
		joLabelsRow.put("confidence",confidence);
		joLabelsRow.put("recognizerType",0L);

		// Labels are Face primary keys; 0 or a negative label is treated as no match and gets an
		// empty md5.
		if (predictedLabel[0] > 0) {
			Face face = new Face(this.getApFull());
			face.findByPrimaryKey(predictedLabel[0]);
			joLabelsRow.put("labelMd5",face.getMd5());

		} else {
			joLabelsRow.put("labelMd5","");
		}
		jLabelsA.put(joLabelsRow);

		return jLabelsA;
	}
	/**
	 * Creates the instance only on the first call. At that point it also replaces the JVM-wide
	 * default uncaught exception handler, which then applies to every thread that has no handler
	 * of its own.
	 */
	public static FaceRecognition getInstance(ApplParmFull l_apFull) {
		if (instance == null) 
		{
			instance = new FaceRecognition(l_apFull);
			Thread.setDefaultUncaughtExceptionHandler(new JniExceptionHandler());
		}
		return instance;
	}			

}
