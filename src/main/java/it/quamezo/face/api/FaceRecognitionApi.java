/*
 * Client for remote face-recognition HTTP services. It covers face detection, recognizer training,
 * label checks, recognition, similarity scoring and selfie scoring, each sent as JSON with an HTTP
 * Basic header and returned as a FaceRecognitionApiResult. Base URLs and credentials are
 * application parameters read through ApplParmFull; initApplicationParms creates them, and
 * isProduction picks the PROD or DEV value for each of the three services (recognition, zoo,
 * selfie). Most calls build headers and a body, execute, treat a status of 400 or above as
 * failure, and otherwise read the reply's "success" and "msg"; recognizer-based calls first load a
 * FaceRecognizer by id and send its code. __scoring can answer from a cache database derived from
 * the main connection, and createFace is a static helper that crops a face box from an image into
 * a square JPEG.
 */
package it.quamezo.face.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.quamezo.cc.Attivita;
import it.quamezo.common.Parm;
import it.quamezo.common.StatusMsg;
import it.quamezo.db.ApplParm;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.face.FaceRecognizer;
import it.quamezo.face.FaceScoreZoo;
import it.quamezo.face.pc.SaveScoreProcessor;
import it.quamezo.rest.HttpClientConfig;
import it.quamezo.util.DoubleOperator;
import it.quamezo.util.FileWr;
import it.quamezo.util.ScaleImage;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class FaceRecognitionApi {

    public static final String CUPS_SESSION_ID = "_CUPS_SESSION_ID";

    /**
     * Default base URLs, used only by initApplicationParms to fill an endpoint parameter whose
     * text is empty; requests always read the stored parameter instead. Each ends with a slash
     * because the command paths below are appended to it with no separator.
     */
    public static final String API_FR_DEV = "http://localhost/fr/face/";
    public static final String API_FR_PRODUCTION = "https://recognition.example/face/";
    public static final String API_FACE_ZOO_DEV = "http://localhost/frzoo/facezoo/";
    public static final String API_FACE_ZOO_PRODUCTION = "https://zoo.example/facezoo/";
    
    /**
     * Selfie-scoring defaults follow the same rule: they seed empty parameters and are never read
     * directly when a request is built.
     */
    public static final String API_FACE_SCORING_SELFIE_DEV = "http://localhost/face/face/";
    public static final String API_FACE_SCORING_SELFIE_PRODUCTION = "https://selfie.example/rest/";
            
    /**
     * Codes of the application parameters read through ApplParmFull.getParm. initApplicationParms
     * also stores each code as the row's description, so renaming a constant points both the
     * lookup and the saved row at a different parameter.
     */
    public static final String P_FACE_RECOGNITION_API_USER = "FACE_RECOGNITION_API_USER"; 
    public static final String P_FACE_RECOGNITION_API_PWD = "FACE_RECOGNITION_API_PWD"; 
    /**
     * Flag parameter read by isProduction; the FACE_RECOGNITION_DEV row, not a constructor
     * argument, decides which endpoint set is used.
     */
    public static final String P_FACE_RECOGNITION_DEV = "FACE_RECOGNITION_DEV";
    public static final String P_FACE_RECOGNITION_API_SERVER_PROD = "FACE_RECOGNITION_API_SERVER_PROD"; 
    public static final String P_FACE_RECOGNITION_API_SERVER_DEV = "FACE_RECOGNITION_API_SERVER_DEV"; 
    public static final String P_FACE_RECOGNITION_API_SERVER_ZOO_PROD = "FACE_RECOGNITION_API_SERVER_ZOO_PROD"; 
    public static final String P_FACE_RECOGNITION_API_SERVER_ZOO_DEV = "FACE_RECOGNITION_API_SERVER_ZOO_DEV"; 
    public static final String P_FACE_SCORING_SELFIE_API_SERVER_PROD = "FACE_SCORING_SELFIE_API_SERVER_PROD"; 
    public static final String P_FACE_SCORING_SELFIE_API_SERVER_DEV = "FACE_SCORING_SELFIE_API_SERVER_DEV"; 
    
    /**
     * Flag read at the start of __scoring; when true, scores are first looked up in the cache
     * database from getApFullCache and new zoo replies are queued for saving there.
     */
    public static final String P_FACE_SCORING_USE_FACE_SCORE_ZOO_CACHE = "FACE_SCORING_USE_FACE_SCORE_ZOO_CACHE"; 
    /**
     * Command paths with no leading slash, appended to an endpoint base that ends with one. For
     * example, the detect call goes to the recognition base followed by "detectFacesAndNumbers/".
     */
    private static final String URI_CMD_IMAGE_DETECT_FACES_AND_NUMBERS = "detectFacesAndNumbers/";
    private static final String URI_CMD_CHECK_LABEL = "checkLabel/";
    private static final String URI_CMD_TRAINING_RUN = "trainingRun/";
    private static final String URI_CMD_RESET_TRAINING = "resetTraining/";
    private static final String URI_CMD_TRAINING_SEND_IMAGES = "trainingSendImages/";
    private static final String URI_CMD_RECOGNIZE = "recognize/";
    private static final String URI_CMD_TRAINING_STOP = "trainingStop/";
    private static final String URI_CMD_SYNC_FACE_DETECTION_METHODS = "syncFaceDetectionMethods/";
    /**
     * Sent to the zoo endpoint, as is detectFaces below; the other commands above go to the
     * recognition endpoint.
     */
    private static final String URI_CMD_SCORING = "scoring/";
    private static final String URI_CMD_IMAGE_DETECT_FACES = "detectFaces/";
    
    /**
     * Sent only to the selfie-scoring endpoint, by __scoringSelfie.
     */
    private static final String URI_CMD_SELFIE_SCORING = "scoringSelfie/";
    
    /**
     * Created on the first getAttivita call from apFull and reused afterwards.
     */
    private Attivita attivita;
    
    /**
     * Class-wide tracing switch, read only by methods that do not declare a local debug flag of
     * their own.
     */
    private static boolean debug = false; 

    /**
     * Source of every parameter read here (endpoints, credentials, flags). Any method that picks
     * an endpoint dereferences it, so it must be set, through a constructor or setApFull, before
     * such a call.
     */
    private ApplParmFull apFull = null;
    /**
     * Explicit credentials. While null, the stored API user and password parameters are used; when
     * set, they win and are trimmed before use.
     */
    private String apiUser;
    private String apiPwd;
    
    /**
     * Connection parameters for the cache database, built on the first getApFullCache call.
     */
    private ApplParmFull apFullCache = null;
    
    public FaceRecognitionApi(ApplParmFull apFull) {
        this.apFull = apFull;
    }
    
    /**
     * Explicit credentials given here override the stored parameters for every request made by
     * this instance.
     */
    public FaceRecognitionApi(ApplParmFull apFull, String l_user, String l_pwd) {
        this.apFull = apFull;
        setApiUser(l_user);
        setApiPwd(l_pwd);
    }
    
    /**
     * Leaves apFull null; setApFull has to be called before any request, because endpoint lookups
     * read apFull directly.
     */
    public FaceRecognitionApi() {
    }
    
    /**
     * Creates or refreshes every FACE-API parameter row. Each block loads the row by code with the
     * shared bean, sets admin flag, type "FACE-API", code, description and note, gives a default
     * text only when the stored text is empty, and saves. Values already configured therefore
     * survive repeated runs, and a null ap does nothing at all.
     */
    public static void initApplicationParms(ApplParmFull ap) {
        if (ap != null) {
            DBAdapter.logDebug(true, "FACE initParms: start");
            String l_tipoParm = "FACE-API";
            Parm bean = new Parm(ap);
            // An INIT-tagged status message is present while the rows are written and is deleted
            // once the last one is saved.
            StatusMsg.updateMsgByTag(ap, "INIT", l_tipoParm);
            // The same Parm bean is reused for every row. findByCodice loads it by code before the
            // fields are set, so each save writes the row that was looked up.
            bean.findByCodice(P_FACE_RECOGNITION_API_USER);
            bean.setFlgAdmin(1L);
            bean.setTipoParm(l_tipoParm);
            bean.setCodice(P_FACE_RECOGNITION_API_USER);
            bean.setDescrizione(P_FACE_RECOGNITION_API_USER);
            // Only an empty text receives the default, so a user changed by an administrator is
            // not reset.
            if (bean.getTesto().isEmpty()) {
                bean.setTesto("apiuser");
            }
            bean.setNota("API USER ACCESSO AL RICONOSCIMENTO FACCIALE");
            bean.save();
            bean.findByCodice(P_FACE_RECOGNITION_API_PWD);
            bean.setFlgAdmin(1L);
            bean.setTipoParm(l_tipoParm);
            bean.setCodice(P_FACE_RECOGNITION_API_PWD);
            bean.setDescrizione(P_FACE_RECOGNITION_API_PWD);
            if (bean.getTesto().isEmpty()) {
                bean.setTesto("<API_PASSWORD>");
            }
            bean.setNota("API PWD ACCESSO AL RICONOSCIMENTO FACCIALE");
            bean.save();
            // The DEV flag gets type 5 and no default text, the same type given to the cache flag
            // below; isProduction reads it with isTrue, so a flag that is not true means
            // production.
            bean.findByCodice(P_FACE_RECOGNITION_DEV);
            bean.setFlgAdmin(1L);
            bean.setTipoParm(l_tipoParm);
            bean.setCodice(P_FACE_RECOGNITION_DEV);
            bean.setDescrizione(P_FACE_RECOGNITION_DEV);
            bean.setFlgTipo(5L);
            bean.setNota("TRUE--> SVILUPPO FALSE --> PRODUZIONE");
            bean.save();
            bean.findByCodice(P_FACE_RECOGNITION_API_SERVER_DEV);
            bean.setFlgAdmin(1L);
            bean.setTipoParm(l_tipoParm);
            bean.setCodice(P_FACE_RECOGNITION_API_SERVER_DEV);
            bean.setDescrizione(P_FACE_RECOGNITION_API_SERVER_DEV);
            // Endpoint rows get type 0 and keep any URL already stored; only an empty one receives
            // the default constant.
            bean.setFlgTipo(0L);
            if (bean.getTesto().isEmpty()) {
                bean.setTesto(API_FR_DEV);
            }
            bean.setNota("ENDPOINT FACE RECOGNITION TRAMITE MODELLI SU PROXY FRZ (NO PYTHON /face) CHIAMATO DA FACE IN SVILUPPO ("+API_FR_DEV+")");
            bean.save();
            bean.findByCodice(P_FACE_RECOGNITION_API_SERVER_PROD);
            bean.setFlgAdmin(1L);
            bean.setTipoParm(l_tipoParm);
            bean.setCodice(P_FACE_RECOGNITION_API_SERVER_PROD);
            bean.setDescrizione(P_FACE_RECOGNITION_API_SERVER_PROD);
            bean.setFlgTipo(0L);
            if (bean.getTesto().isEmpty()) {
                bean.setTesto(API_FR_PRODUCTION);
            }
            bean.setNota("ENDPOINT FACE RECOGNITION TRAMITE MODELLI SU PROXY FRZ (NO PYTHON /face) CHIAMATO DA FACE IN PRODUZIONE (https://recognition.example/fr/face/)");
            bean.save();
            bean.findByCodice(P_FACE_RECOGNITION_API_SERVER_ZOO_DEV);
            bean.setFlgAdmin(1L);
            bean.setTipoParm(l_tipoParm);
            bean.setCodice(P_FACE_RECOGNITION_API_SERVER_ZOO_DEV);
            bean.setDescrizione(P_FACE_RECOGNITION_API_SERVER_ZOO_DEV);
            bean.setFlgTipo(0L);
            if (bean.getTesto().isEmpty()) {
                bean.setTesto(API_FACE_ZOO_DEV);
            }
            bean.setNota("ENDPOINT FACE RECOGNITION SU PROXY FRZ TRAMITE SCOORING ZOO (/facezoo) CHIAMATO DA FACE IN PRODUZIONE IN SVILUPPO (http://localhost/zoo/facezoo/)");
            bean.save();
            // The zoo endpoints serve the scoring and detectFaces commands, which are reached
            // through getApiEndpointZoo.
            bean.findByCodice(P_FACE_RECOGNITION_API_SERVER_ZOO_PROD);
            bean.setFlgAdmin(1L);
            bean.setTipoParm(l_tipoParm);
            bean.setCodice(P_FACE_RECOGNITION_API_SERVER_ZOO_PROD);
            bean.setDescrizione(P_FACE_RECOGNITION_API_SERVER_ZOO_PROD);
            bean.setFlgTipo(0L);
            if (bean.getTesto().isEmpty()) {
                bean.setTesto(API_FACE_ZOO_PRODUCTION);
            }
            bean.setNota("ENDPOINT FACE RECOGNITION SU PROXY FRZ TRAMITE SCOORING ZOO (/facezoo) CHIAMATO DA FACE IN PRODUZIONE (https://zoo.example/zoo/facezoo/)");
            bean.save();
            
            // Selfie-scoring endpoints are read only by getApiEndpointScoringSelfie, for
            // __scoringSelfie.
            bean.findByCodice(P_FACE_SCORING_SELFIE_API_SERVER_PROD);
            bean.setFlgAdmin(1L);
            bean.setTipoParm(l_tipoParm);
            bean.setCodice(P_FACE_SCORING_SELFIE_API_SERVER_PROD);
            bean.setDescrizione(P_FACE_SCORING_SELFIE_API_SERVER_PROD);
            bean.setFlgTipo(0L);
            if (bean.getTesto().isEmpty()) {
                bean.setTesto(API_FACE_SCORING_SELFIE_PRODUCTION);
            }
            bean.setNota("ENDPOINT SCORING SELFIE SU FACE (/rest) CHE POI CHIAMA ZOO CHIAMATO DA FOTOEVENTI O SERVIZIO ESTERNO IN PRODUZIONE (https://selfie2.example/rest/)");
            bean.save();
            
            bean.findByCodice(P_FACE_SCORING_SELFIE_API_SERVER_DEV);
            bean.setFlgAdmin(1L);
            bean.setTipoParm(l_tipoParm);
            bean.setCodice(P_FACE_SCORING_SELFIE_API_SERVER_DEV);
            bean.setDescrizione(P_FACE_SCORING_SELFIE_API_SERVER_DEV);
            bean.setFlgTipo(0L);
            if (bean.getTesto().isEmpty()) {
                bean.setTesto(API_FACE_SCORING_SELFIE_DEV);
            }
            bean.setNota("ENDPOINT SCORING SELFIE SU FACE CHE POI CHIAMA ZOO CHIAMATO DA FOTOEVENTI O SERVIZIO ESTERNO IN SVILUPPO (http://localhost/face/rest/)");
            bean.save();
            
            // Cache flag with no default text; until someone sets it true, __scoring neither reads
            // the cache nor queues new scores.
            bean.findByCodice(P_FACE_SCORING_USE_FACE_SCORE_ZOO_CACHE);
            bean.setFlgAdmin(1L);
            bean.setTipoParm(l_tipoParm);
            bean.setCodice(P_FACE_SCORING_USE_FACE_SCORE_ZOO_CACHE);
            bean.setDescrizione(P_FACE_SCORING_USE_FACE_SCORE_ZOO_CACHE);
            bean.setFlgTipo(5L);
            bean.setNota("ATTIVA LA CACHE SU FACE_SCORE_ZOO SU DB face_cache");
            bean.save();
            
            
            DBAdapter.logDebug(true, "FACE initParms: stop");
            // Removes the INIT status message set at the start, once all rows are saved.
            StatusMsg.deleteMsgByTag(ap, "INIT");
            
        }
        
    }

    
    /**
     * Manual entry point. It builds connection parameters for a local "fr" database, passes the
     * API user and password explicitly so the stored credentials are bypassed, and calls
     * __syncFaceDetectionMethods against the endpoint that the stored DEV flag selects.
     */
    public static void main(String[] args) {
        String hostname = "localhost:3308";
        String db = "fr";
        ApplParmFull ap = new ApplParmFull( 
            new ApplParm(17, "//" + hostname + "/" + db, db, "root", "<DB_PASSWORD>", 1, 10, 300));
        
        FaceRecognitionApi bean = new FaceRecognitionApi(ap, "apiuser", "<API_PASSWORD>");
        bean.__syncFaceDetectionMethods();
    }
    
    /**
     * Builds an HTTP Basic header from the effective credentials, so explicit values take
     * precedence over stored ones. Example: user "u" and password "p" give "u:p", which encodes to
     * "dTpw", so the header is "Basic dTpw".
     */
    protected String getBase64BasicCredential() {
        String encoding = getApiUser() + ":" + getApiPwd();
        return "Basic " + Base64.getEncoder().encodeToString(encoding.getBytes());
    }

    public ApplParmFull getApFull() {
        return apFull;
    }
    
    /**
     * Derives the cache connection from the main one by appending "_cache" to both database and
     * catalog while copying user, password, pool sizes and timeout. For example, a database
     * "//host/fr" becomes "//host/fr_cache". It returns null while apFull is null, and once built
     * the value is kept even if setApFull later replaces apFull.
     */
    public ApplParmFull getApFullCache() {
        if (apFullCache == null && getApFull() != null) {
            ApplParm apTemp = getApFull().getAp();
            ApplParm apCache = new ApplParm (apTemp.getDbType(), 
                    apTemp.getDatabase()+"_cache", 
                    apTemp.getCatalog()+"_cache", 
                    apTemp.getUser(), 
                    apTemp.getPassword(), 
                    apTemp.getInitialCons(), 
                    apTemp.getMaxCons(), 
                    apTemp.getTimeout());
            apFullCache = new ApplParmFull( apCache );
        }
        return apFullCache;
    }
    
    public void setApFull(ApplParmFull apFull) {
        this.apFull = apFull;
    }

    /**
     * Lazily creates the default Attivita for apFull and returns the same instance on later calls.
     */
    public Attivita getAttivita() {
        if (attivita == null) {
            attivita = Attivita.getDefaultInstance(getApFull());
        }
        return attivita;
    }

    /**
     * Base URL for recognition commands: the PROD parameter text in production, otherwise the DEV
     * one. It reads apFull directly, so it fails when apFull is null.
     */
    private String getApiEndpoint() {
        if (isProduction()) {
            return apFull.getParm(P_FACE_RECOGNITION_API_SERVER_PROD).getTesto();
        } 
        return apFull.getParm(P_FACE_RECOGNITION_API_SERVER_DEV).getTesto();
    }
    
    /**
     * Base URL for the zoo service, used by scoring and by the face-detection variants that send
     * "conf_threshold".
     */
    private String getApiEndpointZoo() {
        if (isProduction()) {
            return apFull.getParm(P_FACE_RECOGNITION_API_SERVER_ZOO_PROD).getTesto();
        } 
        return apFull.getParm(P_FACE_RECOGNITION_API_SERVER_ZOO_DEV).getTesto();
    }
    
    /**
     * Base URL for the selfie-scoring service, chosen by the same production flag as the other
     * endpoints.
     */
    private String getApiEndpointScoringSelfie() {
        if (isProduction()) {
            return apFull.getParm(P_FACE_SCORING_SELFIE_API_SERVER_PROD).getTesto();
        } 
        return apFull.getParm(P_FACE_SCORING_SELFIE_API_SERVER_DEV).getTesto();
    }

    /**
     * Production unless the FACE_RECOGNITION_DEV flag is true, as its note says: a missing or false
     * flag selects the PROD endpoints.
     */
    public boolean isProduction() {
        return !apFull.getParm(P_FACE_RECOGNITION_DEV).isTrue();
    }

    /**
     * Stored API user, used only when no explicit user was set on this instance.
     */
    private String getApiFaceUser() {
        return apFull.getParm(P_FACE_RECOGNITION_API_USER).getTesto();
    }

    /**
     * Stored API password, used only when no explicit password was set on this instance.
     */
    private String getApiFacePwd() {
        return apFull.getParm(P_FACE_RECOGNITION_API_PWD).getTesto();
    }
    
    /**
     * Detects faces in one image. Method 20 goes to the zoo service through
     * __detectFacesYnetApache; any other value is posted to the recognition service's
     * detectFacesAndNumbers with a single request row holding md5, either the file path or the
     * Base64 content, the detection type and the numbers flag. confDetectLevel is used only on the
     * method-20 route, and detectNumbers only on the other one.
     */
    public FaceRecognitionApiResult __detectFaces(String l_imageFileName, String l_md5, 
            long l_flgFaceDetectionMethod, 
            boolean detectNumbers, 
            double confDetectLevel, 
            boolean useOriginalPath) {
        DBAdapter.printDebug(debug, "FaceRecognitionApi -->  detectFaces");
        
        // From here on this local flag hides the static one, so URI, body, status and response are
        // printed on every call.
        boolean debug = true; // for developers
        
        // Example: method 20 returns the zoo result directly and skips the file check below,
        // because __detectFacesYnetApache runs its own check.
        if (l_flgFaceDetectionMethod == 20) {
            return __detectFacesYnetApache(l_imageFileName, l_md5, confDetectLevel, useOriginalPath);
        }
        
        FaceRecognitionApiResult resER = new FaceRecognitionApiResult();
        
        File l_imageFileNameFile = new File(l_imageFileName);
        // The file must exist even when only its path is sent, and a missing file returns before
        // any request is made.
        if (!l_imageFileNameFile.exists()) {
            resER.setOk(false);
            resER.setMsg("File "+l_imageFileName+" not found!");
            return resER;
        }
        try {
            CloseableHttpClient client = HttpClients.createDefault();
            HttpPost request = new HttpPost(getApiEndpoint()+URI_CMD_IMAGE_DETECT_FACES_AND_NUMBERS);
            DBAdapter.printDebug(debug, "detectFaces URI: " + getApiEndpoint()+URI_CMD_IMAGE_DETECT_FACES_AND_NUMBERS);
            request.setHeader(HttpHeaders.AUTHORIZATION, getBase64BasicCredential());
            request.setHeader(HttpHeaders.ACCEPT, "application/json");
            request.setHeader(HttpHeaders.CONTENT_TYPE, "application/json");
            request.setHeader(HttpHeaders.CONTENT_LANGUAGE, "it-IT");
            JsonObject jBody = new JsonObject();
            JsonArray jRequest = new JsonArray();
            JsonObject jRequestRow = new JsonObject();
            JsonObject jImage = new JsonObject();
            jRequestRow.addProperty("md5", l_md5);
            // Either the image bytes travel Base64-encoded inside "image.content", or the service
            // receives "path" and must be able to read that same path itself.
            if (!useOriginalPath) {
                byte[] fileContent = FileUtils.readFileToByteArray(l_imageFileNameFile);
                String encodedString = Base64.getEncoder().encodeToString(fileContent);
                jImage.addProperty("content", encodedString);
            } else {
                jRequestRow.addProperty("path", l_imageFileName);
            }
            // "image" is always added; with useOriginalPath it is an empty object next to "path".
            jRequestRow.add("image", jImage);
            // Values of 0 or below fall back to detection type 2. For example, 0 sends 2 while 5
            // is sent as 5.
            if (l_flgFaceDetectionMethod > 0) {
                jRequestRow.addProperty("faceDetectionType", l_flgFaceDetectionMethod);
            } else {
                jRequestRow.addProperty("faceDetectionType", 2L);
            }
            jRequestRow.addProperty("numbers", detectNumbers);
            jRequest.add(jRequestRow);
            jBody.add("requests", jRequest);
            DBAdapter.printDebug(debug, "detectFaces jdata: " + DBAdapter.gsonToString(jBody));
            // The body is encoded as UTF-8, so non-ASCII characters in paths reach the service
            // unchanged.
            StringEntity postingString = new StringEntity(new Gson().toJson(jBody), StandardCharsets.UTF_8);
            request.setEntity(postingString);
            HttpResponse resp = client.execute(request);
            String content = EntityUtils.toString(resp.getEntity());
            int statusCode = resp.getStatusLine().getStatusCode();
            if (debug) {
                System.out.println("Status Code: " + statusCode);
                System.out.println("\ncontent = " + content);
            }
            // For an error status the raw body becomes both message and result; it is not parsed,
            // so the result here is a String rather than a JSON object.
            if (statusCode >= HttpStatus.SC_BAD_REQUEST) {   // 400
                resER.setOk(false);
                resER.setMsg(content);
                resER.setResult(content);
            } else {
                // tryParseJsonObject tolerates a body that is not JSON; success requires a
                // "success" member that is true, and "msg" is then read as the count or text of
                // faces found.
                JsonObject jo = DBAdapter.tryParseJsonObject(content);
                if (jo != null && jo.has("success") && jo.get("success").getAsBoolean()) {
                    DBAdapter.printDebug(debug, "Faces found: " + jo.get("msg").getAsString());
                    resER.setMsg("Faces found: " + jo.get("msg").getAsString());
                    resER.setOk(true);
                    resER.setResult(jo);
                } else {
                    DBAdapter.printDebug(debug, "Error: " + jo.get("msg").getAsString());
                    resER.setMsg("Error: " + jo.get("msg").getAsString());
                    resER.setOk(false);
                    resER.setResult(jo);
                }
            }
        } catch (Exception e) {
            DBAdapter.printDebug( debug, e.getMessage() );
            e.printStackTrace();
            resER.setOk(false);
            resER.setMsg(e.getMessage());
        }
        return resER;
    }

    /**
     * Explicit user wins and is trimmed; otherwise the stored parameter is used untouched.
     */
    private String getApiUser() {
        return apiUser == null ? getApiFaceUser() : apiUser.trim();
    }

    public void setApiUser(String apiUser) {
        this.apiUser = apiUser;
    }

    /**
     * Same rule as for the user: an explicit password is trimmed, and the stored one is used as it
     * is.
     */
    private String getApiPwd() {
        return apiPwd == null ? getApiFacePwd() : apiPwd.trim();
    }

    public void setApiPwd(String apiPwd) {
        this.apiPwd = apiPwd;
    }

    /**
     * Resolves the recognizer id to its code and delegates to the overload that takes a code, so
     * request and reply handling are identical. An id that is not found yields an error result and
     * no request.
     */
    public FaceRecognitionApiResult __recognize(long l_id_faceRecogizer, List<TrainingImage> trainingImages, boolean sendImage) {
        FaceRecognitionApiResult resER = new FaceRecognitionApiResult();
        
        boolean debug = false;
        DBAdapter.printDebug(" FaceRecognitionApi -->  recognize endopoint: "+ getApiEndpoint()+URI_CMD_RECOGNIZE);
        
        FaceRecognizer frzer = new FaceRecognizer(getApFull());
        frzer.findByPrimaryKey(l_id_faceRecogizer);
        if (frzer.getId_faceRecognizer() == 0 ) {
            resER.setMsg("Error: codice Face recognizer non trovato.  ");
            resER.setOk(false);
            DBAdapter.printDebug( debug, " FaceRecognitionApi -->  rError: codice Face recognizer non trovato: "+l_id_faceRecogizer);
        } else {
            resER = __recognize(frzer.getCodice(), trainingImages, sendImage);
        }
        
        return resER;
    }
    
    /**
     * Asks the recognition service to stop training for one recognizer, sending only {"code":
     * recognizer code}. The lookup runs after the request is built but before it is sent, so an
     * unknown id produces an error without network traffic.
     */
    public FaceRecognitionApiResult __trainingStop(long l_id_faceRecognizer) {

        FaceRecognitionApiResult resER = new FaceRecognitionApiResult();
        try {
            if (debug) {
                System.out.println("FaceRecognitionApi -->  trainingStop");
            }
            CloseableHttpClient client = HttpClients.createDefault();
            HttpPost request = new HttpPost(getApiEndpoint()+URI_CMD_TRAINING_STOP);
            request.setHeader(HttpHeaders.AUTHORIZATION, getBase64BasicCredential());
            request.setHeader(HttpHeaders.ACCEPT, "application/json");
            request.setHeader(HttpHeaders.CONTENT_TYPE, "application/json");
            request.setHeader(HttpHeaders.CONTENT_LANGUAGE, "it-IT");
            
            FaceRecognizer frzer = new FaceRecognizer(getApFull());
            frzer.findByPrimaryKey(l_id_faceRecognizer);
            
            if (frzer.getId_faceRecognizer() == 0 ) {
                resER.setMsg("Error: codice Face recognizer non trovato.");
                resER.setOk(false);
            } else {
            
                // add request parameters or form parameters
                JsonObject jBody = new JsonObject();
                jBody.addProperty("code", frzer.getCodice());
                if (debug) {
                    System.out.println(DBAdapter.gsonToString(jBody));
                }
                StringEntity postingString = new StringEntity(new Gson().toJson(jBody));
                request.setEntity(postingString);
                HttpResponse resp = client.execute(request);
                String content = EntityUtils.toString(resp.getEntity());
                int statusCode = resp.getStatusLine().getStatusCode();
                if (debug) {
                    System.out.println("Status Code: " + statusCode);
                    System.out.println("\ncontent = " + content);
                }
                // Error replies are expected to be JSON; the pretty-printed body becomes the
                // message. A non-JSON body fails in parsing and ends in the catch block instead.
                if (statusCode >= HttpStatus.SC_BAD_REQUEST) {   // 400
                    resER.setOk(false);
                    JsonObject jo = JsonParser.parseString(content).getAsJsonObject();
                    resER.setMsg(DBAdapter.gsonToString(jo));
                    resER.setResult(jo);
                } else {
                    // A reply lacking "success" or "msg" makes the member access throw, which the
                    // catch block turns into ok false with that exception's message.
                    JsonObject jo = JsonParser.parseString(content).getAsJsonObject();

                    if (jo.get("success").getAsBoolean()) {
                        resER.setMsg(jo.get("msg").getAsString());
                        resER.setOk(true);
                        resER.setResult(jo);
                    } else {
                        resER.setMsg("Error: " + jo.get("msg").getAsString());
                        resER.setOk(false);
                        resER.setResult(jo);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            resER.setOk(false);
            resER.setMsg(e.getMessage());
        }
        return resER;
    }

    /**
     * Uploads labelled training images for one recognizer in a single request: the recognizer code
     * plus one row per image with md5, label and, when sendImage, the Base64 file content. An
     * empty list still sends an empty "requests" array.
     */
    public FaceRecognitionApiResult __trainingSendImages(long l_id_faceRecognizer, List<TrainingImage> trainingImages, boolean sendImage) {
        
        FaceRecognitionApiResult resER = new FaceRecognitionApiResult();
        
        boolean debug = false;
        
        try {
            if (debug) {
                System.out.println("FaceRecognitionApi -->  trainingSendImages");
            }
            // Timeouts are set here directly: a connection must open within 30 s and a read may
            // wait up to 300 s. Every other method here uses a client built by createDefault or by
            // HttpClientConfig.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(30000)
                    .setSocketTimeout(300000)
                    .build();
            CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
            HttpPost request = new HttpPost(getApiEndpoint()+URI_CMD_TRAINING_SEND_IMAGES);
            request.setHeader(HttpHeaders.AUTHORIZATION, getBase64BasicCredential());
            request.setHeader(HttpHeaders.ACCEPT, "application/json");
            request.setHeader(HttpHeaders.CONTENT_TYPE, "application/json");
            request.setHeader(HttpHeaders.CONTENT_LANGUAGE, "it-IT");
            
            FaceRecognizer frzer = new FaceRecognizer(getApFull());
            frzer.findByPrimaryKey(l_id_faceRecognizer);
            
            if (frzer.getId_faceRecognizer() == 0 ) {
                resER.setMsg("Error: codice Face recognizer non trovato.");
                resER.setOk(false);
            } else {
            
                // add request parameters or form parameters
                JsonObject jBody = new JsonObject();

                jBody.addProperty("code", frzer.getCodice());
                JsonArray jRequests = new JsonArray();
                
                // Rows keep the list order. With sendImage false only md5 and label are sent, so
                // the service must already hold the image for that md5.
                for (TrainingImage trainingImage : trainingImages) {
                    JsonObject jRequestRow = new JsonObject();
                    if (sendImage) {
                        JsonObject jImage = new JsonObject();
                        // Each file is read whole into memory before encoding, so the body grows
                        // with the total size of all images.
                        byte[] fileContent = FileUtils.readFileToByteArray(new File(trainingImage.getImageFileName()));
                        String encodedString = Base64.getEncoder().encodeToString(fileContent);
                        jImage.addProperty("content", encodedString);
                        jRequestRow.add("image", jImage);
                    }
                    jRequestRow.addProperty("md5", trainingImage.getMd5());
                    jRequestRow.addProperty("label", trainingImage.getLabel());
                    jRequests.add(jRequestRow);
                }
                jBody.add("requests", jRequests);
                if (debug) {
                    System.out.println(DBAdapter.gsonToString(jBody));
                }
                StringEntity postingString = new StringEntity(new Gson().toJson(jBody));
                request.setEntity(postingString);
                HttpResponse resp = client.execute(request);
                String content = EntityUtils.toString(resp.getEntity());
                int statusCode = resp.getStatusLine().getStatusCode();
                if (debug) {
                    System.out.println("Status Code: " + statusCode);
                    System.out.println("\ncontent = " + content);
                }
                if (statusCode >= HttpStatus.SC_BAD_REQUEST) {   // 400
                    resER.setOk(false);
                    JsonObject jo = JsonParser.parseString(content).getAsJsonObject();
                    resER.setMsg(DBAdapter.gsonToString(jo));
                    // Results from this method, trainingRun and the label calls are org.json
                    // JSONObject instances, while detection, recognition, stop, reset and sync
                    // store Gson JsonObject; callers that read the result must expect the type for
                    // the call they made.
                    resER.setResult(new JSONObject(content));
                } else {
                    JsonObject jo = JsonParser.parseString(content).getAsJsonObject();

                    if (jo.get("success").getAsBoolean()) {
                        resER.setMsg(jo.get("msg").getAsString());
                        resER.setOk(true);
                        resER.setResult(new JSONObject(content));
                    } else {
                        resER.setMsg("Error: " + jo.get("msg").getAsString());
                        resER.setOk(false);
                        resER.setResult(new JSONObject(content));
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            resER.setOk(false);
            resER.setMsg(e.getMessage());
        }
        return resER;
    }

    /**
     * Issues a GET with no body and no recognizer lookup; the reply's success and msg are mapped
     * in the same way as for the POST commands.
     */
    public FaceRecognitionApiResult __syncFaceDetectionMethods() {
        FaceRecognitionApiResult resER = new FaceRecognitionApiResult();
        try {
            if (debug) {
                System.out.println("FaceRecognitionApi -->  _syncFaceDetectionMethods");
            }
            CloseableHttpClient client = HttpClients.createDefault();
            HttpGet request = new HttpGet(getApiEndpoint()+URI_CMD_SYNC_FACE_DETECTION_METHODS);
            if (debug ) {
            }
            request.setHeader(HttpHeaders.AUTHORIZATION, getBase64BasicCredential());
            request.setHeader(HttpHeaders.ACCEPT, "application/json");
            request.setHeader(HttpHeaders.CONTENT_TYPE, "application/json");
            request.setHeader(HttpHeaders.CONTENT_LANGUAGE, "it-IT");
                        
            HttpResponse resp = client.execute(request);
            String content = EntityUtils.toString(resp.getEntity());
            int statusCode = resp.getStatusLine().getStatusCode();
            if (debug) {
                System.out.println("Status Code: " + statusCode);
                System.out.println("\ncontent = " + content);
            }
            if (statusCode >= HttpStatus.SC_BAD_REQUEST) {   // 400
                resER.setOk(false);
                JsonObject jo = JsonParser.parseString(content).getAsJsonObject();
                resER.setMsg(DBAdapter.gsonToString(jo));
                resER.setResult(jo);
            } else {
                JsonObject jo = JsonParser.parseString(content).getAsJsonObject();

                if (jo.get("success").getAsBoolean()) {
                    resER.setMsg(jo.get("msg").getAsString());
                    resER.setOk(true);
                    resER.setResult(jo);
                } else {
                    resER.setMsg("Error: " + jo.get("msg").getAsString());
                    resER.setOk(false);
                    resER.setResult(jo);
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            resER.setOk(false);
            resER.setMsg(e.getMessage());
        }
        return resER;
    }

    /**
     * Starts training for one recognizer, sending its code and a recognizerType of 0; an unknown
     * id returns an error before anything is sent.
     */
    public FaceRecognitionApiResult __trainingRun(long l_id_faceRecognizer) {
        FaceRecognitionApiResult resER = new FaceRecognitionApiResult();
        try {
            if (debug) {
                System.out.println("FaceRecognitionApi -->  trainingRun");
            }
            CloseableHttpClient client = HttpClients.createDefault();
            HttpPost request = new HttpPost(getApiEndpoint()+URI_CMD_TRAINING_RUN);
            request.setHeader(HttpHeaders.AUTHORIZATION, getBase64BasicCredential());
            request.setHeader(HttpHeaders.ACCEPT, "application/json");
            request.setHeader(HttpHeaders.CONTENT_TYPE, "application/json");
            request.setHeader(HttpHeaders.CONTENT_LANGUAGE, "it-IT");
            
            FaceRecognizer frzer = new FaceRecognizer(getApFull());
            frzer.findByPrimaryKey(l_id_faceRecognizer);
            
            if (frzer.getId_faceRecognizer() == 0 ) {
                resER.setMsg("Error: codice Face recognizer non trovato.");
                resER.setOk(false);
            } else {
               // add request parameters or form parameters
                JsonObject jBody = new JsonObject();
                jBody.addProperty("code", frzer.getCodice());
                jBody.addProperty("recognizerType", 0);
                if (debug) {
                    System.out.println(DBAdapter.gsonToString(jBody));
                }
                StringEntity postingString = new StringEntity(new Gson().toJson(jBody));
                request.setEntity(postingString);
                HttpResponse resp = client.execute(request);
                String content = EntityUtils.toString(resp.getEntity());
                int statusCode = resp.getStatusLine().getStatusCode();
                if (debug) {
                    System.out.println("Status Code: " + statusCode);
                    System.out.println("\ncontent = " + content);
                }
                if (statusCode >= HttpStatus.SC_BAD_REQUEST) {   // 400
                    resER.setOk(false);
                    JsonObject jo = JsonParser.parseString(content).getAsJsonObject();
                    resER.setMsg(DBAdapter.gsonToString(jo));
                    resER.setResult(new JSONObject(content));
                } else {
                    JsonObject jo = JsonParser.parseString(content).getAsJsonObject();

                    if (jo.get("success").getAsBoolean()) {
                        resER.setMsg(jo.get("msg").getAsString());
                        resER.setOk(true);
                        resER.setResult(new JSONObject(content));
                    } else {
                        resER.setMsg("Error: " + jo.get("msg").getAsString());
                        resER.setOk(false);
                        resER.setResult(new JSONObject(content));
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            resER.setOk(false);
            resER.setMsg(e.getMessage());
        }
        return resER;
    }

    /**
     * Checks a label alone: md5 is empty and both flags are false. A label of 0 is rejected before
     * any request because md5 is empty too.
     */
    public FaceRecognitionApiResult __checkLabel(long l_label, String l_code) {
        return __checkAddLabel(l_label, "", false, false, null, l_code );
    }
    
    /**
     * Sends a new label for an md5, with both flags false and the given recognizer code.
     */
    public FaceRecognitionApiResult __updateLabel(long l_Newlabel, String l_md5, String l_code) {
        return __checkAddLabel(l_Newlabel, l_md5, false, false, null, l_code);
    }
    
    /**
     * Same request with reqImage true and a null code.
     */
    public FaceRecognitionApiResult __reqImage(long l_label, String l_md5) {
        return __checkAddLabel(l_label, l_md5, true, false, null, null );
    }

    /**
     * Adds a label for an image: label 0, the md5, addLabel true and the file content read from
     * imgFile. The md5 must be non-empty or the label-0 guard rejects the call.
     */
    public FaceRecognitionApiResult __addLabel(String l_md5, String imgFile, String l_code) {
        return __checkAddLabel(0L, l_md5, false, true, imgFile, l_code);
    }
    
    /**
     * Shared body for the four label calls above, all posted to checkLabel. Every call sends
     * label, md5, reqImage, addLabel and code; only addLabel adds the Base64 image. Example:
     * __checkLabel(0, code) stops at the guard with "Error: label=0." and no request, while
     * __addLabel(md5, file, code) passes because md5 is set.
     */
    private FaceRecognitionApiResult __checkAddLabel(long l_label, String l_md5, boolean reqImage, boolean addlabel, String imgFile, String l_code) {
        
        FaceRecognitionApiResult resER = new FaceRecognitionApiResult();
        try {
            if (debug) {
                System.out.println("FaceRecognitionApi -->  _checkLabel");
            }
            CloseableHttpClient client = HttpClients.createDefault();
            HttpPost request = new HttpPost(getApiEndpoint()+URI_CMD_CHECK_LABEL);
            request.setHeader(HttpHeaders.AUTHORIZATION, getBase64BasicCredential());
            request.setHeader(HttpHeaders.ACCEPT, "application/json");
            request.setHeader(HttpHeaders.CONTENT_TYPE, "application/json");
            request.setHeader(HttpHeaders.CONTENT_LANGUAGE, "it-IT");
            // The guard applies only when both label and md5 are missing; a label of 0 with an md5
            // is sent.
            if (l_label == 0 && l_md5.isEmpty() ) {
                resER.setMsg("Error: label=0.");
                resER.setOk(false);
            } else {
                // add request parameters or form parameters
                JsonObject jBody = new JsonObject();
                jBody.addProperty("label", l_label);
                jBody.addProperty("md5", l_md5);
                jBody.addProperty("reqImage", reqImage);
                jBody.addProperty("addLabel", addlabel);
                jBody.addProperty("code", l_code);

                if (addlabel) {
                    JsonObject jImage = new JsonObject();
                    byte[] fileContent = FileUtils.readFileToByteArray(new File(imgFile));
                    String encodedString = Base64.getEncoder().encodeToString(fileContent);
                    jImage.addProperty("content", encodedString);
                    jBody.add("image", jImage);
                }
                
                if (debug) {
                    System.out.println(DBAdapter.gsonToString(jBody));
                }
                StringEntity postingString = new StringEntity(new Gson().toJson(jBody), StandardCharsets.UTF_8);
                request.setEntity(postingString);
                HttpResponse resp = client.execute(request);
                String content = EntityUtils.toString(resp.getEntity());
                int statusCode = resp.getStatusLine().getStatusCode();
                if (debug) {
                    System.out.println("Status Code: " + statusCode);
                    System.out.println("\ncontent = " + content);
                }
                // The reply is parsed before the status check, so an error body that is not JSON
                // ends in the catch block rather than in the error branch.
                JsonObject jo = JsonParser.parseString(content).getAsJsonObject();
                if (statusCode >= HttpStatus.SC_BAD_REQUEST) {   // 400
                    resER.setOk(false);
                    resER.setMsg(DBAdapter.gsonToString(jo));
                    resER.setResult(new JSONObject(content));
                } else {
                    if (jo.get("success").getAsBoolean()) {
                        // Success messages carry the "Faces found: " prefix here too, so callers
                        // cannot tell the commands apart by that prefix.
                        resER.setMsg("Faces found: " + jo.get("msg").getAsString());
                        resER.setOk(true);
                        resER.setResult(new JSONObject(content));
                    } else {
                        resER.setMsg("Error: " + jo.get("msg").getAsString());
                        resER.setOk(false);
                        resER.setResult(new JSONObject(content));
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            resER.setOk(false);
            resER.setMsg(e.getMessage());
        }
        return resER;
    }

    /**
     * Asks the recognition service to reset training for one recognizer, sending only its code; an
     * unknown id gives an error result without a request.
     */
    public FaceRecognitionApiResult __resetTraining(long l_id_faceRecognizer) {

        FaceRecognitionApiResult resER = new FaceRecognitionApiResult();
        try {
            if (debug) {
                System.out.println("FaceRecognitionApi -->  resetSession");
            }
            CloseableHttpClient client = HttpClients.createDefault();
            HttpPost request = new HttpPost(getApiEndpoint()+URI_CMD_RESET_TRAINING);
            request.setHeader(HttpHeaders.AUTHORIZATION, getBase64BasicCredential());
            request.setHeader(HttpHeaders.ACCEPT, "application/json");
            request.setHeader(HttpHeaders.CONTENT_TYPE, "application/json");
            request.setHeader(HttpHeaders.CONTENT_LANGUAGE, "it-IT");
            FaceRecognizer frzer = new FaceRecognizer(getApFull());
            frzer.findByPrimaryKey(l_id_faceRecognizer);
            if (frzer.getId_faceRecognizer() == 0 ) {
                resER.setMsg("Error: codice Face recognizer non trovato.");
                resER.setOk(false);
            } else {
                // add request parameters or form parameters
                JsonObject jBody = new JsonObject();
                jBody.addProperty("code", frzer.getCodice());
                if (debug) {
                    System.out.println(DBAdapter.gsonToString(jBody));
                }
                StringEntity postingString = new StringEntity(new Gson().toJson(jBody));
                request.setEntity(postingString);
                HttpResponse resp = client.execute(request);
                String content = EntityUtils.toString(resp.getEntity());
                int statusCode = resp.getStatusLine().getStatusCode();
                if (debug) {
                    System.out.println("Status Code: " + statusCode);
                    System.out.println("\ncontent = " + content);
                }
                if (statusCode >= HttpStatus.SC_BAD_REQUEST) {   // 400
                    resER.setOk(false);
                    JsonObject jo = JsonParser.parseString(content).getAsJsonObject();
                    resER.setMsg(DBAdapter.gsonToString(jo));
                    resER.setResult(jo);
                } else {
                    JsonObject jo = JsonParser.parseString(content).getAsJsonObject();

                    if (jo.get("success").getAsBoolean()) {
                        resER.setMsg(jo.get("msg").getAsString());
                        resER.setOk(true);
                        resER.setResult(jo);
                    } else {
                        resER.setMsg("Error: " + jo.get("msg").getAsString());
                        resER.setOk(false);
                        resER.setResult(jo);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            resER.setOk(false);
            resER.setMsg(e.getMessage());
        }
        return resER;
    }

    /**
     * Scores one target image against query images described in a JSON file. The file holds
     * "target" with md5 and path, and a "query" array whose rows have md5 and type. With the cache
     * flag on, cached pairs become response rows marked "db": true and drop out of the query. Any
     * remaining queries go to the zoo service, which receives only the two file paths and writes
     * its own result. The final "responses" lists cached rows first, then zoo rows.
     */
    public FaceRecognitionApiResult __scoring(String jsonDataPath, String jsonResPath) {
        
        FaceRecognitionApiResult resER = new FaceRecognitionApiResult();
        boolean debug = false;
        boolean debug2 = false;
        // Read once per call, so the same setting governs both the cache lookup and the queueing
        // of new scores.
        boolean useCache = getApFull().getParm(P_FACE_SCORING_USE_FACE_SCORE_ZOO_CACHE).isTrue();
        
        DBAdapter.printDebug(debug || debug2, "1 FaceRecognitionApi -->  _scoring");
        
        // Shared processor that receives successful zoo replies for saving to the cache database;
        // it is obtained even when the cache is off, but then nothing is queued.
        SaveScoreProcessor ssProcessor = SaveScoreProcessor.getInstance(getApFull(), 10 );
        
        try {
            
            StringBuilder sbMsg = new StringBuilder();
            int totScoreDb = 0;
            
            JsonObject joRes = new JsonObject();
            String jsonString = FileUtils.readFileToString(new File(jsonDataPath), StandardCharsets.UTF_8);
            JsonObject jsonObject = JsonParser.parseString(jsonString).getAsJsonObject();
            JsonObject target = jsonObject.getAsJsonObject("target");
            // The deep copy lets the result's target drop "path" while the data object, which may
            // be rewritten to the file below, keeps it.
            JsonObject targetRes = target.deepCopy();
            targetRes.remove("path");
            joRes.add("target", targetRes);
            // Target md5 is one half of every cache lookup key; the other half is each query row's
            // md5.
            String targetMd5 = target.get("md5").getAsString();
            JsonArray jResponses = new JsonArray();
            JsonArray jResponseZoo = new JsonArray();
            JsonArray queryArray = jsonObject.getAsJsonArray("query");
            
            if (useCache) {
                // scores already cached are taken from the db and removed from the query
                FaceScoreZoo fsz = new FaceScoreZoo(getApFullCache());
                // Walks backwards so that remove(i) shifts only entries already visited. Example:
                // with three queries and cache hits at indexes 2 and 0, index 2 is removed first,
                // then 0, and index 1 is still checked in between; a forward walk would skip the
                // entry after each removal.
                for (int i= queryArray.size()-1; i>=0; i--) {
                    JsonObject queryItem = queryArray.get(i).getAsJsonObject();
                    String queryMd5 = queryItem.get("md5").getAsString();
                    // Loads the cache row for the target and query pair into fsz; an id above 0
                    // means a cached score exists.
                    fsz.findByMd512(targetMd5, queryMd5);
                    if (fsz.getId_faceScoreZoo() > 0) {
                        String queryType = queryItem.get("type").getAsString();
                        JsonObject jRow = new JsonObject();
                        jRow.addProperty("md5", queryMd5);
                        jRow.addProperty("score", fsz.getScore());
                        jRow.addProperty("type", queryType);
                        // Marks the row as coming from the cache database so callers can tell it
                        // from fresh zoo scores.
                        jRow.addProperty("db", true);
                        jResponses.add(jRow);
                        queryArray.remove(i);
                        totScoreDb++;
                    }
                }
                DBAdapter.printDebug(debug, "2.1 FaceRecognitionApi -->  _scoring removing query done .. tot db:" + totScoreDb);
            }
            
            // When every query was answered from the cache, no request is made and the responses
            // come only from the database.
            if (queryArray.size() > 0) {
                
                // The zoo service reads the query list from the file itself, so the file is
                // rewritten without the cached queries whenever at least one was removed. A
                // "debug" note is added to the data before the write.
                if (totScoreDb > 0) {
                    DBAdapter.printDebug(debug, "2.6 FaceRecognitionApi --> socrascrivo file dopo pulizia fa face_score");
                    jsonObject.addProperty("debug", "FaceRecognitionApiResult _scoring dopo pulizia da face_score");
                    FileWr fw = new FileWr(jsonDataPath, false);
                    fw.writeLine(DBAdapter.gsonToString(jsonObject));
                    fw.closeFile();
                }
            
                CloseableHttpClient client = HttpClients.createDefault();
                HttpPost request = new HttpPost(getApiEndpointZoo()+URI_CMD_SCORING);
                request.setHeader(HttpHeaders.AUTHORIZATION, getBase64BasicCredential());
                request.setHeader(HttpHeaders.ACCEPT, "application/json");
                request.setHeader(HttpHeaders.CONTENT_TYPE, "application/json");
                request.setHeader(HttpHeaders.CONTENT_LANGUAGE, "it-IT");

                // add request parameters or form parameters
                JsonObject jBody = new JsonObject();
                // Only the two paths travel in the body; the service has to reach the same files.
                jBody.addProperty("json_data_path", jsonDataPath);
                jBody.addProperty("json_res_path", jsonResPath);
                DBAdapter.printDebug(debug, "3 invio a api rest....");
                StringEntity postingString = new StringEntity(new Gson().toJson(jBody));
                request.setEntity(postingString);
                HttpResponse resp = client.execute(request);
                String content = EntityUtils.toString(resp.getEntity());
                int statusCode = resp.getStatusLine().getStatusCode();
                DBAdapter.printDebug(debug, "3.1 ritornato. statuscode: " + statusCode);
                // A failed zoo call adds its error text to the message and contributes no
                // responses.
                if (statusCode >= HttpStatus.SC_BAD_REQUEST) {   // 400
                    resER.setOk(false);
                    JsonObject jo = JsonParser.parseString(content).getAsJsonObject();
                    sbMsg.append(DBAdapter.gsonToString(jo)).append("\n");
                    DBAdapter.printDebug(debug, "4 FaceRecognitionApi --> _scoring salto fase 3 per statuscode 400.");
                } else {
                    JsonObject jo = JsonParser.parseString(content).getAsJsonObject();

                    // On success the zoo message is kept and the "responses" array is taken to
                    // merge with the cached rows.
                    if (jo.get("success").getAsBoolean()) {
                        sbMsg.append(jo.get("msg").getAsString()).append("\n");
                        resER.setOk(true);
                        
                        DBAdapter.printDebug(debug, "4.1 salvo saveScoreResponse: useCache: "+useCache);
                        
                        if (useCache) {
                            // The whole zoo reply is queued for saving to the cache, which lets
                            // later calls for the same pairs be answered from the database.
                            ssProcessor.aggiungiInCoda(getApFullCache(), jo);
                        }
                        
                        DBAdapter.printDebug(debug, "4.2 FaceRecognitionApi --> _scoring determino jResponseZoo.");
                        jResponseZoo = jo.getAsJsonArray("responses");
                        DBAdapter.printDebug(debug, "4.3 FaceRecognitionApi --> _scoring  jResponseZoo fatto: "+jResponseZoo.size());
                    } else {
                        sbMsg.append("Error: " + jo.get("msg").getAsString()).append("\n");
                        resER.setOk(false);
                        DBAdapter.printDebug(debug, "5 FaceRecognitionApi --> _scoring salto fase 3 per success false.");
                    }
                }
            }
            
            int totScoreZoo = 0;
            int jResponsesSize = jResponses.size();
            DBAdapter.printDebug(debug, "A.1 prima di unione response.. current response size: "+jResponsesSize);
            
            // Example: five queries with two cached and three scored by zoo give five responses
            // and the message ending "From DB:2 from zoo: 3".
            if (jResponseZoo.size() > 0) {
                totScoreZoo = jResponseZoo.size();
                DBAdapter.printDebug(debug, "6 A.2  FaceRecognitionApi -->  _scoring unisco response. jResponseZoo.len: "+totScoreZoo);
                jResponses.addAll(jResponseZoo);
                DBAdapter.printDebug(debug, "6 A.3  FaceRecognitionApi -->  jResponsesSize finale: "+jResponses.size());
            } 
            
            // The result is built with success true and ok true whenever no exception occurred, so
            // a zoo failure shows only in the message text and in the missing zoo responses.
            joRes.addProperty("success", true);
            joRes.addProperty("msg", "Scoring: "+sbMsg.toString()+"\n From DB:"+totScoreDb+" from zoo: "+totScoreZoo);
            
            joRes.add("responses", jResponses);
            resER.setOk(true);
            resER.setResult(joRes);
            DBAdapter.printDebug(debug, "7 FaceRecognitionApi -->  _scoring From DB:"+totScoreDb+" from zoo: "+totScoreZoo);
        } catch (Exception e) {
            DBAdapter.printDebug(e.getMessage());
            e.printStackTrace();
            resER.setOk(false);
            resER.setMsg( e.getMessage() );
            DBAdapter.printDebug(debug, "*********** ERRORE MALFORMED JSON: "+jsonDataPath);
            
        }
        return resER;
    }

    /**
     * Sends recognition requests for a recognizer code: one row per image with md5 and the
     * original file path and, when sendImage, the Base64 content. With the local flag set to true,
     * endpoint, body, status and reply are printed on every call.
     */
    public FaceRecognitionApiResult __recognize(String codeRecognizer, List<TrainingImage> trainingImages, boolean sendImage) {
        
        FaceRecognitionApiResult resER = new FaceRecognitionApiResult();
        boolean debug = true;
        
        try {
            if (debug) {
                System.out.println(DBAdapter.getNowTs()+" FaceRecognitionApi -->  recognize endpoint: "+getApiEndpoint()+URI_CMD_RECOGNIZE);
            }
            CloseableHttpClient client = HttpClients.createDefault();
            HttpPost request = new HttpPost(getApiEndpoint()+URI_CMD_RECOGNIZE);
            request.setHeader(HttpHeaders.AUTHORIZATION, getBase64BasicCredential());
            request.setHeader(HttpHeaders.ACCEPT, "application/json");
            request.setHeader(HttpHeaders.CONTENT_TYPE, "application/json");
            request.setHeader(HttpHeaders.CONTENT_LANGUAGE, "it-IT");

            // add request parameters or form parameters
            JsonObject jBody = new JsonObject();
            jBody.addProperty("code", codeRecognizer);
            JsonArray jRequests = new JsonArray();
            if (debug) {
                DBAdapter.printDebug( debug, " FaceRecognitionApi _recognize --> preparo json body:");
            }
            for (TrainingImage trainingImage : trainingImages) {
                JsonObject jRequestRow = new JsonObject();
                if (sendImage) {
                    JsonObject jImage = new JsonObject();
                    byte[] fileContent = FileUtils.readFileToByteArray(new File(trainingImage.getImageFileName()));
                    String encodedString = Base64.getEncoder().encodeToString(fileContent);
                    jImage.addProperty("content", encodedString);
                    jRequestRow.add("image", jImage);
                }
                jRequestRow.addProperty("md5", trainingImage.getMd5());
                // "originalPath" is sent even when the content is included, so the service
                // receives both.
                jRequestRow.addProperty("originalPath", trainingImage.getImageFileName() );
                jRequests.add(jRequestRow);
            }
            jBody.add("requests", jRequests);
            if (debug) {
                DBAdapter.printDebug( debug, " FaceRecognitionApi jbody:\n"+ DBAdapter.gsonToString(jBody));
            }
            StringEntity postingString = new StringEntity(new Gson().toJson(jBody));
            request.setEntity(postingString);
            HttpResponse resp = client.execute(request);
            String content = EntityUtils.toString(resp.getEntity());
            int statusCode = resp.getStatusLine().getStatusCode();
            if (debug) {
                System.out.println("Status Code: " + statusCode);
                DBAdapter.printDebug( debug, " FaceRecognitionApi -->  recognize \ncontent = " + content );
            }
            
            // An error status expects a JSON body and stores it as a Gson object, the same type
            // used for successful replies.
            if (statusCode >= HttpStatus.SC_BAD_REQUEST) {   // 400
                resER.setOk(false);
                JsonObject jo = JsonParser.parseString(content).getAsJsonObject();
                resER.setMsg(DBAdapter.gsonToString(jo));
                resER.setResult(jo);
            } else {
                JsonObject jo = JsonParser.parseString(content).getAsJsonObject();
                
                if (jo.get("success").getAsBoolean()) {
                    resER.setMsg(jo.get("msg").getAsString());
                    resER.setOk(true);
                    resER.setResult(jo);
                } else {
                    resER.setMsg("Error: " + jo.get("msg").getAsString());
                    resER.setOk(false);
                    resER.setResult(jo);
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
            resER.setOk(false);
            resER.setMsg(e.getMessage());
            
            // On an exception the result is still a JsonObject with success false and msg, so
            // callers can read it the same way as a service reply.
            JsonObject jo = new JsonObject();
            jo.addProperty("success", false);
            jo.addProperty("msg", e.getMessage());
            resER.setMsg("Error: " + jo.get("msg").getAsString());
            resER.setOk(false);
            resER.setResult(jo);
        }
        return resER;
    }

    /**
     * Face detection on the zoo service's detectFaces with a top-level "conf_threshold" and one
     * request row. The row holds the path or the Base64 content, always with md5.
     * __detectFacesYnetApache is reached from __detectFaces for method 20, which passes its
     * useOriginalPath as usePath. Reply handling matches __detectFaces: an error status returns
     * the raw body, and success requires "success" true.
     */
    private FaceRecognitionApiResult __detectFacesYnetApache(
            String l_imageFileName, 
            String l_md5, 
            double confDetectLevel, 
            boolean usePath) {
        
        boolean debug = true;
        if (debug) {
            DBAdapter.printDebug(debug, "1 ------------ FaceRecognitionApi  NO COOKIE-->  _detectFacesYnet");
        }
        
        FaceRecognitionApiResult resER = new FaceRecognitionApiResult();
        
        // Checked before any request, even when only the path is sent, so a missing local file
        // never reaches the service.
        File l_imageFileNameFile = new File(l_imageFileName);
        if (!l_imageFileNameFile.exists()) {
            resER.setOk(false);
            resER.setMsg("File "+l_imageFileName+" not found!");
            return resER;
        }
        DBAdapter.printDebug(debug, "2 FaceRecognitionApi -->  _detectFacesYnet filename: "+l_imageFileName+" md5 .:"+l_md5);
        try {
            // The client comes from HttpClientConfig rather than createDefault, so its settings
            // are defined there.
            CloseableHttpClient client = new HttpClientConfig().createHttpClient();
            HttpPost request = new HttpPost(getApiEndpointZoo()+URI_CMD_IMAGE_DETECT_FACES);
            DBAdapter.printDebug(debug, "_detectFacesYnet URI: " + getApiEndpointZoo()+URI_CMD_IMAGE_DETECT_FACES);
            // The User-Agent carries a time-derived suffix from
            // DBAdapter.getTimeNameForFileUpload, which makes individual calls identifiable in the
            // service's request logs.
            request.setHeader(HttpHeaders.USER_AGENT, "_detectFacesYnetApache_"+DBAdapter.getTimeNameForFileUpload() );
            request.setHeader(HttpHeaders.AUTHORIZATION, getBase64BasicCredential());
            request.setHeader(HttpHeaders.ACCEPT, "application/json");
            request.setHeader(HttpHeaders.CONTENT_TYPE, "application/json");
            request.setHeader(HttpHeaders.CONTENT_LANGUAGE, "it-IT");
            JsonObject jBody = new JsonObject();

            // Confidence threshold for the zoo detector, sent for the whole request rather than
            // per image.
            jBody.addProperty("conf_threshold", confDetectLevel);

            JsonArray jRequest = new JsonArray();
            JsonObject jRequestRow = new JsonObject();
            JsonObject jImage = new JsonObject();
            // With usePath the row carries "path" and no "image" member at all, unlike
            // __detectFaces, which always adds an image object.
            if (usePath) {
                jRequestRow.addProperty("path", l_imageFileName);
            } else {
                byte[] fileContent = FileUtils.readFileToByteArray(l_imageFileNameFile);
                String encodedString = Base64.getEncoder().encodeToString(fileContent);
                jImage.addProperty("content", encodedString);
                jRequestRow.add("image", jImage);
            }
            jRequestRow.addProperty("md5", l_md5);
            
            jRequest.add(jRequestRow);
            jBody.add("requests", jRequest);
            DBAdapter.printDebug(debug, "3 FaceRecognitionApi -->  _detectFacesYnet filename: "+l_imageFileName+" md5 .:"+l_md5+" jbody:\n"+ DBAdapter.gsonToString(jBody));
            StringEntity postingString = new StringEntity(new Gson().toJson(jBody));
            request.setEntity(postingString);
            HttpResponse resp = client.execute(request);
            // The Set-Cookie scan only feeds the trace line; when several headers contain
            // JSESSIONID, the last one is printed.
            if (debug) {
                String sessionid = "";
                Header[] headers = resp.getHeaders("Set-Cookie");
                for (Header header : headers) {
                    if (header.getValue().contains("JSESSIONID")) {
                        sessionid = header.getValue();
                    }
                }
                DBAdapter.printDebug(debug, "3.1 FaceRecognitionApi -->  _detectFacesYnet filename: "+l_imageFileName+" md5 .:"+l_md5+" sessionid: "+sessionid);
            }
            String content = EntityUtils.toString(resp.getEntity());
            int statusCode = resp.getStatusLine().getStatusCode();
            DBAdapter.printDebug(debug, "4 FaceRecognitionApi -->  _detectFacesYnet filename: "+l_imageFileName+" md5 .:"+l_md5+" response:");
            DBAdapter.printDebug(debug, "4"+"Status Code: " + statusCode+" md5 .:"+l_md5);
            DBAdapter.printDebug(debug, "4"+"content = " + content+" md5 .:"+l_md5);
            // An error status keeps the raw body as a String result; other replies go through
            // tryParseJsonObject and need "success" true.
            if (statusCode >= HttpStatus.SC_BAD_REQUEST) {   // 400
                resER.setOk(false);
                resER.setMsg(content);
                resER.setResult(content);
                DBAdapter.printDebug(debug, "5 status >400 content = " + content+" md5 .:"+l_md5 );
            } else {
                JsonObject jo = DBAdapter.tryParseJsonObject(content);
                if (jo != null && jo.has("success") && jo.get("success").getAsBoolean()) {
                    resER.setMsg("Faces found: "+jo.get("msg").getAsString());
                    resER.setOk(true);
                    resER.setResult(jo);
                    DBAdapter.printDebug(debug, "6 face found content = " + content+" md5 .:"+l_md5 );
                } else {
                    resER.setMsg("Error: "+jo.get("msg").getAsString());
                    resER.setOk(false);
                    resER.setResult(jo);
                    DBAdapter.printDebug(debug, "7 Error"+jo.get("msg").getAsString()+" md5 .:"+l_md5 );
                }
            }
        } catch (Exception e) {
            DBAdapter.printDebug( debug, e.getMessage());
            e.printStackTrace();
            resER.setOk(false);
            resER.setMsg(e.getMessage());
        }
        return resER;
        
    }
    
    
    /**
     * Asks the selfie service to score one image for a competition id (l_codGara sent as
     * "id_gara"), with a flag for sending notifications. The body always has id_gara,
     * sendNotifiche and md5, plus the Base64 image when sendImage. Like the detection calls, the
     * local file must exist even when its content is not sent.
     */
    public FaceRecognitionApiResult __scoringSelfie(
            long l_codGara, 
            String l_imageFileName, 
            String l_md5, 
            boolean sendImage, 
            boolean sendNotifiche) {
        
        boolean debug = false;
        DBAdapter.printDebug(debug, "1 ------------ FaceRecognitionApi  NO COOKIE-->  _scoringSelfie\ncodGara:"+l_codGara+"\nl_imageFileName: "+l_imageFileName+"\nl_md5"+l_md5);
        
        FaceRecognitionApiResult resER = new FaceRecognitionApiResult();
        
        File l_imageFileNameFile = new File(l_imageFileName);
        if (!l_imageFileNameFile.exists()) {
            DBAdapter.printDebug(debug, "1.1 ------------ FaceRecognitionApi  NO COOKIE-->  _scoringSelfie NIENTE FILE");
            resER.setOk(false);
            resER.setMsg("File "+l_imageFileName+" not found!");
            return resER;
        }
        DBAdapter.printDebug(debug, "2 FaceRecognitionApi -->  _scoringSelfie filename: "+l_imageFileName+" md5 .:"+l_md5);
        try {
            CloseableHttpClient client = new HttpClientConfig().createHttpClient();
            HttpPost request = new HttpPost(getApiEndpointScoringSelfie()+URI_CMD_SELFIE_SCORING);
            DBAdapter.printDebug(debug, "_scoringSelfie URI: " + getApiEndpointScoringSelfie()+URI_CMD_SELFIE_SCORING);
            request.setHeader(HttpHeaders.USER_AGENT, "_scoringSelfie_"+DBAdapter.getTimeNameForFileUpload() );
            request.setHeader(HttpHeaders.AUTHORIZATION, getBase64BasicCredential());
            request.setHeader(HttpHeaders.ACCEPT, "application/json");
            request.setHeader(HttpHeaders.CONTENT_TYPE, "application/json");
            request.setHeader(HttpHeaders.CONTENT_LANGUAGE, "it-IT");

            
            JsonObject jBody = new JsonObject();
            jBody.addProperty("id_gara", l_codGara);
            jBody.addProperty("sendNotifiche", sendNotifiche);
            JsonObject jImage;
            // With usePath false the body never carries "originalPath"; the image is included only
            // when sendImage is true, otherwise the service receives only the md5.
            boolean usePath = false;
            if (usePath) {
                jBody.addProperty("originalPath", l_imageFileName);
            } else {
                if (sendImage) {
                    byte[] fileContent = FileUtils.readFileToByteArray(l_imageFileNameFile);
                    String encodedString = Base64.getEncoder().encodeToString(fileContent);
                    jImage = new JsonObject();
                    jImage.addProperty("content", encodedString);
                    jBody.add("image", jImage);
                }
            }    
            jBody.addProperty("md5", l_md5);
            DBAdapter.printDebug(debug, "3 FaceRecognitionApi -->  _scoringSelfie filename: "+l_imageFileName+" md5 .:"+l_md5+" jbody:\n"+ DBAdapter.gsonToString(jBody));
            StringEntity postingString = new StringEntity(new Gson().toJson(jBody));
            request.setEntity(postingString);
            HttpResponse resp = client.execute(request);
            if (debug) {
                String sessionid = "";
                Header[] headers = resp.getHeaders("Set-Cookie");
                for (Header header : headers) {
                    if (header.getValue().contains("JSESSIONID")) {
                        sessionid = header.getValue();
                    }
                }
                DBAdapter.printDebug(debug, "3.1 FaceRecognitionApi -->  _scoringSelfie filename: "+l_imageFileName+" md5 .:"+l_md5+" sessionid: "+sessionid);
            }
            String content = EntityUtils.toString(resp.getEntity());
            int statusCode = resp.getStatusLine().getStatusCode();
            DBAdapter.printDebug("4 FaceRecognitionApi -->  _scoringSelfie filename: "+l_imageFileName+" md5 .:"+l_md5+" response:");
            DBAdapter.printDebug(debug, "4"+"Status Code: " + statusCode+" md5 .:"+l_md5);
            DBAdapter.printDebug(debug, "4"+"content =\n" + content+"\nmd5 .:"+l_md5 ); 
            // An error status stores the raw body as a String result, so callers see the service's
            // text unchanged.
            if (statusCode >= HttpStatus.SC_BAD_REQUEST) {   // 400
                resER.setOk(false);
                resER.setMsg(content);
                resER.setResult(content);
            } else {
                // Parsed directly with JsonParser, so a non-JSON success body ends in the catch
                // block instead of the error branch.
                JsonObject jo = JsonParser.parseString(content).getAsJsonObject();
                DBAdapter.printDebug(debug, "5 --> content:\n"+content+"\n---------"); 
                if (jo.has("success") && jo.get("success").getAsBoolean()) {
                    resER.setMsg("Faces found: "+jo.get("msg").getAsString());
                    resER.setOk(true);
                    resER.setResult(jo);
                } else {
                    // For a failed reply the whole body, not just "msg", follows the "Error: "
                    // prefix.
                    resER.setMsg("Error: " + content);
                    resER.setOk(false);
                    resER.setResult(jo);
                }
            }
        } catch (Exception e) {
            // Exceptions are printed regardless of the debug flag, together with the URL that was
            // called.
            DBAdapter.printDebug(true, "5 "+e.getMessage());
            DBAdapter.printDebug(true, "5 "+"chiamata con errore: "+getApiEndpointScoringSelfie()+URI_CMD_SELFIE_SCORING);
            e.printStackTrace();
            resER.setOk(false);
            resER.setMsg(e.getMessage());
            DBAdapter.printDebug(debug, "5 fine errore: isOk: "+resER.isOk());
        }
        
        return resER;
    }
    
    
    /**
     * OkHttp variant of the zoo face detection. It builds the same body as
     * __detectFacesYnetApache, but takes usePath from the FACE_DETECTION_USE_PATH parameter
     * instead of an argument, and posts with an OkHttp client. Reply handling matches the other
     * detection calls.
     */
    private FaceRecognitionApiResult __detectFacesYnet(
            String l_imageFileName, 
            String l_md5, 
            double confDetectLevel) {
        boolean debug = false;

        DBAdapter.printDebug(debug, "1 ------------ FaceRecognitionApi  NO COOKIE OKHTTP-->  _detectFacesYnet");
        
        FaceRecognitionApiResult resER = new FaceRecognitionApiResult();
        
        File l_imageFileNameFile = new File(l_imageFileName);
        if (!l_imageFileNameFile.exists()) {
            resER.setOk(false);
            resER.setMsg("File "+l_imageFileName+" not found!");
            return resER;
        }
        DBAdapter.printDebug(debug, "2 FaceRecognitionApi -->  _detectFacesYnet filename: "+l_imageFileName+" md5 .:"+l_md5);
        try {
            // no pooled connections and an empty cookie: no session is kept between calls
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectionPool(new ConnectionPool(0, 1L, TimeUnit.NANOSECONDS))
                    .followSslRedirects(false)
                    .build();

            DBAdapter.printDebug(debug, "_detectFacesYnet URI: " + getApiEndpointZoo()+URI_CMD_IMAGE_DETECT_FACES);
            JsonObject jBody = new JsonObject();

            jBody.addProperty("conf_threshold", confDetectLevel);

            JsonArray jRequest = new JsonArray();
            JsonObject jRequestRow = new JsonObject();
            JsonObject jImage = new JsonObject();
            // Decided by a stored parameter, so the same call sends either the path or the file
            // content depending on configuration.
            boolean usePath = getApFull().getParm("FACE_DETECTION_USE_PATH").isTrue();
            if (usePath) {
                jRequestRow.addProperty("path", l_imageFileName);
            } else {
                byte[] fileContent = FileUtils.readFileToByteArray(l_imageFileNameFile);
                String encodedString = Base64.getEncoder().encodeToString(fileContent);
                jImage.addProperty("content", encodedString);
                jRequestRow.add("image", jImage);
            }
            jRequestRow.addProperty("md5", l_md5);
            
            jRequest.add(jRequestRow);
            jBody.add("requests", jRequest);
            DBAdapter.printDebug(debug, "3 FaceRecognitionApi -->  _detectFacesYnet filename: "+l_imageFileName+" md5 .:"+l_md5+" jbody:\n"+ DBAdapter.gsonToString(jBody));
            
            // The body is tagged application/json here, and the same header is also added
            // explicitly to the request.
            RequestBody body = RequestBody.create(new Gson().toJson(jBody), MediaType.parse("application/json"));
            Request request = new Request.Builder()
                    .url(getApiEndpointZoo()+URI_CMD_IMAGE_DETECT_FACES)
                    .addHeader(HttpHeaders.AUTHORIZATION, getBase64BasicCredential())
                    .addHeader(HttpHeaders.ACCEPT, "application/json")
                    .addHeader(HttpHeaders.CONTENT_TYPE, "application/json")
                    .addHeader(HttpHeaders.CONTENT_LANGUAGE, "it-IT")
                    .addHeader("Cookie", "")
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            
            // The whole reply body is read into a string before the status is checked, so error
            // bodies are kept as text for the result.
            String content = response.body().string();
            int statusCode = response.code();
            
            DBAdapter.printDebug(debug, "4 FaceRecognitionApi -->  _detectFacesYnet filename: "+l_imageFileName+" md5 .:"+l_md5+" response:");
            DBAdapter.printDebug(debug, "4"+"Status Code: " + statusCode+" md5 .:"+l_md5);
            DBAdapter.printDebug(debug, "\n4"+"content = " + content+" md5 .:"+l_md5);
            
            // Same handling as the other detection calls: an error status keeps the raw text, and
            // otherwise "success" true is required.
            if (statusCode >= HttpStatus.SC_BAD_REQUEST) {   // 400
                resER.setOk(false);
                resER.setMsg(content);
                resER.setResult(content);
            } else {
                JsonObject jo = DBAdapter.tryParseJsonObject(content);
                if (jo != null && jo.has("success") && jo.get("success").getAsBoolean()) {
                    resER.setMsg("Faces found: "+jo.get("msg").getAsString());
                    resER.setOk(true);
                    resER.setResult(jo);
                } else {
                    resER.setMsg("Error: "+jo.get("msg").getAsString());
                    resER.setOk(false);
                    resER.setResult(jo);
                }
            }
        } catch (Exception e) {
            DBAdapter.printDebug( debug, e.getMessage());
            e.printStackTrace();
            resER.setOk(false);
            resER.setMsg(e.getMessage());
        }
        return resER;
        
    }
    
    /**
     * Crops a face box, widened by a margin, out of fileSrc and writes it to fileFace as a
     * faceSizeRecognizer-square JPEG. When the face fills too much of the image, the source is
     * copied as it is. An existing target is kept unless overwrite is true. The returned ResParm
     * is the one created at the start, with nothing set on it here.
     */
    public static final ResParm createFace(String fileSrc,
                                    String fileFace,
                                    long faceTopVx, 
                                    long faceTopVy, 
                                    long faceBottomVx, 
                                    long faceBottomVy, 
                                    int faceSizeRecognizer, 
                                    int margin,
                                    boolean overwrite) {
        
        boolean debug = false;
        ResParm rp = new ResParm();
        if (debug) {
            DBAdapter.printDebug( false, "faceRecognitionApi.createFace ... "+fileSrc+" ---> "+fileFace);
        }
        int faceTopLeftX = 0;
        int faceTopLeftY = 0;
        int faceBottomRightX = 0;
        int faceBottomRightY = 0;
        int faceWidth = 0;
        int faceHeight = 0;
        
        
        try {
            
            BufferedImage sourceImage;
            int sourceWidth;
            int sourceHeight;

            // A negative margin becomes 10 pixels; 0 is kept and crops the exact box.
            if (margin < 0) {
                margin = 10;
            }
            File faceImgFile = new File(fileFace);

            String faceRicognitionSourceImg = fileSrc;
            
            // The image work runs only when there is no target yet or overwrite is requested;
            // otherwise the method returns without reading the source.
            if (!faceImgFile.exists() || overwrite) {
                
                if (faceImgFile.exists()) {
                    // Removes the old target first, so a failure later in the method leaves no
                    // stale face file behind.
                    faceImgFile.delete();
                }
            
                // The source is decoded fully into memory; an unreadable or unsupported file makes
                // ImageIO.read return null, and the next line then throws into the catch block.
                sourceImage = ImageIO.read(new File(faceRicognitionSourceImg));
                sourceWidth = sourceImage.getWidth();
                sourceHeight = sourceImage.getHeight();

                
                // Top-left corner is moved out by the margin and clamped at 0; the bottom-right
                // corner is moved out too, and width and height are capped against the image
                // below.
                faceTopLeftX = (int) faceTopVx - margin;
                if (faceTopLeftX < 0) {
                    faceTopLeftX = 0;
                }
                faceTopLeftY = (int) faceTopVy - margin;
                if (faceTopLeftY < 0) {
                    faceTopLeftY = 0;
                }
                faceBottomRightX = (int) faceBottomVx + margin;
                faceBottomRightY = (int) faceBottomVy + margin;

                // Example: a 1000x800 source with box (300,200)-(500,450) and margin 10 gives
                // corners (290,190) and (510,460), so the face is 220 wide and 270 high, well
                // inside the image.
                faceWidth = faceBottomRightX - faceTopLeftX;
                faceHeight = faceBottomRightY - faceTopLeftY;

                // keep the crop inside the source image
                if (faceTopLeftX + faceWidth > sourceWidth) {
                    faceWidth = sourceWidth - faceTopLeftX;
                }
                if (faceTopLeftY + faceHeight > sourceHeight) {
                    faceHeight = sourceHeight - faceTopLeftY;
                }

                // Percentage by which each source side exceeds the face side, (source / face - 1)
                // * 100. In the example, width gives 1000/220 - 1 = 3.5455, so 354.55, and height
                // gives 800/270 - 1 = 1.963, so 196.3.
                DoubleOperator percW = new DoubleOperator(sourceWidth, 4);
                percW.divide(faceWidth);  //  1.43
                percW.subtract(1);        //  0.43
                percW.multiply(100);      //  43%

                DoubleOperator percH = new DoubleOperator(sourceHeight, 4);
                percH.divide(faceHeight);  //  1.43
                percH.subtract(1);        //  0.43
                percH.multiply(100);      //  43%

                // Threshold in percent: the crop is used only when both sides of the source are at
                // least 26% larger than the face, otherwise the whole source is copied.
                double heightNotEqualWeight = 26;

                // The target's directory is created when missing, before either the JPEG write or
                // the copy.
                File targetDir = new File( DBAdapter.getPathFromFileName(fileFace));
                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                }

                // Example of the copy branch: a 300x300 source whose widened box is 280 wide gives
                // 300/280 - 1 = 0.0714, so 7.14%, which is below 26, and the source is copied
                // unchanged.
                if (!(percW.getResult()   < heightNotEqualWeight ) && 
                    !(percH.getResult() < heightNotEqualWeight)) {
                    BufferedImage faceImage = sourceImage.getSubimage(faceTopLeftX, faceTopLeftY, faceWidth, faceHeight);
                    // Scaling is skipped when the width already equals the target size, even if
                    // the height differs; otherwise both sides are forced to faceSizeRecognizer,
                    // so a non-square crop is stretched into a square.
                    if (faceWidth != faceSizeRecognizer) {
                            Image resultImage = faceImage.getScaledInstance(faceSizeRecognizer,
                                    faceSizeRecognizer, Image.SCALE_AREA_AVERAGING);
                            // The scaled image is redrawn as RGB without alpha, which the JPEG
                            // writer accepts.
                            BufferedImage biRescaled = ScaleImage.toBufferedImage(resultImage, BufferedImage.TYPE_INT_RGB);
                            ImageIO.write(biRescaled, "jpg", faceImgFile);
                    } else {
                        // foto piccola senza nulla da fare --> copio e basta
                        ImageIO.write(faceImage, "jpg", faceImgFile);
                    }
                } else {
                    // the face fills most of the image: copy the source as it is
                    DBAdapter.copyFile(faceRicognitionSourceImg, fileFace);
                }
            }
        } catch (Exception e) {
            // Errors are printed with the computed box; the target may then be missing, since an
            // old one was already deleted when overwrite was set.
            e.printStackTrace();
            System.out.println("createFaceImage: "+faceTopLeftX+" "+faceTopLeftY+" "+faceWidth+" "+faceHeight);
        }
        return rp;
    }
    
}
