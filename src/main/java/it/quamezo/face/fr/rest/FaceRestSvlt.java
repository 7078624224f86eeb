package it.quamezo.face.fr.rest;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import it.quamezo.common.StatusMsg;
import it.quamezo.db.ApplParm;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.dm.FaceDetectionMethod;
import it.quamezo.dm.FaceDetectionMethodCR;
import it.quamezo.face.api.opencv.FaceRecognition;
import it.quamezo.face.api.opencv.TrainingImage;
import it.quamezo.face.fr.Face;
import it.quamezo.face.fr.FaceFaceRecognizer;
import it.quamezo.face.fr.FaceRecognizer;
import it.quamezo.face.fr.Facer;
import it.quamezo.face.fr.FotoRequest;
import it.quamezo.face.fr.Users;
import it.quamezo.face.fr.zoo.rest.FaceZooRestSvlt;
import it.quamezo.rest._AblRestAdapter;
import it.quamezo.util.Debug;
import it.quamezo.util.Timer;
import it.quamezo.util.Vectumerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Riceve le chiamate delle procedure in face relative all'analisi dei visi nelle immagini
 */
@WebServlet(urlPatterns = { "/face/*" })
public class FaceRestSvlt extends _AblRestAdapter{
	// Shared Debug instance; only _recognize_POST writes to it, copying its console output into
	// this log when that method's local debug flag is on.
	private static Debug debugHelper = new Debug();
	// Class-wide flag; every handler that checks debug declares its own local variable, which
	// shadows this one, so changing this value does not affect them.
	private static final boolean debug = false;
	// Guava cache created lazily by getCache. Entries are keyed by a session id plus recognizer
	// type and hold either an OpenCV recognizer or an Integer row counter, so each read must cast
	// the value.
	private Cache<String, Object> cache;
	
	private static final long serialVersionUID = -8266400675249237394L;
	
	// Template handler: reads "id" for optional printing, then checks Basic credentials. It sends
	// an HTML message only when they are refused or an exception occurs, and sends nothing when
	// authentication succeeds.
	public void __templateChiamata(HttpServletRequest req, HttpServletResponse res) {
		getApFull(req);
		boolean debug = false;
		
		String parametroTest = getRequestParameter(req,  "id");
		if (debug) {
			System.out.println(" parm id: " + parametroTest
					+ " apiParms: " + getApiParms()
					+ " json post: " + getApiJSONObject().toString(4)
					);
		}

		try {
			getRequestLongParameter(req, "id_user");
			// checkBasicAuth catches its own exceptions and returns false, so the catch below only
			// sees errors from the parameter parsing above.
			boolean authOk = checkBasicAuth(req,res);
			if (!authOk) {
				sendHtmlMsgResponse(req,res, "testina di vitello, _elencofoto");
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendHtmlMsgResponse(req,res, "testina di vitello,_elencofoto eccezione: " + e.getMessage());
		}
		
	}
	


	// Returns no adapter; the handlers below build their record objects directly from getApFull().
	@Override
	protected DBAdapter getBean(HttpServletRequest req) {
		 return null;
	}

	@Override
	protected CRAdapter getBeanCR(HttpServletRequest req) {
		 return null;
	}
	
	


	/**
	 * Riceve un json con le foto (path o contenuto in base 64) e torna i volti trovati.
	 * Se l'utente è noto la risposta viene memorizzata sul database e riutilizzata per le richieste uguali successive.
	 * Dati in api post:
	 * {
	 *  "requests": [
	 *    {
	 *      "path":"/path/8728667125.jpg",				il path della foto, in alternativa a image
	 *    	"md5":"2345678987654678987432567890",		sempre l'md5 della foto
	 *      "image":										
	 *      		{
	 *      			"content":bae66888c727dsadvsa,		contenuto della foto in base 64
	 *      		},
	 *      "faceDetectionType":1,						il tipo di rilevazione da usare cfr faceDetectionMethod x l'elenco dei codici
	 *      "numbers":false								se true avvia ricerca anche sui numeri
	 *   }
	 * ]
	 * }
	 * Risposta 
	 * {
	 *   "success": "true",
	 *   "msg": "Trovate in totale 5 visi e 3 numeri su 4 foto: ",
	 *   "responses": [
	 *     {
	 *       "numOfFaces":5,							numero di visi trovati in questa foto
	 *       "numOfNumbers":3							numero di numeri trovati in questa foto
	 *     }
	 *   ]
	 * }
	 */
	public void _detectFacesAndNumbers_POST(HttpServletRequest req, HttpServletResponse res) {
		// Local flag set to true, so every call prints the raw request, the response object and
		// the incoming JSON to standard output.
		boolean debug = true;
		if (debug) {
			System.out.println("************ _detectFacesAndNumbers_POST  req res *********************");
			System.out.println(req.toString());
			System.out.println("************");
			System.out.println(res.toString());
			System.out.println("************");
		}
		if (debug) {
			System.out.println("************ _detectFacesAndNumbers_POST  1");
		}
		// Loads the application parameters from the request before anything else; later lines read
		// them again through getApFull() with no argument.
		ApplParmFull apFull = getApFull(req);
		// Holds the temporary files decoded from base64 in this call; all of them are deleted
		// after each detection.
		HashSet<File> hsFiles = new HashSet<File>();
		if (debug) {
			System.out.println("************ _detectFacesAndNumbers_POST  2");
		}
		// Never null: without a Basic header an empty Users object comes back. Its id is used both
		// for the stored-answer lookup and for the positive-id check that decides whether a new
		// answer is saved.
		Users user = getUsersByBasicAuth(req, res);
		StringBuilder err = new StringBuilder();
		StringBuilder msg = new StringBuilder();
		try {
			if (debug) {
				System.out.println("************ _detectFacesAndNumbers_POST  3");
			}
			JSONObject jo = getApiJSONObject();
			if (debug) {
				System.out.println("************ _detectFacesAndNumbers_POST *********************");
				System.out.println( "json in arrivo");
				System.out.println( jo.toString(4));
				System.out.println("*--------------  FINE ---------------------------*");
			}
			// Folder where base64 images are written as <md5>.jpg; it is created below if missing
			// so that the FileOutputStream can open the file.
			String pathBase = getApFull().getParm("path_img_tmp").getTesto();
			// un'immagine data per path si legge solo nella cartella delle foto (PATHFOTO_FACE)
			File cartellaFoto = new File(getApFull().getParm("PATHFOTO_FACE").getTesto());
			if (debug) {
				System.out.println("************ _detectFacesAndNumbers_POST  3.1 : " + pathBase);
			}
			File pathBaseFile = new File(pathBase);
			if (!pathBaseFile.exists()) {
				pathBaseFile.mkdirs();
			}
			if (debug) {
				System.out.println("************ _detectFacesAndNumbers_POST  4");
			}
			// Becomes false on the first invalid request and never returns to true; a false value
			// turns the whole reply into an error that drops every collected response.
			boolean itsOk = true;
			FaceRecognition fa = null;
			
			fa = FaceRecognition.getInstance(apFull);
			if (debug) {
				System.out.println("************ _detectFacesAndNumbers_POST  5");
			}
			JSONArray jresponses = new JSONArray();
			// Only freshly detected responses add to these totals; answers replayed from the
			// database are listed in responses but not counted.
			int numberOfFaces = 0;
			int numberOfNumbers = 0;
			// "requests" is required. An empty array gives a success reply with totals of 0 on 0
			// photos.
			JSONArray jRequestsA = jo.getJSONArray("requests");
			for (int i=0; i < jRequestsA.length(); i++) {
				JSONObject jRequest = jRequestsA.getJSONObject(i);
				String imageContent = null;
				String imagePath = null;
				boolean hasImage = false;
				// A request carries either "path" or "image". When "path" is absent,
				// "image.content" must exist, or getJSONObject throws and the whole batch fails
				// through the outer catch.
				if (jRequest.has("path")) {
					imagePath = jRequest.getString("path");
				}else {
					hasImage = true;
					imageContent = jRequest.getJSONObject("image").getString("content");
				}
				// "md5", "faceDetectionType" and "numbers" are mandatory; a missing key throws
				// JSONException and ends the whole batch with the exception reply.
				String md5 = jRequest.getString("md5");
				long detectionMethod = jRequest.getLong("faceDetectionType");
				boolean numbers = jRequest.getBoolean("numbers");

				FotoRequest fr = new FotoRequest(getApFull());
				// tipo richiesta ricavato da numbers e dal segno del metodo di rilevazione
				long l_requestType = 0;
				
				// Worked cases: numbers=false with type 2 gives 1; numbers=true with type -2 gives
				// 3; numbers=false with type -2 gives -1, which is rejected below. numbers=true
				// with a positive type, or any call with type 0, leaves 0, which is still
				// accepted.
				if (!numbers && detectionMethod > 0) {
					l_requestType = 1L;
				}else if (numbers && detectionMethod < 0) {
					l_requestType = 3L;
				}else if (!numbers && detectionMethod < 0) {
					l_requestType = -1L;
				}
				
				if (l_requestType >= 0) {
					// Looks up a stored answer by user id, md5, signed detection method and
					// request type. The same FotoRequest object is filled and saved below when no
					// answer is found.
					fr.findByUserMd5DetectionmethodRequesttype(user.getId_users(), md5, detectionMethod, l_requestType);
					String dbJson = fr.getJson();
					// An empty stored JSON or "{}" counts as no answer. A replayed answer bumps
					// the request counter through addRichiesta and is saved even when the user id
					// is not positive.
					if (!dbJson.isEmpty() && !dbJson.equals("{}")) {
						//ho trovato un json da mandare subito
						JSONObject jresponse = new JSONObject(dbJson);
						jresponses.put(jresponse);					
						fr.addRichiesta();
						fr.save();
					}else {
						String currentImage;		
						if (hasImage) {
							// Example: pathBase "/tmp/img/" and md5 "ab12" give
							// "/tmp/img/ab12.jpg". An md5 holding a separator or ".." resolves to
							// another folder, isInBaseFolder refuses it, and the item is reported
							// as an invalid md5.
							currentImage = pathBase + md5 + ".jpg";
							File file = new File(currentImage);
							if (!isInBaseFolder(pathBase, file)) {
								itsOk = false;
								err.append("Md5 non valido: " + md5);
								// continue skips only this item and the loop goes on. itsOk is
								// already false, though, so the final reply is an error.
								continue;
							}
							// Decoding happens before the existence check; when a file with this
							// md5 name already exists it is used as is and the new bytes are
							// ignored.
							byte[] decodedBytes = Base64.getDecoder().decode(imageContent);
							if (!file.exists()) {
								FileOutputStream fos = null;
								try {
									fos = new FileOutputStream(file);
									fos.write(decodedBytes);								
									
								} catch (Exception e) {
									// A write failure is only printed; processing continues and
									// detectFaces is still called on this path.
									e.printStackTrace();
								}finally {
									if (fos!=null) {
										// close can throw IOException, which reaches the outer
										// catch and fails the whole batch.
										fos.close();
									}						
								}
							}
							// Recorded so that the file is removed right after detection.
							hsFiles.add(file);
						}else if (FaceZooRestSvlt.isInsideFolder(cartellaFoto, new File(imagePath))) {
							currentImage = imagePath;
						}else {
							itsOk = false;
							err.append("path non valido: " + imagePath);
							continue;
						}
						
						if (debug) {
							System.out.println("************ _detectFacesAndNumbers_POST  6");
						}

						// The signed detection method and the numbers flag are passed unchanged;
						// the derived request type is used only for the stored record.
						JSONObject jresponse = fa.detectFaces(currentImage,detectionMethod,numbers);
						// detectFaces takes the md5 from the file name: an image given by path answers with the request's md5
						if (!hasImage && jresponse.has("response")) jresponse.getJSONObject("response").put("md5", md5);
						// Deletes every file gathered in hsFiles, including ones already removed
						// by earlier iterations, for which File.delete simply returns false.
						if (hasImage) {
							for (File elemento : hsFiles) {
								elemento.delete();
							}
						}
						jresponses.put(jresponse);
						// Both keys are read at the top level of the detection result; a missing
						// key adds nothing to the totals.
						if (jresponse.has("numOfFaces")) {
							numberOfFaces = numberOfFaces +  jresponse.getInt("numOfFaces");
						}
						if (jresponse.has("numOfNumbers")) {
							numberOfNumbers = numberOfNumbers + jresponse.getInt("numOfNumbers");
						}
						
						// Only a user with a positive id gets the fresh result stored with md5,
						// method and request type, so later identical requests from that user
						// replay it.
						if (user.getId_users() > 0) {
							//memorizzo il json solo se ho l'utente
							fr.setId_users(user.getId_users());	
							fr.setJson(jresponse.toString());
							fr.setMd5(md5);
							fr.setFaceDetectionMethodCode(detectionMethod);	
							fr.setFlgRequestType(l_requestType);	
							fr.addRichiesta();
							fr.save();
						}
					}
				}else {
					// Reached only for request type -1, that is numbers=false with a negative
					// detection method.
					itsOk=false;
					err.append("Tipo richiesta e metodo detect faces non impostati");
				}
			}
			if (debug) {
				System.out.println("************ _detectFacesAndNumbers_POST  7");
			}
			JSONObject joRes = new JSONObject();
			// On failure the reply carries only the err text; responses and totals are discarded
			// even for items that succeeded.
			if (itsOk) {
				joRes.put("success", "true");
				// Example: two fresh images with 3 and 2 faces and 1 number give "Trovate in
				// totale 5 visi e 1 numeri su 2 foto: ".
				joRes.put("msg", "Trovate in totale " + numberOfFaces + " visi e " 
						+ numberOfNumbers + " numeri su " + 
						jresponses.length() + " foto: " + msg.toString());
				joRes.put("responses", jresponses);
			}else {
				joRes.put("success", "false");
				joRes.put("msg", "Errore! " + err.toString());	
			}
			
			if (debug) {
				System.out.println("************ _detectFacesAndNumbers_POST RISPOSTA AL CLIENT *********************");
				System.out.println( joRes.toString(4));
				System.out.println("*--------------   FINE ---------------------------*");	
			}
			sendJsonMsgResponse(req,res, joRes.toString());
		} catch (Exception e) {
			// Any exception, such as a bad body, a missing key or a failed close, produces a
			// success "false" reply with the exception message, printed whatever the debug flag
			// says.
			e.printStackTrace();
			JSONObject joRes = new JSONObject();
			joRes.put("success", "false");
			joRes.put("msg", "Eccezione!! " + e.getMessage());
			System.out.println("************ _detectFacesAndNumbers_POST ECCEZIONE!!!! RISPOSTA AL CLIENT *********************");
			System.out.println( joRes.toString(4));
			System.out.println("*--------------   FINE ---------------------------*");	
			sendJsonMsgResponse(req,res, joRes.toString());
			
		}
	}
	
	
	// Compares canonical parent folders. pathBase+"x" names a child of pathBase, so its parent is
	// pathBase itself when pathBase ends with a separator, or pathBase's own parent when it does
	// not; this matches how currentImage is built by plain concatenation. Example: "/tmp/img/"
	// gives "/tmp/img", while "/tmp/img" gives "/tmp", and "/tmp/imgab12.jpg" also has parent
	// "/tmp". Canonical form resolves ".." and links before comparing, and getCanonicalFile may
	// throw IOException.
	private static boolean isInBaseFolder(String pathBase, File file) throws IOException {
		File baseDir = new File(pathBase + "x").getCanonicalFile().getParentFile();
		File fileDir = file.getCanonicalFile().getParentFile();
		return baseDir != null && baseDir.equals(fileDir);
	}
	
	// Builds an ApplParmFull for a local database connection and discards it; no handler is
	// called.
	public static void main(String[] args) {
		String hostname = "localhost";
		String db = "cc";
		new ApplParmFull(new ApplParm(	14
				,   "//" + hostname + ":1433;databaseName=" 
					+ db 
					+ ";user=sa;password=CHANGE_ME", null, null
					, 1,10,300));
		
	}




	
	// Authenticated only when Basic credentials are present and the Users lookup leaves
	// getDBState() equal to 1. Any other state prints the login name, and an exception yields
	// false.
	@Override
	protected boolean checkBasicAuth(HttpServletRequest req, HttpServletResponse res) {
		boolean authOk = false;
		try {
			// The header is parsed here and parsed again inside getUsersByBasicAuth.
			String[] auth = getBasicAuthorizationHeaders(req, res);
			if (auth != null) {
				Users bean = getUsersByBasicAuth(req, res);
				if (bean.getDBState() == 1) {
					authOk = true;
				}else {
					System.out.println("FaceRestSvlt.checkBasicAuth" + " KO: login-->" + auth[0]);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return authOk;
	}
	@Override
	protected Class<? extends _AblRestAdapter> getConcreteApiClass() {
		return null;
	}
	@Override
	protected String getApiBaseUrl() {
		return "/fr/face/";
	}




	// Always returns a Users object. findLogonUtente gets the user name, the password and the
	// client address only when the Basic header was parsed; otherwise the object is returned just
	// as constructed.
	protected Users getUsersByBasicAuth(HttpServletRequest req, HttpServletResponse res) {
		String[] auth = getBasicAuthorizationHeaders(req, res);
		Users bean = new Users(getApFull());
		if (auth != null) {
			bean.findLogonUtente(auth[0], auth[1], req.getRemoteAddr());
		}
		return bean;
	}
	
	
	
	/**
	 * 
	 * {
	 * "code":"1"
	 *    "requests": [
	 *      {
	 *    	"md5":"2345678987654678987432567890",				sempre l'md5 della foto
	 *    	"label":"45",										il label (0 se non ancora trovato
	 *      "image":										
	 *      		{
	 *      			"content":bae66888c727dsadvsa,			il contenuto della foto
	 *      		}
	 *     }
	 *   ]
	 * }
	 */
	public void _trainingSendImages_POST(HttpServletRequest req, HttpServletResponse res) {
		// Registers a batch of training faces for the recognizer named by "code". It stores new
		// images, links each face with an id to the recognizer under the sent label, and returns
		// the labels as stored.
		getApFull(req);
		boolean debug = false;
		StringBuilder err = new StringBuilder();
		try {
			JSONObject jo = getApiJSONObject();
			if (debug) {
				System.out.println("************ _trainingSendimages_POST *********************");
				System.out.println( "json in arrivo");
				System.out.println( jo.toString(4));
				System.out.println("*--------------  FINE ---------------------------*");
			}
			// Counters for the progress text: new faces, new faces sent without an image, and
			// faces already in the database.
			long newFaces = 0;
			long newFacesNoImg = 0;
			long findFaces = 0;
			JSONObject joRes = new JSONObject();
			String code = jo.getString("code");
			// Progress text under tag TRAINING_RUN. It is rewritten for each item and deleted
			// after the try/catch, so it is cleared on both the success path and the exception
			// path.
			StatusMsg.updateMsgByTag(getApFull(), "TRAINING_RUN", "RECEIVING TRAINING IMAGES FOR " + code + " .... ");
			FaceRecognizer frzer = new FaceRecognizer(getApFull());
			frzer.findByCode(code);
			// An id of 0 after findByCode means no recognizer has that code; the reply is a
			// failure and no image is processed.
			if (frzer.getId_faceRecognizer() == 0) {
				joRes.put("success", "false");
				joRes.put("msg", "ERRORE! Recognizer " + code + " non trovato.");
			}else {
				JSONArray jRequestsA = jo.getJSONArray("requests");
				JSONArray jNoImageA = new JSONArray();
				JSONArray jLabelsA = new JSONArray();
				// These objects are reused for every item in the loop; each find call refills
				// them.
				Face face = new Face(getApFull());
				Face faceLabel = new Face(getApFull());
				FaceFaceRecognizer ffr = new FaceFaceRecognizer(getApFull());
				Timer timer = new Timer();
				timer.start();
				String eta = " ....";
				for (int i=0; i < jRequestsA.length(); i++) {
					// The position shows (i+1) over length()+1, with the ETA computed at the end
					// of the previous iteration.
					StatusMsg.updateMsgByTag(getApFull(), "TRAINING_RUN", "RECEIVING TRAINING IMAGES FOR " + code 
							+ " .... " + (i+1) + "/" + (jRequestsA.length()+1)
							+ " new: " + newFaces
							+ " new noimg: " + newFacesNoImg
				 			+ " find faces:" + findFaces
				 			+ eta);
					JSONObject jRequest = jRequestsA.getJSONObject(i);
					String md5 = jRequest.getString("md5");
					long label = jRequest.getLong("label");
					System.out.println(DBAdapter.getNow() + " _trainingSendImages_POST: getting md5: " + md5);
					// A positive label must be the id of an existing Face. Label 0 means not yet
					// known and skips the check.
					if (label > 0) {
						faceLabel.findByPrimaryKey(label);
						if (faceLabel.getId_face() == 0) {
							err.append("Inviata immagine con label non trovate: " + label);
							err.append("\n");
						}
					}
					// err is never cleared, so after the first failure every later item is skipped
					// and only the error text is returned.
					if (err.length() == 0) {
						face.findByMd5(md5);
						// An md5 not in the database is a new face. With an image, the Face record
						// is saved before its image path is read, and the bytes are written only
						// if the save succeeded. Without an image, the md5 is listed in "noImg" so
						// the client can send the picture.
						if (face.getId_face() == 0) {
							newFaces = newFaces + 1;
							if (jRequest.has("image")) {
								face.setMd5(md5);
								ResParm rp = face.save();
								if (rp.getStatus()) {
									String imageContent = jRequest.getJSONObject("image").getString("content");
									File path = new File(face.getPathFaceImg());
									if (!path.exists()) {
										path.mkdirs();
									}
									byte[] decodedBytes = Base64.getDecoder().decode(imageContent);
									File file = new File(face.getFullFileName());
									// An existing file is kept and the decoded bytes are ignored.
									if (!file.exists()) {
										FileOutputStream fos = null;
										try {
											fos = new FileOutputStream(file);
											fos.write(decodedBytes);								
										} catch (Exception e) {
											e.printStackTrace();
											err.append("Impossibile salvare l'immagine md5 " + md5 + ". " + e.getMessage());
											err.append("\n");
										}finally {
											if (fos!=null) {
												fos.close();
											}						
										}
									}
								}else {
									err.append("Impossibile salvare record md5 " + md5);
									err.append("\n");
								}
							}else {
								newFacesNoImg = newFacesNoImg+1;
								JSONObject jMd5 = new JSONObject();
								jMd5.put("md5",md5);
								jNoImageA.put(jMd5);
							}					
						}else {
							findFaces = findFaces+1;
						}
						StatusMsg.updateMsgByTag(getApFull(), "TRAINING_RUN", "RECEIVING TRAINING IMAGES FOR " + code 
									+ " .... " + (i+1) + "/" + (jRequestsA.length()+1)
									+ " new: " + newFaces
									+ " new noimg: " + newFacesNoImg
						 			+ " find faces:" + findFaces
						 			+ eta);
						// Only a face with an id, found or just saved, is linked to the
						// recognizer.
						if (face.getId_face() > 0) {
							//ora associo ad un riconoscitore
							ffr.findByRecognizerLabel(frzer.getId_faceRecognizer(), face.getId_face());
							boolean doSave = false;
							if (ffr.getId_faceFaceRecognizer() == 0) {
								ffr.setId_face(face.getId_face());
								ffr.setId_faceRecognizer(frzer.getId_faceRecognizer());
								doSave = true;
							}
							if (ffr.getId_faceLabel() != label) {
								ffr.setId_faceLabel(label);
								doSave = true;
							}
							// Saved only when something changed, so resending the same md5 and
							// label costs only the lookup.
							if (doSave) {
								ffr.save();
							}		
							
							// Each linked face is echoed with its label and with the md5 of the
							// face that label points to, taken from ffr.getFaceLabel().
							JSONObject jLabelrow = new JSONObject();
							jLabelrow.put("md5", face.getMd5());
							jLabelrow.put("label", ffr.getId_faceLabel());
							jLabelrow.put("labelMd5", ffr.getFaceLabel().getMd5());
							jLabelsA.put(jLabelrow);
						}
					}
					// ETA from Timer, using the total count and the index just finished.
					eta = " " + timer.getEta(jRequestsA.length(),i)  ;
				}
				if (err.length() > 0) {
					joRes.put("success", "false");
					joRes.put("msg", "Codice " + code +  " Errore: " + err.toString());	
				}else {
					joRes.put("success", "true");
					joRes.put("msg", "Training in corso: ricezione immagini....");
					joRes.put("code", code);
					// Total faces linked to this recognizer, counted in the database after this
					// batch.
					joRes.put("numberTrainingImages", ffr.getTotFaceByFaceRecognizer(frzer.getId_faceRecognizer()));
					if (jNoImageA.length() > 0) {
						joRes.put("noImg", jNoImageA);
					}
					if (jLabelsA.length() > 0) {
						joRes.put("labels", jLabelsA);
					}
				}
			}
			System.out.println( "************ _trainingSendimages_POST RISPOSTA AL CLIENT *********************");
			System.out.println( joRes.toString(4));
			sendJsonMsgResponse(req,res, joRes.toString());
		} catch (Exception e) {
			e.printStackTrace();
			JSONObject joRes = new JSONObject();
			joRes.put("success", "false");
			joRes.put("msg", "Eccezione!! " + e.getMessage());
			System.out.println( "************ _trainingSendimages_POST ECCEZIONE!!!! RISPOSTA AL CLIENT *********************");
			System.out.println( joRes.toString(4));
			System.out.println("*--------------   FINE ---------------------------*");	
			sendJsonMsgResponse(req,res, joRes.toString());
			
		}	
		StatusMsg.deleteMsgByTag(getApFull(), "TRAINING_RUN");

	}
	
	
	/**
	 * Esegue il training del riconoscitore opencv presente in cache
	 */
	private ResParm trainingCreate(String l_sessionId, List<TrainingImage> trainingImages, int recognizerType) {
		// Trains the OpenCV recognizer cached under "<session>_<type>" with the given images. A
		// row counter kept under "<session>_<type>_counter" starts from its cached value, advances
		// once per image and is written back. Each image is read with imread, converted from BGR
		// to grayscale, and paired with its label in an N-by-1 32-bit integer matrix, where N is
		// the list size. With an empty list nothing is read, nothing is trained and the default
		// ResParm is returned.
		ResParm rp = new ResParm();
		org.opencv.face.FaceRecognizer ocvFr = (org.opencv.face.FaceRecognizer) getCache().getIfPresent(l_sessionId + "_" + recognizerType);
		int counter = 0;
		String counterKey = l_sessionId + "_" + recognizerType + "_counter";
		Integer Icounter = (Integer) getCache().getIfPresent(counterKey);
		
		if (Icounter != null) {
			counter = (int) Icounter;
		}
		if (trainingImages.size() > 0) {
			Mat labels = new Mat(trainingImages.size(), 1, CvType.CV_32SC1); 
			MatOfInt labelsMat= new MatOfInt();
			List<Mat> trainingImagesMat = new ArrayList<Mat>();
			for (TrainingImage trainingImage : trainingImages) {
				File imageFile = new File(trainingImage.getImageFileName());
				Mat image = Imgcodecs.imread(imageFile.getAbsolutePath());
				Mat grayImage = new Mat();
				Imgproc.cvtColor(image, grayImage, Imgproc.COLOR_BGR2GRAY);	
				
				trainingImagesMat.add(grayImage);
				labels.put(counter, 0, new double[] {trainingImage.getLabel()});
				counter++;
			}
			labels.convertTo(labelsMat, CvType.CV_32SC1);
			ocvFr.train(trainingImagesMat, labels);
			// The counter is stored only after train returns, so an exception during training
			// leaves the cached value unchanged.
			getCache().put(counterKey, counter);
		}
		return rp;
	}
	
	private Cache<String, Object>  getCache() {
		// Created on first use with at most 100 entries, each dropped after 100 minutes without a
		// read or write.
		if (cache == null) {
			cache = CacheBuilder.newBuilder()
				       .maximumSize(100)
				       .expireAfterAccess(100, TimeUnit.MINUTES)
				       .build() ;
		}
		return cache;
	}
	
	
	/**
	 * 
	{
	  "code": "1",
	  "requests": [
	    {
	      "md5": "8458cb352d3b0d2046046c9e79994eab",
	      "originalPath": "\\\\203.0.113.10\\Archive\\foto\\20190717_130515.jpg",
	      "image": {
	        "content": 
	      }
	    }
	  ]
	}
	* Ogni elemento di responses contiene l'md5 della foto e le label restituite dal riconoscimento.
	*/
	public void _recognize_POST(HttpServletRequest req, HttpServletResponse res) {
		// Runs the recognizer named by "code" on each photo and returns its labels per md5. A
		// photo is first registered as a Facer, either from uploaded content or from an existing
		// original file.
		ApplParmFull apFull = getApFull(req);
		// With debug on, the incoming and outgoing JSON go both to standard output and to
		// debugHelper's log.
		boolean debug = true;
		getUsersByBasicAuth(req, res);
		StringBuilder err = new StringBuilder();
		try {
			JSONObject jo = getApiJSONObject();
			if (debug) {
				System.out.println("************ _recognize_POST *********************");
				System.out.println( "json in arrivo");
				System.out.println( jo.toString(4));
				System.out.println("*--------------  FINE ---------------------------*");
					
				debugHelper.writeLog("************ _recognize_POST *********************");
				debugHelper.writeLog( "json in arrivo");
				debugHelper.writeLog( jo.toString(4));
				debugHelper.writeLog("*--------------  FINE ---------------------------*");
			}
			JSONObject joRes = new JSONObject();
			JSONArray jResponses = new JSONArray();
			String code = jo.getString("code");
			FaceRecognition fa = null;
			fa = FaceRecognition.getInstance(apFull);
			
			FaceRecognizer frzer = new FaceRecognizer(getApFull());
			frzer.findByCode(code);
			if (frzer.getId_faceRecognizer() == 0) {
				joRes.put("success", "false");
				joRes.put("msg", "ERRORE! Recognizer " + code + " non trovato.");
			}else {
				JSONArray jRequestsA = jo.getJSONArray("requests");
				JSONArray jNoImageA = new JSONArray();
				
				Facer facer = new Facer(getApFull());
				// Root folder that an "originalPath" must lie inside to be used without uploading
				// the image.
				File cartellaFoto = new File(getApFull().getParm("PATHFOTO_FACE").getTesto());
				
				for (int i=0; i < jRequestsA.length(); i++) {
					JSONObject jRequest = jRequestsA.getJSONObject(i);
					String md5 = jRequest.getString("md5");
					// Facer rows are keyed by md5 and recognizer, so the same photo is registered
					// once per recognizer and reused by later calls.
					facer.findByMd5Recognizer(md5, frzer.getId_faceRecognizer());
					if (facer.getId_facer() == 0) {
						// For an unknown md5, uploaded content comes first, then an existing
						// originalPath under PATHFOTO_FACE. Otherwise the md5 goes to "noImg" and
						// the client is expected to send the image.
						if (jRequest.has("image")) {
							facer.setMd5(md5);	
							facer.setId_faceRecognizer(frzer.getId_faceRecognizer());
							ResParm rp = facer.save();
							if (rp.getStatus()) {
								String imageContent = jRequest.getJSONObject("image").getString("content");
								File path = new File(facer.getPathFaceImg());
								if (!path.exists()) {
									path.mkdirs();
								}
								byte[] decodedBytes = Base64.getDecoder().decode(imageContent);
								File file = new File(facer.getFullFileName());
								if (!file.exists()) {
									FileOutputStream fos = null;
									try {
										fos = new FileOutputStream(file);
										fos.write(decodedBytes);								
									} catch (Exception e) {
										e.printStackTrace();
										err.append("Impossibile salvare l'immagine md5 " + md5 + ". " + e.getMessage());
										err.append("\n");
									}finally {
										if (fos!=null) {
											fos.close();
										}						
									}
								}
							}else {
								err.append("Impossibile salvare record md5 " + md5);
								err.append("\n");
							}	
						}else if (jRequest.has("originalPath")){
							//provo a usare il file originale come file alternativo
							String originalFilePath = jRequest.getString("originalPath");
							File originalFile = new File(originalFilePath);
							// solo un file della cartella delle foto (PATHFOTO_FACE); altrimenti si chiede l'immagine
							if (originalFile.exists() && FaceZooRestSvlt.isInsideFolder(cartellaFoto, originalFile)) {
								if (debug) {
									DBAdapter.printDebug(debug,"  _recognize_POST trovato " + originalFilePath);
								}
								facer.setMd5(md5);	
								facer.setId_faceRecognizer(frzer.getId_faceRecognizer());
								// The stored alternative path makes recognition read the original
								// file instead of a copy under getFullFileName.
								facer.setFileAlternativo(originalFilePath);
								ResParm rp = facer.save();
								if (!rp.getStatus()) {
									err.append("Impossibile salvare record md5 " + md5 + " filealt: " + originalFilePath);
									err.append("\n");
								}
							}else {
								JSONObject jMd5 = new JSONObject();
								jMd5.put("md5",md5);
								jNoImageA.put(jMd5);
							}
						}else {
							JSONObject jMd5 = new JSONObject();
							jMd5.put("md5",md5);
							jNoImageA.put(jMd5);
						}					
					}
					JSONObject jResponse = new JSONObject();
					// Recognition runs only when the facer has an id, whether it was found or just
					// saved.
					if (facer.getId_facer() > 0) {
						String currentFileName;
						// Example: a facer registered from originalPath is read from that path,
						// while one registered from image content is read from its own stored
						// file.
						if (facer.getFileAlternativo().isEmpty()) {
							currentFileName = facer.getFullFileName();
						}else {
							currentFileName = facer.getFileAlternativo();
						}
						if (debug) {
							System.out.println(DBAdapter.getNowTs() + "  _recognize_POST chiamo face recognition su " + currentFileName);
						}
						// The labels come from fa.faceRecognition for this file and recognizer and
						// are returned under the photo's md5.
						JSONArray jLabelsA = fa.faceRecognition(currentFileName, frzer);
						jResponse.put("md5", md5);
						jResponse.put("labels", jLabelsA);	
						jResponses.put(jResponse);

						if (debug) {
							DBAdapter.printDebug(debug,"  _recognize_POST risposta da face recognition;\n" + jResponses.toString(4));
						}
					}	
				}
				
				// Any stored error makes the reply a failure listing err, even though results were
				// computed for other items.
				if (err.length() > 0) {
					joRes.put("success", "false");
					joRes.put("msg", "Codice " + code +  " Errore: " + err.toString());	
				}else {
					joRes.put("success", "true");
					joRes.put("msg", "Recognizer Ok.");
					joRes.put("code", code);
					if (jResponses.length() > 0) {
						joRes.put("responses", jResponses);
					}
					if (jNoImageA.length() > 0) {
						joRes.put("noImg", jNoImageA);
					}
				}
				// When there is no error, success, msg and code are written again; the reply keeps
				// "responses" and "noImg" from the branch above with msg "Recognizer Ok".
				if (err.length() == 0) {
					joRes.put("success", "true");
					joRes.put("msg", "Recognizer Ok");	
					joRes.put("code", code);
				}
			
			}
			
			if (debug) {
				System.out.println( "************ _recognize_POST RISPOSTA AL CLIENT *********************");
				System.out.println( joRes.toString(4));
				
				debugHelper.writeLog("************ _recognize_POST RISPOSTA AL CLIENT *********************");
				debugHelper.writeLog(joRes.toString(4));
			}
			
			sendJsonMsgResponse(req,res, joRes.toString());
		} catch (Exception e) {
			e.printStackTrace();
			JSONObject joRes = new JSONObject();
			joRes.put("success", "false");
			joRes.put("msg", "Eccezione!! " + e.getMessage());
			System.out.println( "************ _recognize_POST ECCEZIONE!!!! RISPOSTA AL CLIENT *********************");
			System.out.println( joRes.toString(4));
			System.out.println("*--------------   FINE ---------------------------*");	
			
			debugHelper.writeLog("************ _recognize_POST ECCEZIONE!!!! RISPOSTA AL CLIENT *********************");
			debugHelper.writeLog(joRes.toString(4));
			debugHelper.writeLog("*--------------   FINE ---------------------------*");	
			
			sendJsonMsgResponse(req,res, joRes.toString());
			
		}	
	}
	
	// Lists the face detection methods returned by findByCR with an empty criteria object, sending
	// codice, flgDetectionType, descrizione and descrizioneLunga for each. The count in msg comes
	// from getTotNumberOfRecords.
	public void _syncFaceDetectionMethods_GET(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		try {
			JSONObject joRes = new JSONObject();
			FaceDetectionMethod fdm = new FaceDetectionMethod(apFull);
			Vectumerator<FaceDetectionMethod> vec = fdm.findByCR(new FaceDetectionMethodCR(), 0, 0);
			JSONArray jaFdm = new JSONArray();
			while (vec.hasMoreElements()) {
				FaceDetectionMethod row = vec.nextElement();
				JSONObject jRow = new JSONObject();
				jRow.put("codice", row.getCodice());
				jRow.put("flgDetectionType", row.getFlgDetectionType());
				jRow.put("descrizione", row.getDescrizione());
				jRow.put("descrizioneLunga", row.getDescrizioneLunga());
				jaFdm.put(jRow);
			}
			joRes.put("faceDetectionMethods", jaFdm);
			joRes.put("success", "true");
			joRes.put("msg", "Trovati " + vec.getTotNumberOfRecords() + " metodi");
			sendJsonMsgResponse(req,res, joRes.toString());
		} catch (Exception e) {
			e.printStackTrace();
			JSONObject joRes = new JSONObject();
			joRes.put("success", "false");
			joRes.put("msg", "Eccezione!! " + e.getMessage());
			System.out.println( "************ _trainingRun_POST ECCEZIONE!!!! RISPOSTA AL CLIENT *********************");
			System.out.println( joRes.toString(4));
			System.out.println("*--------------   FINE ---------------------------*");	
			sendJsonMsgResponse(req,res, joRes.toString());
			
		}
	}
	
	/**
	 * Questo metodo riceve un codice label e restituisce true se è ok, false, non ha trovato la label
	 * {	 
	 * "code":"1"				il codice del riconoscitore al quale aggiungere il training
	 * "md5":					l'md5 della foto di cui voglio conoscere la label, ho uno tra queste due
	 * "label":2				la label di cui voglio il check
	 * "reqImage":false			se restituire l'immagine della label in base 64
	 * "addLabel":false			se aggiungere la label al riconoscitore indicato in code
	 * "image": content		l'immagine da memorizzare se la label viene aggiunta
	 * }
	 */
	public void _checkLabel_POST(HttpServletRequest req, HttpServletResponse res) {
		// Checks, and optionally creates, the face behind an md5 or label and its link to the
		// recognizer named by "code". It can also return the face image in base64.
		ApplParmFull apFull = getApFull(req);
		ResParm rp = new ResParm(true);
		boolean debug = false;
		try {
			JSONObject jo = getApiJSONObject();
			if (debug) {
				System.out.println("************ _checklabel_POST *********************");
				System.out.println( "json in arrivo");
				System.out.println( jo.toString(4));
				System.out.println("*--------------  FINE ---------------------------*");
			}
			JSONObject joRes = new JSONObject();
			// "label", "md5", "reqImage" and "addLabel" are all required keys; md5 may be an empty
			// string to select the face by label instead.
			long label = jo.getLong("label");
			String md5 = jo.getString("md5");
			boolean reqImage = jo.getBoolean("reqImage");
			boolean addLabel = jo.getBoolean("addLabel");
			FaceRecognizer frzer = new FaceRecognizer(apFull);
			String code = "";
			// Without "code" the recognizer stays unloaded, and every branch that must link the
			// face ends with a "recognizer nullo" message.
			if (jo.has("code")) {
				code = jo.getString("code");
				frzer.findByCode(code);
			}
			Face face = new Face(apFull);
			// A non-empty md5 takes precedence, and label is used only when md5 is empty and label
			// > 0. Example: md5 "" with label 7 calls findByLabel(7); md5 "ab12" with label 7
			// ignores the label.
			if (!md5.isEmpty()) {
				face.findByMd5(md5);
				if (debug) {
					System.out.println("-- face find by md5--> " + face.getDescRecord());
				}
			}else {
				if (face.getId_face() == 0 && label > 0) {
					face.findByLabel(label);
				}
			}
			// An unknown face can be created only with addLabel and a non-empty md5; otherwise the
			// reply is "Label <n> non trovata".
			if (face.getId_face() == 0) {
				if (addLabel && !md5.isEmpty()) {
					//aggiungo
					face.setMd5(md5);
					rp = face.save();
					if (debug) {
						System.out.println("-- face add nuovo by md5--> " + face.getDescRecord());
					}
					if (rp.getStatus()) {
						//ho l'id, memorizzo l'immagine
						StringBuilder err = new StringBuilder();
						// "image.content" is required here; without it getJSONObject throws and
						// the whole call fails after the Face record was already saved.
						String imageContent = jo.getJSONObject("image").getString("content");
						File path = new File(face.getPathFaceImg());
						if (!path.exists()) {
							path.mkdirs();
						}
						byte[] decodedBytes = Base64.getDecoder().decode(imageContent);
						File file = new File(face.getFullFileName());
						if (!file.exists()) {
							FileOutputStream fos = null;
							try {
								fos = new FileOutputStream(file);
								fos.write(decodedBytes);								
							} catch (Exception e) {
								e.printStackTrace();
								err.append("Impossibile salvare l'immagine md5 " + face.getMd5() + ". " + e.getMessage());
								err.append("\n");
							}finally {
								if (fos!=null) {
									fos.close();
								}						
							}
						}
						if (err.length() > 0) {
							handleDebug(err.toString());
							// A file write error turns rp into a failure that carries the
							// collected message.
							rp.setStatus(false);
							rp.setMsg(err.toString());
						}
					}else {
						handleDebug(rp.getErrMsg());
					}
					//memorizzo
					FaceFaceRecognizer ffr = new FaceFaceRecognizer(getApFull());
					if (frzer.getId_faceRecognizer() == 0) {
						rp.setStatus(false);
						rp.setMsg("Attenzione! Aggiunta immagine ma impossibile associare a recognizer nullo!");
					}else {
						ffr.setId_faceRecognizer(frzer.getId_faceRecognizer());
						ffr.setId_face(face.getId_face());
						// A newly added face is its own label: id_face and id_faceLabel both
						// receive the new face id.
						ffr.setId_faceLabel(face.getId_face());
						ResParm rpFfr = ffr.save();
						// The link's save result replaces rp only when the earlier steps
						// succeeded, so an earlier failure message is kept.
						if (rp.getStatus()) {
							rp = rpFfr;
						}
						if (debug) {
							System.out.println("-- ffr add nuovo dopo face--> " + ffr.getDescRecord());
						}
					}
					if (debug) {
						System.out.println("-- prima della scrittura finale se creato addlabel --> " + ffr.getDescRecord());
					}
					// Both branches return the same fields; only "success" differs.
					if (rp.getStatus()) {
						joRes.put("success", "true");
						joRes.put("msg", rp.getMsg());
						joRes.put("id", ffr.getId_face());
						joRes.put("label", ffr.getId_faceLabel());
						joRes.put("labelMd5", face.getMd5());
					} else {
						joRes.put("success", "false");
						joRes.put("msg", rp.getMsg());
						joRes.put("id", ffr.getId_face());
						joRes.put("label", ffr.getId_faceLabel());
						joRes.put("labelMd5", face.getMd5());
					}
					
				}else {
					rp.setStatus(false);
					rp.setMsg("Label " + label + " non trovata ");
					joRes.put("success", "false");
					joRes.put("msg", "Label " + label + " non trovata: " + rp.getMsg());
				}
			}else {
				FaceFaceRecognizer ffr = new FaceFaceRecognizer(getApFull());
				// For an existing face with addLabel, the link is created, or rewritten when its
				// label points to another face, so that the face becomes its own label.
				if (addLabel) { 
					if (frzer.getId_faceRecognizer() == 0) {
						rp.setStatus(false);
						rp.setMsg("Attenzione! Aggiunta immagine ma impossibile associare a recognizer nullo!");
					}else {
						ffr.findByRecognizerLabel(frzer.getId_faceRecognizer(), face.getId_face());
						if (debug) {
							System.out.println("-- ffr add o modificato trovato???--> " + ffr.getDescRecord());
						}
						if (ffr.getId_faceFaceRecognizer() == 0 || (ffr.getId_face() != ffr.getId_faceLabel())) {
							ffr.setId_faceRecognizer(frzer.getId_faceRecognizer());
							ffr.setId_face(face.getId_face());
							ffr.setId_faceLabel(face.getId_face());
							ffr.save();
							if (debug) {
								System.out.println("-- ffr add o modificato se trovato face con md5--> " + ffr.getDescRecord());
							}
						}
					}
				}else {
					// For an existing face without addLabel, only a missing link is created, with
					// no label set; an existing link and its label are left as they are.
					if (frzer.getId_faceRecognizer() == 0) {
						rp.setStatus(false);
						rp.setMsg("Attenzione! Impossibile associare a recognizer nullo!");
					}else {
						ffr.findByRecognizerLabel(frzer.getId_faceRecognizer(), face.getId_face());
						if (ffr.getId_faceFaceRecognizer() == 0) {
							ffr.setId_faceRecognizer(frzer.getId_faceRecognizer());
							ffr.setId_face(face.getId_face());
							ffr.save();
						}
					}
				}	
				if (debug) {
					System.out.println("-- prima della scrittura finale se trovato --> " + ffr.getDescRecord());
				}
				// Success is "false" only when addLabel was requested and rp failed. Example:
				// addLabel=false and no code gives success "true" with msg "Attenzione!
				// Impossibile associare a recognizer nullo!".
				joRes.put("success", (addLabel && !rp.getStatus()) ? "false" : "true");
				joRes.put("msg", rp.getMsg());	
				joRes.put("id", ffr.getId_face());
				joRes.put("label", ffr.getId_faceLabel());
				joRes.put("labelMd5", face.getMd5());
				// reqImage is honoured only for an existing face. The stored file is read whole
				// and base64-encoded, and a missing file throws into the catch below.
				if (reqImage) {
					JSONObject jImage = new JSONObject();
				    byte[] fileContent = FileUtils.readFileToByteArray(new File(face.getFullFileName()));
				    String encodedString = Base64.getEncoder().encodeToString(fileContent);
					jImage.put("content", encodedString);
					joRes.put("image",jImage);
				}
				
			}
			if (debug) {
				System.out.println( "************ _checklabel_POST RISPOSTA AL CLIENT *********************");
				System.out.println( joRes.toString(4));
				System.out.println("*--------------   FINE ---------------------------*");	
			}
			System.out.println(DBAdapter.getNow() + " _checkLabel_POST. md5: " + md5 + " label: " + label);
			sendJsonMsgResponse(req,res, joRes.toString());
		} catch (Exception e) {
			e.printStackTrace();
			JSONObject joRes = new JSONObject();
			joRes.put("success", "false");
			joRes.put("msg", "Eccezione!! " + e.getMessage());
			System.out.println( "************ _checklabel_POST ECCEZIONE!!!! RISPOSTA AL CLIENT *********************");
			System.out.println( joRes.toString(4));
			System.out.println("*--------------   FINE ---------------------------*");	
			sendJsonMsgResponse(req,res, joRes.toString());
			
		}
	}
	
	// Starts model creation for the recognizer named by "code" and replies at once.
	public void _trainingRun_POST(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		boolean debug = true;
		try {
			JSONObject jo = getApiJSONObject();
			if (debug) {
				System.out.println("************ _trainingRun_POST *********************");
				System.out.println( "json in arrivo");
				System.out.println( jo.toString(4));
				System.out.println("*--------------  FINE ---------------------------*");
			}
			JSONObject joRes = new JSONObject();
			String code = jo.getString("code");
			FaceRecognizer frzer = new FaceRecognizer(apFull);
			frzer.findByCode(code);
			if (frzer.getId_faceRecognizer() == 0) {
				if (debug) {
					System.out.println("_trainingRun_POST RECOGNIZER NON TROVATO ");
				}
				joRes.put("success", "false");
				joRes.put("msg", "ERRORE! Recognizer " + code + " non trovato.");
			}else {
				if (debug) {
					System.out.println("_trainingRun_POST trainingAndCreateModel su thread separato.... ");
				}
				// The model is built on a new thread so the reply is not held up. Its result and
				// any exception are printed only when debug is true and never reach the client.
				Thread thread = new Thread(() -> {
					ResParm rpT = new ResParm();
					try {
						rpT = frzer.trainingAndCreateModel(true);
						if (debug) {
							System.out.println("_trainingRun_POST MODELLO CREATO.... " + rpT.getMsg());
						}
					} catch (Exception e1) {
						if (debug) {
							System.out.println("_trainingRun_POST MODELLO NON CREATO....: " + e1.getMessage());
						}
					}
				});
				thread.start();

				if (debug) {
					System.out.println("_trainingRun_POST preparo la risposta........................................... ");
				}
				joRes.put("code", code);
				// Read right after the thread starts, without waiting for it to finish.
				joRes.put("numberTrainingImages", frzer.getNTrainingImages());
				joRes.put("success", "true");
				joRes.put("msg", "Training concluso con successo. Creazione modello in corso...");

			}
			if (debug) {
				System.out.println( "************ _trainingRun_POST RISPOSTA AL CLIENT *********************");
				System.out.println( joRes.toString(4));
			}
			sendJsonMsgResponse(req,res, joRes.toString());
		} catch (Exception e) {
			e.printStackTrace();
			JSONObject joRes = new JSONObject();
			joRes.put("success", "false");
			joRes.put("msg", "Eccezione!! " + e.getMessage());
			System.out.println( "************ _trainingRun_POST ECCEZIONE!!!! RISPOSTA AL CLIENT *********************");
			System.out.println( joRes.toString(4));
			System.out.println("*--------------   FINE ---------------------------*");	
			sendJsonMsgResponse(req,res, joRes.toString());
		}
	}
	
	public void _resetTraining_POST(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		try {
			JSONObject jo = getApiJSONObject();
			JSONObject joRes = new JSONObject();
			String code = jo.getString("code");
			FaceRecognizer frzer = new FaceRecognizer(apFull);
			frzer.findByCode(code);
			if (frzer.getId_faceRecognizer() == 0) {
				joRes.put("success", "false");
				joRes.put("msg", "ERRORE! Recognizer " + code + " non trovato.");
			}else {
				// Delegates to frzer.resetTraining and reports its status; a failure message
				// includes rp.getMsg().
				ResParm rp = frzer.resetTraining();
				if (rp.getStatus()) {
					joRes.put("success", "true");
					joRes.put("msg", "Codice " + code +  " resettato");
				}else {
					joRes.put("success", "false");
					joRes.put("msg", "Codice " + code +  " NON resettato correttamente: " + rp.getMsg());
				}
			}
			
			sendJsonMsgResponse(req,res, joRes.toString());
		} catch (Exception e) {
			e.printStackTrace();
			JSONObject joRes = new JSONObject();
			joRes.put("success", "false");
			joRes.put("msg", "Eccezione!! " + e.getMessage());
			System.out.println( "************ _resetTrainig_POST ECCEZIONE!!!! RISPOSTA AL CLIENT *********************");
			System.out.println( joRes.toString(4));
			System.out.println("*--------------   FINE ---------------------------*");	
			sendJsonMsgResponse(req,res, joRes.toString());
		}
	}

	
}
