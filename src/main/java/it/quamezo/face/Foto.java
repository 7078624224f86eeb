/*
 * Represents one photo or video row of the FOTO table for an event, built on DBAdapter's record
 * loading and saving. Finder methods build SQL from a FotoCR criteria object and page through
 * photos, often joined with FOTO_FACE, FACE_SCORE, FACE_RECOG or PUNTO_FOTO.
 * loadFacesByFaceRecognition sends a photo to FaceRecognitionApi, and
 * loadFacesByFaceRecognitionJson turns the reply into FotoFace rows with pettorali matched to
 * faces by position. Related objects (Evento, PuntoFoto, FotoFace, FaceDetectionMethod) are loaded
 * lazily by id and dropped whenever their id setter runs. Background threads for training,
 * recognizing and selfie scoring are each gated by a static boolean flag, so only one of each kind
 * is started at a time.
 */
package it.quamezo.face;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.quamezo.common.StatusMsg;
import it.quamezo.db.ApplParm;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.db.WcString;
import it.quamezo.dm.FaceDetectionMethod;
import it.quamezo.face.api.FaceRecognitionApi;
import it.quamezo.face.api.FaceRecognitionApiResult;
import it.quamezo.face.pc.SaveScoreProcessor;
import it.quamezo.util.FileWr;
import it.quamezo.util.ImageConverter;
import it.quamezo.util.ScaleImage;
import it.quamezo.util.StringTokenizer;
import it.quamezo.util.Timer;
import it.quamezo.util.Vectumerator;
import it.quamezo.videoj.ManageVideoJ;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * classe Foto
 */
public class Foto extends DBAdapter implements Serializable, FotoI {

  /**
   * DetectionMethods
   */
  public static final long FACE_DETECT_METHOD_H_DEFAULT = 0;
  public static final long FACE_DETECT_METHOD_H_ALT = 1;
  public static final long FACE_DETECT_METHOD_H_ALT2 = 2;
  public static final long FACE_DETECT_METHOD_H_ALT_TREE = 3;
  public static final long FACE_DETECT_METHOD_L_DEFAULT = 4;
  public static final long FACE_DETECT_METHOD_L_IMPROVED = 5;
  public static final long FACE_DETECT_METHOD_YUNET = 14;
  public static final long FACE_DETECT_METHOD_GOOGLE_VISION = 99;

  /**
   * Values stored in flgFaceScoringDone; getFaceScoringDone turns 0 to 3 into readable labels and
   * any other value into "??".
   */
  public static final long FACE_SCORING_DONE_NO_DETECT_0 = 0;
  public static final long FACE_SCORING_DONE_DETECT_OK_1 = 1;
  public static final long FACE_SCORING_DONE_NEAR_2 = 2;
  public static final long FACE_SCORING_DONE_GLOBAL_3 = 3;
  /**
   * serialVersionUID
   */
  private static final long serialVersionUID = 1683972369916L;
  /**
   * Shared by all instances; findByCR uses it to decide whether to print the query when a label
   * filter is set.
   */
  private static boolean debug = false;
  private long id_foto;
  private String fileName;
  private String pettorali;
  private String fileNameMd5;
  private String md5;
  private Timestamp tsInserimento;
  private long flgFotoSearch;
  private Evento evento;
  private long id_evento;
  private long id_puntoFoto;
  private PuntoFoto puntoFoto;
  private Time tempo;
  private long flgVideo;
  private String fotoFaceRowid;
  private long flgTrainingOk;
  private long numOfFaces;
  private long width;
  private long height;
  private long dimMinFotoFace;
  private long flgFaceScoringDone;
  private String labels;
  private long flgIndexReady;
  /**
   * Score cache keyed by selfie id, filled by getSelfieScore. fillFields and initFields set it to
   * null so a reloaded row never reuses scores from the previous row. Being transient, it is also
   * null after deserialization, and getSelfieScore recreates it in that case.
   */
  private transient Map<Long, FaceScore> selfieScoreCache = new HashMap<>();
  /**
   * Filled only when the query selects an id_fotoFace column (see fillFields), so rows from
   * face-joined queries carry one face each.
   */
  private long id_fotoFace;
  private FotoFace fotoFace;
  private FaceDetectionMethod faceDetectionMethod;
  private long id_faceDetectionMethod;
  /**
   * thread variable
   */
  public static boolean threadSelfieScoring = false;
  /**
   * Polled by both loops in ThreadSelfieScoring.run between photos and pages; stopSelfieScoring
   * and any scoring exception set it, and each new thread resets it to false.
   */
  public static boolean threadSelfieScoringSTOP = false;
  /**
   * Equal to the path separator, so the frames and GIF produced from a video by indexFoto are
   * written into the video's own directory.
   */
  public static final String DIR_MP4_JPG = DBAdapter.SEPARATOR;

  /**
   * Deprecated background job that scores one selfie or face target against the photos that match
   * a criteria object. It pages through the photos 12 at a time and skips photos that already have
   * a FaceScore for the target. For each page it writes a JSON request file, calls
   * FaceRecognitionApi.__scoring and passes the result to FaceScore.elaboraScoringResult. Progress
   * is published through StatusMsg under a tag that the thread removes when it ends.
   */
  @Deprecated
  class ThreadSelfieScoring extends Thread {

    /**
     * The thread works on a clone so that setFlgWithFaces(1) and paging in run do not change the
     * caller's criteria object.
     */
    private FotoCR CR;
    private FaceScoreTarget selfieOrFaceTarget;

    /**
     * The thread starts itself only when no scoring thread is flagged as running. Otherwise the
     * object is built but never started. The flag is set before start(), so a constructor called
     * right after this one sees it.
     */
    public ThreadSelfieScoring(FaceScoreTarget l_selfie, FotoCR l_CR) {
      this.CR = l_CR.getClone();
      this.selfieOrFaceTarget = l_selfie;
      if (!isThreadSelfieScoring()) {
        Foto.threadSelfieScoring = true;
        Foto.threadSelfieScoringSTOP = false;
        this.start();
      }

    }

    @Override
    public void run() {

      // This local flag hides the static one, so progress lines are always printed from this
      // thread.
      boolean debug = true;
      // Restricts the pages to photos with at least one detected face; findByCRCreateWC turns this
      // into A.numOfFaces>0.
      this.CR.setFlgWithFaces(1);

      String TAG_THREAD_MSG = "SELFIE SCORING " + this.CR.getFaceRecognizer().getCodice();
      Timer timer = new Timer();
      long totFotoInviate = 0;
      long totImgTrovate = 0;
      timer.start();
      ResParm rp = new ResParm(true);
      // Number of photos fetched per page, and so the largest number of query entries in one
      // scoring request.
      int NUM_DIMENSIONE_PACCHETTO_FOTO_INVIATE = 12;
      // Used only as the query helper for findByCR paging; the rows it returns are separate Foto
      // objects.
      Foto foto = new Foto(getApFull());
      int currentPage = 1;
      long fotoCount = 0;
      long faceCount = 0;

      StringBuffer errMsg = new StringBuffer();
      // Request and result JSON files go into this directory, which is made from the PATHFOTO_FACE
      // parameter plus getPathTmp and created if missing.
      String targetDir = Foto.this.getParm("PATHFOTO_FACE").getTesto() + Foto.this.getPathTmp();
      File targetDirFile = new File(targetDir);
      if (!targetDirFile.exists()) {
        targetDirFile.mkdirs();
      }

      FaceRecognitionApi frApi = new FaceRecognitionApi(Foto.this.getApFull());

      // A single FaceScore is reused for every lookup; findByFaceFoto or findBySelfieFoto reloads
      // it, and a positive id afterwards means the pair is already scored.
      FaceScore fs = new FaceScore(Foto.this.getApFull());

      //selfieOrFaceTarget json 
      JSONObject jsonTarget = new JSONObject();
      jsonTarget.put("path", this.selfieOrFaceTarget.getFacePath());
      jsonTarget.put("md5", this.selfieOrFaceTarget.getMd5());
      // The target counts as a face when it carries an id_fotoFace greater than zero, and as a
      // selfie otherwise; this also decides which lookup runs for each photo.
      String targetType;
      if (this.selfieOrFaceTarget.getId_fotoFace() > 0) {
        targetType = "face";
      } else {
        targetType = "selfie";
      }
      jsonTarget.put("type", targetType);

      StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "starting....");
      Vectumerator<Foto> vecFoto;
      // The loop runs until the stop flag is set, rp reports failure, or findByCR returns an empty
      // page. The page is fetched inside the condition, and currentPage moves forward at the end
      // of the body.
      while (!Foto.threadSelfieScoringSTOP && rp.getStatus() && (vecFoto = foto.findByCR(this.CR, currentPage, NUM_DIMENSIONE_PACCHETTO_FOTO_INVIATE)).hasMoreElements()) {

        JSONObject jsonData = new JSONObject();

        double confDetectLevel = this.CR.getEvento().getDetectFaceConfidentThresold();
        // Read again for every page: dis_type comes from the ZOO_YUNET_SCORING_DYS_TYPE parameter
        // and the confidence threshold from the event of the criteria.
        long dysType = getParm("ZOO_YUNET_SCORING_DYS_TYPE").getNumeroLong();
        //json data
        jsonData.put("dis_type", dysType);
        jsonData.put("conf_threshold", confDetectLevel);
        jsonData.put("target", jsonTarget);

        // Collects only the photos of this page that have no score yet; when every photo is
        // already scored, no request is sent for the page.
        JSONArray jsonQuery = new JSONArray();
        //ciclo foto ******************************************************************************

        while (!Foto.threadSelfieScoringSTOP && vecFoto.hasMoreElements()) {
          fotoCount++;

          Foto rowFoto = vecFoto.nextElement();

          if (debug) {
            System.out.println(TAG_THREAD_MSG + "ciclo foto " + rowFoto.getFileName() + " page " + currentPage + "/" + vecFoto.getTotNumberOfPages() + " foto n. " + fotoCount + " face n. " + faceCount + " " + timer.getEta(vecFoto.getTotNumberOfPages(), currentPage));
          }

          StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "ciclo foto " + rowFoto.getFileName() + " page " + currentPage + "/" + vecFoto.getTotNumberOfPages() + " (" + NUM_DIMENSIONE_PACCHETTO_FOTO_INVIATE + ") foto n. " + fotoCount + " face n. " + faceCount + " " + timer.getEta(vecFoto.getTotNumberOfPages(), currentPage));
          //cerco se esiste già un record                 
          if (this.selfieOrFaceTarget.getId_fotoFace() > 0) {
            fs.findByFaceFoto(this.selfieOrFaceTarget.getId_fotoFace(), rowFoto.getId_foto());
          } else {
            fs.findBySelfieFoto(this.selfieOrFaceTarget.getId_selfie(), rowFoto.getId_foto());

          }

          // An existing score means the photo is left out of the request.
          if (fs.getId_faceScore() > 0) {
            if (debug) {
              System.out.println(TAG_THREAD_MSG + "ciclo foto " + rowFoto.getFileName() + " page " + currentPage + "/" + vecFoto.getTotNumberOfPages() + " foto n. " + fotoCount + " face n. " + faceCount + " " + timer.getEta(vecFoto.getTotNumberOfPages(), currentPage) + " ------------> score trovato" + fs.getScore());
            }
            continue;
          }

          // Each query entry carries the photo's full path, its md5 and the fixed type "photo",
          // alongside the single target object.
          JSONObject jsonQueryRow = new JSONObject();
          jsonQueryRow.put("path", rowFoto.getFileNameFullPath());
          jsonQueryRow.put("md5", rowFoto.getMd5());
          jsonQueryRow.put("type", "photo");

          jsonQuery.put(jsonQueryRow);

        }

        //invio scoring ******************************************************************************
        if (jsonQuery.length() > 0) {
          StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "Scoring  page " + currentPage + "/" + vecFoto.getTotNumberOfPages() + " (" + NUM_DIMENSIONE_PACCHETTO_FOTO_INVIATE + ") foto n. " + fotoCount + " face n. " + faceCount + " ........ " + timer.getEta(vecFoto.getTotNumberOfPages(), currentPage));

          jsonData.put("query", jsonQuery);

          if (debug) {
            System.out.println(TAG_THREAD_MSG + "creato json data da inviare son data :\n" + jsonData.toString(4));
          }

          // The API works on files: the request is written to this path, and the result path is
          // passed to __scoring together with it.
          String jsonDataFileName = targetDir + "jsonDataScoring_" + DBAdapter.getTimeNameForFileUpload() + ".json";
          String jsonResFileName = targetDir + "jsonDataScoring_" + DBAdapter.getTimeNameForFileUpload() + "_res.json";

          if (debug) {
            System.out.println(TAG_THREAD_MSG + "jsonDataFileName :" + jsonDataFileName);
          }

          try {
            jsonData.put("debug", "Foto.threadselfiescoring");
            //scrivo json
            FileWr fw = new FileWr(jsonDataFileName, false);
            fw.writeLine(jsonData.toString(4));
            fw.closeFile();;

            FaceRecognitionApiResult frar = frApi.__scoring(jsonDataFileName, jsonResFileName);

            // Only a successful call is processed. The result is re-parsed from its string form
            // into an org.json object, and the result of elaboraScoringResult replaces rp. Because
            // rp's status is set back to true at the end of each page, the outer loop ends only
            // through the stop flag or an empty page.
            if (frar.isOk()) {
              StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "elaboro score " + currentPage + "/" + vecFoto.getTotNumberOfPages() + " foto n. " + fotoCount + " face n. " + faceCount + " ........ " + timer.getEta(vecFoto.getTotNumberOfPages(), currentPage));

              rp = fs.elaboraScoringResult(new JSONObject(frar.getResult().toString()), this.CR.getEvento(), true);

            }
          } catch (Exception e) {
            handleDebug(e);
            errMsg.append("\nScoring fallita <br>" + e.getMessage() + " page " + currentPage + "/" + currentPage);
            Foto.threadSelfieScoringSTOP = true;
          }
        }

        // The summary message is rebuilt after every page, so the message left after the last page
        // is the one shown at the end.
        if (Foto.threadSelfieScoringSTOP) {
          rp.setMsg("Trainig STOP MANUALE!.<br>Numero foto inviate:" + totFotoInviate + " totale immagini trovate : " + totImgTrovate + "<br> - Errori rilevati: " + errMsg.toString());
        } else {
          rp.setMsg("Trainig completato.<br>Numero foto inviate:" + totFotoInviate + " totale immagini trovate : " + totImgTrovate + "<br> - Errori rilevati: " + errMsg.toString());
        }
        rp.setStatus(true);

        currentPage++;
      }

      // After all pages, the SaveScoreProcessor instance returned by getInstance is shut down
      // once.
      SaveScoreProcessor ssProcessor = SaveScoreProcessor.getInstance(getApFull(), 10);
      ssProcessor.shutdown();

      timer.stop();
      System.out.println(TAG_THREAD_MSG + " DURATA: " + timer.getDurata() + " " + rp.getMsg());
      StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "Concluso: DURATA: " + timer.getDurata() + "\nRisultato: " + rp.getMsg());
      // Keeps the final status message visible for four seconds before its tag is deleted; an
      // interruption only shortens the wait.
      try {
        sleep(4000);
      } catch (Exception e) {

      }
      StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
      // Cleared last, so a new scoring thread can start only after the status tag has been
      // removed.
      Foto.threadSelfieScoring = false;
    }

  }

  /**
   * Runs face detection for one photo and replaces its faces. When the photo already has faces and
   * force is false, it returns success without calling the API. Otherwise it reads the API user
   * and password parameters and calls __detectFaces with the recognition file name (possibly a
   * scaled copy), the md5, the code of the effective detection method, detectNumbers, the event's
   * confidence threshold and the use-path flag. A good reply goes to
   * loadFacesByFaceRecognitionJson; a failed reply returns the API message plus the bare file
   * name.
   */
  public static final ResParm loadFacesByFaceRecognition(FotoI foto, boolean detectNumbers, boolean force) {

    boolean debug = false;;
    ResParm rp = new ResParm();
    if (foto.getId_foto() == 0 || foto.getApFull() == null) {
      rp.setStatus(false);
      rp.setMsg("Errore! Foto non valida");
    }

    if (debug) {
      System.out.println("1--------------------  loadFacesByFaceRecognition ** ------------------------foto md5: " + foto.getMd5());
    }
    //solo ricalcolo
    if (foto.hasFotoFaces() && force == false) {
      if (debug) {
        System.out.println("5 loadFacesByFaceRecognition solo ricalcolo.. che non faccio: " + foto.getId_foto() + " " + foto.getFileNameFaceRecognition());
      }
      rp.setStatus(true);
      rp.setMsg("Ricalcolo effettuato ");
      return rp;
    }
    if (debug) {
      System.out.println("loadFacesByFaceRecognition: " + foto.getId_foto() + " " + foto.getFileNameFaceRecognition());

    }

    String userFR = foto.getParm("FACE_RECOGNITION_API_USER").getTesto();
    String pwdFR = foto.getParm("FACE_RECOGNITION_API_PWD").getTesto();

    it.quamezo.face.api.FaceRecognitionApi bean = new it.quamezo.face.api.FaceRecognitionApi(foto.getApFull(), userFR, pwdFR);
    if (debug) {
      System.out.println("2 loadFacesByFaceRecognition call api foto md5: " + foto.getMd5());

    }

    // The FACE_DETECTION_USE_PATH parameter is passed straight to the API call together with the
    // file name.
    boolean usePath = foto.getApFull().getParm("FACE_DETECTION_USE_PATH").isTrue();
    
    FaceRecognitionApiResult resF = bean.__detectFaces(foto.getFileNameFaceRecognition(), foto.getMd5(), foto.getFaceDetectionMethodReal().getCodice(), detectNumbers, foto.getDetectFaceConfidentThresold(), usePath);

    if (resF.isOk()) {
      if (debug) {
        System.out.println("3 loadFacesByFaceRecognition ok... chiamo loadFacesByFaceRecognitionJson  foto md5: " + foto.getMd5());
      }
      // The method id is stored before the JSON is processed, so the foto.save() done inside
      // loadFacesByFaceRecognitionJson records which method found the faces.
      foto.setId_faceDetectionMethod(foto.getFaceDetectionMethodReal().getId_faceDetectionMethod());
      JsonObject resJO = (JsonObject) resF.getResult();
      return loadFacesByFaceRecognitionJson(foto, resJO);
    }

    if (debug) {
      System.out.println("4 loadFacesByFaceRecognition KO foto md5: " + foto.getMd5());

    }
    rp.setStatus(false);
    // Only the part after the last "/" is added, so "/data/ev/p1/IMG_1.jpg" adds "IMG_1.jpg" to
    // the API message.
    rp.setMsg(resF.getMsg() + " " + foto.getFileNameFaceRecognition().substring(foto.getFileNameFaceRecognition().lastIndexOf("/") + 1));
    return rp;

  }

  /**
   * Builds connection parameters and a Foto bean for a local database and calls nothing else;
   * exceptions are printed.
   */
  public static void main(String[] args) {
    try {
      String hostname = "localhost:3308";
      String db = "fotoeventi4";
      System.out.println("Db: " + db);
      ApplParm ap = new ApplParm(17, "//" + hostname + "/" + db, db, "root", "<DB_PASSWORD>", 1, 10, 300);
      ApplParmFull apTarget = new ApplParmFull(ap);
      apTarget.setDebug(false);
      Foto bean = new Foto(apTarget);

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Returns the file that face recognition works on. When the event's frImageWidth is 0, it
   * returns the original full path and marks the photo index-ready. Otherwise it returns
   * "<pathCompletoFoto>_<width>W/<real name>", so width 1024 gives ".../point_1024W/IMG.jpg". When
   * that file is missing, a scaled copy is made; if scaling fails, the original path is used
   * instead. flgIndexReady is then stored as 1 or 0 depending on whether the chosen file exists.
   * An existing scaled copy is returned without touching the flag.
   */
  public String getFileNameFaceRecognition() {
    if (this.getEvento().getFrImageWidth() == 0) {
      this.updateIndexReady(1);

      return this.getFileNameFullPath();
    }
    int scaledWidth = (int) this.getEvento().getFrImageWidth();
    String fileName = this.getPuntoFoto().getPathCompletoFoto() + "_" + scaledWidth + "W/" + this.getFileNameReale();
    if (!new File(fileName).exists()) {

      // Scales to the event width into the "_<width>W/" sibling directory, with auto-rotation
      // turned on before scaleIt runs.
      ScaleImage si = new ScaleImage(this.getFileNameFullPath(), "_" + scaledWidth + "W/", 0, scaledWidth, 0, false, false);

      si.setAutoRotate(true);

      ResParm rp = si.scaleIt();
      if (!rp.getStatus()) {
        fileName = this.getFileNameFullPath();;
      }
      if (new File(fileName).exists()) {
        this.updateIndexReady(1);
      } else {
        this.updateIndexReady(0);
      }
    }

    return fileName;

  }

  /**
   * Stores flgIndexReady in the database. A photo with no id yet gets a success with no update,
   * and the field changes only after the update succeeds, so memory never runs ahead of the row.
   */
  public ResParm updateIndexReady(long l_flgIndexReady) {

    if (this.getId_foto() <= 0) {
      return new ResParm(true);
    }

    ResParm rp = this.update("update FOTO set flgIndexReady=" + l_flgIndexReady + " where id_foto=" + this.getId_foto());
    if (rp.getStatus()) {
      setFlgIndexReady(l_flgIndexReady);
    }
    return rp;
  }

  /**
   * Search photos (flgFotoSearch 1, the rows that findSelfies returns) live under the document
   * base in "_selfie/"; all others live in their puntoFoto's photo directory. Both use
   * getFileNameReale, so the md5-qualified name wins when it is set.
   */
  public String getFileNameFullPath() {

    if (this.getFlgFotoSearch() == 1) {
      return DBAdapter.convertPathToCurrentFileSystemSeparator(this.getDocBase() + "_selfie/" + DBAdapter.SEPARATOR + this.getFileNameReale());
    } else {

      return this.getPuntoFoto().getPathCompletoFoto() + DBAdapter.SEPARATOR + this.getFileNameReale();
    }
  }

  /**
   * Saves every FotoFace of this photo again, collecting a line for each failed save. The returned
   * ResParm is the one from the last save, with its message replaced by all collected errors; a
   * photo with no faces returns a new ResParm with an empty message.
   */
  public ResParm _ricalcolaFotoFaces() {
    ResParm rp = new ResParm();
    StringBuilder sb = new StringBuilder();

    FotoFace ff = new FotoFace(this.getApFull());
    Vectumerator<FotoFace> vec = ff.findByFoto(this.getId_foto());
    while (vec.hasMoreElements()) {
      FotoFace row = vec.nextElement();
      rp = row.save();
      if (!rp.getStatus()) {
        sb.append(this.getFileName() + " " + rp.getErrMsg());
        sb.append("<br>");
      }
    }

    rp.setMsg(sb.toString());
    return rp;
  }

  /**
   * Runs a full findByFoto query just to learn whether at least one face row exists.
   */
  public boolean hasFotoFaces() {
    FotoFace ff = new FotoFace(this.getApFull());
    Vectumerator<FotoFace> vec = ff.findByFoto(this.getId_foto());
    return vec.hasMoreElements();
  }

  /**
   * Setter for id_foto
   */
  public void setId_foto(long newId_foto) {
    this.id_foto = newId_foto;
  }

  /**
   * Setter for fileName
   */
  public void setFileName(String newFileName) {
    this.fileName = newFileName;
  }

  /**
   * Setter for pettorali
   */
  public void setPettorali(String newPettorali) {
    this.pettorali = newPettorali;
  }

  /**
   * Setter for fileNameMd5
   */
  public void setFileNameMd5(String newFileNameMd5) {
    this.fileNameMd5 = newFileNameMd5;
  }

  /**
   * Setter for md5
   */
  public void setMd5(String newMd5) {
    this.md5 = newMd5;
  }

  /**
   * Getter for id_foto
   */
  public long getId_foto() {
    return this.id_foto;
  }

  /**
   * Getter for fileName
   */
  public String getFileName() {
    // Like the other String getters here, a null field reads as "" and the value is trimmed.
    return fileName == null ? "" : this.fileName.trim();
  }

  /**
   * Getter for pettorali
   */
  public String getPettorali() {
    return pettorali == null ? "" : this.pettorali.trim();
  }

  /**
   * Builds the labels lazily from the photo's faces, keeping only labels above zero, in
   * comma-wrapped form: faces labelled 3, 0 and 7 give ",3,7,". The result is cached only when at
   * least one label was found, so a photo without labels queries its faces on every call;
   * setLabels replaces the cached value.
   */
  public String getLabels() {
    if (this.labels == null || this.labels.isEmpty()) {

      Vectumerator<FotoFace> vec = this.getFotoFaces();
      StringBuilder sb = new StringBuilder(",");
      while (vec.hasMoreElements()) {
        FotoFace row = vec.nextElement();
        if (row.getLabel() > 0) {
          sb.append(row.getLabel());
          sb.append(",");
        }

      }
      if (sb.length() > 1) {
        this.labels = sb.toString();
      }

    }
    return this.labels == null ? "" : this.labels.trim();
  }

  /**
   * Getter for fileNameMd5
   */
  public String getFileNameMd5() {
    return fileNameMd5 == null ? "" : this.fileNameMd5.trim();
  }

  /**
   * Getter for md5
   */
  public String getMd5() {
    return md5 == null ? "" : this.md5.trim();
  }

  /*@overriden
   *@details Verifica se si puo cancellare l'elemento corrente 
   */
  protected ResParm checkDeleteCascade() {

    return new ResParm(true);
  }

  /*@overriden
   *@details Cancella i figli di quest"elemento
   */
  protected void deleteCascade() {
  }

  /**
   * Binds the bean to the application parameters and connection that every query and save here
   * uses.
   */
  public Foto(ApplParmFull newApplParmFull) {
    super(newApplParmFull);
  }

  public Foto() {
  }

  /**
   * Counts the photos of one puntoFoto through a double column cast to long; returns -1 when the
   * statement cannot be prepared.
   */
  public long getTotFotoByPuntofoto(long l_id_puntofoto, boolean inviata) {
    StringBuffer s_Sql_Find = new StringBuffer("select count(*) as _count from FOTO AS A");
    WcString wc = new WcString();
    wc.addWc("A.id_puntoFoto=" + l_id_puntofoto);

    try {
      PreparedStatement stmt = this.getConn().prepareStatement(s_Sql_Find.toString() + wc.toString());
      return (long) this.getDoubleCol(stmt, "_count", true);
    } catch (SQLException e) {
      this.handleDebug(e);
      return -1;
    }
  }

  /**
   * Getter for tsInserimento
   */
  public Timestamp getTsInserimento() {
    return tsInserimento;
  }

  /**
   * Setter for tsInserimento
   */
  public void setTsInserimento(Timestamp tsInserimento) {
    this.tsInserimento = tsInserimento;
  }

  public long getFlgFotoSearch() {
    return this.flgFotoSearch;
  }

  public void setFlgFotoSearch(long flgFotoSearch) {
    this.flgFotoSearch = flgFotoSearch;
  }

  /**
   * Loads the first photo with this md5 into this object; on a SQL error it drops the pooled
   * connection before logging, unlike the other finders.
   */
  public void findByMd5(String l_md5) {

    String s_Sql_Find = "select A.* from FOTO AS A";
    String s_Sql_Order = "";
    WcString wc = new WcString();
    wc.addWc("A.md5=?");
    try {

      PreparedStatement stmt = this.getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
      stmt.setString(1, l_md5);
      this.findFirstRecord(stmt);
    } catch (SQLException e) {
      this.removeCPConnection();
      this.handleDebug(e);
    }
  }

  /**
   * Returns null when the photo has no id or no application parameters; otherwise returns a
   * FotoFace loaded with the first face of the photo.
   */
  public FotoFace getFotoFaceFirst() {
    if (this.getId_foto() > 0 && this.getApFull() != null) {
      FotoFace ff = new FotoFace(this.getApFull());
      ff.findFirstByFoto(this.getId_foto());
      return ff;
    }
    return null;

  }

  /**
   * Same null rule as getFotoFaceFirst; otherwise returns all faces of the photo.
   */
  public Vectumerator<FotoFace> getFotoFaces() {
    if (this.getId_foto() > 0 && this.getApFull() != null) {
      FotoFace ff = new FotoFace(this.getApFull());
      return ff.findByFoto(this.getId_foto());
    }
    return null;

  }

  /**
   * Treats this photo as a selfie and compares the feature vector of its first face with every
   * face of every photo in vecFoto. A face whose vector is empty is saved once and checked again;
   * it is compared only if the vector is then filled. For each pair (selfie face, photo face), the
   * existing FaceRecog row is loaded or a new one is filled, and the Euclidean distance and dot
   * product are stored and saved. The result of the last save is returned.
   */
  public ResParm elaboraFaceRecog(Vectumerator<Foto> vecFoto) {

    ResParm rp = new ResParm();
    if (this.getId_foto() > 0) {
      FotoFace ffSelfie = this.getFotoFaceFirst();
      List<Double> fvSelfie = ffSelfie.getFetureVetctor1list();
      int i = 0;
      if (fvSelfie != null) {
        //ciclo foto match
        while (vecFoto.hasMoreElements()) {
          Foto row = vecFoto.nextElement();
          if (row.getId_foto() == 5192210) {
            println(row.getId_foto());
          }
          //ciclo foto face

          Vectumerator<FotoFace> vecFf = row.getFotoFaces();
          if (vecFf != null) {
            while (vecFf.hasMoreElements()) {
              i++;
              FotoFace rowFf = vecFf.nextElement();
              if (rowFf.getFeatureVector1().isEmpty()) {
                rowFf.save();
              }
              if (!rowFf.getFeatureVector1().isEmpty()) {
                FaceRecog fr = new FaceRecog(this.getApFull());
                fr.findByFotoFace1FotoFace2(ffSelfie.getId_fotoFace(), rowFf.getId_fotoFace());
                fr.setId_fotoFace1(ffSelfie.getId_fotoFace());
                fr.setId_fotoFace2(rowFf.getId_fotoFace());
                List<Double> fvFF = rowFf.getFetureVetctor1list();
                fr.setEDistance(FotoFace.calculateEuclideanDistance(fvSelfie, fvFF));
                // The dot product is stored as cosineSim; it equals the cosine similarity only
                // when both vectors have unit length.
                fr.setCosineSim(FotoFace.calculateDotProduct(fvSelfie, fvFF));
                System.out.println(i + " ed:  " + fr.getEDistance() + " cd: " + fr.getCosineSim());
                if (i == 129) {

                  System.out.println(i + " stop!");
                }
                rp = fr.save();
              } else {
                System.out.println(i + " fotoface " + rowFf.getId_fotoFace() + " foto " + rowFf.getId_foto() + " nome: " + rowFf.getFoto().getFileName() + " senza fv");
              }
            }
          }
        }

      }
    }
    return rp;
  }

  /**
   * Loaded once through getSecondaryObject by id_evento and kept in the field; setId_evento clears
   * it so the next call reloads.
   */
  public Evento getEvento() {
    this.evento = (Evento) this.getSecondaryObject(this.evento, Evento.class, this.getId_evento());
    return this.evento;
  }

  public Vectumerator<FotoFace> findFotoFace() {
    FotoFace ff = new FotoFace(this.getApFull());
    return ff.findByFoto(this.getId_foto());

  }

  /**
   * Setter for evento
   */
  public void setEvento(Evento evento) {
    this.evento = evento;
  }

  /**
   * Getter for id_evento
   */
  public long getId_evento() {
    return id_evento;
  }

  /**
   * Setter for id_evento
   */
  public void setId_evento(long id_evento) {
    // Dropping the cached event makes the next getEvento load the one that matches the new id.
    this.id_evento = id_evento;

    // pulisce l"oggetto secondario in modo che sia aggiornato
    this.setEvento(null);
  }

  /**
   * Restituisce l'id successivo all' id corrente
   */
  public long getNextId_foto(FotoCR CR) {
    long l_id_foto = this.getId_foto();
    String s_Sql_Find = "select A.* from FOTO AS A";
    String s_Sql_Order = " order by A.fileName ";
    WcString wc = new WcString();
    if (CR.getId_evento() != 0) {
      wc.addWc("A.id_evento=" + CR.getId_evento());
    }
    if (CR.getId_puntoFoto() != 0) {
      wc.addWc("A.id_puntoFoto=" + CR.getId_puntoFoto());
    }

    List<String> params = new ArrayList<>();
    // Values are bound in the order their "?" conditions are added, so params must grow in step
    // with wc.
    wc.addWc("A.fileName >?");
    params.add(this.getFileName());
    if (!CR.getFileName().isEmpty()) {
      wc.addWc("A.fileName like ?");
      params.add("%" + CR.getFileName() + "%");
    }
    if (!CR.getPettorale().isEmpty()) {
      wc.addWc("A.pettorali like ?");
      // pettorali is stored as a comma-wrapped list (see syncAggiornaPettorale_2), so "%,12,%"
      // matches bib 12 but not 112 or 120.
      params.add("%," + CR.getPettorale() + ",%");
    }
    //verifico flag foto indicizzate
    if (CR.getFlgIndicizzate() == 0) {
      wc.addWc("(A.pettorali is null or length(A.pettorali)=0)");
    } else if (CR.getFlgIndicizzate() == 1) {
      wc.addWc("(A.pettorali is not null and length(A.pettorali)>0)");
    }

    try {

      PreparedStatement stmt = this.getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
      setStringParams(stmt, params);
      Vectumerator<Foto> vec = this.findRows(stmt, 1, 1);
      if (vec.hasMoreElements()) {
        Foto row = vec.nextElement();
        return row.getId_foto();
      }
    } catch (SQLException e) {
      this.handleDebug(e);
    }

    return l_id_foto;
  }

  /**
   * Restituisce l'id precedente all' id corrente
   */
  public long getPrevId_foto(FotoCR CR) {
    long l_id_foto = this.getId_foto();
    String s_Sql_Find = "select A.* from FOTO AS A";
    String s_Sql_Order = " order by A.fileName desc";
    WcString wc = new WcString();
    if (CR.getId_evento() != 0) {
      wc.addWc("A.id_evento=" + CR.getId_evento());
    }
    if (CR.getId_puntoFoto() != 0) {
      wc.addWc("A.id_puntoFoto=" + CR.getId_puntoFoto());
    }

    List<String> params = new ArrayList<>();
    wc.addWc("A.fileName <?");
    params.add(this.getFileName());
    if (!CR.getFileName().isEmpty()) {
      wc.addWc("A.fileName like ?");
      params.add("%" + CR.getFileName() + "%");
    }
    if (!CR.getPettorale().isEmpty()) {
      wc.addWc("A.pettorali like ?");
      params.add("%," + CR.getPettorale() + ",%");
    }
    //verifico flag foto indicizzate
    if (CR.getFlgIndicizzate() == 0) {
      wc.addWc("(A.pettorali is null or length(A.pettorali)=0)");
    } else if (CR.getFlgIndicizzate() == 1) {
      wc.addWc("(A.pettorali is not null and length(A.pettorali)>0)");
    }
    try {

      PreparedStatement stmt = this.getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
      setStringParams(stmt, params);
      Vectumerator<Foto> vec = this.findRows(stmt, 1, 1);
      if (vec.hasMoreElements()) {
        Foto row = vec.nextElement();
        return row.getId_foto();
      }
    } catch (SQLException e) {
      this.handleDebug(e);
    }

    return l_id_foto;
  }

  /**
   * Asks for a one-row page and relies on the total record count that findRows reports; returns
   * false on a SQL error.
   */
  public boolean hasPuntoFotoFoto(long l_id_puntofoto) {

    StringBuffer s_Sql_Find = new StringBuffer("select A.* from FOTO AS A");
    WcString wc = new WcString();
    wc.addWc("A.id_puntoFoto=" + l_id_puntofoto);

    try {

      PreparedStatement stmt = this.getConn().prepareStatement(s_Sql_Find.toString() + wc.toString());
      Vectumerator vec = this.findRows(stmt, 1, 1);
      if (vec.getTotNumberOfRecords() <= 0) {
        return false;
      }

      return true;
    } catch (SQLException e) {
      this.handleDebug(e);
    }

    return false;
  }

  /**
   * Getter for id_puntoFoto
   */
  public long getId_puntoFoto() {
    return id_puntoFoto;
  }

  /**
   * Getter for puntoFoto
   */
  public PuntoFoto getPuntoFoto() {
    this.puntoFoto = (PuntoFoto) this.getSecondaryObject(this.puntoFoto, PuntoFoto.class, this.getId_puntoFoto());
    return this.puntoFoto;
  }

  /**
   * Setter for id_puntoFoto
   */
  public void setId_puntoFoto(long id_puntoFoto) {
    this.id_puntoFoto = id_puntoFoto;

    // pulisce l"oggetto secondario in modo che sia aggiornato
    this.setPuntoFoto(null);
  }

  /**
   * Setter for puntoFoto
   */
  public void setPuntoFoto(PuntoFoto newPuntoFoto) {
    this.puntoFoto = newPuntoFoto;
  }

  /**
   * Face rows go first because their subquery finds photo ids through FOTO; deleting the photos
   * first would leave those faces out of reach of this statement. The photos are deleted only if
   * the face delete succeeds.
   */
  public ResParm deleteFotoByPuntoFoto(long l_id_puntoFoto) {

    ResParm rp = delete("DELETE FROM FOTO_FACE AS A where id_foto in (select id_foto from FOTO WHERE id_puntoFoto=" + l_id_puntoFoto + ")");
    if (rp.getStatus()) {
      return delete("delete from FOTO where id_puntoFoto=" + l_id_puntoFoto);
    }
    return rp;

  }

  /**
   * Loads the exact file name within one puntoFoto; indexFoto relies on the resulting DB state to
   * tell new files from files already indexed.
   */
  public void findByFilenamePuntoFoto(String l_filename, long l_id_puntoFoto) {

    String s_Sql_Find = "select A.* from FOTO AS A";
    String s_Sql_Order = "";
    WcString wc = new WcString();
    wc.addWc("A.filename=?");
    wc.addWc("A.id_puntoFoto=" + l_id_puntoFoto);

    try {

      PreparedStatement stmt = this.getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
      stmt.setString(1, l_filename);
      this.findFirstRecord(stmt);
    } catch (SQLException e) {
      this.handleDebug(e);
    }
  }

  public void findByFilenameEvento(String l_filename, long l_id_evento) {

    String s_Sql_Find = "select A.* from FOTO AS A";
    String s_Sql_Order = "";
    WcString wc = new WcString();
    wc.addWc("A.filename=?");
    wc.addWc("A.id_evento=" + l_id_evento);

    try {

      PreparedStatement stmt = this.getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
      stmt.setString(1, l_filename);
      this.findFirstRecord(stmt);
    } catch (SQLException e) {
      this.handleDebug(e);
    }
  }

  /**
   * Normalizes a pettorali list and stores it. The method is static synchronized, so all calls
   * share one class lock. Non-empty input is trimmed, wrapped in commas, and stripped of repeated
   * commas, so "12,,34" becomes ",12,34,". Empty input is stored as "". The in-memory value
   * changes only after the update succeeds.
   */
  public static final synchronized ResParm syncAggiornaPettorale_2(Foto bean,
          String l_pettorali) {

    String temp = l_pettorali.trim();
    if (!temp.isEmpty()) {
      if (!temp.startsWith(",")) {
        temp = "," + temp;
      }
      if (!temp.endsWith(",")) {
        temp += ",";
      }

      // A single replaceAll pass can leave pairs behind (",,,," becomes ",,"), so it repeats until
      // no ",," remains, giving ",".
      while (temp.indexOf(",,") >= 0) {
        temp = temp.replaceAll(",,", ",");
      }

    }

    String s_sql = "update FOTO SET pettorali='" + prepareSqlString(temp) + "' where id_foto=" + bean.getId_foto();

    ResParm rp = bean.update(s_sql);
    if (rp.getStatus()) {

      bean.setPettorali(temp);
    }
    return rp;
  }

  public Time getTempo() {
    return tempo;
  }

  public void setTempo(Time newTempo) {
    this.tempo = newTempo;
  }

  public long getFlgVideo() {
    return flgVideo;
  }

  public void setFlgVideo(long flgVideo) {
    this.flgVideo = flgVideo;
  }

  /**
   * Returns every photo of the puntoFoto without paging; a SQL error gives the empty vectumerator
   * with nothing logged.
   */
  public Vectumerator<Foto> findByPuntofoto(long l_id_puntofoto) {

    StringBuffer s_Sql_Find = new StringBuffer("select A.* from FOTO AS A");
    String s_Sql_Order = " ";
    WcString wc = new WcString();
    wc.addWc("A.id_puntofoto=" + l_id_puntofoto);

    try {
      PreparedStatement stmt = this.getConn().prepareStatement(s_Sql_Find.toString() + wc.toString() + s_Sql_Order);
      return this.findRows(stmt);
    } catch (SQLException e) {

    }
    return AB_EMPTY_VECTUMERATOR;
  }

  /**
   * With inviata true, it returns true when no photo of the point is still unsent (flgFotoInviata
   * null or 0). With false, it returns true when no photo has been sent. Either way, a SQL error
   * gives false.
   */
  public boolean isPuntoFotoInviata(long l_id_puntofoto, boolean inviata) {

    StringBuffer s_Sql_Find = new StringBuffer("select A.* from FOTO AS A");
    WcString wc = new WcString();
    wc.addWc("A.id_puntoFoto=" + l_id_puntofoto);
    if (inviata) {
      wc.addWc("(A.flgFotoInviata is null or A.flgFotoInviata=0)");
    } else {
      wc.addWc("A.flgFotoInviata =1");
    }

    try {
      PreparedStatement stmt = this.getConn().prepareStatement(s_Sql_Find.toString() + wc.toString());
      Vectumerator vec = this.findRows(stmt, 1, 1);
      if (vec.getTotNumberOfRecords() <= 0) {
        return true;
      }
      return false;

    } catch (SQLException e) {
      this.handleDebug(e);
    }

    return false;

  }

  /**
   * Returns the FaceRecog rows for the pair (selfie photo, this photo); either photo lacking an
   * id, or a null selfie, gives the empty result.
   */
  public Vectumerator<FaceRecog> findFaceRecogBySelfie(FotoI selfie) {

    if (this.getId_foto() > 0 && selfie != null && selfie.getId_foto() > 0) {
      FaceRecog fr = new FaceRecog(this.getApFull());
      return fr.findByFoto1Foto2(selfie.getId_foto(), this.getId_foto());
    }
    return AB_EMPTY_VECTUMERATOR;
  }

  /**
   * The md5-qualified name that indexFoto stores for "name-md5-pettorali.jpg" uploads is the name
   * on disk when present; otherwise the plain name is.
   */
  public String getFileNameReale() {
    if (this.getFileNameMd5().isEmpty()) {
      return this.getFileName();
    } else {
      return this.getFileNameMd5();
    }
  }

  /**
   * Main paged search by criteria. A face md5 sends the search to findByScoreMd5. Otherwise
   * findByCRCreateWC builds the conditions and may turn the select into a FOTO_FACE join, giving
   * one row per face. The page is cut with LIMIT, and the total comes from a separate count query
   * with the same criteria. Results are ordered by fileName unless a face ordering applies.
   */
  public Vectumerator<Foto> findByCR(FotoCR CR, int pageNumber, int pageRows) {

    if (!CR.getMd5FotoFace().isEmpty()) {
      return this.findByScoreMd5(CR, pageNumber, pageRows);
    }

    // Page 0 with 0 rows turns off LIMIT and returns the whole result.
    boolean flgOttimizzo = true;
    if (pageNumber == 0 && pageRows == 0) {
      flgOttimizzo = false;
    }

    StringBuffer s_Sql_Find = new StringBuffer("select A.* from FOTO AS A");

    StringBuffer s_Sql_Order = new StringBuffer(" order by A.fileName ");
    // These four filters are among those that force the FOTO_FACE join, so FF columns are sure to
    // exist when they are used to order faces within a photo.
    if (CR.getLabel() >= 0 || CR.getLabelSearch() >= 0 || CR.getFlgTrainingOk() >= 0 || CR.getFlgLabelPrincipale() >= 0) {
      s_Sql_Order = new StringBuffer(" order by A.fileName,FF.faceTopVx, FF.id_fotoFace");
    }

    if (CR.getFlgOrderBy() == 9) {
      // Changing the criteria here makes findByCRCreateWC join FOTO_FACE so that FF.confidenceLBPH
      // is available; it also affects the later count and any later use of the same CR object.
      CR.setFlgFotoOrFace(1);
      s_Sql_Order = new StringBuffer(" order by FF.confidenceLBPH desc ");

    }
    WcString wc = new WcString();

    List<String> params = new ArrayList<>();
    findByCRCreateWC(CR, s_Sql_Find, wc, params);
    if (CR.getLabel() >= 0) {
      DBAdapter.printDebug(debug, " foto.findByCR con label: " + s_Sql_Find + wc.toString() + s_Sql_Order);
    }

    try {
      int start = -1;
      int stop = -1;
      PreparedStatement stmt;

      if (pageNumber > 0 && pageRows > 0 && flgOttimizzo) {

        if (pageNumber == 0) {
          pageNumber = 1;
        }

        // Offset from the page number: page 3 of 12 rows gives start 24 and stop 36, so the rows
        // after the first 24 are fetched.
        start = (pageNumber - 1) * pageRows;
        stop = start + pageRows;

        stmt = this.getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order + " limit " + start + "," + stop);
      } else {
        stmt = this.getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
      }

      setStringParams(stmt, params);

      if (!CR.getFileNameFrom().isEmpty()) {
        System.out.println("find getFileNameFrom: " + s_Sql_Find + wc.toString() + s_Sql_Order + " limit " + start + "," + stop);
      }

      // The offset is already applied in SQL, so findRows takes page 1 of pageRows rows, which for
      // page 3 of 12 means rows 25 to 36. The caller's page number and the full count are then set
      // on the result, since the limited result cannot count the whole set.
      Vectumerator<Foto> vec = this.findRows(stmt, 1, pageRows);
      vec.setPageNumber(pageNumber);
      vec.setTotNumberOfRecords(this.findByCRTotRecord(CR));
      return vec;

    } catch (SQLException e) {
      this.handleDebug(e);
    }

    return AB_EMPTY_VECTUMERATOR;
  }

  /**
   * Binds every value as a string from index 1 upward; every placeholder in these queries takes a
   * string.
   */
  private static void setStringParams(PreparedStatement stmt, List<String> params) throws SQLException {
    for (int i = 0; i < params.size(); i++) {
      stmt.setString(i + 1, params.get(i));
    }
  }

  /**
   * The values collected for "?" conditions are dropped here, so this overload suits only criteria
   * that add no placeholders, or callers that bind them another way.
   */
  protected void findByCRCreateWC(FotoCR CR, StringBuffer s_Sql_Find, WcString wc) {
    findByCRCreateWC(CR, s_Sql_Find, wc, new ArrayList<>());
  }

  /**
   * Adds one condition per active criterion, collecting bound values in params in placeholder
   * order. Most flags are three-way: a negative value means no filter, 0 and 1 choose a state, and
   * label ids above zero match exactly. Any face-level criterion switches the select to an inner
   * join with FOTO_FACE, in its count form or with the id_fotoFace column.
   */
  private void findByCRCreateWC(FotoCR CR, StringBuffer s_Sql_Find, WcString wc, List<String> params) {

    if (CR.getMd5FotoFace().isEmpty()) {
      if (CR.getFlgFotoOrFace() == 1 || CR.getLabel() >= 0 || !CR.getPettorale().isEmpty() || CR.getLabelSearch() >= 0 || CR.getFlgTrainingOk() >= 0 || CR.getFlgLabelPrincipale() >= 0 || CR.getFlgTrainingInviate() >= 0 || CR.getFlgLabel0() >= 0 || CR.getConfidence() > 0) {

        // The count query from findByCRTotRecord starts with "select count", so "count" is found
        // at index 7 and the count form of the join replaces it.
        if (s_Sql_Find.indexOf("count") > 0) {
          s_Sql_Find.replace(0, s_Sql_Find.length(), "select count(A.id_foto) as tot from FOTO AS A inner join FOTO_FACE AS FF ON A.id_foto=FF.id_foto");
        } else {
          s_Sql_Find.replace(0, s_Sql_Find.length(), "select A.*, FF.id_fotoFace as id_fotoFace from FOTO AS A inner join FOTO_FACE AS FF ON A.id_foto=FF.id_foto");
        }
      }

    } else {
      s_Sql_Find
              = new StringBuffer("select A.* from FOTO AS A inner join FOTO_FACE AS FF ON A.id_foto=FF.id_foto inner join FACE_SCORE AS FS ON ");
    }

    if (CR.getId_foto() != 0) {
      wc.addWc("A.id_foto=" + CR.getId_foto());
    }

    if (!CR.getMd5FotoFace().isEmpty()) {
      wc.addWc("FF.md5 = ?");
      params.add(CR.getMd5FotoFace());
    }

    if (CR.getId_evento() != 0) {
      wc.addWc("A.id_evento=" + CR.getId_evento());
    }
    if (CR.getId_fotoS() != 0) {
      wc.addWc("A.id_foto=" + CR.getId_fotoS());
    }
    if (CR.getFlgConPettorali() == 1) {
      wc.addWc("A.pettorali is not null");
    }
    if (CR.getId_puntoFoto() != 0) {
      wc.addWc("A.id_puntoFoto=" + CR.getId_puntoFoto());
    }
    if (!CR.getFileName().isEmpty()) {
      wc.addWc("A.fileName like ?");
      params.add("%" + CR.getFileName() + "%");
    }

    //verifico flag foto con detect face
    if (CR.getFlgWithFaces() == 0) {
      // Photos without faces include rows where numOfFaces was never set.
      wc.addWc("(A.numOfFaces IS NULL OR A.numOfFaces=0)");
    } else if (CR.getFlgWithFaces() == 1) {
      wc.addWc("A.numOfFaces>0");
    }

    //verifico flag foto con FaceScoringDone
    if (CR.getFlgFaceScoringDone() == 0) {
      wc.addWc("(A.flgFaceScoringDone is null or A.flgFaceScoringDone=0)");
    } else if (CR.getFlgFaceScoringDone() == 1) {
      wc.addWc("A.flgFaceScoringDone=1");
    }

    if (!CR.getFileNameFrom().isEmpty()) {
      // Strictly greater, so paging can resume right after a given file name.
      wc.addWc("A.fileName>?");
      params.add(CR.getFileNameFrom());
    }

    //verifico flag foto indicizzate
    if (CR.getFlgIndicizzate() == 0) {
      wc.addWc("(A.pettorali is null or length(A.pettorali)=0)");
    } else if (CR.getFlgIndicizzate() == 1) {
      wc.addWc("(A.pettorali is not null and length(A.pettorali)>0)");
    }

    //verifico VideoIndicizzati
    if (CR.getFlgVideo() == 0) {
      wc.addWc("(A.flgVideo is null or A.flgVideo=0)");
    } else if (CR.getFlgVideo() == 1) {
      wc.addWc("A.flgVideo=1");
    }

    if (!CR.getPettorale().isEmpty()) {
      wc.addWc("FF.pettorale =?");
      params.add(CR.getPettorale());
    }

    if (CR.getConfidence() > 0) {
      wc.addWc("FF.confidence >=" + CR.getConfidence());
    }

    // Label 0 means unlabelled faces (null or 0); a positive label matches exactly. labelSearch
    // below applies the same rule.
    if (CR.getLabel() == 0) {
      wc.addWc("(FF.label is null or FF.label=0)");
    } else if (CR.getLabel() > 0) {
      wc.addWc("FF.label =" + CR.getLabel());
    }

    if (CR.getLabelSearch() == 0) {
      wc.addWc("(FF.label is null or FF.label=0)");
    } else if (CR.getLabelSearch() > 0) {
      wc.addWc("FF.label =" + CR.getLabelSearch());
    }

    // Inverted three-way filter: 0 keeps faces with any label, 1 keeps faces whose label is null
    // or empty.
    if (CR.getFlgLabel0() == 0) {
      wc.addWc("FF.label is not null ");
    } else if (CR.getFlgLabel0() == 1) {
      wc.addWc("(FF.label is null or FF.label='')");
    }

    if (CR.getFlgTrainingOk() == 0) {
      wc.addWc("(FF.flgTrainingOk is null or FF.flgTrainingOk=0)");
    } else if (CR.getFlgTrainingOk() == 1) {
      wc.addWc("FF.flgTrainingOk=1");
    }

    if (CR.getFlgTrainingInviate() == 0) {
      wc.addWc("FF.tsTrainingFaceInviata is null ");
    } else if (CR.getFlgTrainingInviate() == 1) {
      wc.addWc("FF.tsTrainingFaceInviata is not null");
    }

    // A face counts as the main one of its label when its own md5 equals the label's md5.
    if (CR.getFlgLabelPrincipale() == 0) {
      wc.addWc("(FF.md5<>FF.labelMd5)");
    } else if (CR.getFlgLabelPrincipale() == 1) {
      wc.addWc("FF.md5=FF.labelMd5");
    }

    //verifico flag foto con facce find foto search
    if (CR.getFlgHasFace() == 0) {
      wc.addWc("(A.numOfFaces is null or A.numOfFaces=0)");
    } else if (CR.getFlgHasFace() == 1) {
      wc.addWc("A.numOfFaces>0");
    }
    // A comma list of exact file names becomes one OR group: "a.jpg, b.jpg" gives "(A.fileName=?
    // or A.fileName=?)" with the trimmed names "a.jpg" and "b.jpg" added to params.
    if (!CR.getElencoFoto().isEmpty()) {
      StringTokenizer st = new StringTokenizer(CR.getElencoFoto(), ",");
      StringBuilder wcor = new StringBuilder("(");

      String currentfoto;
      while (st.hasMoreTokens()) {
        currentfoto = st.nextToken().trim();
        wcor.append("A.fileName=?");
        params.add(currentfoto);
        if (st.hasMoreTokens()) {
          wcor.append(" or ");
        }
      }
      wcor.append(")");
      wc.addWc(wcor.toString());
    }
  }

  /**
   * Deprecated search for the photos that match a selfie through stored FaceRecog pairs. Without a
   * selfie, it falls back to findByCR. It joins each photo face with the FACE_RECOG rows whose
   * first face belongs to the selfie photo, keeps pairs at or above the threshold, and orders by
   * similarity. An unpaged call, or one with 999 rows, orders randomly instead.
   */
  @Deprecated
  public Vectumerator<Foto> findByCRFotoSelfieByLandmark(FotoCR CR, int pageNumber, int pageRows) {

    if (CR.getFotoSelfie() == null) {
      return this.findByCR(CR, pageNumber, pageRows);
    }
    String s_Sql_Find1 = "select C.cosineSim , A.* from FOTO AS A inner join FOTO_FACE AS B ON A.id_foto=B.id_foto inner join FACE_RECOG AS C ON C.id_fotoFace2 = B.id_fotoFace inner join FOTO_FACE AS S ON S.id_fotoFace=C.id_fotoFace1";
    String s_Sql_Find2 = "select C.cosineSim ,A.* from FOTO AS A inner join FOTO_FACE AS B ON A.id_foto=B.id_foto inner join FACE_RECOG AS C ON C.id_fotoFace2 = B.id_fotoFace";

    String s_Sql_Order = " order by C.cosineSim DESC ";

    if ((pageNumber == 0 && pageRows == 0) || pageRows == 999) {

      s_Sql_Order = " order by rand() ";
    }
    WcString wc = new WcString();

    if (CR.getId_evento() != 0) {
      wc.addWc("A.id_evento=" + CR.getId_evento());
    }
    if (CR.getId_puntoFoto() != 0) {
      wc.addWc("A.id_puntoFoto=" + CR.getId_puntoFoto());
    }
    List<String> params = new ArrayList<>();
    if (!CR.getFileName().isEmpty()) {
      wc.addWc("A.fileName like ?");
      params.add("%" + CR.getFileName() + "%");
    }
    String l_pettorale = "";
    if (!CR.getPettorale().isEmpty()) {
      l_pettorale = CR.getPettorale();

    }
    if (!l_pettorale.isEmpty()) {
      wc.addWc("A.pettorali like ?");
      params.add("%," + l_pettorale + ",%");
    }
    if (CR.getFlgVideo() == 0) {
      wc.addWc("(A.flgVideo is null or A.flgVideo=0)");
    } else if (CR.getFlgVideo() == 1) {
      wc.addWc("A.flgVideo=1");
    }

    wc.addWc("S.id_foto=" + CR.getFotoSelfie().getId_foto());
    // percIdx1 is a percentage, so 85 becomes a minimum cosineSim of 0.85.
    double csim = CR.getPercIdx1() / 100d;
    wc.addWc("C.cosineSim>=" + csim);
    System.out.println(s_Sql_Find1 + wc.toString() + s_Sql_Order);
    try {

      PreparedStatement stmt = this.getConn().prepareStatement(s_Sql_Find1 + wc.toString() + s_Sql_Order);
      setStringParams(stmt, params);
      return this.findRows(stmt, pageNumber, pageRows);
    } catch (SQLException e) {
      this.handleDebug(e);
    }

    return AB_EMPTY_VECTUMERATOR;
  }

  /**
   * Finds the photos holding a face with the selfie's label. An unlabelled selfie is first
   * recognized with the criteria's face recognizer; if it is still unlabelled, the result is
   * empty. The query uses distinct because a photo with several faces of that label would
   * otherwise appear once per face.
   */
  public Vectumerator<Foto> findByCRSelfie(FotoCR CR, int pageNumber, int pageRows) {

    boolean debug = false;
    
    long label = CR.getSelfie().getLabel();
    ResParm rp = new ResParm(true);
    if (label == 0) {
      if (debug) {
        label = 55;
      } else {
        CR.getSelfie().recognize(CR.getFaceRecognizer());
        label = CR.getSelfie().getLabel();
      }
    }
    if (label == 0) {
      System.out.println("ERRORE.. recognize fallito... : " + rp.getMsg());
      return AB_EMPTY_VECTUMERATOR;

    }

    StringBuffer s_Sql_Find = new StringBuffer("select distinct A.* from FOTO AS A");
    StringBuffer s_Sql_Order = new StringBuffer(" order by A.fileName ");
    WcString wc = new WcString();

    if (CR.getId_evento() != 0) {
      wc.addWc("A.id_evento=" + CR.getId_evento());
    }
    if (CR.getId_puntoFoto() != 0) {
      wc.addWc("A.id_puntoFoto=" + CR.getId_puntoFoto());
    }
    List<String> params = new ArrayList<>();
    if (!CR.getFileName().isEmpty()) {
      wc.addWc("A.fileName like ?");
      params.add("%" + CR.getFileName() + "%");
    }

    String l_pettorale = "";
    if (!CR.getPettorale().isEmpty()) {
      l_pettorale = CR.getPettorale();

    }
    if (!l_pettorale.isEmpty()) {
      wc.addWc("A.pettorali like ?");
      params.add("%," + l_pettorale + ",%");
    }
    if (CR.getFlgVideo() == 0) {
      wc.addWc("(A.flgVideo is null or A.flgVideo=0)");
    } else if (CR.getFlgVideo() == 1) {
      wc.addWc("A.flgVideo=1");
    }

    // Only a positive label adds the face join, so a negative label lists the photos by the other
    // filters alone.
    if (label > 0) {
      s_Sql_Find.append(" inner join FOTO_FACE as B on A.id_foto=B.id_foto");
      wc.addWc("B.label=" + label);

    }

    try {

      PreparedStatement stmt = this.getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
      setStringParams(stmt, params);
      return this.findRows(stmt, pageNumber, pageRows);
    } catch (SQLException e) {
      this.handleDebug(e);
    }

    return AB_EMPTY_VECTUMERATOR;
  }

  /**
   * Finds the photos related to a face md5. The md5 is first mapped to the real target md5 through
   * FaceScore. The result is the union of two parts: photos whose faces were scored against that
   * target (id_fotoFace2), and the photo of the target face itself. Both subqueries get the same
   * conditions; the X conditions refer to the outer photo alias from inside the subquery.
   */
  public Vectumerator<Foto> findByScoreMd5(FotoCR CR, int pageNumber, int pageRows) {

    String s_Sql_Find = "select X.* from FOTO as X inner join FOTO_FACE AS FF ON X.id_foto=FF.id_foto where FF.id_fotoFace in (";
    String s_Sql_Find_In1 = "select A.id_fotoFace2 from FACE_SCORE AS A INNER JOIN FOTO_FACE AS B ON A.id_fotoFace=B.id_fotoFace";
    String s_Sql_Find_In2 = "select distinct A.id_fotoFace from FACE_SCORE AS A INNER JOIN FOTO_FACE AS B ON A.id_fotoFace=B.id_fotoFace";
    String s_Sql_Order = " order by X.nomeFile ";

    WcString wc = new WcString();

    List<String> params = new ArrayList<>();
    //per richieste fatte con md5 occorre cmq partire dal md5 vero del target calcolato da face scoring
    if (!CR.getMd5FotoFace().isEmpty()) {

      FaceScore fs = new FaceScore(this.getApFull());
      String l_realMd5 = fs.getTargetMd5ByMd5(CR.getMd5FotoFace());
      wc.addWc("B.md5=?");
      params.add(l_realMd5);
    }

    if (CR.getId_puntoFoto() != 0) {
      wc.addWc("X.id_puntoFoto=" + CR.getId_puntoFoto());
    }
    if (!CR.getFileName().isEmpty()) {
      wc.addWc("X.fileName like ?");
      params.add("%" + CR.getFileName() + "%");
    }

    // The final query has the shape "outer select ... in (subquery 1 + wc) union outer select ...
    // in (subquery 2 + wc)", and UNION drops duplicate rows.
    String s_Sql = s_Sql_Find + s_Sql_Find_In1 + wc.toString() + ") union " + s_Sql_Find + s_Sql_Find_In2 + wc.toString() + ")";

    System.out.println("findByScoreMd5:\n" + s_Sql);
    try {

      PreparedStatement stmt = this.getConn().prepareStatement(s_Sql);
      // The condition string appears in both halves, so the values are bound twice in the same
      // order: first for the first half, then for the second.
      List<String> unionParams = new ArrayList<>(params);
      unionParams.addAll(params);
      setStringParams(stmt, unionParams);
      return this.findRows(stmt, pageNumber, pageRows);
    } catch (SQLException e) {
      this.handleDebug(e);
    }

    return AB_EMPTY_VECTUMERATOR;
  }

  /**
   * Counts with the same conditions as findByCR; the "count" select makes findByCRCreateWC use the
   * count form of the face join, which counts face rows rather than distinct photos. Any error
   * gives 0.
   */
  protected int findByCRTotRecord(FotoCR CR) {

    StringBuffer s_Sql_Find = new StringBuffer("select count(A.id_foto) as tot from FOTO AS A");
    WcString wc = new WcString();

    List<String> params = new ArrayList<>();
    this.findByCRCreateWC(CR, s_Sql_Find, wc, params);
    int totRec = 0;

    try {

      PreparedStatement stmt = this.getConn().prepareStatement(s_Sql_Find + wc.toString());
      setStringParams(stmt, params);
      totRec = (int) this.getTots(stmt);

    } catch (Exception e) {
      this.handleDebug(e);
    }

    return totRec;
  }

  /**
   * Photo search by bib and file name. Without a puntoFoto in the criteria, an implicit join with
   * PUNTO_FOTO keeps only photos whose point exists. Random order is used for unpaged calls or 999
   * rows.
   */
  public Vectumerator<Foto> findByPettoraliCR(FotoCR CR, int pageNumber, int pageRows) {

    String s_Sql_Find = "select A.* from FOTO AS A";
    String s_Sql_Order = " order by A.fileName ";

    if ((pageNumber == 0 && pageRows == 0) || pageRows == 999) {

      s_Sql_Order = " order by rand() ";
    }
    WcString wc = new WcString();

    if (CR.getId_puntoFoto() == 0) {
      s_Sql_Find += ", PUNTO_FOTO AS B";
      wc.addWc("A.id_puntoFoto=B.id_puntoFoto");
    }

    if (CR.getId_evento() != 0) {
      wc.addWc("A.id_evento=" + CR.getId_evento());
    }

    if (CR.getId_puntoFoto() != 0) {
      wc.addWc("A.id_puntoFoto=" + CR.getId_puntoFoto());
    }
    List<String> params = new ArrayList<>();
    if (!CR.getFileName().isEmpty()) {
      wc.addWc("A.fileName like ?");
      params.add("%" + CR.getFileName() + "%");
    }
    String l_pettorale = "";
    if (!CR.getPettorale().isEmpty()) {
      l_pettorale = CR.getPettorale();

    }
    if (!l_pettorale.isEmpty()) {
      wc.addWc("A.pettorali like ?");
      params.add("%," + l_pettorale + ",%");
    }

    if (CR.getFlgVideo() == 0) {
      wc.addWc("(A.flgVideo is null or A.flgVideo=0)");
    } else if (CR.getFlgVideo() == 1) {
      wc.addWc("A.flgVideo=1");
    }

    try {

      PreparedStatement stmt = this.getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
      setStringParams(stmt, params);
      return this.findRows(stmt, pageNumber, pageRows);
    } catch (SQLException e) {
      this.handleDebug(e);
    }

    return AB_EMPTY_VECTUMERATOR;
  }

  public String getFotoFaceRowid() {
    return this.fotoFaceRowid == null ? "" : this.fotoFaceRowid.trim();
  }

  public void setFotoFaceRowid(String fotoFaceRowid) {
    this.fotoFaceRowid = fotoFaceRowid;
  }

  /**
   * Saves the faces of every selfie again through a fresh Foto that carries only the id. The
   * message starts with the selfie count and adds each non-empty error message.
   */
  public ResParm _ricalcolaFotoFacesSelfie() {

    ResParm rp = new ResParm();

    Vectumerator<Foto> vec = findSelfies(0);
    StringBuilder sb = new StringBuilder("N. Tot Selfie:" + vec.getTotNumberOfRecords() + "<br>");
    while (vec.hasMoreElements()) {
      Foto row = vec.nextElement();
      Foto foto = new Foto(this.getApFull());
      foto.setId_foto(row.getId_foto());
      rp = foto._ricalcolaFotoFaces();
      if (!rp.getMsg().isEmpty()) {
        sb.append(rp.getMsg());
      }

    }
    rp.setMsg(sb.toString());
    return rp;
  }

  /**
   * Returns every row with flgFotoSearch 1, the same flag getFileNameFullPath uses for the selfie
   * directory.
   */
  public Vectumerator<Foto> findSelfies(long ggGreaterThan) {

    String s_Sql_Find = "select A.* from FOTO AS A";
    String s_Sql_Order = "";
    WcString wc = new WcString();
    wc.addWc("A.flgFotoSearch=1");

    try {

      PreparedStatement stmt = this.getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
      return this.findRows(stmt);
    } catch (SQLException e) {
      this.handleDebug(e);
      return AB_EMPTY_VECTUMERATOR;
    }
  }

  /**
   * Rebuilds pettorali from the faces that have a bib, as a comma-wrapped list. One replaceAll
   * pass merges the doubled commas that appear when a face's own value is already wrapped: ",12,"
   * appended gives ",,12,," and then ",12,". No faces with a bib give "". save() calls this with
   * false, because saving here would call save again.
   */
  public ResParm updatePettoraliByFotoFace(boolean save) {

    ResParm rp = new ResParm();

    if (this.getId_foto() > 0) {
      FotoFace ff = new FotoFace(this.getApFull());
      Vectumerator<FotoFace> vec = ff.findByFotoConPettorale(this.getId_foto());
      if (vec.hasMoreElements()) {
        StringBuilder sb = new StringBuilder(",");
        while (vec.hasMoreElements()) {
          FotoFace row = vec.nextElement();
          sb.append(row.getPettorale());
          sb.append(",");

        }
        this.setPettorali(sb.toString().replaceAll(",,", ","));
      } else {
        this.setPettorali("");
      }
      if (save) {
        rp = this.save();
      }
    }
    return rp;
  }

  /*
   *@overriden
   *@details Riceve in input il resultset con cui caricare l"oggetto 
   */
  protected void fillFields(ResultSet rst) {
    super.fillFields(rst);
    this.selfieScoreCache = null;
    try {

      if (this.isColumnInResultSet(rst, "id_fotoFace")) {
        this.setId_fotoFace(rst.getLong("id_fotoFace"));
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public ResParm save() {
    if (this.getMd5().isEmpty()) {
      this.setMd5(DBAdapter.getFileMd5(this.getFileNameFaceRecognition()));
    }

    this.setNumOfFaces(this.getTotFotoFaces());
    if (this.getNumOfFaces() == 0) {
      this.setFlgTrainingOk(0);
    }

    if (this.getPettorali().isEmpty()) {
      this.updatePettoraliByFotoFace(false);
    }

    ResParm rp = super.save();
    if (rp.getStatus()) {

    }
    return rp;
  }

  @Override
  protected void initFields() {
    super.initFields();
    this.setId_fotoFace(0);
    this.selfieScoreCache = null;
  }

  /**
   * Counts through a full findByFoto query and reads its total record count.
   */
  private long getTotFotoFaces() {
    FotoFace ff = new FotoFace(this.getApFull());
    Vectumerator<FotoFace> vec = ff.findByFoto(this.getId_foto());
    return vec.getTotNumberOfRecords();
  }

  /**
   * Replaces the faces of a photo with the ones in a detection reply. Existing faces are deleted
   * first. Then the first response is checked against the photo's md5, the numbers are mapped, and
   * each face annotation inside the margins and at or above the minimum width is saved as a
   * FotoFace, with the nearest matching number as its pettorale. A reply with no face annotations
   * stores a single box-less FotoFace with all numbers. The photo is then saved, and the result
   * message reports faces, saved faces, numbers and small faces.
   */
  protected static final ResParm loadFacesByFaceRecognitionJson(FotoI foto, JsonObject jo) {

    ResParm rp = new ResParm();
    boolean debug = false;
    if (debug) {
      DBAdapter.printDebug(debug, "1--------------------  loadFacesByFaceRecognitionJson ------------------------foto md5: " + foto.getMd5());

    }
    // Minimum face width in pixels, from the photo or else its puntoFoto.
    long minDimFoto = foto.getDimMinFotoFaceReal();

    long marginTop = foto.getMargineFotoTop();
    long marginBottom = foto.getMargineFotoBottom();
    long marginLeft = foto.getMargineFotoSx();
    long marginRight = foto.getMargineFotoDx();
    long topY = 0;
    long bottomY = Long.MAX_VALUE;
    long leftX = 0;
    long rightX = Long.MAX_VALUE;

    // With all margins at 0, the bounds stay at 0 and Long.MAX_VALUE, so only boxes that touch x=0
    // or y=0 are dropped. With a height of 3000 and a bottom margin of 200, bottomY becomes 2800.
    // getHeight and getWidth may read the image file if the size is not known yet.
    if (marginTop != 0 || marginBottom != 0 || marginLeft != 0 || marginRight != 0) {
      topY = marginTop;
      bottomY = foto.getHeight() - marginBottom;
      leftX = marginLeft;
      rightX = foto.getWidth() - marginRight;

    }

    try {

      if (foto.getId_foto() == 0 || foto.getApFull() == null) {
        rp.setStatus(false);
        rp.setMsg("Errore! Foto non valida....");
      }
      StringBuilder msg = new StringBuilder();
      int numOfNUmbers = 0;
      int numOfFaces = 0;
      int numOfSmallFaces = 0;
      long totFaces = 0;
      FotoFace ff = new FotoFace(foto.getApFull());
      // The delete runs before the md5 check, so a reply for another image leaves the photo with
      // no faces.
      ff.deleteFotoFaceByFoto(foto.getId_foto(), true);

      JsonArray jaResponses = jo.getAsJsonArray("responses");
      boolean visiTrovati = false;

      if (jaResponses.size() > 0) {
        JsonObject joResponse = jaResponses.get(0).getAsJsonObject().getAsJsonObject("response");
        String md5Response = joResponse.get("md5").getAsString().trim();
        // A reply whose md5 differs from the photo's is rejected as an error instead of being
        // attached to the wrong photo.
        if (md5Response.equals(foto.getMd5())) {

          if (debug) {
            DBAdapter.printDebug(debug, "2 foto md5: " + foto.getMd5() + " joResponse:\n" + joResponse.toString());

          }
          // hmNumbers maps xCenter to the number, and hmNumbersY maps the number to its yCenter.
          // Two numbers with the same xCenter, or the same number seen twice, keep only the last
          // entry.
          HashMap<Long, Long> hmNumbers = new HashMap<>();
          HashMap<Long, Long> hmNumbersY = new HashMap<>();

          //mappo i numeri
          if (joResponse.has("numbers")) {
            JsonArray jaNumbers = joResponse.getAsJsonArray("numbers");
            for (int j = 0; j < jaNumbers.size(); j++) {
              JsonObject joNumber = jaNumbers.get(j).getAsJsonObject();
              // Empty values are skipped; a value that is not a number makes getAsLong throw, and
              // the outer catch then fails the whole load.
              if (!joNumber.get("value").getAsString().isEmpty()) {
                hmNumbers.put(joNumber.get("xCenter").getAsLong(), joNumber.get("value").getAsLong());
                hmNumbersY.put(joNumber.get("value").getAsLong(), joNumber.get("yCenter").getAsLong());
              }

            }
          }
          numOfNUmbers = hmNumbers.size();
          //se ho le face
          if (joResponse.has("faceAnnotations")) {
            visiTrovati = true;
            JsonArray jaFaceAnnotations = joResponse.getAsJsonArray("faceAnnotations");
            // numOfFaces counts every annotation, including those skipped later; totFaces counts
            // only the faces saved.
            numOfFaces = jaFaceAnnotations.size();

            for (int j = 0; j < jaFaceAnnotations.size(); j++) {
              JsonObject joFaceAnnotation = jaFaceAnnotations.get(j).getAsJsonObject();

              JsonObject joFace = new JsonObject();
              JsonObject joFdBoundingPoly = joFaceAnnotation.getAsJsonObject("fdBoundingPoly");
              joFace.add("fdBoundingPoly", joFdBoundingPoly);
              //vertici mi fanno i top e bottom della face
              JsonArray jaVertices = joFdBoundingPoly.getAsJsonArray("vertices");

              // The code takes vertex 0 as the top-left corner and vertex 2 as the bottom-right
              // one.
              JsonObject joTopLeft = jaVertices.get(0).getAsJsonObject();
              JsonObject joBottomRigth = jaVertices.get(2).getAsJsonObject();

              //verifico se ho effettivamente il rettango di delimitazione
              boolean noDetect = false;
              //dimensioni effettive foto
              long faceBottomVx = 0;
              long faceBottomVy = 0;
              long faceTopVx = 0;
              long faceTopVy = 0;
              // A corner without "x" marks the box as not detected, and the face is skipped.
              if (joBottomRigth.has("x")) {
                faceBottomVx = joBottomRigth.get("x").getAsLong();
                faceBottomVy = joBottomRigth.get("y").getAsLong();
              } else {
                noDetect = true;
              }
              if (joTopLeft.has("x")) {
                faceTopVx = joTopLeft.get("x").getAsLong();
                faceTopVy = joTopLeft.get("y").getAsLong();
              } else {
                noDetect = true;
              }

              //verifico la presenza di margniature
              if (noDetect == true || faceTopVy <= topY || faceTopVx <= leftX || faceBottomVy >= bottomY || faceBottomVx >= rightX) {
                continue;
              }

              if (debug) {
                DBAdapter.printDebug(debug, "3 foto md5: " + foto.getMd5() + " salvo vertici : joface\n" + joFace.toString());
              }

              ff = new FotoFace(foto.getApFull());
              ff.setId_foto(foto.getId_foto());
              //dimensioni effettive foto
              ff.setFaceBottomVx(faceBottomVx);
              ff.setFaceBottomVy(faceBottomVy);
              ff.setFaceTopVx(faceTopVx);
              ff.setFaceTopVy(faceTopVy);
              //verifico min size faccia
              long latoX = faceBottomVx - faceTopVx;
              if (latoX >= minDimFoto) {

                ff.setJsonData(joFace.toString());

                //cerco nomero
                long sogliaW = latoX;
                long sogliaH = faceBottomVy - faceTopVy;
                long faceXCenter = faceTopVx + (sogliaW / 2);
                long faceYCenter = faceTopVy + (sogliaH / 2);

                for (Map.Entry<Long, Long> entry : hmNumbers.entrySet()) {

                  if (debug) {
                    DBAdapter.printDebug(debug, "4 foto md5: " + foto.getMd5() + " Key : " + String.valueOf(entry.getKey()) + " Value : " + String.valueOf(entry.getValue()));
                  }

                  if (Math.abs(entry.getKey() - faceXCenter) < sogliaW && faceYCenter > hmNumbersY.get(entry.getValue())) {
                    ff.setPettorale(entry.getValue().toString());
                    // The matched number is removed so that no other face gets it; the break right
                    // after the removal stops the iteration before it moves over the changed map.
                    hmNumbers.remove(entry.getKey());
                    break;
                  }
                }

                if (debug) {
                  DBAdapter.printDebug(debug, "5 salvo fotoface:\n" + ff.getDescRecord() + "\n-------------5");
                }
                rp = ff.save();
                totFaces++;
              } else {
                numOfSmallFaces++;
                rp.setStatus(true);
              }

              if (!rp.getStatus()) {
                msg.append("Errore: impossibile caricare fotoface da json per foto id " + foto.getId_foto() + ": " + rp.getMsg() + "\n");
                if (debug) {
                  DBAdapter.printDebug(debug, "6 foto md5: " + foto.getMd5() + " errore : " + rp.getMsg());

                }
              }
            }

          }
          //se non ho trovato visi salvo i pettorali associati alla foto
          if (!visiTrovati) {
            ff = new FotoFace(foto.getApFull());
            ff.setId_foto(foto.getId_foto());
            StringBuilder pettorali = new StringBuilder(",");

            for (Map.Entry<Long, Long> entry : hmNumbers.entrySet()) {
              if (debug) {
                DBAdapter.printDebug(debug, "7 foto md5: " + foto.getMd5() + " Key : " + String.valueOf(entry.getKey()) + " Value : " + String.valueOf(entry.getValue()));
              }

              pettorali.append(entry.getValue());
              pettorali.append(",");
            }
            ff.setPettorale(pettorali.toString());
            rp = ff.save();

          }

        } else {
          rp.setStatus(false);
          rp.setMsg("ERRORE! md5 invio diverso da md5 response. md5:" + foto.getMd5() + " --> " + md5Response);
          if (debug) {
            DBAdapter.printDebug(debug, " 9999 foto md5: " + foto.getMd5() + " md5 response: " + md5Response);
          }
        }
      }

      // The photo is saved only if no step has failed yet; save recounts its faces and rebuilds
      // pettorali from them.
      if (rp.getStatus()) {

        rp.append(foto.save());
      }

      // Any failure of a single face turns the whole result into a failure carrying all of those
      // messages.
      if (msg.length() > 0) {

        rp.setStatus(false);
        rp.setMsg(msg.toString());
      }
      // The message counts: 3 annotations with 2 saved, 1 number and 1 small face give "Trovati
      // 3(2) visi e 1 numeri foto piccole: 1".
      if (rp.getStatus()) {
        rp.setMsg("Trovati " + numOfFaces + "(" + totFaces + ") visi e " + numOfNUmbers + " numeri foto piccole: " + numOfSmallFaces);
      }

    } catch (Exception e) {
      e.printStackTrace();
      rp.setStatus(false);
      rp.setMsg(e);
    }
    if (debug) {
      DBAdapter.printDebug(debug, " 8 foto md5: " + foto.getMd5() + " ****************************  loadFacesByFaceRecognitionJson **************************");
    }
    return rp;
  }

  /**
   * Deprecated version of loadFacesByFaceRecognitionJson that reads an org.json object and always
   * prints its debug lines.
   */
  @Deprecated
  protected static final ResParm loadFacesByFaceRecognitionJsonOrg(FotoI foto, JSONObject jo) {

    ResParm rp = new ResParm();
    boolean debug = true;
    if (debug) {
      System.out.println("1--------------------  loadFacesByFaceRecognitionJson ------------------------foto md5: " + foto.getMd5());

    }
    long minDimFoto = foto.getDimMinFotoFaceReal();
    new HashSet<>();

    long marginTop = foto.getMargineFotoTop();
    long marginBottom = foto.getMargineFotoBottom();
    long marginLeft = foto.getMargineFotoSx();
    long marginRight = foto.getMargineFotoDx();
    long topY = 0;
    long bottomY = Long.MAX_VALUE;
    long leftX = 0;
    long rightX = Long.MAX_VALUE;

    if (marginTop != 0 || marginBottom != 0 || marginLeft != 0 || marginRight != 0) {
      topY = marginTop;
      bottomY = foto.getHeight() - marginBottom;
      leftX = marginLeft;
      rightX = foto.getWidth() - marginRight;

    }

    try {

      if (foto.getId_foto() == 0 || foto.getApFull() == null) {
        rp.setStatus(false);
        rp.setMsg("Errore! Foto non valida....");
      }
      StringBuilder msg = new StringBuilder();
      int numOfNUmbers = 0;
      int numOfFaces = 0;
      int numOfSmallFaces = 0;
      long totFaces = 0;
      FotoFace ff = new FotoFace(foto.getApFull());
      ff.deleteFotoFaceByFoto(foto.getId_foto(), true);

      JSONArray jaResponses = jo.getJSONArray("responses");
      boolean visiTrovati = false;

      if (jaResponses.length() > 0) {
        JSONObject joResponse = jaResponses.getJSONObject(0).getJSONObject("response");
        String md5Response = joResponse.getString("md5").trim();
        if (md5Response.equals(foto.getMd5())) {

          if (debug) {
            System.out.println("2 foto md5: " + foto.getMd5() + " joResponse:\n" + joResponse.toString(4));

          }
          HashMap<Long, Long> hmNumbers = new HashMap<>();
          HashMap<Long, Long> hmNumbersY = new HashMap<>();

          //mappo i numeri
          if (joResponse.has("numbers")) {
            JSONArray jaNumbers = joResponse.getJSONArray("numbers");
            for (int j = 0; j < jaNumbers.length(); j++) {
              JSONObject joNumber = jaNumbers.getJSONObject(j);
              if (!joNumber.getString("value").isEmpty()) {
                hmNumbers.put(joNumber.getLong("xCenter"), joNumber.getLong("value"));
                hmNumbersY.put(joNumber.getLong("value"), joNumber.getLong("yCenter"));
              }

            }
          }
          numOfNUmbers = hmNumbers.size();
          //se ho le face
          if (joResponse.has("faceAnnotations")) {
            visiTrovati = true;
            JSONArray jaFaceAnnotations = joResponse.getJSONArray("faceAnnotations");
            numOfFaces = jaFaceAnnotations.length();

            for (int j = 0; j < jaFaceAnnotations.length(); j++) {
              JSONObject joFaceAnnotation = jaFaceAnnotations.getJSONObject(j);

              JSONObject joFace = new JSONObject();
              JSONObject joFdBoundingPoly = joFaceAnnotation.getJSONObject("fdBoundingPoly");
              joFace.put("fdBoundingPoly", joFdBoundingPoly);
              //vertici mi fanno i top e bottom della face
              JSONArray jaVertices = joFdBoundingPoly.getJSONArray("vertices");

              JSONObject joTopLeft = jaVertices.getJSONObject(0);
              JSONObject joBottomRigth = jaVertices.getJSONObject(2);

              //verifico se ho effettivamente il rettango di delimitazione
              boolean noDetect = false;
              //dimensioni effettive foto
              long faceBottomVx = 0;
              long faceBottomVy = 0;
              long faceTopVx = 0;
              long faceTopVy = 0;
              if (joBottomRigth.has("x")) {
                faceBottomVx = joBottomRigth.getLong("x");
                faceBottomVy = joBottomRigth.getLong("y");
              } else {
                noDetect = true;
              }
              if (joTopLeft.has("x")) {
                faceTopVx = joTopLeft.getLong("x");
                faceTopVy = joTopLeft.getLong("y");
              } else {
                noDetect = true;
              }

              //verifico la presenza di margniature
              if (noDetect == true || faceTopVy <= topY || faceTopVx <= leftX || faceBottomVy >= bottomY || faceBottomVx >= rightX) {
                continue;
              }

              if (debug) {
                System.out.println("3 foto md5: " + foto.getMd5() + " salvo vertici : joface\n" + joFace.toString(4));
              }

              ff = new FotoFace(foto.getApFull());
              ff.setId_foto(foto.getId_foto());
              //dimensioni effettive foto
              ff.setFaceBottomVx(joBottomRigth.getLong("x"));
              ff.setFaceBottomVy(joBottomRigth.getLong("y"));
              ff.setFaceTopVx(joTopLeft.getLong("x"));
              ff.setFaceTopVy(joTopLeft.getLong("y"));
              //verifico min size faccia
              long latoX = ff.getFaceBottomVx() - ff.getFaceTopVx();
              if (latoX >= minDimFoto) {

                ff.setJsonData(joFace.toString());

                //cerco nomero
                long sogliaW = ff.getFaceBottomVx() - ff.getFaceTopVx();
                long sogliaH = ff.getFaceBottomVy() - ff.getFaceTopVy();
                long faceXCenter = ff.getFaceTopVx() + (sogliaW / 2);
                long faceYCenter = ff.getFaceTopVx() + (sogliaH / 2);

                for (Map.Entry<Long, Long> entry : hmNumbers.entrySet()) {

                  if (debug) {
                    System.out.println("4 foto md5: " + foto.getMd5() + " Key : " + String.valueOf(entry.getKey()) + " Value : " + String.valueOf(entry.getValue()));
                  }

                  if (Math.abs(entry.getKey() - faceXCenter) < sogliaW && faceYCenter > hmNumbersY.get(entry.getValue())) {
                    if (debug) {
                      System.out.println("5 foto md5: " + foto.getMd5() + " Pettorale assegnato : " + String.valueOf(entry.getValue()));
                    }
                    ff.setPettorale(entry.getValue().toString());
                    hmNumbers.remove(entry.getKey());
                    break;
                  }
                }

                rp = ff.save();
                totFaces++;
              } else {
                numOfSmallFaces++;
                rp.setStatus(true);
              }

              if (!rp.getStatus()) {
                msg.append("Errore: impossibile caricare fotoface da json per foto id " + foto.getId_foto() + ": " + rp.getMsg() + "\n");
                if (debug) {
                  System.out.println("6 foto md5: " + foto.getMd5() + " errore : " + rp.getMsg());

                }
              }
            }

          }
          //se non ho trovato visi salvo i pettorali associati alla foto
          if (!visiTrovati) {
            ff = new FotoFace(foto.getApFull());
            ff.setId_foto(foto.getId_foto());
            StringBuilder pettorali = new StringBuilder(",");

            for (Map.Entry<Long, Long> entry : hmNumbers.entrySet()) {
              if (debug) {
                System.out.println("7 foto md5: " + foto.getMd5() + " Key : " + String.valueOf(entry.getKey()) + " Value : " + String.valueOf(entry.getValue()));
              }

              pettorali.append(entry.getValue());
              pettorali.append(",");
            }
            ff.setPettorale(pettorali.toString());
            rp = ff.save();

          }

        } else {
          rp.setStatus(false);
          rp.setMsg("ERRORE! md5 invio diverso da md5 response. md5:" + foto.getMd5() + " --> " + md5Response);
          if (debug) {
            System.out.println(" 9999 foto md5: " + foto.getMd5() + " md5 response: " + md5Response + " ****************************  loadFacesByFaceRecognitionJson **************************");
          }
        }
      }

      if (rp.getStatus()) {

        rp.append(foto.save());
      }

      if (msg.length() > 0) {

        rp.setStatus(false);
        rp.setMsg(msg.toString());
      }
      if (rp.getStatus()) {
        rp.setMsg("Trovati " + numOfFaces + "(" + totFaces + ") visi e " + numOfNUmbers + " numeri foto piccole: " + numOfSmallFaces);
      }

    } catch (Exception e) {
      e.printStackTrace();
      rp.setStatus(false);
      rp.setMsg(e);
    }
    if (debug) {
      System.out.println(" 8 foto md5: " + foto.getMd5() + " ****************************  loadFacesByFaceRecognitionJson **************************");
    }
    return rp;
  }

  public long getFlgTrainingOk() {
    return this.flgTrainingOk;
  }

  public void setFlgTrainingOk(long flgTrainingOk) {
    this.flgTrainingOk = flgTrainingOk;
  }

  public long getNumOfFaces() {
    return numOfFaces;
  }

  public void setNumOfFaces(long numOfFaces) {
    this.numOfFaces = numOfFaces;
  }

  /**
   * Getter for id_fotoFace
   */
  public long getId_fotoFace() {
    return this.id_fotoFace;
  }

  /**
   * Setter for id_fotoFace
   */
  public void setId_fotoFace(long id_fotoFace) {
    this.id_fotoFace = id_fotoFace;

    // pulisce l"oggetto secondario in modo che sia aggiornato
    this.setFotoFace(null);
  }

  /**
   * Getter for fotoFace
   */
  public FotoFace getFotoFace() {
    this.fotoFace = (FotoFace) this.getSecondaryObject(this.fotoFace, FotoFace.class, this.getId_fotoFace());
    return this.fotoFace;
  }

  /**
   * Setter for fotoFace
   */
  public void setFotoFace(FotoFace fotoFace) {
    this.fotoFace = fotoFace;
  }

  /**
   * Training job started by startTraining. It shares the threadTrainingRecognizing flag with
   * ThreadRecognizing, so while the flag is set neither kind starts another. The criteria object
   * is not cloned, so later changes by the caller are visible to the thread. run catches every
   * exception and clears the flag afterwards.
   */
  class ThreadTrainig extends Thread {

    private FotoCR CR;

    public ThreadTrainig(FotoCR l_CR) {
      this.CR = l_CR;
      if (!isThreadTrainingRecognizing()) {
        Foto.threadTrainingRecognizing = true;
        this.start();
      }

    }

    @Override
    public void run() {
      boolean debug = false;

      String TAG_THREAD_MSG = "TRAINING " + CR.getEvento().getFaceRecognizer().getCodice();
      try {
        FotoFace ff = new FotoFace(getApFull());
        ff.trainingByCR(CR, TAG_THREAD_MSG, true, true);
      } catch (Exception e) {
        handleDebug(e);
      }
      Foto.threadTrainingRecognizing = false;
    }

  }

  /**
   * Tells whether a training or recognizing thread is currently flagged as running.
   */
  public static boolean isThreadTrainingRecognizing() {
    return Foto.threadTrainingRecognizing;
  }

  /**
   * thread variable
   */
  public static boolean threadTrainingRecognizing = false;

  /**
   * Starts training only when the shared flag is clear; the constructor checks the flag again
   * before calling start.
   */
  public final ResParm startTraining(FotoCR l_CR) {

    if (!isThreadTrainingRecognizing()) {
      new ThreadTrainig(l_CR);
      return new ResParm(true, "Thread Training avviato");
    }
    return new ResParm(false, "ATTENZIONE!! Thread in esecuzione!!!");
  }

  /**
   * Recognizing job sharing the training flag; the finally block clears the flag even when
   * recognizeByCR throws.
   */
  class ThreadRecognizing extends Thread {

    private FotoCR CR;

    public ThreadRecognizing(FotoCR l_CR) {
      this.CR = l_CR;
      if (!isThreadTrainingRecognizing()) {
        Foto.threadTrainingRecognizing = true;
        this.start();
      }

    }

    @Override
    public void run() {

      try {
        String TAG_THREAD_MSG = "RECOGNIZING " + CR.getFaceRecognizer().getCodice();

        FotoFace ff = new FotoFace(getApFull());
        ff.recognizeByCR(CR, TAG_THREAD_MSG, true
        );
      } finally {
        Foto.threadTrainingRecognizing = false;
      }
    }

  }

  /**
   * Same gate as startTraining, reporting whether a recognizing thread was launched.
   */
  public final ResParm startRecognizer(FotoCR l_CR) {

    if (!isThreadTrainingRecognizing()) {
      new ThreadRecognizing(l_CR);
      return new ResParm(true, "Thread Recognizer avviato");
    }
    return new ResParm(false, "ATTENZIONE!! Thread in esecuzione!!!");
  }

  /**
   * A width of 0 makes calcWH read the image; if the file is missing or unreadable the value stays
   * 0, and the image is read again on the next call.
   */
  public long getWidth() {
    if (this.width == 0) {
      calcWH();
    }
    return width;
  }

  /**
   * Reads the image at the full path and stores width and height in the fields and in the
   * database. It returns false when the photo has no id, the file is missing, ImageIO cannot
   * decode it, or reading fails.
   */
  private boolean calcWH() {
    ResParm rp = new ResParm();

    if (this.getId_foto() > 0) {
      File file = new File(this.getFileNameFullPath());

      if (file.exists()) {
        try {
          BufferedImage image;
          image = ImageIO.read(file);
          if (image == null) {
            return false;
          }
          this.setWidth(image.getWidth());
          this.setHeight(image.getHeight());

          // Storing the size means later loads of the row skip reading the image.
          rp = update("UPDATE FOTO SET width=" + this.width + ", height=" + this.height + " where id_foto=" + this.getId_foto());
          return rp.getStatus();

        } catch (IOException e) {
          e.printStackTrace();
          return false;
        }

      }
    }
    return false;
  }

  public void setWidth(long width) {
    this.width = width;
  }

  public long getHeight() {
    if (this.height == 0) {
      this.calcWH();
    }
    return height;
  }

  public void setHeight(long height) {
    this.height = height;
  }

  /**
   * The photo's own detection method wins when its id is set; otherwise the choice of its
   * puntoFoto is used.
   */
  public FaceDetectionMethod getFaceDetectionMethodReal() {

    if (this.getId_faceDetectionMethod() > 0) {
      return this.getFaceDetectionMethod();
    }
    return this.getPuntoFoto().getFaceDetectionMethodReal();
  }

  public long getMargineFotoBottom() {
    return this.getEvento().getMargineFotoBottom();
  }

  public long getMargineFotoTop() {

    return this.getEvento().getMargineFotoTop();
  }

  public long getMargineFotoSx() {
    return this.getEvento().getMargineFotoSx();
  }

  public long getMargineFotoDx() {

    return this.getEvento().getMargineFotoDx();
  }

  public long getDimMinFotoFace() {
    return dimMinFotoFace;
  }

  /**
   * A positive minimum stored on the photo wins; 0 defers to the puntoFoto.
   */
  public long getDimMinFotoFaceReal() {

    if (this.getDimMinFotoFace() > 0) {
      return this.getDimMinFotoFace();
    }
    return this.getPuntoFoto().getDimMinFotoFaceReal();
  }

  public void setDimMinFotoFace(long dimMinFotoFace) {
    this.dimMinFotoFace = dimMinFotoFace;
  }

  /**
   * Getter for faceDetectionMethod
   */
  public FaceDetectionMethod getFaceDetectionMethod() {
    this.faceDetectionMethod = (FaceDetectionMethod) this.getSecondaryObject(this.faceDetectionMethod, FaceDetectionMethod.class, this.getId_faceDetectionMethod());
    return this.faceDetectionMethod;
  }

  /**
   * Getter for id_faceDetectionMethod
   */
  public long getId_faceDetectionMethod() {
    return this.id_faceDetectionMethod;
  }

  /**
   * Setter for faceDetectionMethod
   */
  public void setFaceDetectionMethod(FaceDetectionMethod faceDetectionMethod) {
    this.faceDetectionMethod = faceDetectionMethod;
  }

  /**
   * Setter for id_faceDetectionMethod
   */
  public void setId_faceDetectionMethod(long id_faceDetectionMethod) {
    // Dropping the cached method makes getFaceDetectionMethod load the one that matches the new
    // id.
    this.id_faceDetectionMethod = id_faceDetectionMethod;

    // pulisce l"oggetto secondario in modo che sia aggiornato
    this.setFaceDetectionMethod(null);
  }

  /**
   * Registers one uploaded file under a puntoFoto and returns a status message. A .jpg whose name
   * has no ".mp4" becomes a photo, with the creation time read from EXIF. A .mp4 becomes a video
   * row, with frames and an animated GIF produced from it. Any other file is only logged. Files
   * already indexed under the same short name are left unchanged. The result is a failure whenever
   * an error message was collected.
   */
  public ResParm indexFoto(PuntoFoto puntoFoto, File theFoto, long l_id_user) {

    ResParm rp = new ResParm();
    String res = "";
    StringBuffer errMsg = new StringBuffer();
    StringBuilder sb = new StringBuilder();

    if (puntoFoto.getId_evento() == 0 || puntoFoto.getId_puntoFoto() == 0 || null == theFoto) {
      rp.setMsg("Indicizzazione singola foto: Bean gara o punto foto non caricato");
      rp.setStatus(false);
      handleDebug("Indicizzazione singola foto: Bean gara o punto foto non caricato", 2);
      return rp;
    }

    try {

      sb = new StringBuilder();
      String l_nomeFoto = "";
      String l_nomeFotoMd5 = "";
      String l_md5 = "";
      String l_pettorali = "";

      Foto foto = new Foto(this.getApFull());

      try {

        l_nomeFoto = theFoto.getName();

        // Names ending in .jpg that also contain ".mp4" match neither branch, so they end up in
        // the else branch and are only logged.
        if (theFoto.getName().toLowerCase().endsWith(".jpg") && theFoto.getName().toLowerCase().indexOf(".mp4") < 0f) {
          // Names longer than 16 characters that split on "-" into exactly three parts carry md5
          // and pettorali: "IMG_0001-abc123-12,34.jpg" gives fileName "IMG_0001", md5 "abc123",
          // pettorali "12,34", and the full name as fileNameMd5.
          if (l_nomeFoto.length() > 16) {

            StringTokenizer st = new StringTokenizer(l_nomeFoto, "-");
            if (st.countToken() == 3) {
              l_nomeFotoMd5 = l_nomeFoto;
              l_nomeFoto = st.getToken(0);
              l_md5 = st.getToken(1);
              l_pettorali = st.getToken(2).replace(".jpg", "");
            }

          } else {
            l_nomeFotoMd5 = "";
            l_md5 = "";
            l_pettorali = "";
          }
          // The lookup uses the short name, so an upload of the same photo with different md5 or
          // pettorali parts counts as already indexed.
          foto.findByFilenamePuntoFoto(l_nomeFoto, puntoFoto.getId_puntoFoto());

          if (foto.getDBState() == 0) {
            res = "Nuova Foto";

            foto.setId_evento(puntoFoto.getId_evento());
            foto.setLastUpdId_user(l_id_user);
            foto.setId_puntoFoto(puntoFoto.getId_puntoFoto());
            foto.setFileName(l_nomeFoto);
            foto.setMd5(l_md5);
            foto.setFileNameMd5(l_nomeFotoMd5);
            if (!l_pettorali.isEmpty()) {
              foto.setPettorali(l_pettorali);
            }
            try {

              // The original date from EXIF becomes tempo. A file without that tag, or without an
              // EXIF sub-directory (the resulting exception is caught), is marked as wrong but
              // still saved.
              File jpegFile = new File(theFoto.getCanonicalPath());
              Metadata metadata = JpegMetadataReader.readMetadata(jpegFile);
              ExifSubIFDDirectory exifSubIFDDirectory = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);

              if (exifSubIFDDirectory.containsTag(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL)) {

                Date theDate = exifSubIFDDirectory.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);
                foto.setTempo(new Time(theDate.getTime()));

              } else {
                res = "Foto Errata";
                errMsg.append("<br>Attenzione " + theFoto.getName() + ":  impossibile determinare il tag data creazione!");
              }

            } catch (Exception e) {
              res = "Foto Errata";
              errMsg.append("<br>Attenzione " + theFoto.getName() + ":  impossibile determinare il tag data creazione. Eccezione: " + e.getMessage());
            }

            // save fills in the md5 when it is empty, and counts faces and pettorali for the new
            // row.
            rp = foto.save();
            if (rp.getStatus() == false) {
              errMsg.append("<br>Salvataggio fallito:" + rp.getMsg() + " foto:" + foto.getFileName());
              res = "Foto Errata";
            }

          }
        } else if (theFoto.getName().toLowerCase().endsWith(".mp4")) {

          try {
            boolean creaJpg = false;

            l_nomeFotoMd5 = "";
            l_md5 = "";
            l_pettorali = "";

            foto.findByFilenamePuntoFoto(l_nomeFoto, puntoFoto.getId_puntoFoto());

            if (foto.getDBState() == 0) {
              res = "Nuovo Video";
              creaJpg = true;

              foto.setId_evento(puntoFoto.getId_evento());
              foto.setId_puntoFoto(puntoFoto.getId_puntoFoto());
              foto.setFileName(l_nomeFoto);
              foto.setFlgVideo(1);
              foto.setMd5(l_md5);
              foto.setFileNameMd5(l_nomeFotoMd5);
              if (!l_pettorali.isEmpty()) {
                foto.setPettorali(l_pettorali);
              }

              // The video directory is built from the PATHFOTO_FACE parameter, the event path and
              // the point's relative path.
              String dirFoto = this.getParm("PATHFOTO_FACE").getTesto() + puntoFoto.getEvento().getPathEvento() + puntoFoto.getPathRelativoFoto();
              sb = new StringBuilder("inizio estrazione..");
              // Four frames are extracted next to the video, and they become "<video>.gif" with
              // the event's watermark image file before the row is saved with flgVideo 1.
              LinkedHashSet<String> frames = ManageVideoJ.extractNFrames(dirFoto + DBAdapter.SEPARATOR + l_nomeFoto, dirFoto + DIR_MP4_JPG, l_nomeFoto, 4);
              sb = new StringBuilder("andata bene: " + frames.toString());

              String[] source = frames.toArray(new String[0]);
              String brandFileName = foto.getEvento().getImgWmSlomoFilename();
              ImageConverter.creaGifAnimato(dirFoto + DIR_MP4_JPG + l_nomeFoto + ".gif", source, 640, 1000, true, brandFileName);

              rp = foto.save();
              if (rp.getStatus() == false) {
                errMsg.append("<br>Salvataggio fallito:" + rp.getMsg() + " video:" + foto.getFileName() + " " + sb.toString());
                res = "Foto Errata";
              }

            }
          } catch (Exception e) {
            e.printStackTrace();
            // Any failure while extracting or saving a video marks the file as wrong without
            // stopping the call.
            errMsg.append("<br>ECCEZIONE! Salvataggio foto MP4 fallito:" + rp.getMsg() + " video:" + foto.getFileName() + " " + sb.toString());
            res = "Foto Errata";
          }

        } else {

          this.handleDebug("File non jpg:" + theFoto.getName(), 1);
        }

      } catch (Exception e) {
        this.handleDebug(e);
        errMsg.append("\nIndicizzazione fallita sul file " + theFoto.getName() + "<br>" + e.getMessage());
      }
      if (errMsg.length() > 0) {
        rp.setMsg("Indicizzazione singola foto " + foto.getFileName() + " completata: " + res + "<br> - Errori rilevati:  " + errMsg.toString());
        rp.setStatus(false);
      } else {
        rp.setMsg("Indicizzazione singola foto " + foto.getFileName() + " completata: " + res);
        rp.setStatus(true);
      }
    } catch (Exception e) {
      rp.setMsg("ERRORE!! " + e.getMessage());
      rp.setStatus(false);
    }

    return rp;
  }

  /**
   * Returns all FaceScore rows that reference this photo's id.
   */
  public Vectumerator<FaceScore> findFacesScore() {

    FaceScore fs = new FaceScore(this.getApFull());

    return fs.findByFoto(this.getId_foto());
  }

  /**
   * Tells whether a selfie scoring thread is flagged as running.
   */
  public static boolean isThreadSelfieScoring() {
    return Foto.threadSelfieScoring;
  }

  /**
   * Checks the flag before building the thread; the constructor repeats the check and starts the
   * thread itself.
   */
  public final ResParm startSelfieScoring(FaceScoreTarget l_selfie, FotoCR l_CR) {

    if (!isThreadSelfieScoring()) {
      new ThreadSelfieScoring(l_selfie, l_CR);
      return new ResParm(true, "Thread Selfie Scoring avviato");
    }
    return new ResParm(false, "ATTENZIONE!! Thread in esecuzione!!!");
  }

  /**
   * Only sets the stop flag; the running thread sees it at its next loop check, and the next
   * thread constructed resets it.
   */
  public final ResParm stopSelfieScoring() {

    if (!isThreadSelfieScoring()) {
      return new ResParm(false, "ATTENZIONE!! Thread NON in esecuzione!!!");
    }
    Foto.threadSelfieScoringSTOP = true;
    return new ResParm(true, "Stop Selfie Scoring inviato!!!");
  }

  public double getDetectFaceConfidentThresold() {

    return this.getEvento().getDetectFaceConfidentThresold();
  }

  public long getFlgFaceScoringDone() {
    return flgFaceScoringDone;
  }

  /**
   * Readable label for this photo's scoring state, through the static mapping.
   */
  public final String getFaceScoringDone() {
    return getFaceScoringDone(this.getFlgFaceScoringDone());
  }

  /**
   * Stores the scoring flag for this photo; an id of 0 is refused, and the field changes only
   * after the update succeeds.
   */
  public ResParm updateCurrentFlgFaceScoringDone(long l_FlgFaceScoringDone) {

    if (this.getId_foto() == 0) {
      return new ResParm(false, "Foto con id a 0");
    }

    ResParm rp = this.update("UPDATE FOTO SET flgFaceScoringDone=" + l_FlgFaceScoringDone + " where id_foto=" + this.getId_foto());
    if (rp.getStatus()) {
      this.setFlgFaceScoringDone(l_FlgFaceScoringDone);
    }
    return rp;
  }

  /**
   * Static variant that updates any photo id through the given adapter's connection and leaves
   * every Foto object untouched.
   */
  public static final ResParm updateCurrentFlgFaceScoringDone(long l_id_foto, long l_FlgFaceScoringDone, DBAdapter dbAdapter) {

    if (l_id_foto == 0) {
      return new ResParm(false, "Foto con id a 0");
    }

    ResParm rp = dbAdapter.update("UPDATE FOTO SET flgFaceScoringDone=" + l_FlgFaceScoringDone + " where id_foto=" + l_id_foto);

    return rp;
  }

  /**
   * 0 means still to be processed, 1 to 3 map to their labels, and anything else gives "??".
   */
  public static final String getFaceScoringDone(long l_flgFaceScoringDone) {

    if (l_flgFaceScoringDone == 0) {
      return "Da elaborare";
    }

    if (l_flgFaceScoringDone == FACE_SCORING_DONE_DETECT_OK_1) {
      return "Detect Face ok (1)";
    }
    if (l_flgFaceScoringDone == FACE_SCORING_DONE_NEAR_2) {
      return "Si foto vicine (2)";
    }
    if (l_flgFaceScoringDone == FACE_SCORING_DONE_GLOBAL_3) {
      return "Si target su target (3)";
    }

    return "??";
  }

  public void setFlgFaceScoringDone(long flgFaceScoringDone) {
    this.flgFaceScoringDone = flgFaceScoringDone;
  }

  /**
   * Face size comes from the recognizer of the photo's event.
   */
  public long getFaceSize() {
    return this.getEvento().getFaceRecognizer().getFaceSize();

  }

  public void setLabels(String labels) {
    this.labels = labels;
  }

  /**
   * Returns the scores of a selfie for this photo, looked up by selfie, event and file name. A
   * zero selfie id, an unsaved photo or an empty file name returns a new empty FaceScore that is
   * not cached. Otherwise the result is cached per selfie id, even when nothing was found, so
   * repeated calls do not query again until the row is reloaded.
   */
  public FaceScore getSelfieScore(long l_id_selfie) {
    if (l_id_selfie == 0 || this.getId_foto() == 0 || this.getFileName().isEmpty()) {
      return new FaceScore(this.getApFull());
    }
    if (selfieScoreCache == null) {
      selfieScoreCache = new HashMap<>();
    }

    FaceScore cached = selfieScoreCache.get(l_id_selfie);
    if (cached != null) {
      return cached;
    }

    FaceScore fs = new FaceScore(getApFull());
    fs.findScoresBySelfieEventoFilenamefoto(l_id_selfie, getId_evento(), getFileName());
    selfieScoreCache.put(l_id_selfie, fs);
    return fs;
  }

  public long getFlgIndexReady() {
    return flgIndexReady;
  }

  public void setFlgIndexReady(long flgIndexReady) {
    this.flgIndexReady = flgIndexReady;
  }

  /**
   * Photos of an event in a given scoring state, ordered by the description of their puntoFoto and
   * then by file name. State 0 also matches null.
   */
  public Vectumerator<Foto> findByEventoFaceScoringDone(long l_id_evento, long l_flgFaceScoringDone) {

    String s_Sql_Find = "select A.* from FOTO AS A inner join PUNTO_FOTO AS B on A.id_puntoFoto=B.id_puntoFoto";
    String s_Sql_Order = " order by B.descrizione, A.fileName ";

    WcString wc = new WcString();

    wc.addWc("A.id_evento=" + l_id_evento);
    if (l_flgFaceScoringDone == 0) {
      wc.addWc("(A.flgFaceScoringDone=0 or A.flgFaceScoringDone is null)");
    } else {
      wc.addWc("A.flgFaceScoringDone=" + l_flgFaceScoringDone);
    }

    try {

      PreparedStatement stmt = this.getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
      return this.findRows(stmt);
    } catch (SQLException e) {
      this.handleDebug(e);
    }

    return AB_EMPTY_VECTUMERATOR;
  }

  /**
   * Same as findFotoFaceByPuntoFotoFaceScoringDone with no trailing range, giving one row per
   * face.
   */
  public Vectumerator<Foto> findByPuntoFotoFaceScoringDone(long l_id_puntoFoto, long l_flgFaceScoringDone) {

    return findFotoFaceByPuntoFotoFaceScoringDone(l_id_puntoFoto, l_flgFaceScoringDone, 0);

  }

  /**
   * Returns one row per face of a puntoFoto, with the id_fotoFace column that fillFields reads.
   * When range is positive, UNION ALL adds the last range faces by file name having the next
   * state. With state 1 and range 5, the result is every face in state 1 plus the 5 highest-named
   * faces in state 2, ordered by fileName. The inner select is wrapped as a derived table so that
   * its LIMIT and descending order apply only to that part; the derived table needs the "ultimi"
   * alias.
   */
  public Vectumerator<Foto> findFotoFaceByPuntoFotoFaceScoringDone(long l_id_puntoFoto, long l_flgFaceScoringDone, long range) {
    boolean debug = true;
    if (range > 0) {
      String s_Sql_Find = "select A.*, FF.id_fotoFace as id_fotoFace from FOTO AS A inner join FOTO_FACE AS FF ON A.id_foto=FF.id_foto";
      String s_Sql_Order = " order by fileName ";
      String s_Sql_Order2 = " order by A.fileName desc";

      long l_flgFaceScoringDone2 = l_flgFaceScoringDone + 1;

      WcString wc1 = new WcString();
      WcString wc2 = new WcString();

      wc1.addWc("A.id_puntoFoto=" + l_id_puntoFoto);
      if (l_flgFaceScoringDone == 0) {
        wc1.addWc("(A.flgFaceScoringDone=0 or A.flgFaceScoringDone is null)");
      } else {
        wc1.addWc("A.flgFaceScoringDone=" + l_flgFaceScoringDone);
      }

      wc2.addWc("A.id_puntoFoto=" + l_id_puntoFoto);
      if (l_flgFaceScoringDone == 0) {
        wc2.addWc("(A.flgFaceScoringDone=0 or A.flgFaceScoringDone is null)");
      } else {
        wc2.addWc("A.flgFaceScoringDone=" + l_flgFaceScoringDone2);
      }

      String s_sql = "(" + s_Sql_Find + wc1.toString() + ") UNION ALL ( SELECT * FROM (" + s_Sql_Find + wc2.toString() + s_Sql_Order2 + " LIMIT " + range + ") AS ultimi)" + s_Sql_Order;
      DBAdapter.printDebug(debug, s_sql);

      try {

        PreparedStatement stmt = this.getConn().prepareStatement(s_sql);
        return this.findRows(stmt);
      } catch (SQLException e) {
        this.handleDebug(e);
      }

    } else {
      String s_Sql_Find = "select A.*, FF.id_fotoFace as id_fotoFace from FOTO AS A inner join FOTO_FACE AS FF ON A.id_foto=FF.id_foto";
      String s_Sql_Order = " order by A.fileName ";

      WcString wc = new WcString();

      wc.addWc("A.id_puntoFoto=" + l_id_puntoFoto);
      if (l_flgFaceScoringDone == 0) {
        wc.addWc("(A.flgFaceScoringDone=0 or A.flgFaceScoringDone is null)");
      } else {
        wc.addWc("A.flgFaceScoringDone=" + l_flgFaceScoringDone);
      }

      try {

        PreparedStatement stmt = this.getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
        DBAdapter.printDebug(debug, s_Sql_Find + wc.toString() + s_Sql_Order);
        return this.findRows(stmt);
      } catch (SQLException e) {
        this.handleDebug(e);
      }

    }

    return AB_EMPTY_VECTUMERATOR;
  }

  /**
   * Counts face rows, not photos, of a puntoFoto in the given state; -1 on a SQL error.
   */
  public long getNumFotoFaceByPuntoFotoFaceScoringDone(long l_id_puntoFoto, long l_flgFaceScoringDone) {
    boolean debug = true;

    String s_Sql_Find = "select count(*) as _c  from FOTO AS A inner join FOTO_FACE AS FF ON A.id_foto=FF.id_foto ";
    WcString wc = new WcString();

    wc.addWc("A.id_puntoFoto=" + l_id_puntoFoto);
    if (l_flgFaceScoringDone == 0) {
      wc.addWc("(A.flgFaceScoringDone=0 or A.flgFaceScoringDone is null)");
    } else {
      wc.addWc("A.flgFaceScoringDone=" + l_flgFaceScoringDone);
    }

    try {

      PreparedStatement stmt = this.getConn().prepareStatement(s_Sql_Find + wc.toString());
      DBAdapter.printDebug(debug, s_Sql_Find + wc.toString());
      return this.getCount(stmt, "_c");
    } catch (SQLException e) {
      this.handleDebug(e);
    }

    return -1;
  }

  /**
   * Same count for a whole event; -1 on a SQL error.
   */
  public long getNumFotoFaceByEventoFaceScoringDone(long l_id_evento, long l_flgFaceScoringDone) {
    boolean debug = true;

    String s_Sql_Find = "select count(*) as _c  from FOTO AS A inner join FOTO_FACE AS FF ON A.id_foto=FF.id_foto ";
    WcString wc = new WcString();

    wc.addWc("A.id_evento=" + l_id_evento);
    if (l_flgFaceScoringDone == 0) {
      wc.addWc("(A.flgFaceScoringDone=0 or A.flgFaceScoringDone is null)");
    } else {
      wc.addWc("A.flgFaceScoringDone=" + l_flgFaceScoringDone);
    }

    try {

      PreparedStatement stmt = this.getConn().prepareStatement(s_Sql_Find + wc.toString());
      DBAdapter.printDebug(debug, s_Sql_Find + wc.toString());
      return this.getCount(stmt, "_c");
    } catch (SQLException e) {
      this.handleDebug(e);
    }

    return -1;
  }

}
