/*
 * Serves face detection and face scoring requests as JSON over HTTP, with an external script doing
 * the image work. For detection, results already stored per user, image md5 and detection method
 * (via one reused FotoRequest) are returned directly. Only the misses are written to a temporary
 * folder, listed in a JSON input file and sent to the detection script, which is retried until it
 * prints valid JSON. The script's answers are stored for registered users and merged into one
 * reply. Scoring checks that the client's data and result paths sit under the photo folder, runs
 * the recognition script and relays its output. A lazily built in-memory cache holds OpenCV
 * recognizers and image counters used for training.
 */
package it.quamezo.face.fr.zoo.rest;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.quamezo.db.ApplParm;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.face.api.opencv.TrainingImage;
import it.quamezo.face.fr.FotoRequest;
import it.quamezo.face.fr.zoo.Users;
import it.quamezo.rest._AblRestAdapter;
import it.quamezo.util.Debug;
import it.quamezo.util.FileWr;
import it.quamezo.util.ShellWrapper;
import it.quamezo.util.Timer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.face.FaceRecognizer;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Every request whose path starts with /facezoo/ reaches this servlet.
 */
@WebServlet(urlPatterns = { "/facezoo/*" })
public class FaceZooRestSvlt extends _AblRestAdapter {
	
	private static Debug debugHelper = new Debug();
	private static final boolean debug = false;
    // Holds recognizers under "session_type" and counters under "session_type_counter"; it stays
    // null until getCache first runs and is then shared by all requests served by this instance.
    private  Cache<String, Object> cache;
    private static final long serialVersionUID = -8266400675249237394L;

	
	// Reads id and id_user and checks basic auth; an HTML message is sent only when the check
	// fails or something throws, for example a missing or non-numeric id_user.
	public void	__templateChiamata(HttpServletRequest  req, HttpServletResponse res ) {
		getApFull(req);
		boolean debug = false;
		String parametroTest = getRequestParameter(req, "id");
		DBAdapter.printDebug(" parm id: " + parametroTest
				+" apiParms: " + this.getApiParms()
				+" json post: " + getApiJSONObject().toString(4)
				);

		try {
			long id_doc = getRequestLongParameter(req, "id_user");
			boolean authOk = checkBasicAuth(req, res);
			if (!authOk) {
				sendHtmlMsgResponse(req, res, "testina di vitello, _elencofoto");
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendHtmlMsgResponse(req, res, "testina di vitello,_elencofoto eccezione: "+e.getMessage());
		} 

	}

	protected DBAdapter getBean(HttpServletRequest request) {
		return null;
	}

	protected CRAdapter getBeanCR(HttpServletRequest request) {
		return null;
	}

	
	// Expects a JSON body with conf_threshold and a requests array whose items carry md5 plus
	// either a path or image.content in base64; replies with success, a summary msg and all
	// responses, cached ones first and then the script's.
	public void _detectFaces_POST(HttpServletRequest  req, HttpServletResponse res ) {
		boolean debug = true;
		Timer timer = null;
		timer = new Timer();
		timer.start();
	    DBAdapter.printDebug(debug, "************ _detectFaces_POST  1");
	    // At most 3 script runs with 1000 ms between them, so a script that never prints JSON adds
	    // about 2 s of waiting.
	    int MAX_ATTEMPTS = 3;
        int RETRY_DELAY_MS = 1000;
        JsonObject jresPy = null;
		// getSession(false) never creates a session; the result only selects which log line is
		// written.
		HttpSession oldSession = req.getSession(false);
	    // Always returns a Users bean; whether it has a positive id decides below whether new
	    // results are stored.
	    Users user = getUsersByBasicAuth(req, res);

		StringBuilder err = new StringBuilder();
		StringBuilder msg = new StringBuilder();
		StringBuilder errMsg = new StringBuilder();
		// A single FotoRequest is repositioned by each lookup and saved in place, so lookups and
		// saves must stay in this order within each iteration.
		FotoRequest fr = new FotoRequest(getApFull());
		try {
		DBAdapter.printDebug(debug, "************ _detectFaces_POST  2");
		JsonObject jo = getApiJsonObject();
	    DBAdapter.printDebug(debug, "************ _detectFaces_POST 3 *********************");
	    DBAdapter.printDebug(debug, "json in arrivo");
	    DBAdapter.printDebug(DBAdapter.gsonToString(jo));
	    DBAdapter.printDebug(debug, "*--------------  FINE JSON IN ARRIVO ---------------------------*");

			String pathBase = getApFull().getParm("path_img_tmp").getTesto();
			// Built by plain concatenation: pathBase "/tmp/img/" gives "/tmp/img/_json/", while
			// "/tmp/img" would give "/tmp/img_json/".
			String targetDirJsonData = pathBase+"_json/";
			File targetDirFile = new File(targetDirJsonData);
			if(!targetDirFile.exists()){
				targetDirFile.mkdirs();
			}
			
			// 1. verifico item nel DB. se presente lo butto in jresponses e lo scarto dalla richiesta

			JsonArray jresponses = new JsonArray();
			int numberOfFaces = 0;
			boolean cachedFaces = false;
			
			JsonObject jsonData = new JsonObject();
			// A missing conf_threshold throws here and ends in the RuntimeException handler with
			// success false.
			float confidenceThresold = jo.get("conf_threshold").getAsFloat();
			jsonData.addProperty("conf_threshold", confidenceThresold);
			// Encodes the threshold in the lookup key: 0.5 gives 100 + 50 = 150, 0 gives 100 and 1
			// gives 200, so results found with different thresholds are never mixed.
			long detectionMethod = 100 +(int)(confidenceThresold*100f);
			HashSet<File> hsFiles = new HashSet<File>();
			JsonArray jQueryA = new JsonArray();
			JsonArray jRequestsA = jo.getAsJsonArray("requests");
			for (int i = 0; i < jRequestsA.size(); i++) {
				JsonObject jRequest = jRequestsA.get(i).getAsJsonObject();
				String imageContent = null;
				String imagePath = null;
				boolean hasImage = false;
				// A request with path passes that server path straight to the script; otherwise
				// image.content must be present or this throws.
				if (jRequest.has("path")) {
					imagePath = jRequest.get("path").getAsString();
				} else {
					hasImage = true;
					JsonObject imageObject = jRequest.getAsJsonObject("image");
					imageContent = imageObject.get("content").getAsString();
				}
				String md5 = jRequest.get("md5").getAsString();
				if (oldSession != null) {
					DBAdapter.printDebug(debug, "************ _detectFaces_POST 1.2.1 session id: "+  req.getSession().getId() + " i: " + i+ " md5: "+ md5);
				} else {
					DBAdapter.printDebug(debug, "************ _detectFaces_POST 1.2.2 session id inesistente md5: "+ md5);					
				}

				long l_requestType = 1; // request normale

				DBAdapter.printDebug(debug, "************ _detectFaces_POST 4 findByUserMd5DetectionmethodRequesttype *********************");
				DBAdapter.printDebug(debug, "md5: "+ md5);
				// Looks up this user's stored result for the md5, method and request type 1; a
				// non-empty stored JSON counts as a hit.
				fr.findByUserMd5DetectionmethodRequesttype(user.getId_users(), md5, detectionMethod, l_requestType);
				String dbJson = fr.getJson();
				
				if (!dbJson.isEmpty()) {
					JsonObject jresponse = JsonParser.parseString(dbJson).getAsJsonObject();				
					jresponses.add(jresponse);
					// A hit is answered from the database, and its request count is raised and
					// saved.
					fr.addRichiesta();
					fr.save();
					cachedFaces = true;
				
					// ABBIAMO TROVATO
					DBAdapter.printDebug("************ _detectFaces_POST 5 findByUserMd5DetectionmethodRequesttype OK *********************");
					DBAdapter.printDebug(debug, "md5: "+ md5);
					// Parsed a second time only for the debug line below.
					JsonObject jsonObject = JsonParser.parseString(fr.getJson()).getAsJsonObject();

					DBAdapter.printDebug(debug, "json sul db"+ DBAdapter.gsonToString(jsonObject));
				} else {
					DBAdapter.printDebug(debug, "************ _detectFaces_POST 6 PREPARO RICHIESTA PHYTON *********************");
					DBAdapter.printDebug(debug, "md5: "+ md5);
					// da mandare a Phyton per la detect
					JsonObject jQueryRow = new JsonObject();
					jQueryRow.addProperty("md5", md5);
					if (hasImage) {					
						// Invalid base64 throws IllegalArgumentException and the whole request
						// fails.
						byte[] decodedBytes = Base64.getDecoder().decode(imageContent);
						String currentImage = pathBase + md5+".jpg";
					    File file = new File(currentImage);
					    // The parent of pathBase + ".jpg" is the folder the image files land in:
					    // with pathBase "/tmp/img/" and md5 "../x" the file resolves to
					    // "/tmp/x.jpg", which is outside "/tmp/img" and is rejected.
					    File imageDir = new File(pathBase + ".jpg").getAbsoluteFile().getParentFile();
					    if (!isInsideFolder(imageDir, file)) {
					    	throw new IllegalArgumentException("md5 non valido: " + md5);
					    }
					    // scrivo il file, viene cancellato dopo l'elaborazione
					    if (!file.exists()) {
						    FileOutputStream fos = null;
						    try {
						        fos = new FileOutputStream(file);
						        fos.write(decodedBytes);
						    } catch (Exception e) {
						        e.printStackTrace();
						    } finally {
						    	if (fos != null) {
					            fos.close();
						    	}
						    }
					    }
						jQueryRow.addProperty("path", currentImage);
						// Every image file named here is deleted after the script runs, including
						// files that already existed; the set means a md5 repeated in one request
						// is deleted once.
						hsFiles.add(file);
					} else {
						jQueryRow.addProperty("path", imagePath);
	
					}          
					jQueryA.add(jQueryRow);
				}
			}
			// chiamata a Phyton
			if (jQueryA.size() > 0) {
				jsonData.add("query", jQueryA);
				DBAdapter.printDebug(debug, "_detectFaces_POST jsonData:\n"+DBAdapter.gsonToString(jsonData));
				// Input and output files share one time-based name; neither is deleted here.
				String rndName = getTimeNameForFileUpload();
				String json_data_path = targetDirJsonData+"jDataDetect_"+rndName+".json";
				String json_res_path = targetDirJsonData+"jDataDetect_"+rndName+"_res.json";
			    DBAdapter.printDebug(debug, "************ _detectFaces_POST 7 writing json *********************");
			    DBAdapter.printDebug(debug, "json_data_path: "+ json_data_path);
				jsonData.addProperty("debug", "FaceZooRest._detectFaces_POST");

				FileWr fw = new FileWr(json_data_path, false);
				fw.writeLine(DBAdapter.gsonToString(jsonData));
				fw.closeFile();
				List<String> pythonScript = Arrays.asList(getParm("PATH_ZOO_FACE_DETECTION_SCRIPT").getTesto(),"--input_json", json_data_path, "--output_json", json_res_path);
				// The script's printed output, not the output file, is parsed; a null parse means
				// another attempt.
				for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
					String result = ShellWrapper.executeShellScript(pythonScript);
					jresPy = DBAdapter.tryParseJsonObject(result);
					if (jresPy != null) {
						break;
					}
					if (attempt < MAX_ATTEMPTS) {
						try {
							Thread.sleep(RETRY_DELAY_MS);
						} catch (InterruptedException ie) {
							// The interrupt flag is restored and retrying stops, so without JSON
							// the check below throws.
							Thread.currentThread().interrupt();
							break;
						}
					}
				}
			    if (jresPy == null) {
				throw new RuntimeException("Errore: impossibile ottenere un JSON valido dopo " + MAX_ATTEMPTS + " tentativi");    	
			    }
			     
			    DBAdapter.printDebug(debug, "************ _detectFaces_POST 8 RISPOSTA SCRIPT PYTHON *********************");
			    DBAdapter.printDebug(DBAdapter.gsonToString(jresPy));
				// The script must return a responses array in which each item has response.md5, or
				// a RuntimeException ends the request.
				JsonArray jresponsesPy = jresPy.getAsJsonArray("responses");
				// scorro e inserisco nel DB 
				for (int i = 0; i < jresponsesPy.size(); i++) {
					JsonObject jresponsePy = jresponsesPy.get(i).getAsJsonObject();				
					jresponses.add(jresponsePy);
					String md5 = jresponsePy.getAsJsonObject("response").get("md5").getAsString();
					// Results from users without a positive id are returned but never stored.
					if (user.getId_users() > 0) {
						// solo se l'utente è registrato i dati vanno nel DB
						fr.findByUserMd5DetectionmethodRequesttype(user.getId_users(), md5, detectionMethod, 1L);
						fr.setId_users(user.getId_users());
						fr.setJson(jresponsePy.toString());
						fr.setMd5(md5);
						fr.setFaceDetectionMethodCode(detectionMethod);
						fr.setFlgRequestType(1L);
						fr.addRichiesta();
						fr.save();
					}
				}
				// cancello i file immagine temporanei
				Iterator<File> iterator = hsFiles.iterator();
				while(iterator.hasNext()) {
					File elemento = iterator.next();
					elemento.delete();
				}
			}

            JsonObject joRes = new JsonObject();

			if (errMsg.length() == 0 ) {
				String target = "vertices";
				// Each occurrence of the text "vertices" in all responses counts as one face: two
				// photos with 3 and 1 vertices entries give 4.
				numberOfFaces = DBAdapter.countOccurrences(jresponses.toString(), target);
				joRes.addProperty("success", "true");
				joRes.addProperty("msg", "Trovate in totale "+numberOfFaces +" visi " + " su "+jresponses.size()+" foto. FaceCached?"+cachedFaces+" : " +msg.toString() );
				joRes.add("responses", jresponses);
				
			} else {
				joRes.addProperty("success", "false");
				joRes.addProperty("msg", "Errore! "+err.toString() );
			}	
		    DBAdapter.printDebug(debug, "************ _detectFaces_POST 9 RISPOSTA AL CLIENT *********************");
		    DBAdapter.printDebug(DBAdapter.gsonToString(joRes));
		    DBAdapter.printDebug(debug, "*--------------   FINE ---------------------------*");

			sendJsonMsgResponse(req, res, joRes.toString());
			
			timer.stop();	
		    DBAdapter.printDebug(debug, " _detectFaces_POST. Resp size: Trovate in totale "+numberOfFaces +" visi " + " su "+jresponses.size()+" foto. FaceCached?"+cachedFaces+" ms "+timer.getDurataMilliSec());

		} catch (RuntimeException e) {
            JsonObject joRes = new JsonObject();
		    joRes.addProperty("success", "false");
		    joRes.addProperty("msg", "Eccezione!! "+e.getMessage());
		    DBAdapter.printDebug(debug, "************ _detectFaces_POST ECCEZIONE RUNTIME!!!! RISPOSTA AL CLIENT *********************");
		    DBAdapter.printDebug(DBAdapter.gsonToString(joRes));
		    DBAdapter.printDebug(debug, "*--------------   FINE ---------------------------*");

			sendJsonMsgResponse(req, res, DBAdapter.gsonToString(joRes));
		} catch (Exception e) {
            e.printStackTrace();
            JsonObject joRes = new JsonObject();
		    joRes.addProperty("success", "false");
		    joRes.addProperty("msg", "Eccezione!! "+e.getMessage());
		    DBAdapter.printDebug(debug, "************ _detectFaces_POST ECCEZIONE!!!! RISPOSTA AL CLIENT *********************");
		    DBAdapter.printDebug(DBAdapter.gsonToString(joRes));
		    DBAdapter.printDebug(debug, "*--------------   FINE ---------------------------*");

			sendJsonMsgResponse(req, res, DBAdapter.gsonToString(joRes));
		}
	}
	

	// Builds application parameters for a local database connection and discards the object.
	public static void main(String[] args) {
		String hostname = "localhost";
		String db = "cc";
		new ApplParmFull(new ApplParm(14,
											"//"+hostname+":1433;databaseName="+db+";user=sa;password=<password>",
											null,
											null, 1, 10, 300));
	}

		// True only when a basic auth header is present and the matching user has DB state 1; any
		// exception yields false.
		protected boolean checkBasicAuth(HttpServletRequest  req, HttpServletResponse res) {
			boolean authOk = false;
	  		try {
				String[] auth = getBasicAuthorizationHeaders(req, res);
				if (auth != null) {
					Users bean = getUsersByBasicAuth(req, res);
					if (bean.getDBState() == 1) {
						authOk = true;
					} else {
						DBAdapter.printDebug(false, "FaceRestSvlt.checkBasicAuth KO: login-->"+auth[0]);
					}
				}
	  		} catch (Exception e) {
				e.printStackTrace();
			} 
			return authOk;
		}
		
		protected String getApiBaseUrl() {
			return "/fr/face/";
		}
		
		protected Class<? extends _AblRestAdapter> getConcreteApiClass() {
			return null;
		}
		
		// Without an auth header the bean is returned without any lookup; otherwise login,
		// password and client address are passed to findLogonUtente.
		protected Users getUsersByBasicAuth(HttpServletRequest  req, HttpServletResponse res) {
			String[] auth = getBasicAuthorizationHeaders(req, res);
			Users bean = new Users(getApFull());
			if (auth != null) {
				bean.findLogonUtente(auth[0], auth[1], req.getRemoteAddr());
			}
			return bean;
		}

		// Trains the cached recognizer for this session and type, e.g. session "abc" and type 2
		// use keys "abc_2" and "abc_2_counter". Each image is read, turned to grayscale and
		// labelled at row counter, where counter continues from the cached value. The advanced
		// counter is stored back after training. An empty list trains nothing and leaves the
		// counter unchanged; the returned ResParm is always a new, unfilled one.
		private ResParm	trainingCreate(String l_sessionId, List<TrainingImage> trainingImages, int recognizerType) {
			ResParm rp = new ResParm();
			FaceRecognizer ocvFr = (FaceRecognizer)getCache().getIfPresent(l_sessionId+"_"+recognizerType);
			int counter = 0;
			String counterKey = l_sessionId+"_"+recognizerType+"_counter";
			Integer Icounter = (Integer)getCache().getIfPresent(counterKey);
			if (Icounter != null) {
				counter = Icounter.intValue();
			}
			DBAdapter.printDebug(false, "trainingCreate "+trainingImages.size() +" immagini" );
			if (trainingImages.size() > 0) {
						
				// Preparazione Mat 
				Mat labels = new Mat(trainingImages.size(), 1, CvType.CV_32SC1); 

				MatOfInt labelsMat = new MatOfInt();
				// preparazione lista Mat immagini
				List<Mat> trainingImagesMat = new ArrayList<Mat>();
				for (TrainingImage trainingImage : trainingImages) {
					File imageFile = new File(trainingImage.getImageFileName());
					Mat  image = Imgcodecs.imread(imageFile.getAbsolutePath());
					// è necessario convertire da bgr ad GRAY
					Mat grayImage = new Mat();
					// Images are read as BGR colour, so they are converted to single-channel gray
					// before training.
					Imgproc.cvtColor(image, grayImage, Imgproc.COLOR_BGR2GRAY);
					trainingImagesMat.add(grayImage);
					labels.put(counter, 0, new double[]{trainingImage.getLabel()});
					DBAdapter.printDebug("train: "+trainingImage.getImageFileName() + " count:"+counter + " label: "+trainingImage.getLabel());
					counter++;
				}
				labels.convertTo(labelsMat, CvType.CV_32SC1); // Assicurarsi che il tipo sia CV_32SC1
				ocvFr.train(trainingImagesMat, labels);
				getCache().put(counterKey, counter);
			}
			return rp;
		}

		// Compares canonical paths, so ".." and links are resolved first; the added separator
		// keeps "/data/img2/x" from matching base "/data/img".
		public static boolean isInsideFolder(File base, File file) throws IOException {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		}

		// Built on first use: at most 100 entries, each dropped 100 minutes after its last access,
		// after which getIfPresent returns null for it.
		private Cache<String, Object> getCache() {
			if (cache == null) {
				cache = CacheBuilder.newBuilder()
					    .maximumSize(100) // Imposta la dimensione massima del cache
					    .expireAfterAccess(100, TimeUnit.MINUTES) // Imposta il tempo di scadenza
					    .build();
			}
			return cache;
		}
		
		
		// scoring_post

		public void _scoring_POST(HttpServletRequest req, HttpServletResponse res) {

			// With both flags false the script gets -d and no --output_json, so its result is read
			// only from what it prints.
			boolean debug = false;
			boolean debug2 = false;
			Timer timer = null;

			timer = new Timer();
			timer.start();

			String result = "";
			String json_data_path = null;
			String json_res_path = null;
			try {
				
				JsonObject jo = getApiJsonObject();
				DBAdapter.printDebug(debug, "************ _scoringZoo_POST *********************");
				DBAdapter.printDebug(debug, "json in arrivo");
				DBAdapter.printDebug(DBAdapter.gsonToString(jo));
				DBAdapter.printDebug(debug, "*--------------  FINE ---------------------------*");
            	JsonObject joRes = new JsonObject();
				
				// Both keys are required; a missing one throws and is answered with success false.
				json_data_path = jo.get("json_data_path").getAsString();
				json_res_path = jo.get("json_res_path").getAsString();
				// i file dati e risultati sono scritti dal client nella cartella delle foto (PATHFOTO_FACE)
				File cartellaFoto = new File(getParm("PATHFOTO_FACE").getTesto());
				// Either path resolving outside the PATHFOTO_FACE folder stops the request before
				// the script runs.
				if (!isInsideFolder(cartellaFoto, new File(json_data_path)) || !isInsideFolder(cartellaFoto, new File(json_res_path)))
					throw new IllegalArgumentException("path non valido: " + json_data_path);

				List<String> pythonScript;
				if (!debug && !debug2)
					pythonScript = Arrays.asList(getParm("PATH_ZOO_FACE_RECOGNITION_SCRIPT").getTesto(),"--input_json", json_data_path, "-d");
				else
					pythonScript = Arrays.asList(getParm("PATH_ZOO_FACE_RECOGNITION_SCRIPT").getTesto(),"--input_json", json_data_path, "--output_json", json_res_path, "-d");
				result = ShellWrapper.executeShellScript(pythonScript);
				DBAdapter.printDebug(debug, " RESULT from SCRIPT PY: " + pythonScript + ":\n" + result);
				DBAdapter.printDebug(debug, "\n--------------------------");

				// The script's trimmed output must be one JSON object, which is sent back
				// unchanged; anything else throws.
				joRes = JsonParser.parseString(result.trim()).getAsJsonObject();

				DBAdapter.printDebug(debug, "************ _scoringZoo_POST RISPOSTA AL CLIENT *********************");
				DBAdapter.printDebug(DBAdapter.gsonToString(joRes));

				timer.stop();
				// Stays -1 when the output has no responses array; it is used only in the log
				// line.
				int numResponses = -1;
				if (joRes.has("responses"))
					numResponses = joRes.getAsJsonArray("responses").size();
				DBAdapter.printDebug(debug, " _scoringZoo_POST.. Resp size: " + numResponses + " ms "+timer.getDurataMilliSec()+" json_data_path: "+json_data_path);

				sendJsonMsgResponse(req, res, joRes.toString());

			} catch (Exception e) {
				e.printStackTrace();
				JsonObject joRes = new JsonObject();
				joRes.addProperty("success", "false");
				// The reply includes the script's raw output, empty if the failure came before the
				// script ran.
				joRes.addProperty("msg", "Ritorno: "+result+"\nEccezione!! " + e.getMessage());
				DBAdapter.printDebug(debug, "************ _scoringZoo_POST ECCEZIONE!!!! json_data_path: "+json_data_path+"\nRISPOSTA AL CLIENT *********************");
				DBAdapter.printDebug(DBAdapter.gsonToString(joRes));
				DBAdapter.printDebug(debug, "*--------------   FINE ---------------------------*");

				sendJsonMsgResponse(req, res, DBAdapter.gsonToString(joRes));
			}
		}

}
