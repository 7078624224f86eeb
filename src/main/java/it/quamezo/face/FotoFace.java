/*
 * Stores one detected face of a photo as a FOTO_FACE row and drives its training and recognition
 * against a remote face recognition service. A face is read from Google Vision face annotation
 * JSON into a Face of landmarks, from which geometric feature vectors are built. Its box is cut
 * from the photo into an image file, and the MD5 of that file identifies the face to the service.
 * save keeps the box square, creates the image, fills md5 and label counts and passes pettorale
 * changes on to the photo. trainingByCR and recognizeByCR send face images page by page and write
 * labels and predictions back, and two background threads guarded by a static flag chain these
 * steps to label an event's faces photo by photo.
 */
package it.quamezo.face;

import it.quamezo.common.StatusMsg;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.db.WcString;
import it.quamezo.face.api.FaceRecognitionApi;
import it.quamezo.face.api.FaceRecognitionApiResult;
import it.quamezo.face.api.TrainingImage;
import it.quamezo.face.api.vision.GoogleVisionApi;
import it.quamezo.face.api.vision.GoogleVisionResult;
import it.quamezo.face.callable.TrainingSendTask;
import it.quamezo.face.pc.SaveScoreProcessor;
import it.quamezo.util.DoubleOperator;
import it.quamezo.util.FileWr;
import it.quamezo.util.ScaleImage;
import it.quamezo.util.StringTokenizer;
import it.quamezo.util.Timer;
import it.quamezo.util.Vectumerator;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends DBAdapter for row loading and storing (fillFields, save, findRows, findFirstRecord).
 * Implements FaceLabel, so it can act as a label's primary face next to FaceRemota, and
 * FaceScoreTarget, so it can take part in scoring.
 */
public class FotoFace extends DBAdapter implements
        Serializable, FaceLabel, FaceScoreTarget {

    private final static long serialVersionUID = 1683972032841L;

    /**
     * Filled lazily by getFace from jsonData, or replaced by setFace; a new parse always builds a
     * fresh Face.
     */
    private Face face; //utilizzato per memorizzare i punti facciali

    private long id_fotoFace;
    private long id_foto;
    /**
     * Holds only the fdBoundingPoly and landmarks of one Vision face annotation, as
     * loadSelfieByJson keeps them; getFace parses it.
     */
    private String jsonData;

    /**
     * Cached parent photo; setId_foto clears it so getFoto loads the photo for the new id.
     */
    private Foto foto;

    /**
     * faceTop is the top-left and faceBottom the bottom-right corner of the face box, in pixels of
     * the photo's face recognition image; createFaceImage crops with them and save makes the box
     * square.
     */
    private long faceTopVx;
    private long faceTopVy;
    private long faceBottomVx;
    private long faceBottomVy;
    /**
     * Comma-separated, unit-length feature vector written by the _createFeatureVector methods and
     * read back by getFetureVetctor1list.
     */
    private String featureVector1;
    private String featureVector2;
    private String fileName;
    /**
     * Compared in save with pettoraleDb, the value last read from the database, to decide whether
     * the photo's pettorali must be updated.
     */
    private String pettorale;
    private String pettoraleDb;
    /**
     * Compared with id_fotoFace in several places: a face whose label equals its own id is treated
     * as the label's primary face, and the count of a label is kept there.
     */
    private long label; //label del volto, 0=nessuna label
    /**
     * Filled from a recognition reply only when processRecognizingResponses runs with saveLabel.
     */
    private double confidence;
    /**
     * Number of faces carrying this face's label, written by save on the label's primary face.
     */
    private long labelCount;

    private long labelDb; //valore label in db per determinare che la label è stata modificata

    /**
     * 1 marks a face whose label feeds training; trainingByCR sends only these, and the finders
     * treat null the same as 0.
     */
    private long flgTrainingOk;
    /**
     * MD5 of the face image file, filled by save on the first successful store; the recognition
     * service, findByMd5 and the scoring requests identify faces by it.
     */
    private String md5;

    private long predictedLabelLBPH; //predicted Label 
    /**
     * Lazy cache for getLabelFace; setLabel clears it so a changed label is looked up again.
     */
    private FaceLabel labelFace;
    /**
     * Cleared by setPredictedLabelLBPH when the prediction changes; otherwise set only through its
     * setter.
     */
    private FaceLabel predictedLabelLBPHFace;
    private long predictedLabelEigen; //predicted Label 
    private long predictedLabelFish; //predicted Label 
    private double confidenceLBPH;
    private double confidenceEigen;
    private double confidenceFish;

    /**
     * Lazy cache for getFaceLabel; setLabel does not clear this one, only labelFace.
     */
    private FaceLabel faceLabel;
    /**
     * MD5 of the label's primary face as returned by the recognition service; getLabelMd5 returns
     * empty while label is 0.
     */
    private String labelMd5;
    private String predictedLabelMd5LBPH;
    private long flgLock; // bloccato durante la ricerca e build

    /**
     * Read through getFlgTrainingLock, which reports 0 unless the face has a label and
     * flgTrainingOk is 1; setLabel refuses a positive label while that reports a lock.
     */
    private long flgTrainingLock; // bloccato durante la ricerca e build

    // data ultimo invio training
    private Timestamp tsTrainingFaceInviata;

    // flag
    public static boolean threadBuildRecognizer = false;
    /**
     * Both flags are static, so they are shared by every instance and by both thread classes. The
     * STOP flag is set by stopBuildRecognizer, read between photos by ThreadBuildRecognizer and
     * reset when a new one starts.
     */
    public static boolean threadBuildRecognizerSTOP = false;

    /**
     * The ApplParmFull goes to DBAdapter; the finders, save and parameter lookups reach the
     * database through getApFull and getConn.
     */
    public FotoFace(final ApplParmFull newApplParmFull) {
        super(newApplParmFull);
    }

    /**
     * Leaves getApFull null; deleteFotoFaceByFoto rejects such an object and getFaceLabel and
     * getLabelFace skip their lookup.
     */
    public FotoFace() {
    }

    public void setId_fotoFace(long newId_fotoFace) {
        id_fotoFace = newId_fotoFace;
    }

    /**
     * Clearing the cached photo makes the next getFoto load the photo for the new id.
     */
    public void setId_foto(long newId_foto) {
        id_foto = newId_foto;
        setFoto(null);
    }

    public void setJsonData(String newJsonData) {
        jsonData = newJsonData;
    }

    @Override
    public long getId_fotoFace() {
        return id_fotoFace;
    }

    public long getId_foto() {
        return id_foto;
    }

    public String getJsonData() {
        return jsonData == null ? "" : jsonData.trim();
    }

    public void setFoto(final Foto newFoto) {
        foto = newFoto;
    }

    public Foto getFoto() {
        // getSecondaryObject receives the cached photo, the class and id_foto, and its result
        // replaces the cache, so later calls reuse it.
        foto = (Foto) getSecondaryObject(foto, Foto.class, getId_foto());
        return foto;
    }

    /**
     * Reads the Vision key from the GOOGLE_API_KEY_VISION parameter, asks for face annotations of
     * the given file and passes a successful result to loadSelfieByJson. A failed call copies its
     * message into the result. Any exception, including JSON errors inside loadSelfieByJson, gives
     * status false with the exception attached. Nothing is saved.
     */
    public final ResParm loadSelfieByGoogleVision(final String fileName) {
        ResParm rp = new ResParm();
        try {

            String GVA_KEY = getParm("GOOGLE_API_KEY_VISION").getTesto();
            GoogleVisionApi gva = new GoogleVisionApi(GVA_KEY);
            GoogleVisionResult resF = gva.annotateFaces(fileName);
            if (resF.isOk()) {
                rp = loadSelfieByJson((JSONObject) resF.getResult());
            } else {
                rp.setStatus(false);
                rp.setMsg(resF.getMsg());
            }
        } catch (final Exception e) {
            rp.setException(e);
            rp.setStatus(false);
        }
        return rp;
    }

    /**
     * Expects a Vision annotate reply: a responses array whose entries may hold faceAnnotations.
     * One face per response is accepted; its box and landmarks go into jsonData and are parsed
     * into face without saving. With several responses carrying faces, the outcome of the last one
     * is returned, since rp is replaced each time.
     */
    public final ResParm loadSelfieByJson(final JSONObject jo) {
        ResParm rp = new ResParm();
        final StringBuilder msg = new StringBuilder();

        final JSONArray jaResponses = jo.getJSONArray("responses");
        boolean visiTrovati = false;
        for (int i = 0; i < jaResponses.length(); i++) {
            final JSONObject joResponse = jaResponses.getJSONObject(i);
            if (joResponse.has("faceAnnotations")) {
                visiTrovati = true;
                final JSONArray jaFaceAnnotations = joResponse.getJSONArray("faceAnnotations");
                // Two or more faces give status false; visiTrovati is already true, so the no-face
                // check below does not overwrite this message.
                if (jaFaceAnnotations.length() > 1) {
                    rp.setStatus(false);
                    rp.setMsg("Trovati duo o piu visi..");
                } else {
                    //carico il dato json
                    final JSONObject joFaceAnnotation = jaFaceAnnotations.getJSONObject(0); // 1 solo viso
                    // tengo solo i dati json che mi servono
                    final JSONObject joFace = new JSONObject();
                    // Only fdBoundingPoly and landmarks are kept. An empty faceAnnotations array
                    // also gets here, and getJSONObject(0) then throws a JSONException out of this
                    // method.
                    final JSONObject joFdBoundingPoly = joFaceAnnotation.getJSONObject("fdBoundingPoly");
                    joFace.put("fdBoundingPoly", joFdBoundingPoly);
                    final JSONArray jaLandmarks = joFaceAnnotation.getJSONArray("landmarks");
                    joFace.put("landmarks", jaLandmarks);
                    setJsonData(joFace.toString());
                    // false: parse only, the caller decides whether and when the row is stored.
                    rp = _loadFotoFaceFromFaceJson(false);
                    if (!rp.getStatus()) {
                        msg.append("Errore: impossibile caricare fotoface da json per il selfie: " + rp.getMsg());
                    }
                }
            }
        }
        if (!visiTrovati) {
            rp.setStatus(false);
            rp.setMsg("Nessun viso trovato!!");
        }
        return rp;
    }

    /**
     * Builds a FOTO_FACE query joined to FOTO from the criteria and returns one page ordered by
     * photo file name. Each filter is added only when its criterion is set. Tri-state flags use 0
     * and 1 for the two filters and any other value for no filter. File name and pettorale are
     * bound through ? markers, numbers are written into the text. On SQLException
     * removeCPConnection and handleDebug run and an empty enumeration is returned.
     */
    public Vectumerator<FotoFace> findByCR(final FotoFaceCR CR,
                                           final int pageNumber,
                                           final int pageRows) {
        // distinct, because the optional joins to FACE_SCORE and to the primary FOTO_FACE can
        // repeat a face row.
        String s_Sql_Find = 
            "select distinct A.* from FOTO_FACE AS A inner join FOTO as B on A.id_foto=B.id_foto";
        final String s_Sql_Order = " order by B.fileName";
        final List<String> params = new ArrayList<>();
        if (CR.getId_evento() <= 0 && CR.getId_puntoFoto() > 0) {

        }
        if (CR.getFlgTarget() == 1) {
            // elenca solo quelli con facescore.id_face2>0
            s_Sql_Find += " inner join FACE_SCORE AS FS ON A.id_fotoFace=FS.id_fotoFace";
        }
        final WcString wc = new WcString();
        if (CR.getId_evento() != 0) {
            wc.addWc("B.id_evento=" + CR.getId_evento());
        }
        if (CR.getId_fotoFaceS() != 0) {
            wc.addWc("A.id_fotoFace=" + CR.getId_fotoFaceS());
        }
        if (CR.getFlgConPettorali() == 1) {
            wc.addWc("A.pettorale is not null");
        }
        if (CR.getId_puntoFoto() != 0) {
            wc.addWc("B.id_puntoFoto=" + CR.getId_puntoFoto());
        }
        // params must follow the order of the ? markers in the WHERE text: file name first,
        // pettorale second. A new bound filter must be added to both in the same position.
        if (!CR.getFileName().isEmpty()) {
            wc.addWc("B.fileName like ?");
            params.add("%" + CR.getFileName() + "%");
        }
        // 0 keeps faces with no pettorale, null or empty; 1 keeps those with one.
        if (CR.getFlgIndicizzate() == 0) {
            wc.addWc("(A.pettorale is null or length(A.pettorale)=0)");
        } else if (CR.getFlgIndicizzate() == 1) {
            wc.addWc("(A.pettorale is not null and length(A.pettorale)>0)");
        }
        if (!CR.getPettorale().isEmpty()) {
            wc.addWc("A.pettorale =?");
            params.add(CR.getPettorale());
        }
        if (CR.getConfidence() > 0) {
            wc.addWc("A.confidenceLBPH >=" + CR.getConfidence());
        }
        if (CR.getLabel() > 0) {
            wc.addWc("A.label =" + CR.getLabel());
        }
        // The self-join reaches the label's primary face (FF.id_fotoFace = A.label). A face passes
        // when it or its primary has at least the requested labelCount; faces whose label matches
        // no row drop out of the inner join.
        if (CR.getLabelCount() > 0) {
            s_Sql_Find += " inner join FOTO_FACE AS FF ON FF.id_fotoFace=A.label";
            wc.addWc("(A.labelCount >=" + CR.getLabelCount() + " or FF.labelCount >=" + CR.getLabelCount() + ")");
        }
        if (CR.getLabelSearch() > 0) {
            wc.addWc("A.predictedLabelLBPH =" + CR.getLabelSearch());
        }
        // 0 keeps faces never sent for training (timestamp null), 1 those already sent;
        // trainingByCR depends on 0 to pick unsent rows.
        if (CR.getFlgTrainingInviate() == 0) {
            wc.addWc("A.tsTrainingFaceInviata is null ");
        } else if (CR.getFlgTrainingInviate() == 1) {
            wc.addWc("A.tsTrainingFaceInviata is not null");
        }
        if (CR.getFlgTrainingOk() == 0) {
            wc.addWc("(A.flgTrainingOk is null or A.flgTrainingOk=0)");
        } else if (CR.getFlgTrainingOk() == 1) {
            wc.addWc("A.flgTrainingOk=1");
        }
        // 1 keeps primary faces, whose id equals their label; 0 keeps the rest.
        if (CR.getFlgLabelPrincipale() == 0) {
            wc.addWc("A.id_fotoFace<>A.label");
        } else if (CR.getFlgLabelPrincipale() == 1) {
            wc.addWc("A.id_fotoFace=A.label");
        }
        // Keeps faces that serve as the label of at least one trained face.
        if (CR.getFlgSoloLabels() == 1) {
            wc.addWc(" A.id_fotoFace in (select distinct label from FOTO_FACE ff where ff.label is not null and ff.flgTrainingOk =1)");
        }
        if (CR.getFlgTarget() == 1) {
            // elenca solo quelli con facescore.id_face2>0
            wc.addWc("FS.id_fotoFace2>0");
        }
        try {
            final PreparedStatement stmt = getConn().prepareStatement(
                    s_Sql_Find + wc.toString() + s_Sql_Order);
            // JDBC parameter indexes start at 1, hence i + 1.
            for (int i = 0; i < params.size(); i++) {
                stmt.setString(i + 1, params.get(i));
            }
            // The page number and page size are handed to DBAdapter.findRows, which applies them.
            return super.findRows(stmt, pageNumber, pageRows);
        } catch (final SQLException e) {
            removeCPConnection();
            super.handleDebug(e);
        }

        return AB_EMPTY_VECTUMERATOR;
    }

    /**
     * Replaces face with a new Face built from jsonData. The four fdBoundingPoly vertices become
     * the corners in the order top-left, top-right, bottom-right, bottom-left, and each landmark
     * is placed by _fillFaceLandmark. The faceTopVx..faceBottomVy fields are not touched. Empty
     * jsonData gives status false and leaves face as it was. With salva the row is stored through
     * save; otherwise status is true with a not-saved message.
     */
    private ResParm _loadFotoFaceFromFaceJson(final boolean salva) {
        ResParm rp = new ResParm();
        if (getJsonData().isEmpty()) {
            rp.setStatus(false);
            rp.setMsg("Json data vuoto... non sono state trovate facce");
        } else {
            //deserializzo json del viso trovato
            this.face = new Face();
            final JSONObject joFace = new JSONObject(getJsonData());
            final JSONObject joFdBoundingPoly = joFace.getJSONObject("fdBoundingPoly");
            final JSONArray jaVertices = joFdBoundingPoly.getJSONArray("vertices");
            final JSONObject joTopLeft = jaVertices.getJSONObject(0);
            final JSONObject joTopRigth = jaVertices.getJSONObject(1);
            final JSONObject joBottomRigth = jaVertices.getJSONObject(2);
            final JSONObject joBottomLeft = jaVertices.getJSONObject(3);

            // Each corner is set in its own try, so a vertex lacking x or y only leaves that
            // corner unset and the others are still read.
            try {
                face.setB_TOP_LEFT(new Point(joTopLeft.getLong("x"), joTopLeft.getLong("y")));
            } catch (final Exception e) {
                e.printStackTrace();
            }

            try {
                face.setB_TOP_RIGHT(new Point(joTopRigth.getLong("x"), joTopRigth.getLong("y")));
            } catch (final Exception e) {
                e.printStackTrace();
            }
            try {
                face.setB_BOTTOM_RIGHT(new Point(joBottomRigth.getLong("x"), joBottomRigth.getLong("y")));
            } catch (final Exception e) {
                e.printStackTrace();
            }
            try {
                face.setB_BOTTOM_LEFT(new Point(joBottomLeft.getLong("x"), joBottomLeft.getLong("y")));
            } catch (final Exception e) {
                e.printStackTrace();
            }
            //face landmark
            final JSONArray jaLandmarks = joFace.getJSONArray("landmarks");
            // Landmarks have no guard: one without type or position makes the JSON call throw out
            // of this method.
            for (int k = 0; k < jaLandmarks.length(); k++) {
                final JSONObject joLandmark = jaLandmarks.getJSONObject(k);
                _fillFaceLandmark(face, joLandmark);
            }
            if (salva) {
                rp = save();
            } else {
                rp.setStatus(true);
                rp.setMsg("Fotoface creato ma non salvato");
            }
        }
        return rp;
    }

    /**
     * Deletes each face of the photo through its own delete and appends every result to one
     * ResParm that starts as success. With noLock true, faces with flgLock set are not listed and
     * so survive. A missing connection or an id of 0 returns failure before any query.
     */
    public ResParm deleteFotoFaceByFoto(final long l_id_foto, final boolean noLock) {
        if (super.getApFull() == null || l_id_foto == 0) {
            return new ResParm(false, "Errore!! Dati connessione db assenti");
        }
        final ResParm rp = new ResParm(true);
        final Vectumerator<FotoFace> vec = findByFotoNoLock(l_id_foto, noLock);
        while (vec.hasMoreElements()) {
            final FotoFace row = vec.nextElement();
            rp.append(row.delete());
        }
        return rp;
    }

    /**
     * Loads into this object the first FOTO_FACE row of the photo; there is no ORDER BY, so which
     * face comes first is up to the database.
     */
    public void findFirstByFoto(final long l_id_foto) {

        final String s_Sql_Find = "select A.* from FOTO_FACE AS A";
        final String s_Sql_Order = "";
        final WcString wc = new WcString();
        wc.addWc("A.id_foto=" + l_id_foto);
        try {
            final PreparedStatement stmt = getConn().prepareStatement(
                    s_Sql_Find + wc.toString() + s_Sql_Order);
            super.findFirstRecord(stmt);
        } catch (final SQLException e) {
            removeCPConnection();
            super.handleDebug(e);
        }
    }

    /**
     * Maps each Vision landmark type name to the matching Face slot, keeping x, y and z. A type
     * missing from this list is only printed, so its slot stays as it was. A second landmark of
     * the same type overwrites the first.
     */
    private static final void _fillFaceLandmark(final Face face, final JSONObject joLandmark) {
        final String type = joLandmark.getString("type");
        final JSONObject joPosition = joLandmark.getJSONObject("position");
        final Point currentPoint = new Point(
                joPosition.getLong("x"),
                joPosition.getLong("y"),
                joPosition.getLong("z"));
        if (type.equals("LEFT_EYE")) {
            face.setEL_C(currentPoint);
        } else if (type.equals("RIGHT_EYE")) {
            face.setER_C(currentPoint);
        } else if (type.equals("LEFT_OF_LEFT_EYEBROW")) {
            face.setEBL_L(currentPoint);
        } else if (type.equals("RIGHT_OF_LEFT_EYEBROW")) {
            face.setEBL_R(currentPoint);
        } else if (type.equals("LEFT_OF_RIGHT_EYEBROW")) {
            face.setEBR_L(currentPoint);
        } else if (type.equals("RIGHT_OF_RIGHT_EYEBROW")) {
            face.setEBR_R(currentPoint);
        } else if (type.equals("MIDPOINT_BETWEEN_EYES")) {
            face.setE_C(currentPoint);
        } else if (type.equals("NOSE_TIP")) {
            face.setN_T(currentPoint);
        } else if (type.equals("UPPER_LIP")) {
            face.setL_T(currentPoint);
        } else if (type.equals("LOWER_LIP")) {
            face.setL_B(currentPoint);
        } else if (type.equals("MOUTH_LEFT")) {
            face.setM_L(currentPoint);
        } else if (type.equals("MOUTH_RIGHT")) {
            face.setM_R(currentPoint);
        } else if (type.equals("MOUTH_CENTER")) {
            face.setM_C(currentPoint);
        } else if (type.equals("NOSE_BOTTOM_RIGHT")) {
            face.setN_RB(currentPoint);
        } else if (type.equals("NOSE_BOTTOM_LEFT")) {
            face.setN_LB(currentPoint);
        } else if (type.equals("NOSE_BOTTOM_CENTER")) {
            face.setN_CB(currentPoint);
        } else if (type.equals("LEFT_EYE_TOP_BOUNDARY")) {
            face.setEL_T(currentPoint);
        } else if (type.equals("LEFT_EYE_RIGHT_CORNER")) {
            face.setEL_R(currentPoint);
        } else if (type.equals("LEFT_EYE_BOTTOM_BOUNDARY")) {
            face.setEL_B(currentPoint);
        } else if (type.equals("LEFT_EYE_LEFT_CORNER")) {
            face.setEL_L(currentPoint);
        } else if (type.equals("RIGHT_EYE_TOP_BOUNDARY")) {
            face.setER_T(currentPoint);
        } else if (type.equals("RIGHT_EYE_RIGHT_CORNER")) {
            face.setER_R(currentPoint);
        } else if (type.equals("RIGHT_EYE_BOTTOM_BOUNDARY")) {
            face.setER_B(currentPoint);
        } else if (type.equals("RIGHT_EYE_LEFT_CORNER")) {
            face.setER_L(currentPoint);
        } else if (type.equals("LEFT_EYEBROW_UPPER_MIDPOINT")) {
            face.setEBL_M(currentPoint);
        } else if (type.equals("RIGHT_EYEBROW_UPPER_MIDPOINT")) {
            face.setEBR_M(currentPoint);
        } else if (type.equals("LEFT_EAR_TRAGION")) {
            face.setEA_L(currentPoint);
        } else if (type.equals("RIGHT_EAR_TRAGION")) {
            face.setEA_R(currentPoint);
        } else if (type.equals("FOREHEAD_GLABELLA")) {
            face.setFORH(currentPoint);
        } else if (type.equals("CHIN_GNATHION")) {
            face.setCH(currentPoint);
        } else if (type.equals("CHIN_LEFT_GONION")) {
            face.setCH_L(currentPoint);
        } else if (type.equals("CHIN_RIGHT_GONION")) {
            face.setCH_R(currentPoint);
        } else if (type.equals("LEFT_CHEEK_CENTER")) {
            face.setCK_L(currentPoint);
        } else if (type.equals("RIGHT_CHEEK_CENTER")) {
            face.setCK_R(currentPoint);
        } else {
            // tipo di landmark non gestito
            System.out.println("ERRORE!!! Face.fillFaceLandmark tipo non trovato: " + type);
        }
    }

    /**
     * Sums the distances from each ear tragion to the mouth centre, each scaled by the face's
     * scale factor through Point.getDistanceNormF. Needs getFace() to be non-null, so jsonData
     * must be present.
     */
    public double getCalcFaceIdx1() {
        DoubleOperator dop = new DoubleOperator();
        dop.setScale(2, RoundingMode.UNNECESSARY);
        dop.add(Point.getDistanceNormF(getFace().getEA_L(), getFace().getM_C(), getFace().getScaleFactor()));
        dop.add(Point.getDistanceNormF(getFace().getEA_R(), getFace().getM_C(), getFace().getScaleFactor()));
        return dop.getResult();
    }

    /**
     * Sums the scaled distances from the right ear, the left ear and the mouth centre to the nose
     * tip.
     */
    public double getCalcFaceIdx2() {
        DoubleOperator dop = new DoubleOperator();
        dop.setScale(2, RoundingMode.UNNECESSARY);
        dop.add(Point.getDistanceNormF(getFace().getEA_R(), getFace().getN_T(), getFace().getScaleFactor()));
        dop.add(Point.getDistanceNormF(getFace().getEA_L(), getFace().getN_T(), getFace().getScaleFactor()));
        dop.add(Point.getDistanceNormF(getFace().getM_C(), getFace().getN_T(), getFace().getScaleFactor()));
        return dop.getResult();
    }

    /**
     * Scaled distance between the two cheek centres.
     */
    public double getCalcFaceIdx3() {
        DoubleOperator dop = new DoubleOperator();
        dop.setScale(2, RoundingMode.UNNECESSARY);
        dop.add(Point.getDistanceNormF(getFace().getCK_L(), getFace().getCK_R(), getFace().getScaleFactor()));
        return dop.getResult();
    }

    /**
     * Sums the scaled distances from the right ear, the left ear and the mouth centre to the nose
     * tip, in the same order as getCalcFaceIdx2.
     */
    public double getCalcFaceIdx4() {
        DoubleOperator dop = new DoubleOperator();
        dop.setScale(2, RoundingMode.UNNECESSARY);
        dop.add(Point.getDistanceNormF(getFace().getEA_R(), getFace().getN_T(), getFace().getScaleFactor()));
        dop.add(Point.getDistanceNormF(getFace().getEA_L(), getFace().getN_T(), getFace().getScaleFactor()));
        dop.add(Point.getDistanceNormF(getFace().getM_C(), getFace().getN_T(), getFace().getScaleFactor()));
        return dop.getResult();
    }

    /**
     * Returns {min, max} around faceId with a half-width of (100 - percRange) percent of faceId.
     * Example: faceId 10 and percRange 90 give a half-width of (100 - 90) * 10 / 100 = 1, so 9 to
     * 11; percRange 100 gives 10 to 10. A negative faceId makes the half-width negative, so min
     * ends up above max.
     */
    public double[] getFaceIdRange(double faceId, double percRange) {

        DoubleOperator scarto = new DoubleOperator(100.0F);
        scarto.setScale(2, RoundingMode.UNNECESSARY);
        scarto.subtract(percRange);
        scarto.multiply(faceId);
        scarto.divide(100.0F);

        DoubleOperator min = new DoubleOperator(faceId);
        min.subtract(scarto);
        DoubleOperator max = new DoubleOperator(faceId);
        max.add(scarto);

        double[] result = {min.getResult(), max.getResult()};
        return result;
    }

    /**
     * Stores the row with follow-up steps in a fixed order. A label different from the loaded one
     * clears tsTrainingFaceInviata, so trainingByCR sends the face again. The box is made square
     * before super.save. After a successful store the image is created if missing, md5 and
     * labelCount are filled and written with superSave, and a changed pettorale is pushed to the
     * photo.
     */
    @Override
    public ResParm save() {
        boolean debug = false;
        String l_pettoraleDB = getPettoraleDb();
        long l_labelDB = getLabelDb();
        if (getFlgTrainingOk() == 1 && getLabel() == 0) {
        }
        //nel caso di cambio label non ancora inviata faccio reset
        if (getLabel() != l_labelDB) {
            setTsTrainingFaceInviata(null);
        }
        // rendo quadrato il riquadro della faccia
        long width = Math.abs(getFaceTopVx() - getFaceBottomVx());
        long height = Math.abs(getFaceTopVy() - getFaceBottomVy());
        if (debug) {
            System.out.println("------------------------------------------------------------");
            System.out.println("dimensione " + width + " x " + height);
            System.out.println(getFaceTopVx() + "," + getFaceTopVy() + "\n"
                    + getFaceBottomVx() + "," + getFaceBottomVy());
        }
        // The shorter side grows by diff, split diffL = diff / 2 and diffR = diff - diffL between
        // the corners. Example: top (100,50), bottom (160,130): width 60, height 80, diff 20; x
        // grows, so topVx becomes 90 and bottomVx 170, an 80 x 80 box. A diff of 21 moves one
        // corner 11 and the other 10.
        if (width != height) {
            long diff = Math.abs(width - height);
            long diffL = diff / 2;
            long diffR = diff - diffL;
            if (width < height) {
                // The branch checks which corner holds the larger coordinate, so the box always
                // grows outward whatever order the corners were stored in.
                if (getFaceTopVx() > getFaceBottomVx()) {
                    setFaceTopVx(getFaceTopVx() + diffR);
                    setFaceBottomVx(getFaceBottomVx() - diffL);
                } else {
                    setFaceTopVx(getFaceTopVx() - diffR);
                    setFaceBottomVx(getFaceBottomVx() + diffL);
                }
            } else {
                if (getFaceTopVy() > getFaceBottomVy()) {
                    setFaceTopVy(getFaceTopVy() + diffR);
                    setFaceBottomVy(getFaceBottomVy() - diffL);
                } else {
                    setFaceTopVy(getFaceTopVy() - diffR);
                    setFaceBottomVy(getFaceBottomVy() + diffL);
                }
            }
            if (debug) {
                width = Math.abs(getFaceTopVx() - getFaceBottomVx());
                height = Math.abs(getFaceTopVy() - getFaceBottomVy());
                System.out.println("trasformato con dimensione " + width + " x " + height);
                System.out.println(getFaceTopVx() + "," + getFaceTopVy() + "\n"
                        + getFaceBottomVx() + "," + getFaceBottomVy());
            }
        }
        if (debug) {
            System.out.println("##########################################");
        }
        // The image, md5, label count and pettorale steps run only when the row was stored.
        ResParm rp = super.save();
        if (rp.getStatus()) {
            //creo immagine faccia se non esiste
            createFaceImage(false);
            //calcolo md5 se non esiste per essere univoco
            boolean superSave = false;
            // md5 is hashed from the image file created just before, so createFaceImage has to run
            // first; once filled, md5 is kept on later saves.
            if (this.getMd5().isEmpty()) {
                this.setMd5(getFileMd5(this.getFullFaceImgPath()));
                superSave = true;
            }
            // The primary face of a label (id equals label) stores its own count. For any other
            // face, the count is written onto the primary face it points to, when one is found.
            if (getFlgTrainingOk() == 1 && getLabel() > 0) {
                if (getId_fotoFace() == getLabel()) {
                    setLabelCount(getNumberOfLabelsByLabel(getLabel()));
                    superSave = true;
                } else {
                    //aggiorno il numero delle label per la primary label
                    FaceLabel labelPrimaria = getFaceLabel();
                    // getFaceLabel returns an empty FotoFace with label 0 when no primary face is
                    // found by labelMd5; then no count is written.
                    if (labelPrimaria.getLabel() > 0) {
                        labelPrimaria.setLabelCount(getNumberOfLabelsByLabel(getLabel()));
                        labelPrimaria.superSave();
                    }
                }
            }
            // superSave stores md5 and labelCount through DBAdapter directly, so squaring, image
            // creation and this block do not run a second time.
            if (superSave) {
                superSave();
            }
            // se cambia pettorale , registra che è stato cambiato in foto
            if (!getPettorale().equals(l_pettoraleDB)) {
                // Compared with pettoraleDb from fillFields; a new row has an empty pettoraleDb,
                // so a new row with a pettorale also triggers the update.
                rp.append(this.getFoto().updatePettoraliByFotoFace(true));
            }
        }
        return rp;
    }

    /**
     * Plain DBAdapter save without squaring, image, md5, label count or pettorale steps; used
     * where only stored fields change and by FaceLabel callers to update a primary face.
     */
    @Override
    public ResParm superSave() {
        return super.save();
    }

    /**
     * Finds the label's primary face by labelMd5, first among FOTO_FACE rows and then among
     * FaceRemota rows when the local search leaves label 0. The last object tried is cached even
     * when neither search matched. With empty labelMd5 or no connection a fresh empty FotoFace is
     * returned on each call and nothing is cached.
     */
    public FaceLabel getFaceLabel() {
        if ((faceLabel == null) && !getLabelMd5().isEmpty() && getApFull() != null) {
            //cerco nei fotoface poi nelle facce remote
            faceLabel = new FotoFace(getApFull());
            faceLabel.findByMd5(getLabelMd5());
            if (faceLabel.getLabel() == 0) {
                faceLabel = new FaceRemota(getApFull());
                faceLabel.findByMd5(getLabelMd5());
            }
        }
        return (faceLabel == null)
                ? new FotoFace(getApFull())
                : faceLabel;
    }

    /**
     * Parses jsonData on first use and returns null when jsonData is empty; the Top and Bottom
     * feature methods test for that null.
     */
    public Face getFace() {
        if (face == null && !getJsonData().isEmpty()) {
            _loadFotoFaceFromFaceJson(false);
        }
        return face;
    }

    public void setFace(Face face) {
        this.face = face;
    }

    /**
     * Builds a 29-value vector into featureVector1: the mean of 66 pairwise distances among 12
     * landmarks, 12 distances and ratios, 11 angles from calculateAngleDeg and 5 widths over face
     * width or height, then scaled to unit length. Needs getFace() to be non-null. Its length
     * differs from the 19 values of the Top and Bottom variants, so calculateEuclideanDistance
     * between the two kinds returns 99999.
     */
    public ResParm _createFeatureVectorAll() {
        ResParm rp = new ResParm();
        List<Double> featureVector = new ArrayList<>();
        // Calcola le distanze tra punti importanti
        Double faceHeight = Point.getDistance(this.getFace().getFORH(), this.getFace().getM_C());
        Double faceWidth = Point.getDistance(this.getFace().getEA_L(), this.getFace().getEA_R());
        Double eyeDistance = Point.getDistance(this.getFace().getEL_C(), this.getFace().getER_C());
        Double mouthLen = Point.getDistance(this.getFace().getM_L(), this.getFace().getM_R());
        Double noseWidth = Point.getDistance(this.getFace().getE_C(), this.getFace().getN_CB());

        List<Point> points = new ArrayList<>();
        points.add(this.getFace().getEL_C());
        points.add(this.getFace().getER_C());
        points.add(this.getFace().getEA_L());
        points.add(this.getFace().getEA_R());
        points.add(this.getFace().getEBL_M());
        points.add(this.getFace().getEBR_M());
        points.add(this.getFace().getCK_L());
        points.add(this.getFace().getCK_R());
        points.add(this.getFace().getM_C());
        points.add(this.getFace().getN_T());
        points.add(this.getFace().getE_C());
        points.add(this.getFace().getFORH());

        // Each unordered pair is taken once because j starts after i: 12 points give 12 * 11 / 2 =
        // 66 distances.
        List<Double> distances = new ArrayList<>();
        for (int i = 0; i < points.size() - 1; i++) {
            Point p1 = points.get(i);
            for (int j = i + 1; j < points.size(); j++) {
                Point p2 = points.get(j);
                double distance = Point.getDistance(p1, p2);
                distances.add(distance);
            }
        }

        double averageDistance = calculateAverageDistance(distances);
        featureVector.add(averageDistance);

        Double eyeMouthDistance = Point.getDistance(this.getFace().getE_C(), this.getFace().getM_C());
        // Ratios divide by landmark distances; a zero distance yields Infinity or NaN in double
        // arithmetic, and normalizeFeatureVector then spreads it over the whole vector.
        featureVector.add(eyeMouthDistance / eyeDistance);
        Double eyeNoseDistance = Point.getDistance(this.getFace().getE_C(), this.getFace().getN_T());
        featureVector.add(eyeDistance / eyeNoseDistance);
        Double eyeCHindDistance = Point.getDistance(this.getFace().getE_C(), this.getFace().getCH());
        Double eyeLipCHinDistance = Point.getDistance(this.getFace().getL_B(), this.getFace().getCH());
        featureVector.add(eyeDistance / eyeLipCHinDistance);
        Double eyeLipNooseDistance = Point.getDistance(this.getFace().getL_T(), this.getFace().getN_T());
        featureVector.add(eyeDistance / eyeLipNooseDistance);
        Double eyeEyebrowDistance = Point.getDistance(this.getFace().getEBL_M(), this.getFace().getEBR_M());
        featureVector.add(eyeDistance / eyeEyebrowDistance);
        // Midpoint of the two cheek centres, taken coordinate by coordinate.
        Point midCheekPoint = new Point((this.getFace().getCK_L().getX() + this.getFace().getCK_R().getX()) / 2,
                (this.getFace().getCK_L().getY() + this.getFace().getCK_R().getY()) / 2,
                (this.getFace().getCK_L().getZ() + this.getFace().getCK_R().getZ()) / 2);
        Double eyeCheekDistance = Point.getDistance(this.getFace().getE_C(), midCheekPoint);
        featureVector.add(eyeDistance / eyeCheekDistance);
        featureVector.add(eyeDistance);
        featureVector.add(eyeEyebrowDistance);
        Double cheekDistance = Point.getDistance(this.getFace().getCK_L(), this.getFace().getCK_R());
        featureVector.add(cheekDistance);
        Double mouthCornerDistance = Point.getDistance(this.getFace().getM_L(), this.getFace().getM_R());
        featureVector.add(mouthCornerDistance);
        Double chinDistance = Point.getDistance(this.getFace().getCH_L(), this.getFace().getCH_R());
        featureVector.add(chinDistance);
        featureVector.add(faceWidth);
        featureVector.add(calculateAngleDeg(this.getFace().getEL_C(), this.getFace().getE_C(), this.getFace().getM_C()));
        featureVector.add(calculateAngleDeg(this.getFace().getEL_C(), this.getFace().getN_T(), this.getFace().getM_C()));
        featureVector.add(calculateAngleDeg(this.getFace().getER_C(), this.getFace().getN_T(), this.getFace().getM_C()));
        featureVector.add(calculateAngleDeg(this.getFace().getEBL_M(), this.getFace().getEL_C(), this.getFace().getN_T()));
        featureVector.add(calculateAngleDeg(this.getFace().getEBR_M(), this.getFace().getER_C(), this.getFace().getN_T()));
        featureVector.add(calculateAngleDeg(this.getFace().getEL_C(), this.getFace().getM_C(), this.getFace().getCH()));
        featureVector.add(calculateAngleDeg(this.getFace().getER_C(), this.getFace().getM_C(), this.getFace().getCH()));
        featureVector.add(calculateAngleDeg(this.getFace().getEBL_L(), this.getFace().getEBL_M(), this.getFace().getEBL_R()));
        featureVector.add(calculateAngleDeg(this.getFace().getEBR_L(), this.getFace().getEBR_M(), this.getFace().getEBR_R()));
        featureVector.add(calculateAngleDeg(this.getFace().getEA_R(), this.getFace().getN_T(), this.getFace().getM_C()));
        featureVector.add(calculateAngleDeg(this.getFace().getEA_L(), this.getFace().getN_T(), this.getFace().getM_C()));
        featureVector.add(eyeDistance / faceWidth);       // normalizzazione
        featureVector.add(noseWidth / faceHeight);        // normalizzazione
        featureVector.add(mouthLen / faceWidth);            // normalizzazione
        featureVector.add(eyeEyebrowDistance / faceWidth);      // normalizzazione 
        featureVector.add(cheekDistance / faceWidth);       // normalizzazione
        // After this every element is divided by the vector's length, so vectors can be compared
        // by direction with calculateDotProduct or by calculateEuclideanDistance.
        normalizeFeatureVector(featureVector);
        StringBuilder sb = new StringBuilder();
        for (double element : featureVector) {
            sb.append(element).append(",");
        }
        setFeatureVector1(sb.toString().substring(1, sb.toString().length() - 1));
        return rp;
    }

    /**
     * Builds a 19-value unit-length vector into featureVector1 from eight landmarks: the mean of
     * their 28 pairwise distances, eye distance and two eye ratios, cheek, chin, face width and
     * height, seven angles and four proportions. A face without jsonData returns status false
     * naming the photo file, before anything is computed.
     */
    public ResParm _createFeatureVectorTop() {
        ResParm rp = new ResParm();

        if (this.getFace() == null) {
            rp.setStatus(false);
            rp.setMsg(getFoto().getFileName() + ": No json data...");
            return rp;
        }

        List<Double> featureVector = new ArrayList<>();

        // 提取关键点
        List<Point> points = new ArrayList<>();
        points.add(this.getFace().getEL_C()); // 左眼中心
        points.add(this.getFace().getER_C()); // 右眼中心
        points.add(this.getFace().getEA_L()); // 左耳
        points.add(this.getFace().getEA_R()); // 右耳
        points.add(this.getFace().getCK_L()); // 左脸颊
        points.add(this.getFace().getCK_R()); // 右脸颊
        points.add(this.getFace().getM_C());  // 嘴巴中心
        points.add(this.getFace().getN_T());  // 鼻子尖端
        // 计算关键点之间的距离
        List<Double> distances = new ArrayList<>();
        // Eight points give 8 * 7 / 2 = 28 pairwise distances for the mean.
        for (int i = 0; i < points.size() - 1; i++) {
            Point p1 = points.get(i);
            for (int j = i + 1; j < points.size(); j++) {
                Point p2 = points.get(j);
                double distance = Point.getDistance(p1, p2);
                distances.add(distance);
            }
        }

        // 计算平均距离
        double averageDistance = calculateAverageDistance(distances);
        featureVector.add(averageDistance);

        Double eyeDistance = Point.getDistance(this.getFace().getEL_C(), this.getFace().getER_C());
        featureVector.add(eyeDistance);        // 眼睛距离
        Double eyeMouthDistance = Point.getDistance(this.getFace().getE_C(), this.getFace().getM_C());
        featureVector.add(eyeMouthDistance / eyeDistance);     // 眼睛到嘴巴的距离
        Double eyeNoseDistance = Point.getDistance(this.getFace().getE_C(), this.getFace().getN_T());
        featureVector.add(eyeDistance / eyeNoseDistance);      // 眼睛到鼻子的距离
        Double eyeCHindDistance = Point.getDistance(this.getFace().getE_C(), this.getFace().getCH());
        Double eyeEyebrowDistance = Point.getDistance(this.getFace().getEBL_M(), this.getFace().getEBR_M());
        Point midCheekPoint = new Point((this.getFace().getCK_L().getX() + this.getFace().getCK_R().getX()) / 2,
                (this.getFace().getCK_L().getY() + this.getFace().getCK_R().getY()) / 2,
                (this.getFace().getCK_L().getZ() + this.getFace().getCK_R().getZ()) / 2);
        Double eyeCheekDistance = Point.getDistance(this.getFace().getE_C(), midCheekPoint);
        Double cheekDistance = Point.getDistance(this.getFace().getCK_L(), this.getFace().getCK_R());
        featureVector.add(cheekDistance);      // 双颊距离
        Double mouthCornerDistance = Point.getDistance(this.getFace().getM_L(), this.getFace().getM_R());
        Double chinDistance = Point.getDistance(this.getFace().getCH_L(), this.getFace().getCH_R());
        featureVector.add(chinDistance);       // 下巴宽度
        Double faceWidth = Point.getDistance(this.getFace().getEA_L(), this.getFace().getEA_R());
        featureVector.add(faceWidth);        // 脸部宽度
        Double faceHeight = Point.getDistance(this.getFace().getFORH(), this.getFace().getM_C());
        featureVector.add(faceHeight);       // 脸部高度

        // 计算关键角度
        featureVector.add(calculateAngleDeg(this.getFace().getEL_C(), this.getFace().getN_T(), this.getFace().getM_C()));
        featureVector.add(calculateAngleDeg(this.getFace().getER_C(), this.getFace().getN_T(), this.getFace().getM_C()));
        featureVector.add(calculateAngleDeg(this.getFace().getEL_C(), this.getFace().getM_C(), this.getFace().getCH()));
        featureVector.add(calculateAngleDeg(this.getFace().getER_C(), this.getFace().getM_C(), this.getFace().getCH()));
        featureVector.add(calculateAngleDeg(this.getFace().getEA_R(), this.getFace().getM_C(), this.getFace().getCH()));
        featureVector.add(calculateAngleDeg(this.getFace().getEA_L(), this.getFace().getM_C(), this.getFace().getCH()));
        featureVector.add(calculateAngleDeg(this.getFace().getER_C(), this.getFace().getM_C(), this.getFace().getCH()));

        featureVector.add(eyeDistance / faceWidth);       // 眼睛距离与脸部宽度的比例
        Double noseLen = Point.getDistance(this.getFace().getE_C(), this.getFace().getN_CB());        // 鼻子长度
        featureVector.add(noseLen / faceHeight);        // 鼻子长度与脸部高度的比例
        featureVector.add(cheekDistance / faceWidth); 
        featureVector.add(faceHeight / faceWidth);      // 脸部高度与宽度的比例

        normalizeFeatureVector(featureVector);

        StringBuilder sb = new StringBuilder();
        for (double element : featureVector) {
            sb.append(element).append(",");
        }
        setFeatureVector1(sb.toString().substring(1, sb.toString().length() - 1));
        return rp;
    }

    /**
     * Returns the angle at p2 in degrees, from 0 to 180: v12 = p2 - p1 and v23 = p2 - p3 both
     * point into p2, and the angle between them equals the one between the rays from p2 to p1 and
     * to p3. Example: p1 (1,0,0), p2 (0,0,0), p3 (0,1,0) gives 90. When p2 coincides with p1 or p3
     * a vector has zero length and Vector3D.angle throws.
     */
    public static double calculateAngleDeg(Point p1, Point p2, Point p3) {
        Vector3D v1 = new Vector3D(p1.getX(), p1.getY(), p1.getZ());
        Vector3D v2 = new Vector3D(p2.getX(), p2.getY(), p2.getZ());
        Vector3D v3 = new Vector3D(p3.getX(), p3.getY(), p3.getZ());

        Vector3D v12 = v2.subtract(v1);
        Vector3D v23 = v2.subtract(v3);

        double angRad = Vector3D.angle(v12, v23);
        return Math.toDegrees(angRad);
    }

    /**
     * Arithmetic mean; an empty list gives 0 / 0, which is NaN.
     */
    public static double calculateAverageDistance(List<Double> distances) {
        double sum = 0;
        for (double distance : distances) {
            sum += distance;
        }
        return sum / distances.size();
    }

    /**
     * Divides every element by the Euclidean norm, in place. Example: [3, 4] has norm 5 and
     * becomes [0.6, 0.8]. An all-zero vector has norm 0 and turns into NaN values.
     */
    public static void normalizeFeatureVector(List<Double> featureVector) {
        double norm = calculateEuclideanNorm(featureVector);
        for (int i = 0; i < featureVector.size(); i++) {
            featureVector.set(i, featureVector.get(i) / norm);
        }
    }

    /**
     * Square root of the sum of squares.
     */
    private static double calculateEuclideanNorm(List<Double> vector) {
        double sumOfSquares = 0;
        for (double value : vector) {
            sumOfSquares += value * value;
        }
        return Math.sqrt(sumOfSquares);
    }

    // 余弦相似度
    public static double calculateDotProduct(List<Double> featureVector1, List<Double> featureVector2) {
        // Sum of element products; for two unit-length vectors from normalizeFeatureVector this is
        // the cosine of the angle between them, 1.0 for the same direction. Example: [0.6, 0.8]
        // with itself gives 0.36 + 0.64 = 1.0. Lists of different size return -1.0.
        if (featureVector1.size() != featureVector2.size()) {
            return -1.0; //矢量不同大小
        }
        double dotProduct = 0;
        for (int i = 0; i < featureVector1.size(); i++) {
            dotProduct += featureVector1.get(i) * featureVector2.get(i);
        }
        return dotProduct;
    }

    //欧氏距离
    public static double calculateEuclideanDistance(List<Double> featureVector1, List<Double> featureVector2) {
        // Straight-line distance between two vectors, 0 when identical. Example: [0.6, 0.8] and
        // [0.8, 0.6] differ by 0.2 per element, giving sqrt(0.08), about 0.283. Two unit vectors
        // are at most 2 apart, so the 99999 returned for lists of different size lies far above
        // any real result.
        if (featureVector1.size() != featureVector2.size()) {
            System.out.println("calculateEuclideanDistance: " + featureVector1.size() + " " + featureVector2.size());
            return 99999;
        }
        double sumOfSquares = 0;
        for (int i = 0; i < featureVector1.size(); i++) {
            double diff = featureVector1.get(i) - featureVector2.get(i);
            sumOfSquares += diff * diff;
        }
        return Math.sqrt(sumOfSquares);
    }

    public long getFaceTopVx() {
        return faceTopVx;
    }

    public void setFaceTopVx(long faceTopVx) {
        this.faceTopVx = faceTopVx;
    }

    public long getFaceTopVy() {
        return faceTopVy;
    }

    public void setFaceTopVy(long faceTopVy) {
        this.faceTopVy = faceTopVy;
    }

    public long getFaceBottomVx() {
        return faceBottomVx;
    }

    public void setFaceBottomVx(long faceBottomVx) {
        this.faceBottomVx = faceBottomVx;
    }

    public long getFaceBottomVy() {
        return faceBottomVy;
    }

    public void setFaceBottomVy(long faceBottomVy) {
        this.faceBottomVy = faceBottomVy;
    }

    /**
     * Never blocks a delete.
     */
    protected ResParm checkDeleteCascade() {
        return new ResParm(true);
    }

    /**
     * Removes this face's image file; File.delete returns false without throwing when the file is
     * missing, and that result is not used.
     */
    protected void deleteCascade() {
        new File(getFullFaceImgPath()).delete();
    }

    public String getFeatureVector1() {
        return featureVector1 == null ? "" : featureVector1.trim();
    }

    public void setFeatureVector1(String featureVector1) {
        this.featureVector1 = featureVector1;
    }

    public String getFeatureVector2() {
        return featureVector2 == null ? "" : featureVector2.trim();
    }

    public void setFeatureVector2(String featureVector2) {
        this.featureVector2 = featureVector2;
    }

    /**
     * Returns the distinct positive labels of trained faces for the CR's event and photo point.
     * The query selects only A.label, so the returned objects carry nothing else.
     */
    public Vectumerator<FotoFace> findLabelsByFotoCR(final FotoCR CR) {
        final String s_Sql_Find = "select distinct A.label from FOTO_FACE AS A inner join FOTO as B on A.id_foto=B.id_foto";
        final String s_Sql_Order = " order by A.label";
        final WcString wc = new WcString();
        wc.addWc("A.label>0");
        wc.addWc("A.flgTrainingOk=1");
        // An event or photo point id of 0 or less adds no filter.
        if (CR.getId_evento() > 0) {
            //solo questo evento
            wc.addWc("B.id_evento=" + CR.getId_evento());
        }
        if (CR.getId_puntoFoto() > 0) {
            //solo questo punto foto
            wc.addWc("B.id_puntoFoto=" + CR.getId_puntoFoto());
        }
        try {
            final PreparedStatement stmt = getConn().prepareStatement(
                    s_Sql_Find + wc.toString() + s_Sql_Order);
            return super.findRows(stmt);
        } catch (final SQLException e) {
            removeCPConnection();
            super.handleDebug(e);
        }

        return AB_EMPTY_VECTUMERATOR;
    }

    /**
     * cerca solo le facce dotate di pettorale da utilizzare per calcolare il
     * pettorale maggiormente probabile
     *
     * @param l_id_foto
     * @return
     */
    public Vectumerator<FotoFace> findByFotoConPettorale(final long l_id_foto) {
        // Ordered by faceTopVx, the box's left edge, so faces come left to right across the photo.
        final String s_Sql_Find
                = "select A.* from FOTO_FACE AS A";
        final String s_Sql_Order
                = " order by faceTopVx";
        final WcString wc = new WcString();
        wc.addWc("A.id_foto=" + l_id_foto);
        wc.addWc("(A.pettorale is not null and A.pettorale <>'')");
        try {
            final PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find
                    + wc.toString() + s_Sql_Order);
            return super.findRows(stmt);
        } catch (final SQLException e) {
            removeCPConnection();
            super.handleDebug(e);
        }

        return AB_EMPTY_VECTUMERATOR;
    }

    /**
     * Splits featureVector1 on commas and parses each part; returns null, not an empty list, when
     * nothing is stored. A part that is not a number makes Double.parseDouble throw
     * NumberFormatException.
     */
    public List<Double> getFetureVetctor1list() {
        if (getFeatureVector1().isEmpty()) {
            return null;
        }
        StringTokenizer st = new StringTokenizer(getFeatureVector1(), ",");
        List<Double> res = new ArrayList<>();
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            res.add(Double.parseDouble(token));
        }
        return res;
    }

    /**
     * Computes the same 19 values in the same order as _createFeatureVectorTop and writes them
     * into the same featureVector1 field, so whichever of the two ran last decides the stored
     * vector.
     */
    public ResParm _createFeatureVectorBottom() {
        ResParm rp = new ResParm();

        if (this.getFace() == null) {
            rp.setStatus(false);
            rp.setMsg(getFoto().getFileName() + ": No json data...");
            return rp;
        }

        List<Double> featureVector = new ArrayList<>();

        List<Point> points = new ArrayList<>();
        points.add(this.getFace().getEL_C());
        points.add(this.getFace().getER_C());
        points.add(this.getFace().getEA_L());
        points.add(this.getFace().getEA_R());
        points.add(this.getFace().getCK_L());
        points.add(this.getFace().getCK_R());
        points.add(this.getFace().getM_C());
        points.add(this.getFace().getN_T());
        List<Double> distances = new ArrayList<>();
        for (int i = 0; i < points.size() - 1; i++) {
            Point p1 = points.get(i);
            for (int j = i + 1; j < points.size(); j++) {
                Point p2 = points.get(j);
                double distance = Point.getDistance(p1, p2);
                distances.add(distance);
            }
        }

        double averageDistance = calculateAverageDistance(distances);
        featureVector.add(averageDistance);

        Double eyeDistance = Point.getDistance(this.getFace().getEL_C(), this.getFace().getER_C());
        featureVector.add(eyeDistance);
        Double eyeMouthDistance = Point.getDistance(this.getFace().getE_C(), this.getFace().getM_C());
        featureVector.add(eyeMouthDistance / eyeDistance);
        Double eyeNoseDistance = Point.getDistance(this.getFace().getE_C(), this.getFace().getN_T());
        featureVector.add(eyeDistance / eyeNoseDistance);
        Double eyeCHindDistance = Point.getDistance(this.getFace().getE_C(), this.getFace().getCH());
        Double eyeEyebrowDistance = Point.getDistance(this.getFace().getEBL_M(), this.getFace().getEBR_M());
        Point midCheekPoint = new Point((this.getFace().getCK_L().getX() + this.getFace().getCK_R().getX()) / 2,
                (this.getFace().getCK_L().getY() + this.getFace().getCK_R().getY()) / 2,
                (this.getFace().getCK_L().getZ() + this.getFace().getCK_R().getZ()) / 2);
        Double eyeCheekDistance = Point.getDistance(this.getFace().getE_C(), midCheekPoint);
        Double cheekDistance = Point.getDistance(this.getFace().getCK_L(), this.getFace().getCK_R());
        featureVector.add(cheekDistance);
        Double mouthCornerDistance = Point.getDistance(this.getFace().getM_L(), this.getFace().getM_R());
        Double chinDistance = Point.getDistance(this.getFace().getCH_L(), this.getFace().getCH_R());
        featureVector.add(chinDistance);
        Double faceWidth = Point.getDistance(this.getFace().getEA_L(), this.getFace().getEA_R());
        featureVector.add(faceWidth);
        Double faceHeight = Point.getDistance(this.getFace().getFORH(), this.getFace().getM_C());
        featureVector.add(faceHeight);

        featureVector.add(calculateAngleDeg(this.getFace().getEL_C(), this.getFace().getN_T(), this.getFace().getM_C()));
        featureVector.add(calculateAngleDeg(this.getFace().getER_C(), this.getFace().getN_T(), this.getFace().getM_C()));
        featureVector.add(calculateAngleDeg(this.getFace().getEL_C(), this.getFace().getM_C(), this.getFace().getCH()));
        featureVector.add(calculateAngleDeg(this.getFace().getER_C(), this.getFace().getM_C(), this.getFace().getCH()));
        featureVector.add(calculateAngleDeg(this.getFace().getEA_R(), this.getFace().getM_C(), this.getFace().getCH()));
        featureVector.add(calculateAngleDeg(this.getFace().getEA_L(), this.getFace().getM_C(), this.getFace().getCH()));
        featureVector.add(calculateAngleDeg(this.getFace().getER_C(), this.getFace().getM_C(), this.getFace().getCH()));

        featureVector.add(eyeDistance / faceWidth);
        Double noseLen = Point.getDistance(this.getFace().getE_C(), this.getFace().getN_CB());
        featureVector.add(noseLen / faceHeight);
        featureVector.add(cheekDistance / faceWidth);
        featureVector.add(faceHeight / faceWidth);

        normalizeFeatureVector(featureVector);

        StringBuilder sb = new StringBuilder();
        for (double element : featureVector) {
            sb.append(element).append(",");
        }
        setFeatureVector1(sb.toString().substring(1, sb.toString().length() - 1));
        return rp;
    }

    /**
     * Builds the image name once from the photo's real file name and the corners; real name IMG1
     * with top (90,50) and bottom (170,130) gives IMG1_tl-90-50_br-170-130.jpg. The name is cached
     * in fileName, so later box changes from squaring, moveFace or resizeFace keep the first name
     * unless fileName is reset.
     */
    public String getFileName() {
        if (fileName == null || fileName.isEmpty()) {
            fileName = getFoto().getFileNameReale() + "_tl-" + getFaceTopVx() + "-" + getFaceTopVy() + "_br-"
                    + getFaceBottomVx() + "-" + getFaceBottomVy() + ".jpg";
        }
        return fileName == null ? "" : fileName.trim();
    }

    /**
     * Same pattern as getFileName but recomputed from the current corners on every call, so it can
     * differ from the cached name after the box changed.
     */
    public String getFileNameWeb() {
        return getFoto().getFileNameReale() + "_tl-" + getFaceTopVx() + "-" + getFaceTopVy() + "_br-"
                + getFaceBottomVx() + "-" + getFaceBottomVy() + ".jpg";
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getPettorale() {
        return pettorale == null ? "" : pettorale.trim();
    }

    public void setPettorale(String label) {
        pettorale = label;
    }

    /**
     * Crops the box, widened by a 10 px margin and clipped to the source, out of the photo's face
     * recognition image and writes it as JPEG to getFullFaceImgPath, scaled to a faceSize square
     * when the crop width differs. Runs only for a face with an id and four nonzero corners, and
     * only when the file is missing or overwrite is true. Errors are printed with the crop values;
     * the returned ResParm is never filled.
     */
    public ResParm createFaceImage(boolean overwrite) {
        ResParm rp = new ResParm();
        if (getId_fotoFace() > 0 && hasImageBounds()) {
            int faceTopLeftX = 0;
            int faceTopLeftY = 0;
            int faceBottomRightX = 0;
            int faceBottomRightY = 0;
            int faceWidth = 0;
            int faceHeight = 0;
            int faceSizeRecognizer = (int) getFoto().getFaceSize();
            try {
                File faceImgFile = new File(getFullFaceImgPath());
                String faceRicognitionSourceImg = getFoto().getFileNameFaceRecognition();
                if (!faceImgFile.exists() || overwrite) {
                    if (faceImgFile.exists()) {
                        faceImgFile.delete();
                    }
                    BufferedImage sourceImage = ImageIO.read(new File(faceRicognitionSourceImg));
                    int sourceWidth = sourceImage.getWidth();
                    int sourceHeight = sourceImage.getHeight();
                    int margin = 10;
                    faceTopLeftX = (int) getFaceTopVx() - margin;
                    // Only the top-left corner is clamped at 0; the right and bottom edges are
                    // clipped against the source size below.
                    if (faceTopLeftX < 0) {
                        faceTopLeftX = 0;
                    }
                    faceTopLeftY = (int) getFaceTopVy() - margin;
                    if (faceTopLeftY < 0) {
                        faceTopLeftY = 0;
                    }
                    faceBottomRightX = (int) getFaceBottomVx() + margin;
                    faceBottomRightY = (int) getFaceBottomVy() + margin;
                    faceWidth = faceBottomRightX - faceTopLeftX;
                    faceHeight = faceBottomRightY - faceTopLeftY;
                    // Example: source width 1000, left edge 950 and crop width 100 give a clipped
                    // width of 1000 - 950 = 50.
                    if (faceTopLeftX + faceWidth > sourceWidth) {
                        faceWidth = sourceWidth - faceTopLeftX;
                    }
                    if (faceTopLeftY + faceHeight > sourceHeight) {
                        faceHeight = sourceHeight - faceTopLeftY;
                    }
                    // percentuale di quanto l'immagine sorgente è più grande della faccia
                    DoubleOperator percW = new DoubleOperator(sourceWidth, 4);
                    percW.divide(faceWidth);
                    percW.subtract(1);
                    percW.multiply(100);
                    DoubleOperator percH = new DoubleOperator(sourceHeight, 4);
                    percH.divide(faceHeight);
                    percH.subtract(1);
                    percH.multiply(100);
                    // The folder is created before either branch writes into it.
                    File targetDir = new File(getFoto().getPuntoFoto().getPathCompletoFotoFace());
                    if (!targetDir.exists()) {
                        targetDir.mkdirs();
                    }
                    // Both margins must be at least 26 percent: percW = (sourceWidth / faceWidth -
                    // 1) * 100. Example: 1000 / 200 gives 400, so the face is cropped; 1000 / 900
                    // gives about 11.1, so the whole source image is copied instead.
                    if (!(percW.getResult() < 26.0) && !(percH.getResult() < 26.0)) {
                        BufferedImage faceImage = sourceImage.getSubimage(faceTopLeftX, faceTopLeftY, faceWidth,
                                faceHeight);
                        // Only the crop width is compared with faceSize; a crop made non-square by
                        // clipping is still scaled to a square.
                        if (faceWidth != faceSizeRecognizer) {
                            Image resultImage = faceImage.getScaledInstance(faceSizeRecognizer, faceSizeRecognizer, 16);
                            BufferedImage biRescaled = ScaleImage.toBufferedImage(resultImage, 1);
                            ImageIO.write(biRescaled, "jpg", faceImgFile);
                        } else {
                            ImageIO.write(faceImage, "jpg", faceImgFile);
                        }
                    } else {
                        // la faccia occupa quasi tutta l'immagine: copio la sorgente
                        copyFile(faceRicognitionSourceImg, getFullFaceImgPath());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("createFaceImage: " + faceTopLeftX + " " + faceTopLeftY + " " + faceWidth + " "
                        + faceHeight);
            }
        }
        return rp;
    }

    @Override
    public String getFullFaceImgPath() {
        // Face images live in the photo point's face folder, under the name cached by getFileName.
        return getFoto().getPuntoFoto().getPathCompletoFotoFace() + "/" + getFileName();
    }

    @Deprecated
    public String getFullFaceImgPathNew() {
        return getFoto().getPuntoFoto().getPathCompletoFotoFace() + "/" + getFoto().getFileNameReale() + " _"
                + getId_fotoFace() + "_" + getImgTmst() + "_.jpg";
    }

    /**
     * Remembers the stored pettorale and label right after a row is read; save compares with these
     * to find a changed pettorale or label.
     */
    @Override
    protected void fillFields(ResultSet rst) {
        super.fillFields(rst);
        setPettoraleDb(getPettorale());
        setLabelDb(getLabel());
    }

    /**
     * True only when none of the four corners is 0, so a box touching coordinate 0 counts as
     * missing and createFaceImage skips it.
     */
    public boolean hasImageBounds() {
        if (getFaceTopVx() != 0 && getFaceBottomVx() != 0 && getFaceBottomVy() != 0 && getFaceTopVy() != 0) {
            return true;
        }
        return false;
    }

    public String getPettoraleDb() {
        return pettoraleDb == null ? "" : pettoraleDb.trim();
    }

    public void setPettoraleDb(String labelDb) {
        pettoraleDb = labelDb;
    }

    /**
     * Clears pettoraleDb so a reset object does not compare against the previous row's pettorale.
     */
    @Override
    protected void initFields() {
        super.initFields();
        setPettoraleDb(null);
    }

    @Override
    public long getLabel() {
        if (getFoto().getId_evento() > 0 && label == 0) {
        }
        return label;
    }

    /**
     * Clearing to 0 is always allowed. A positive label is taken only while the face is not
     * training-locked (getFlgTrainingLock, which ignores the lock of a face with no label), so a
     * locked face keeps its label until the lock is reset.
     */
    public void setLabel(long label) {
        if (label == 0 || label > 0 && getFlgTrainingLock() == 0) {
            this.label = label;
            // A new label invalidates the cached getLabelFace lookup.
            setLabelFace(null);
        }
    }

    /**
     * Sets the label by hand. 0 clears label, labelMd5, the sent timestamp, flgTrainingOk and
     * flgLock. A positive label is first checked with the recognition service under l_codice; the
     * labelMd5 it returns is stored and the face becomes trained, unsent and training-locked. Both
     * paths store with superSave, so no image, md5 or pettorale step runs.
     */
    public ResParm updateLabel(long l_newLabel, String l_codice) {
        ResParm rp = new ResParm();
        if (getId_fotoFace() == 0) {
            rp.setStatus(false);
            rp.setMsg("Errore!. Foto Face non trovata!");
        } else if (l_newLabel == 0) {
            setLabel(0L);
            setLabelMd5("");
            setTsTrainingFaceInviata(null);
            setTsTrainingFaceInviata(null);
            setFlgTrainingOk(0);
            setFlgLock(0);
            rp = superSave();
        } else {
            FaceRecognitionApi fra = new FaceRecognitionApi(getApFull());
            FaceRecognitionApiResult frar = fra.__checkLabel(l_newLabel, l_codice);
            if (!frar.isOk()) {
                rp.setStatus(false);
                rp.setMsg("Errore!. Label non trovata: " + frar.getMsg());
            } else {
                String l_md5 = ((JSONObject) frar.getResult()).getString("labelMd5");
                // The lock is cleared first because setLabel ignores a positive label while
                // getFlgTrainingLock reports a lock; it is set again once the label is in place.
                setFlgTrainingLock(0);
                setLabel(l_newLabel);
                setLabelMd5(l_md5);
                setTsTrainingFaceInviata(null);
                setFlgTrainingOk(1);
                setFlgTrainingLock(1);
                rp = superSave();
            }
        }
        return rp;
    }

    /**
     * Registers this face with the recognition service as a new label under the recognizer code,
     * sending its md5 and image file; a face without id or md5 is refused. The id in the reply
     * becomes the label, together with the returned labelMd5, and the face is marked
     * training-locked, trained and unsent before superSave.
     */
    public ResParm addNewLabelFr(String l_recognizer_code) {
        ResParm rp = new ResParm();
        boolean debug = false;
        if (getId_fotoFace() == 0) {
            rp.setStatus(false);
            rp.setMsg("Errore!. Foto Face non trovata!");
        } else if (getMd5().isEmpty()) {
            rp.setStatus(false);
            rp.setMsg("Errore!. Md5 non calcolato!");
        } else {
            FaceRecognitionApi fra = new FaceRecognitionApi(getApFull());
            FaceRecognitionApiResult frar = fra.__addLabel(getMd5(), getFullFaceImgPath(), l_recognizer_code);
            if (!frar.isOk()) {
                rp.setStatus(false);
                rp.setMsg("Errore!. Impossibile aggiungere Label: " + frar.getMsg());
            } else {
                String l_md5 = ((JSONObject) frar.getResult()).getString("labelMd5");
                ((JSONObject) frar.getResult()).getLong("label");
                long l_id = ((JSONObject) frar.getResult()).getLong("id");
                setLabel(l_id);
                setLabelMd5(l_md5);
                setFlgTrainingLock(1);
                setFlgTrainingOk(1);
                setTsTrainingFaceInviata(null);
                rp = superSave();
                if (!rp.getStatus()) {
                    System.out.println(getNow() + " ERRORE addNewLabelFr. " + rp.getMsg());
                } else if (debug) {
                    JSONObject res = (JSONObject) frar.getResult();
                    System.out.println(getNow() + " addNewLabelFr. salvato fotofaceid "
                            + getId_fotoFace() + " label " + getLabel() + " id " + l_id + "\n" + res.toString(4));
                }
            }
        }
        return rp;
    }

    /**
     * False only when every corner is 0 or negative; one positive corner is enough. hasImageBounds
     * is stricter and needs all four nonzero.
     */
    public boolean isRealFace() {
        if (getFaceTopVx() <= 0 && getFaceTopVy() <= 0 && getFaceBottomVx() <= 0 && getFaceBottomVy() <= 0) {
            return false;
        }
        return true;
    }

    public long getPredictedLabelLBPH() {
        return predictedLabelLBPH;
    }

    /**
     * A new prediction drops the cached predicted-label face.
     */
    public void setPredictedLabelLBPH(long labelSearch) {
        predictedLabelLBPH = labelSearch;
        setPredictedLabelLBPHFace(null);
    }

    public long getFlgTrainingOk() {
        return flgTrainingOk;
    }

    public void setFlgTrainingOk(long flgTrainingOk) {
        this.flgTrainingOk = flgTrainingOk;
    }

    @Override
    public String getMd5() {
        return md5 == null ? "" : md5.trim();
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * Loads the first row with this md5 into this object, binding md5 as a parameter. Callers test
     * getId_fotoFace() > 0 to see whether a row was found.
     */
    @Override
    public void findByMd5(final String l_md5) {
        final String s_Sql_Find = "select A.* from FOTO_FACE AS A";
        final String s_Sql_Order = "";
        final WcString wc = new WcString();
        wc.addWc("A.md5=?");
        try {
            final PreparedStatement stmt = getConn().prepareStatement(
                    s_Sql_Find + wc.toString() + s_Sql_Order);
            stmt.setString(1, l_md5);
            super.findFirstRecord(stmt);
        } catch (final SQLException e) {
            removeCPConnection();
            super.handleDebug(e);
        }
    }

    /**
     * Binds the label text and loads the first face carrying it, in no stated order.
     */
    public void findByLabel(final String l_label) {
        final String s_Sql_Find = "select A.* from FOTO_FACE AS A";
        final String s_Sql_Order = "";
        final WcString wc = new WcString();
        wc.addWc("A.label=?");
        try {
            final PreparedStatement stmt = getConn().prepareStatement(
                    s_Sql_Find + wc.toString() + s_Sql_Order);
            stmt.setString(1, l_label);
            super.findFirstRecord(stmt);
        } catch (final SQLException e) {
            removeCPConnection();
            super.handleDebug(e);
        }
    }

    /**
     * Faces of one photo, left to right. l_flgTrainingOk 0 keeps untrained faces (null or 0), 1
     * trained ones and any other value all of them.
     */
    public Vectumerator<FotoFace> findByFoto(final long l_id_foto, final long l_flgTrainingOk) {

        final String s_Sql_Find = "select A.* from FOTO_FACE AS A";
        final String s_Sql_Order = " order by faceTopVx";
        final WcString wc = new WcString();
        wc.addWc("A.id_foto=" + l_id_foto);
        if (l_flgTrainingOk == 0) {
            wc.addWc("(A.flgTrainingOk is null or A.flgTrainingOk=0)");
        } else if (l_flgTrainingOk == 1) {
            wc.addWc("A.flgTrainingOk=" + l_flgTrainingOk);
        }
        try {
            final PreparedStatement stmt = getConn().prepareStatement(
                    s_Sql_Find + wc.toString() + s_Sql_Order);
            return super.findRows(stmt);
        } catch (final SQLException e) {
            removeCPConnection();
            super.handleDebug(e);
        }

        return AB_EMPTY_VECTUMERATOR;
    }

    /**
     * All faces of an event, paged, ordered by photo file name and then left to right.
     */
    public Vectumerator<FotoFace> findByEvento(final long l_id_evento,
                                               final int pageNumber, final int pageRows) {

        final String s_Sql_Find
                = "select A.* from FOTO_FACE AS A inner join FOTO AS B ON A.id_foto=B.id_foto";
        final String s_Sql_Order
                = " order by B.fileName, A.faceTopVx";
        final WcString wc = new WcString();
        wc.addWc("B.id_evento=" + l_id_evento);
        try {
            final PreparedStatement stmt = getConn().prepareStatement(
                    s_Sql_Find + wc.toString() + s_Sql_Order);
            return super.findRows(stmt, pageNumber, pageRows);
        } catch (final SQLException e) {
            removeCPConnection();
            super.handleDebug(e);
        }

        return AB_EMPTY_VECTUMERATOR;
    }

    /**
     * Faces of an event with no label, null or 0, paged and in no stated order.
     */
    public Vectumerator<FotoFace> findByEventoNoLabel(final long l_id_evento,
                                                      final int pageNumber, final int pageRows) {

        final String s_Sql_Find
                = "select A.* from FOTO_FACE AS A inner join FOTO AS B ON A.id_foto=B.id_foto";
        final String s_Sql_Order
                = " ";
        final WcString wc = new WcString();
        wc.addWc("B.id_evento=" + l_id_evento);
        wc.addWc("(A.label is null or A.label=0)");

        try {
            final PreparedStatement stmt = getConn().prepareStatement(
                    s_Sql_Find + wc.toString() + s_Sql_Order);
            return super.findRows(stmt, pageNumber, pageRows);
        } catch (final SQLException e) {
            removeCPConnection();
            super.handleDebug(e);
        }

        return AB_EMPTY_VECTUMERATOR;
    }

    /**
     * With noLock, faces whose flgLock is set are left out; otherwise every face of the photo is
     * listed left to right.
     */
    public Vectumerator<FotoFace> findByFotoNoLock(final long l_id_foto, final boolean noLock) {

        final String s_Sql_Find
                = "select A.* from FOTO_FACE AS A";
        final String s_Sql_Order
                = " order by faceTopVx";
        final WcString wc = new WcString();
        wc.addWc("A.id_foto=" + l_id_foto);
        if (noLock) {
            wc.addWc("(flgLock IS NULL OR flgLock=0)");
        }

        try {
            final PreparedStatement stmt = getConn().prepareStatement(
                    s_Sql_Find + wc.toString() + s_Sql_Order);
            return super.findRows(stmt);
        } catch (final SQLException e) {
            removeCPConnection();
            super.handleDebug(e);
        }

        return AB_EMPTY_VECTUMERATOR;
    }

    /**
     * -1 matches neither training filter, so every face of the photo is returned.
     */
    public Vectumerator<FotoFace> findByFoto(final long l_id_foto) {
        return findByFoto(l_id_foto, -1);
    }

    /**
     * Clears predicted labels and zeroes confidences in one UPDATE joined to FOTO, for faces
     * chosen by event, photo point and flgTrainingOk. With none of these set every FOTO_FACE row
     * is reset. Assigned labels are not touched.
     */
    public ResParm resetPredictedLabelByCR(final FotoFaceCR CR) {
        final ResParm rp;
        final String s_Sql_Find = "update FOTO_FACE AS A inner join FOTO as B on A.id_foto=B.id_foto set "
                + "predictedLabelLBPH=null, predictedLabelEigen=null, predictedLabelFish=null, "
                + " confidenceLBPH=0, confidenceEigen=0, confidenceFish=0";
        final WcString wc = new WcString();
        if (CR.getId_evento() > 0) {
            wc.addWc("B.id_evento=" + CR.getId_evento());
        }
        if (CR.getId_puntoFoto() > 0) {
            wc.addWc("B.id_puntoFoto=" + CR.getId_puntoFoto());
        }
        if (CR.getFlgTrainingOk() == 0) {
            wc.addWc("(A.flgTrainingOk is null or A.flgTrainingOk=0)");
        } else if (CR.getFlgTrainingOk() == 1) {
            wc.addWc("A.flgTrainingOk=1");
        }
        rp = update(s_Sql_Find + wc.toString());
        return rp;
    }

    /**
     * Same lookup as getFaceLabel, by labelMd5 in FOTO_FACE and then FaceRemota, but cached in
     * labelFace, which setLabel clears. With no labelMd5 an empty FotoFace comes back, whose
     * pettorale reads as empty.
     */
    public FaceLabel getLabelFace() {
        if ((labelFace == null) && !getLabelMd5().isEmpty() && this.getApFull() != null) {
            //cerco nei fotoface poi nelle facce remote
            labelFace = new FotoFace(getApFull());
            labelFace.findByMd5(this.getLabelMd5());
            if (labelFace.getLabel() == 0) {
                labelFace = new FaceRemota(getApFull());
                labelFace.findByMd5(this.getLabelMd5());
            }
        }
        return (labelFace == null)
                ? new FotoFace(getApFull())
                : labelFace;
    }

    public void setLabelFace(FaceLabel predictedLabelLBPHFace) {
        this.labelFace = predictedLabelLBPHFace;
    }

    @Override
    public long getLabelCount() {
        return labelCount;
    }

    @Override
    public void setLabelCount(long labelCount) {
        this.labelCount = labelCount;
    }

    /**
     * Time between the photo of face label and the photo of face predictedLabel, both looked up as
     * id_fotoFace, as getTimestampDiff measures it. Returns 0 for equal ids and Long.MAX_VALUE
     * when the prediction is 0, either face is missing or the photos belong to different events,
     * so those cases never count as near.
     */
    public long getSecFotoDistance(final long label, final long predictedLabel) {
        if (predictedLabel == 0) {
            return Long.MAX_VALUE;
        }
        if (label == predictedLabel) {
            return 0;
        }
        long res = Long.MAX_VALUE;
        FotoFace ffPredictedLabel = new FotoFace(getApFull());
        ffPredictedLabel.findByPrimaryKey(predictedLabel);
        if (ffPredictedLabel.getId_fotoFace() > 0) {
            FotoFace ffLabel = new FotoFace(getApFull());
            ffLabel.findByPrimaryKey(label);
            if (ffLabel.getId_fotoFace() > 0
                    && ffLabel.getFoto().getId_evento() == ffPredictedLabel.getFoto().getId_evento()) {
                // The absolute value makes the order of the two photos irrelevant.
                res = Math.abs(getTimestampDiff(ffLabel.getFoto().getTempo(),
                        ffPredictedLabel.getFoto().getTempo()));
            }
        }
        return res;
    }

    @Override
    public String getLabelMd5() {
        if (this.getLabel() == 0) {
            //se label = 0 non ritorno nemmeno l'md5
            return "";
        }
        return labelMd5 == null ? "" : labelMd5.trim();
    }

    public void setLabelMd5(String labelMd5) {
        this.labelMd5 = labelMd5;
    }

    public String getPredictedLabelMd5LBPH() {
        return predictedLabelMd5LBPH == null ? "" : predictedLabelMd5LBPH;
    }

    public void setPredictedLabelMd5LBPH(String predictedLabelMd5LBPH) {
        this.predictedLabelMd5LBPH = predictedLabelMd5LBPH;
    }

    public long getFlgLock() {
        return flgLock;
    }

    public void setFlgLock(long flgLock) {
        this.flgLock = flgLock;
    }

    /**
     * Adds a face at a clicked centre. The centre is scaled by sourceWidth / 600 to the face
     * recognition image and an 80 px square is placed around it before save. Example: a source
     * 1800 px wide gives ratio 3, so centre (100, 50) becomes (300, 150) and the box runs from
     * (260, 110) to (340, 190). Any error, including an unreadable image, gives status false with
     * the exception.
     */
    public ResParm addFace(long centerX, long centerY) {
        ResParm rp = new ResParm(true);
        try {
            long width = 80;
            long halfW = width / 2;
            String faceRicognitionSourceImg = getFoto().getFileNameFaceRecognition();
            BufferedImage sourceImage = ImageIO.read(new File(faceRicognitionSourceImg));
            int sourceWidth = sourceImage.getWidth();
            // le coordinate arrivano su un'immagine larga 600
            DoubleOperator ratio = new DoubleOperator(sourceWidth, 2);
            ratio.divide(600.0F);
            double ratioD = ratio.getResult();
            DoubleOperator realX = new DoubleOperator(ratioD, 2);
            realX.multiply(centerX);
            // y is scaled with the same width ratio as x.
            DoubleOperator realY = new DoubleOperator(ratioD, 2);
            realY.multiply(centerY);
            setFaceTopVx((long) realX.getResult() - halfW);
            setFaceTopVy((long) realY.getResult() - halfW);
            setFaceBottomVx((long) realX.getResult() + halfW);
            setFaceBottomVy((long) realY.getResult() + halfW);
            rp = save();
        } catch (Exception e) {
            rp.setStatus(false);
            rp.setException(e);
        }
        return rp;
    }

    /**
     * Shifts all corners by the same offsets and deletes the old image; save then writes the image
     * again for the new box, because createFaceImage(false) only writes a missing file.
     */
    public ResParm moveFace(long moveX, long moveY) {
        setFaceTopVx(getFaceTopVx() + moveX);
        setFaceTopVy(getFaceTopVy() + moveY);
        setFaceBottomVx(getFaceBottomVx() + moveX);
        setFaceBottomVy(getFaceBottomVy() + moveY);

        //cancello e rigenero la faccia
        File faceImg = new File(this.getFullFaceImgPath());
        if (faceImg.exists()) {
            faceImg.delete();
        }
        return this.save();
    }

    /**
     * Grows the box by resizeBy on every side, so each side grows by 2 * resizeBy: an 80 px box
     * with resizeBy 10 becomes 100 px, and a negative value shrinks it. The image is deleted so
     * save rebuilds it.
     */
    public ResParm resizeFace(long resizeBy) {
        setFaceTopVx(getFaceTopVx() - resizeBy);
        setFaceTopVy(getFaceTopVy() - resizeBy);
        setFaceBottomVx(getFaceBottomVx() + resizeBy);
        setFaceBottomVy(getFaceBottomVy() + resizeBy);

        //cancello e rigenero la faccia
        File faceImg = new File(this.getFullFaceImgPath());
        if (faceImg.exists()) {
            faceImg.delete();
        }
        return this.save();
    }

    /**
     * Box width taken as its size; it is negative when bottomVx lies left of topVx.
     */
    public long getFaceSize() {
        // vx e vy hanno uguale dimensione
        return getFaceBottomVx() - getFaceTopVx();
    }

    /**
     * indica se il viso è bloccato per l'addestramento
     *
     * @return
     */
    public long getFlgTrainingLock() {
        if (this.getLabel() == 0 || getFlgTrainingOk() == 0) {
            // se non ha label o non è addestrata, ignoro il valore
            return 0;
        }
        return flgTrainingLock;
    }

    public void setFlgTrainingLock(long flgTrainingLock) {
        this.flgTrainingLock = flgTrainingLock;
    }

    /**
     * Moves every face carrying the current label, in any event, to changeLabel with one UPDATE,
     * once the service confirms changeLabel under l_codice and supplies its labelMd5. Refused for
     * an unsaved or unlabelled face or the same label. Rows are changed directly without save, and
     * this object still holds its old label afterwards.
     */
    public ResParm changeAllLabel(long changeLabel, String l_codice) {
        ResParm rp = new ResParm();
        if (this.getId_fotoFace() == 0 || this.getLabel() == 0 || this.getLabel() == changeLabel) {
            rp.setStatus(false);
            rp.setMsg("Errore!. Foto face errata o label errata");
        } else {
            FaceRecognitionApi fra = new FaceRecognitionApi(super.getApFull());
            FaceRecognitionApiResult frar = fra.__checkLabel(changeLabel, l_codice);
            if (!frar.isOk()) {
                rp.setStatus(false);
                rp.setMsg("Errore!. Nuova label non trovata: " + frar.getMsg());
            } else {
                String l_md5 = ((JSONObject) frar.getResult()).getString("labelMd5");
                String s_Sql_Find = "update FOTO_FACE set label=" + changeLabel
                        + ", labelMd5=? where label=" + this.getLabel();
                try (PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find)) {
                    stmt.setString(1, l_md5);
                    stmt.executeUpdate();
                    rp = new ResParm(true);
                } catch (final SQLException e) {
                    removeCPConnection();
                    super.handleDebug(e);
                    rp.setStatus(false);
                    rp.setException(e);
                }
            }

        }
        return rp;
    }

    public Timestamp getTsTrainingFaceInviata() {
        return tsTrainingFaceInviata;
    }

    public void setTsTrainingFaceInviata(Timestamp tsTrainingFaceInviata) {
        this.tsTrainingFaceInviata = tsTrainingFaceInviata;
    }

    public long getLabelDb() {
        return labelDb;
    }

    public void setLabelDb(long labelDb) {
        this.labelDb = labelDb;
    }

    /**
     * Clears the sent timestamp on every FOTO_FACE row, so the next trainingByCR counts all
     * trained faces as unsent and sends them again.
     */
    public ResParm resetTsTraingFace() {
        String sql = "update FOTO_FACE set tsTrainingFaceInviata=NULL";
        return update(sql);
    }

    /**
     * Faces whose md5 is empty or null, paged; save fills md5 the next time such a row is stored
     * with its image present.
     */
    public Vectumerator<FotoFace> findAllNoMd5(final int pageNumber, final int pageRow) {

        final String s_Sql_Find
                = "select A.* from FOTO_FACE AS A";
        final String s_Sql_Order
                = "";
        final WcString wc = new WcString();
        wc.addWc("(A.md5='' or A.md5 is null)");
        try {
            final PreparedStatement stmt = getConn().prepareStatement(
                    s_Sql_Find + wc.toString() + s_Sql_Order);
            return super.findRows(stmt, pageNumber, pageRow);
        } catch (final SQLException e) {
            removeCPConnection();
            super.handleDebug(e);
        }

        return AB_EMPTY_VECTUMERATOR;
    }

    /**
     * Always 0 for a photo face.
     */
    @Override
    public long getId_selfie() {
        return 0L;
    }

    /**
     * Scoring and training read the face image at this path.
     */
    @Override
    public String getFacePath() {
        return getFullFaceImgPath();
    }

    /**
     * Delegates to FaceScore with this face's id.
     */
    public boolean hasFaceLegami() {
        FaceScore fs = new FaceScore(getApFull());
        return fs.hasFaceLegami(getId_fotoFace());
    }

    /**
     * Returns the score between this face as target and fotoFaceQuery. A FACE_SCORE row for the
     * pair is reused; otherwise a request JSON is written under PATHFOTO_FACE plus getPathTmp,
     * sent with __scoring, and FaceScore.elaboraScoringResult turns the reply into the score,
     * storing it when saveFaceScore is true. The threshold comes from the query face's event, the
     * reply is processed with this face's event. Any failure leaves 0.
     */
    public float getFaceScoring(FotoFace fotoFaceQuery, boolean saveFaceScore) {
        boolean debug = false;
        FaceScore fs = new FaceScore(getApFull());
        float scoring = 0f;
        fs.findByFaceFace(getId_fotoFace(), fotoFaceQuery.getId_fotoFace());
        if (fs.getId_faceScore() > 0) {
            scoring = fs.getScore();
            if (debug) {
                System.out.println("********************************  getFaceScoring: scoring trovato già din facescore: " + scoring);
            }
        } else {
            String targetDir = super.getParm("PATHFOTO_FACE").getTesto() + getPathTmp();
            File targetDirFile = new File(targetDir);
            if (!targetDirFile.exists()) {
                targetDirFile.mkdirs();
            }
            FaceRecognitionApi frApi = new FaceRecognitionApi(getApFull());
            JSONObject jsonData = new JSONObject();
            JSONObject jsonTarget = new JSONObject();
            jsonTarget.put("path", this.getFacePath());
            jsonTarget.put("md5", this.getMd5());
            String targetType = "face";
            jsonTarget.put("type", targetType);
            //confidence da evento
            double confDetectLevel = fotoFaceQuery.getFoto().getEvento().getDetectFaceConfidentThresold();
            //dys type
            long dysType = this.getParm("ZOO_YUNET_SCORING_DYS_TYPE").getNumeroLong();
            jsonData.put("dis_type", dysType);
            jsonData.put("conf_threshold", confDetectLevel);
            jsonData.put("target", jsonTarget);
            //query
            JSONArray jsonQuery = new JSONArray();
            JSONObject jsonQueryRow = new JSONObject();
            jsonQueryRow.put("path", fotoFaceQuery.getFacePath());
            jsonQueryRow.put("md5", fotoFaceQuery.getMd5());
            jsonQueryRow.put("type", "face");
            jsonQuery.put(jsonQueryRow);
            jsonData.put("query", jsonQuery);
            if (debug) {
                System.out.println("********************************  getFaceScoring: jsondata: " + jsonData.toString(4));
            }

            // Request and reply files share the jsonDataScoring_ prefix and a name from
            // getTimeNameForFileUpload; the reply file adds the _res suffix.
            String jsonDataFileName = targetDir + "jsonDataScoring_"
                    + FotoFace.getTimeNameForFileUpload() + ".json";
            String jsonResFileName = targetDir + "jsonDataScoring_"
                    + FotoFace.getTimeNameForFileUpload() + "_res.json";
            jsonData.put("debug", "FotoFace.getFaceScoring");
            FileWr fw = new FileWr(jsonDataFileName, false);
            try {
                fw.writeLine(jsonData.toString(4));
                fw.closeFile();
                FaceRecognitionApiResult frar = frApi.__scoring(jsonDataFileName, jsonResFileName);
                if (frar.isOk()) {
                    if (debug) {
                        System.out.println("********************************  getFaceScoring: json reponse: "
                                + frar.getJSONObjectResult().toString(4));
                    }
                    //elaboro il risultato
                    ResParm rp = fs.elaboraScoringResult(new JSONObject(frar.getResult().toString()), getFoto().getEvento(), saveFaceScore);
                    if (rp.getStatus()) {
                        scoring = (float) rp.getReturnObj();
                        if (debug) {
                            System.out.println("********************************  getFaceScoring: nuovo scoring id: "
                                    + fs.getId_faceScore() + " score: " + scoring);
                        }
                    } else {
                        this.handleDebug(rp.getErrMsg());
                    }
                }
            } catch (Exception e) {
                if (debug) {
                    System.out.println("********************************  getFaceScoring: ex: " + e.getMessage());
                }
                e.printStackTrace();
                this.handleDebug(e);
            }
        }
        SaveScoreProcessor ssProcessor = SaveScoreProcessor.getInstance(getApFull(), 10);
        ssProcessor.shutdown();
        return scoring;
    }

    /**
     * Faces of an event that appear in no FACE_SCORE row, neither as first nor as second face: the
     * LEFT JOIN matches either column and the WHERE keeps rows where no score row matched.
     */
    public Vectumerator<FotoFace> findNoScoreByEvento(final long l_id_evento,
                                                      final int pageNumber, final int pageRows) {

        final String s_Sql_Find
                = "select A.* from FOTO_FACE AS A"
                + " inner join FOTO AS B ON A.id_foto=B.id_foto"
                + " LEFT JOIN FACE_SCORE as C"
                + "\tON A.id_fotoFace = C.id_fotoFace"
                + " OR A.id_fotoFace = C.id_fotoFace2 ";
        final String s_Sql_Order = "";
        final WcString wc = new WcString();
        wc.addWc("C.id_fotoFace IS NULL AND C.id_fotoFace2 IS NULL");
        wc.addWc("B.id_evento=" + l_id_evento);

        try {
            final PreparedStatement stmt = getConn().prepareStatement(
                    s_Sql_Find + wc.toString() + s_Sql_Order);
            return super.findRows(stmt, pageNumber, pageRows);
        } catch (final SQLException e) {
            removeCPConnection();
            super.handleDebug(e);
        }

        return AB_EMPTY_VECTUMERATOR;
    }

    /**
     * Same as findNoScoreByEvento but filtered by photo point and ordered by photo file name and
     * left edge.
     */
    @Deprecated
    public Vectumerator<FotoFace> findNoScoreByPuntoFoto(final long l_id_puntoFoto,
                                                         final int pageNumber, final int pageRows) {

        final String s_Sql_Find
                = "select A.* from FOTO_FACE AS A"
                + " inner join FOTO AS B ON A.id_foto=B.id_foto"
                + " LEFT JOIN FACE_SCORE as C"
                + "\tON A.id_fotoFace = C.id_fotoFace"
                + " OR A.id_fotoFace = C.id_fotoFace2 ";
        final String s_Sql_Order
                = " order by B.fileName, A.faceTopVx";
        final WcString wc = new WcString();
        wc.addWc("C.id_fotoFace IS NULL AND C.id_fotoFace2 IS NULL");
        wc.addWc("B.id_puntoFoto=" + l_id_puntoFoto);

        try {
            final PreparedStatement stmt = getConn().prepareStatement(
                    s_Sql_Find + wc.toString() + s_Sql_Order);
            return super.findRows(stmt, pageNumber, pageRows);
        } catch (final SQLException e) {
            removeCPConnection();
            super.handleDebug(e);
        }

        return AB_EMPTY_VECTUMERATOR;
    }

    /**
     * Sends every trained, unsent face matching CR to the event's recognizer in blocks of 200,
     * then starts a remote training run. CR is changed in place (page size, flgTrainingInviate 0,
     * flgTrainingOk 1), so callers reusing it must reset these. Progress goes to the status
     * message under TAG_THREAD_MSG, removed at the end, after a 10 s pause when sleepMsg is set.
     * Status is true whenever a recognizer is set; errors only show in the message.
     */
    public ResParm trainingByCR(FotoCR CR, String TAG_THREAD_MSG, boolean buildAnyway, boolean sleepMsg) {
        ResParm rp = new ResParm(true);
        boolean debug = false;
        int NUM_IMMAGINI_A_VOLTA = 200;
        Timer timer = new Timer();
        long totFotoInviate = 0;
        timer.start();
        boolean sendTrainingImagesdone = false;
        int STEP_STATUS_MSG = 20;
        long numberTrainingImages = 0;
        //addestro il recognizer usando solo le immagini con flgTraingOk=1
        if (CR.getEvento().getId_faceRecognizer() == 0) {
            rp.setMsg("Training: Bean Face recognizer non caricato");
            rp.setStatus(false);
            this.handleDebug("Training: Bean Face recognizer non caricato", 2);
        } else {
            StringBuffer errMsg = new StringBuffer();
            final Foto foto = new Foto(getApFull());
            // ff is a scratch object for md5 lookups when the service reports missing images.
            FotoFace ff = new FotoFace(getApFull());

            CR.setPageRow(NUM_IMMAGINI_A_VOLTA);
            CR.setFlgTrainingInviate(0); //imposto le immagini non inviate
            CR.setFlgTrainingOk(1);
            StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                    "TRAINING E BUILD ...calcolo tot record....");
            long totRecord = foto.findByCRTotRecord(CR);
            StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                    "TRAINING E BUILD ...tot record foto face: " + totRecord);
            String eta = "   ...";
            FaceRecognitionApiResult resF = new FaceRecognitionApiResult();
            //creo la chiamata al motore e invio un blocco di immagini

            String userFR = getParm("FACE_RECOGNITION_API_USER").getTesto();
            String pwdFR = getParm("FACE_RECOGNITION_API_PWD").getTesto();
            FaceRecognitionApi frApi = new FaceRecognitionApi(getApFull(), userFR, pwdFR);
            // Each row sent is stamped with tsTrainingFaceInviata and saved, so it drops out of
            // the "not sent" filter. The outer loop counts again and repeats until no unsent
            // trained faces remain, a send fails or a stop is requested.
            if (totRecord != 0) {
                do {
                    sendTrainingImagesdone = true; //invio in corso                       
                    // tsStart is set and tsStop cleared on every pass; in this method tsStop is
                    // written again only after a successful training run.
                    CR.getEvento().getFaceRecognizer().setTsStart(getTimestamp()); //ora inizio invio
                    CR.getEvento().getFaceRecognizer().setTsStop(null); //ora fine invio
                    CR.getEvento().getFaceRecognizer().save();
                    int startPage = CR.getPageNumber();
                    long endPage = startPage;
                    // Either way the pages run from 1 to totRecord / 200 + 1, whatever page number
                    // CR carried; 450 unsent faces give pages 1 to 3.
                    if (CR.getPageNumber() == 0) {
                        startPage = 1;
                        endPage = (long) (1 + (totRecord / (long) CR.getPageRow()));
                    } else {
                        startPage = 1;
                        endPage = (long) (1 + (totRecord / (long) CR.getPageRow()));
                    }

                    // Status lines are written only while numberTrainingImages is a multiple of
                    // 20, 0 included.
                    if (numberTrainingImages % STEP_STATUS_MSG == 0) {
                        StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                "TRAINING E BUILD ...run Trainig  startpage: " + startPage + " endpage: " + endPage + " ... " + eta);
                    }
                    // Stops between pages and between rows when Evento.threadBuildModelSTOP is
                    // set; threadBuildRecognizerSTOP is not read here.
                    for (int j = startPage; j <= endPage && !Evento.threadBuildModelSTOP; j++) {

                        List<TrainingImage> imageFilenames = new ArrayList<>();
                        List<FotoFace> sentFaces = new ArrayList<>();
                        StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                "TRAINING E BUILD ...run Trainig  startpage: " + startPage + " endpage: " + endPage
                                + " ... " + "QUERY PAGINA.... n. record x pagina: " + NUM_IMMAGINI_A_VOLTA + eta);

                        Vectumerator<Foto> vec = foto.findByCR(CR, j, CR.getPageRow());
                        while (vec.hasMoreElements() && !Evento.threadBuildModelSTOP) {
                            totFotoInviate++;
                            if (numberTrainingImages % STEP_STATUS_MSG == 0) {
                                StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                        "TRAINING E BUILD ...run Trainig  startpage: " + startPage + " endpage: " + endPage + " ... " + totFotoInviate + "/" + totRecord
                                        + " n. record x pagina: " + NUM_IMMAGINI_A_VOLTA + eta);
                            }
                            // aggiungo alla lista immagini da inviare
                            Foto row = vec.nextElement();
                            imageFilenames.add(new TrainingImage(row.getFotoFace().getFullFaceImgPath(),
                                    row.getFotoFace().getLabel(), row.getFotoFace().getMd5()));
                            //update ts invio
                            row.getFotoFace().setTsTrainingFaceInviata(timer.getTStart());
                            // Stamped with the timer's start time and stored before the block is
                            // sent, so the row leaves the unsent filter at once; sentFaces keeps
                            // it so a failed send can clear the stamp.
                            row.getFotoFace().superSave();
                            sentFaces.add(row.getFotoFace());
                            eta = timer.getEta(totRecord, totFotoInviate);
                        }
                        if (numberTrainingImages % STEP_STATUS_MSG == 0) {
                            StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                    "TRAINING E BUILD ...run Trainig  startpage: " + startPage + " endpage: " + endPage + " ... " + totFotoInviate + "/" + vec.getTotNumberOfRecords()
                                    + " n. record x pagina: " + NUM_IMMAGINI_A_VOLTA + " --> sending training images ...." + eta);
                        }
                        //invio il training
                        resF = frApi.__trainingSendImages(CR.getEvento().getId_faceRecognizer(), imageFilenames, false);
                        if (resF.isOk()) {
                            JSONObject jres = (JSONObject) resF.getResult();
                            if ((jres != null) && (jres.has("numberTrainingImages"))) {
                                numberTrainingImages = jres.getLong("numberTrainingImages");
                            } else {
                                numberTrainingImages = 0l;
                                if (debug) {
                                    System.out.println(TAG_THREAD_MSG + " 1 numberTrainingImage 0. jres null? " + jres == null);
                                }
                            }
                            if (jres.has("labels")) {
                                StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                        "elaborazione labels training " + numberTrainingImages + " su " + totRecord + ".. update labels." + eta);
                                // updateLabels writes back every label or labelMd5 in the reply
                                // that differs from the stored one.
                                updateLabels(getApFull(), jres);
                            }
                            // noImg lists md5s the service has no image for; those faces are
                            // looked up and their images sent again with the flag true, and labels
                            // in that second reply are applied as well.
                            if (jres.has("noImg")) {
                                StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                        "TRAINING E BUILD elaborazione labels training  " + numberTrainingImages + " su " + totRecord + ".. invio immagini mancanti." + eta);
                                JSONArray jNoimgA = jres.getJSONArray("noImg");
                                imageFilenames = new ArrayList<>();
                                for (int k = 0; k < jNoimgA.length(); k++) {
                                    JSONObject jNoImgRow = jNoimgA.getJSONObject(k);
                                    ff.findByMd5(jNoImgRow.getString("md5"));
                                    if (ff.getId_fotoFace() > 0) {
                                        imageFilenames.add(new TrainingImage(ff.getFullFaceImgPath(), ff.getLabel(), ff.getMd5()));
                                    }
                                }
                                //invio le immagini mancanti
                                resF = frApi.__trainingSendImages(CR.getEvento().getId_faceRecognizer(), imageFilenames, true);
                                jres = (JSONObject) resF.getResult();
                                if (jres == null) {
                                    StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                            "TRAINING E BUILD elaborazione labels training " + numberTrainingImages + " su " + totRecord
                                            + " ERRORE!!!!! " + resF.getMsg());
                                } else {
                                    if (jres.has("labels")) {
                                        StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                                "TRAINING E BUILD elaborazione labels training " + numberTrainingImages + " su " + totRecord + ".. update labels." + eta);
                                        updateLabels(getApFull(), jres);
                                    }
                                }
                            }
                        }
                        // Checks the result of the last call made for this block, which may be the
                        // noImg resend. A failure marks the block's rows as not sent again and
                        // stops the page loop and then the outer loop.
                        if (resF.isOk()) {
                            JSONObject jres = (JSONObject) resF.getResult();
                            if ((jres != null) && (jres.has("numberTrainingImages"))) {
                                numberTrainingImages = jres.getLong("numberTrainingImages");
                            } else {
                                numberTrainingImages = 0l;
                                if (debug) {
                                    System.out.println(TAG_THREAD_MSG + " 2 numberTrainingImage 0. jres null? " + jres == null);
                                }
                            }
                            StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                    "TRAINING E BUILD inviate " + totFotoInviate + " su " + totRecord + " tot trainingImages: " + numberTrainingImages
                                    + eta);
                        } else {
                            errMsg.append("Trainig Send fallito\n" + resF.getMsg());
                            for (FotoFace sent : sentFaces) {
                                sent.setTsTrainingFaceInviata(null);
                                sent.superSave();
                            }
                            JSONObject jres = (JSONObject) resF.getResult();
                            String errDetail = jres != null ? jres.getString("msg") : resF.getMsg();
                            // aborto ritorno il messaggio                            
                            StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                    "TRAINING E BUILD inviate " + totFotoInviate + " su " + totRecord + " tot trainingImages: " + numberTrainingImages
                                    + ". ERRORE! " + errDetail + eta);
                            if (debug) {
                                System.out.println(TAG_THREAD_MSG + " TRAINING E BUILD inviate " + totFotoInviate + " su " + totRecord
                                        + " tot trainingImages: " + numberTrainingImages
                                        + ". ERRORE! " + errDetail);
                            }
                            break;
                        }
                    }
                    //riesegue fino alla fine delle img
                    totRecord = foto.findByCRTotRecord(CR);
                    if (debug) {
                        System.out.println(TAG_THREAD_MSG + " fine ciclo.. tot record (se >0 riprende il ciclo): " + totRecord);
                    }
                    // The do/while exits only here, when the count reaches zero, a send fails or a
                    // stop is requested. An empty count on entry skips straight to the training run.
                    if (totRecord <= 0 || !resF.isOk() || Evento.threadBuildModelSTOP) {
                        rp.setStatus(true);
                        rp.setMsg("Inviate " + numberTrainingImages + " training images");
                        break;
                    }
                } while (true);
            } else {
                StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "TRAINING E BUILD  "
                        + "nessuna nuova immagine di training da inviare......");
                if (debug) {
                    System.out.println(TAG_THREAD_MSG + " nessuna nuova immagine di training da inviare......");
                }
            }
            //addestro le immagini nel sistema remoto se ho inviato le immagini oppure se ho buildAnyway 
            if (sendTrainingImagesdone || buildAnyway) {
                StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "TRAINING E BUILD "
                        + "esecuzione training in remoto per " + CR.getEvento().getFaceRecognizer().getCodice()
                        + " ...... ");
                // Runs when images were sent in this call or buildAnyway is set; on success the
                // reply's image count and the stop time are saved on the recognizer.
                resF = frApi.__trainingRun(CR.getEvento().getId_faceRecognizer());
                if (resF.isOk()) {
                    JSONObject jres = (JSONObject) resF.getResult();
                    if ((jres != null) && (jres.has("numberTrainingImages"))) {
                        numberTrainingImages = jres.getLong("numberTrainingImages");
                    } else {
                        numberTrainingImages = 0l;
                        if (debug) {
                            System.out.println(TAG_THREAD_MSG + " 3 numberTrainingImage 0. jres null? " + jres == null);
                        }
                    }
                    CR.getEvento().getFaceRecognizer().setNTrainingImages(numberTrainingImages);
                    CR.getEvento().getFaceRecognizer().setTsStop(getTimestamp()); //ora fine invio
                    CR.getEvento().getFaceRecognizer().save();
                    StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                            "TRAINING E BUILD training remoto eseguito: " + totFotoInviate + " su " + totRecord + " tot trainingImages: " + numberTrainingImages);
                } else {
                    JSONObject jres = (JSONObject) resF.getResult();

                    errMsg.append("Trainig Run fallito\n" + resF.getMsg());
                    String temp = resF.getMsg();
                    if (jres != null) {
                        temp += " " + jres.getString("msg");
                    }
                    StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                            "TRAINING E BUILD Training Run fallito. Inviate " + totFotoInviate + " su " + totRecord + " tot trainingImages: " + numberTrainingImages
                            + ". ERRORE! " + temp);
                }
            }
            // Replaces the message set inside the loop; status is true even when errMsg holds
            // errors.
            rp.setMsg("Trainig completato.<br>Numero foto processate:" + totFotoInviate
                    + " totale training images: " + numberTrainingImages
                    + "<br> - Errori rilevati: " + errMsg.toString());
            rp.setStatus(true);
        }

        timer.stop();
        if (debug) {
            System.out.println(TAG_THREAD_MSG + " DURATA: " + timer.getDurata() + " " + rp.getMsg());
        }
        //invio messaggio di fine con sleep
        if (sleepMsg) {
            StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "TRAINING E BUILD "
                    + "Concluso: DURATA: "
                    + timer.getDurata()
                    + "\nRisultato: " + rp.getMsg()
            );
            try {
                if (debug) {
                    System.out.print(TAG_THREAD_MSG + " sleep......");
                }
                Thread.sleep(10000);
                if (debug) {
                    System.out.println(TAG_THREAD_MSG + " done");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs on every path, including a missing recognizer, so the status message never outlives
        // the call.
        StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);

        return rp;
    }

    /**
     * Parallel form of trainingByCR: each page becomes a TrainingSendTask on a pool of 5 threads,
     * and results are collected after all pages of a pass are queued. Rows are stamped as sent
     * while the pages are read. Debug output is on. The final training run, messages and return
     * status follow trainingByCR.
     */
    public ResParm trainingByCRCallable(FotoCR CR, String TAG_THREAD_MSG, boolean buildAnyway, boolean sleepMsg) {
        ResParm rp = new ResParm(true);
        boolean debug = true;
        int NUM_IMMAGINI_A_VOLTA = 200;
        Timer timer = new Timer();
        long totFotoInviate = 0;
        timer.start();
        boolean sendTrainingImagesDone = false;
        int STEP_STATUS_MSG = 20;
        if (CR.getEvento().getId_faceRecognizer() == 0) {
            rp.setMsg("Training: Bean Face recognizer non caricato");
            rp.setStatus(false);
            this.handleDebug("Training: Bean Face recognizer non caricato", 2);
        } else {
            StringBuffer errMsg = new StringBuffer();
            final Foto foto = new Foto(getApFull());
            CR.setPageRow(NUM_IMMAGINI_A_VOLTA);
            CR.setFlgTrainingInviate(0); //imposto le immagini non inviate
            CR.setFlgTrainingOk(1);
            StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                    "TRAINING E BUILD ...calcolo tot record....");
            long totRecord = foto.findByCRTotRecord(CR);
            StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                    "TRAINING E BUILD ...tot record foto face: " + totRecord);
            String eta = "   ...";
            FaceRecognitionApiResult resF = new FaceRecognitionApiResult();
            String userFR = getParm("FACE_RECOGNITION_API_USER").getTesto();
            String pwdFR = getParm("FACE_RECOGNITION_API_PWD").getTesto();
            FaceRecognitionApi frApi = new FaceRecognitionApi(getApFull(), userFR, pwdFR);
            if (totRecord == 0) {
                StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "TRAINING E BUILD  "
                        + "nessuna nuova immagine di training da inviare......");
                if (debug) {
                    System.out.println(TAG_THREAD_MSG + " nessuna nuova immagine di training da inviare......");
                }
            } else {
                // invio dei blocchi di immagini in parallelo
                ExecutorService executorService = Executors.newFixedThreadPool(5);
                List<Future<FaceRecognitionApiResult>> futures = new ArrayList<>();
                do {
                    sendTrainingImagesDone = true;
                    // startPage is taken from CR unchanged, so a page number of 0 starts the loop
                    // at page 0.
                    int startPage = CR.getPageNumber();
                    long endPage = startPage == 0
                            ? totRecord / CR.getPageRow() + 1
                            : totRecord / CR.getPageRow() + 1;
                    for (int j = startPage; j <= endPage && !Evento.threadBuildModelSTOP; j++) {
                        List<TrainingImage> imageFilenames = new ArrayList<>();
                        StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                "TRAINING E BUILD ...run Trainig  startpage: " + startPage + " endpage: " + endPage
                                + " ... " + "QUERY PAGINA.... n. record x pagina: " + NUM_IMMAGINI_A_VOLTA + eta);
                        Vectumerator<Foto> vec = foto.findByCR(CR, j, CR.getPageRow());
                        while (vec.hasMoreElements() && !Evento.threadBuildModelSTOP) {
                            totFotoInviate++;
                            Foto row = vec.nextElement();
                            imageFilenames.add(new TrainingImage(row.getFotoFace().getFullFaceImgPath(),
                                    row.getFotoFace().getLabel(), row.getFotoFace().getMd5()));
                            row.getFotoFace().setTsTrainingFaceInviata(timer.getTStart());
                            row.getFotoFace().superSave();
                            eta = timer.getEta(totRecord, totFotoInviate);
                        }
                        // An empty page creates no task.
                        if (!imageFilenames.isEmpty()) {
                            TrainingSendTask task = new TrainingSendTask(frApi, CR.getEvento().getId_faceRecognizer(),
                                    imageFilenames);
                            Future<FaceRecognitionApiResult> future = executorService.submit(task);
                            futures.add(future);
                        }
                    }
                    // future.get blocks until each task ends; an exception from a task is caught
                    // and recorded as a generic send error.
                    for (Future<FaceRecognitionApiResult> future : futures) {
                        try {
                            FaceRecognitionApiResult result = future.get();
                            if (result.isOk()) {
                                StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                        "TRAINING E BUILD Training image inviata correttamente.");
                            } else {
                                errMsg.append("Trainig Send fallito\n" + result.getMsg());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            errMsg.append("Errore durante l'invio delle immagini\n");
                        }
                    }
                    totRecord = foto.findByCRTotRecord(CR);
                    if (debug) {
                        System.out.println(TAG_THREAD_MSG + " fine ciclo.. tot record (se >0 riprende il ciclo): " + totRecord);
                    }
                } while (totRecord > 0 && !Evento.threadBuildModelSTOP);
                // All futures have been waited on; shutdown lets the pool threads end.
                executorService.shutdown();
                rp.setStatus(true);
                rp.setMsg("Inviate " + totFotoInviate + " training images");
            }
            if (sendTrainingImagesDone || buildAnyway) {
                StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "TRAINING E BUILD "
                        + "esecuzione training in remoto per " + CR.getEvento().getFaceRecognizer().getCodice()
                        + " ...... ");
                resF = frApi.__trainingRun(CR.getEvento().getId_faceRecognizer());
                if (resF.isOk()) {
                    JSONObject jres = (JSONObject) resF.getResult();
                    long numberTrainingImages = jres != null && jres.has("numberTrainingImages")
                            ? jres.getLong("numberTrainingImages")
                            : 0L;
                    CR.getEvento().getFaceRecognizer().setNTrainingImages(numberTrainingImages);
                    CR.getEvento().getFaceRecognizer().setTsStop(getTimestamp());
                    CR.getEvento().getFaceRecognizer().save();
                    StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                            "TRAINING E BUILD training remoto eseguito: " + totFotoInviate + " su " + totRecord + " tot trainingImages: " + numberTrainingImages);
                } else {
                    JSONObject jres = (JSONObject) resF.getResult();
                    errMsg.append("Trainig Run fallito\n" + resF.getMsg());
                    StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                            "TRAINING E BUILD Training Run fallito. Inviate " + totFotoInviate + " su " + totRecord
                            + ". ERRORE! " + (jres != null ? jres.getString("msg") : resF.getMsg()));
                }
            }
            rp.setMsg("Trainig completato.<br>Numero foto processate:" + totFotoInviate
                    + "<br> - Errori rilevati: " + errMsg.toString());
            rp.setStatus(true);
        }
        timer.stop();
        if (debug) {
            System.out.println(TAG_THREAD_MSG + " DURATA: " + timer.getDurata() + " " + rp.getMsg());
        }
        if (sleepMsg) {
            StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "TRAINING E BUILD "
                    + "Concluso: DURATA: "
                    + timer.getDurata()
                    + "\nRisultato: " + rp.getMsg()
            );
            try {
                if (debug) {
                    System.out.print(TAG_THREAD_MSG + " sleep......");
                }
                Thread.sleep(10000);
                if (debug) {
                    System.out.println(TAG_THREAD_MSG + " done");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
        return rp;
    }

    /**
     * Sends this one face image, by path and md5, to the recognizer; a face without id fails at
     * once. The prediction is written to a separate object loaded by md5, so this instance's own
     * predicted fields stay unchanged; saveLabel also turns the prediction into the label.
     */
    public ResParm recognize(FaceRecognizer fr, boolean saveLabel) {
        ResParm rp = new ResParm();
        boolean debug = false;

        if (this.getId_fotoFace() <= 0) {
            rp.setStatus(false);
            rp.setMsg("Errore! FotoFace nullo!");
        } else {
            DBAdapter.printDebug(debug, " FotoFace.recognize  chiamata _recognize");
            List<TrainingImage> imageFilenames = new ArrayList<>();
            imageFilenames.add(new TrainingImage(this.getFullFaceImgPath(), this.getMd5()));
            rp = recognizeImages(fr, imageFilenames, saveLabel);
        }
        return rp;
    }

    /**
     * Prediction only; the label is left as it is.
     */
    public ResParm recognize(FaceRecognizer fr) {
        return recognize(fr, false);
    }

    /**
     * Sends a list of face images to the recognizer and applies the reply through
     * processRecognizingResponses. When the reply lists noImg md5s, those faces are sent again
     * with the flag true and the second reply is applied too. returnObj holds the total of faces
     * updated and the message starts with that count; a failed first call gives status false.
     */
    public ResParm recognizeImages(FaceRecognizer fr, List<TrainingImage> imageFilenames, boolean saveLabel) {
        ResParm rp = new ResParm();
        boolean debug = false;

        long totImgTrovate = 0;
        StringBuilder errMsg = new StringBuilder();
        FaceRecognitionApi frApi = new FaceRecognitionApi(this.getApFull());
        //invio il blocco di immagini da riconoscere
        FaceRecognitionApiResult res = frApi.__recognize(fr.getId_faceRecognizer(), imageFilenames, false);
        JSONObject jRes = res.getResult() == null ? null : new JSONObject(res.getResult().toString());
        DBAdapter.printDebug(debug, " fotoface.recognizeImages  prima risposta jres: " + res.getMsg());
        if (jRes != null) {
            DBAdapter.printDebug(debug, " fotoface.recognizeImages  jres  prima risposta jres: " + jRes.toString(4));
        }
        // A null result or success=false leaves the count at 0 and is recorded as an error, so the
        // status is false.
        if (!(jRes == null) && jRes.getBoolean("success")) {
            //processo la risposta
            FotoFace currentFf = new FotoFace(getApFull());
            // currentFf is one scratch object reused for every md5 lookup, here and in the noImg
            // loop.
            rp = this.processRecognizingResponses(currentFf, jRes, saveLabel);
            totImgTrovate += (long) rp.getReturnObj();
            //se esiste un elenco noImg faccio un altro giro
            if (jRes.has("noImg")) {
                JSONArray jNoimgA = jRes.getJSONArray("noImg");
                imageFilenames = new ArrayList<>();
                for (int k = 0; k < jNoimgA.length(); k++) {
                    JSONObject jNoImgRow = jNoimgA.getJSONObject(k);
                    currentFf.findByMd5(jNoImgRow.getString("md5"));
                    if (currentFf.getId_fotoFace() > 0) {
                        imageFilenames.add(new TrainingImage(currentFf.getFullFaceImgPath(), currentFf.getLabel(), currentFf.getMd5()));
                    }
                }
                res = frApi.__recognize(fr.getId_faceRecognizer(), imageFilenames, true);
                jRes = res.getResult() == null ? null : new JSONObject(res.getResult().toString());
                DBAdapter.printDebug(debug, " fotoface.recognizeImages chiamata noimg:\n" + res.getMsg());
                //elaboro la nuova risposta
                if (!(jRes == null) && jRes.getBoolean("success")) {
                    rp = this.processRecognizingResponses(currentFf, jRes, saveLabel);
                    totImgTrovate += (long) rp.getReturnObj();
                }
            }
        } else {
            errMsg.append("Recognizing fallito: " + res.getMsg());
        }
        rp.setMsg("Trovate " + totImgTrovate + " immagini. ");
        rp.setReturnObj(totImgTrovate);
        if (errMsg.length() > 0) {
            rp.setStatus(false);
            rp.appendMsg(errMsg.toString());
        } else {
            rp.setStatus(true);
        }
        return rp;
    }

    public ResParm recognizeImages(FaceRecognizer fr, List<TrainingImage> imageFilenames) {
        return recognizeImages(fr, imageFilenames, false);
    }

    /**
     * An unlabelled face always counts as correct; a labelled one only when its LBPH prediction
     * equals its label.
     */
    public boolean isPredictOk() {
        if (this.getLabel() > 0) {
            if (this.getLabel() != this.getPredictedLabelLBPH()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the label's md5 is this face's own md5, making it the label's primary image;
     * getLabelMd5 is empty for label 0, so an unlabelled face is never primary.
     */
    public boolean isLabelPrincipale() {
        if ((!this.getLabelMd5().isEmpty())
                && this.getLabelMd5().equals(this.getMd5())) {
            return true;
        }
        return false;
    }

    /**
     * For each response, loads the face by md5 into currentFf and stores the first entry of its
     * labels array as predicted label, label md5 and confidence; with saveLabel these also become
     * label, labelMd5 and confidence, under setLabel's lock rule. Responses whose md5 is not found
     * are skipped, and an empty labels array throws. returnObj counts the faces stored.
     */
    private ResParm processRecognizingResponses(FotoFace currentFf, JSONObject jRes, boolean saveLabel) {
        ResParm rp = new ResParm();
        StringBuilder errMsg = new StringBuilder();
        long totImgTrovate = 0;
        if (jRes.has("responses")) {
            JSONArray jResponses = jRes.getJSONArray("responses");
            for (int i = 0; i < jResponses.length(); i++) {
                JSONObject jResponse = jResponses.getJSONObject(i);
                String md5 = jResponse.getString("md5");
                currentFf.findByMd5(md5);
                if (currentFf.getId_fotoFace() > 0) {
                    JSONArray jLabels = jResponse.getJSONArray("labels");
                    JSONObject jLabelRow = jLabels.getJSONObject(0);
                    long predictedLabel = jLabelRow.getLong("label");
                    String predictedLabelMd5 = jLabelRow.getString("labelMd5");
                    double confidence = jLabelRow.getDouble("confidence");
                    currentFf.setPredictedLabelLBPH(predictedLabel);
                    currentFf.setPredictedLabelMd5LBPH(predictedLabelMd5);
                    currentFf.setConfidenceLBPH(confidence);

                    //imposto anche la label
                    if (saveLabel) {
                        currentFf.setLabel(predictedLabel);
                        currentFf.setLabelMd5(predictedLabelMd5);
                        currentFf.setConfidence(confidence);
                    }
                    // The full save reruns squaring, image creation and pettorale propagation, and
                    // clears the sent timestamp when the label changed, so a face relabelled here
                    // is sent for training again.
                    rp = currentFf.save();
                    if (rp.getStatus()) {
                        totImgTrovate++;
                    } else {
                        errMsg.append(rp.getErrMsg());
                        errMsg.append("\n");
                    }
                }
            }
        }
        rp.setMsg("Trovate " + totImgTrovate + " immagini. ");
        rp.setReturnObj(totImgTrovate);
        if (errMsg.length() > 0) {
            rp.setStatus(false);
            rp.appendMsg(errMsg.toString());
        } else {
            rp.setStatus(true);
        }
        return rp;
    }

    public long getPredictedLabelEigen() {
        return predictedLabelEigen;
    }

    public void setPredictedLabelEigen(long predictedLabelEigen) {
        this.predictedLabelEigen = predictedLabelEigen;
    }

    public long getPredictedLabelFish() {
        return predictedLabelFish;
    }

    public void setPredictedLabelFish(long predictedLabelFish) {
        this.predictedLabelFish = predictedLabelFish;
    }

    public double getConfidenceLBPH() {
        return confidenceLBPH;
    }

    public void setConfidenceLBPH(double confidenceLBPH) {
        this.confidenceLBPH = confidenceLBPH;
    }

    public double getConfidenceEigen() {
        return confidenceEigen;
    }

    public void setConfidenceEigen(double confidenceEigen) {
        this.confidenceEigen = confidenceEigen;
    }

    public double getConfidenceFish() {
        return confidenceFish;
    }

    public void setConfidenceFish(double confidenceFish) {
        this.confidenceFish = confidenceFish;
    }

    /**
     * Background labelling loop that alternates training and recognition. The static
     * threadBuildRecognizer flag is set before start and cleared when run ends; it also guards
     * ThreadBuildRecognizer, so only one of the two is started while it is set.
     */
    class ThreadRecognizingOld extends Thread {

        private FotoCR CR;

        /**
         * The CR is kept as given, not cloned, so run changes the caller's object.
         */
        public ThreadRecognizingOld(final FotoCR l_CR) {
            this.CR = l_CR;
            if (!isThreadBuildRecognizer()) {
                threadBuildRecognizer = true;
                start();
            }
        }

        /**
         * Resets predictions for the event and photo point, then repeats: train, recognise pages 1
         * to 3, and for each trained label give it to untrained faces on the first two pages whose
         * LBPH confidence exceeds 65. When no face qualifies, the first untrained face becomes a
         * new label with its own id. The loop ends when a pass neither assigns a label nor finds a
         * face to seed.
         */
        @Override
        public void run() {
            boolean debug = false;
            String TAG_THREAD_MSG = "FACE RECOGNIZING " + CR.getFaceRecognizer().getCodice();
            //10 immagini per pagina
            int NUM_IMMAGINI_A_VOLTA = 10;
            int CONFIDENCE_MIN = 65;
            Timer timer = new Timer();
            long totFotoInviate = 0;
            long totImgTrovate = 0;
            timer.start();
            ResParm rp = new ResParm(true);
            if (CR.getId_faceRecognizer() == 0) {
                rp.setMsg("Recognizer: Bean Face recognizer non caricato");
                rp.setStatus(false);
                handleDebug("Recognizer: Bean Face recognizer non caricato", 2);

            } else {
                StringBuffer errMsg = new StringBuffer();
                try {
                    StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                            "...run Trainig  ....");
                    final Foto foto = new Foto(getApFull());
                    FotoFace ff = new FotoFace(getApFull());

                    //resetto confidenza e predictlabellbph per ri-eseguire training
                    FotoFaceCR ffCR = new FotoFaceCR(getApFull());
                    ffCR.setId_evento(CR.getId_evento());
                    ffCR.setId_puntoFoto(CR.getId_puntoFoto());
                    rp = ff.resetPredictedLabelByCR(ffCR);

                    CR.setPageRow(NUM_IMMAGINI_A_VOLTA);
                    CR.setFlgFotoOrFace(1);

                    boolean trainingFound = true;
                    while (trainingFound) {
                        rp = trainingByCR(CR, TAG_THREAD_MSG, false, false);
                        //ora faccio il riconoscimento
                        long totRecord = foto.findByCRTotRecord(CR);
                        int currentPage = 1;
                        // endPage is fixed at 3, so each pass recognises at most three pages.
                        int endPage = currentPage + 2;
                        // trainingByCR left flgTrainingOk at 1; 0 switches CR to the untrained
                        // faces that must be recognised.
                        CR.setFlgTrainingOk(0);

                        for (int i = 1; i <= endPage; i++) {
                            CR.setPageNumber(i);
                            rp = recognizeByCR(CR, TAG_THREAD_MSG, false);
                        }
                        //assegno la label alle facce con confidence maggiore di CONFIDENCE_MIN
                        trainingFound = false;
                        Vectumerator<FotoFace> vecLabels = ff.findLabelsByFotoCR(CR);
                        while (vecLabels.hasMoreElements()) {
                            FotoFace labelR = vecLabels.nextElement();
                            long currentLabel = labelR.getLabel();
                            CR.setFlgTrainingOk(0);
                            CR.setFlgOrderBy(9L);
                            for (int i = 1; i <= 2; i++) {
                                Vectumerator<Foto> vecFf = foto.findByCR(CR, i, CR.getPageRow());
                                while (vecFf.hasMoreElements()) {
                                    FotoFace row = vecFf.nextElement().getFotoFace();
                                    System.out.println(currentLabel + " " + row.getId_fotoFace() + " " + row.getMd5() + " " + row.getConfidenceLBPH());
                                    if (row.getConfidenceLBPH() > CONFIDENCE_MIN) {
                                        //training passato
                                        row.setLabel(currentLabel);
                                        row.setFlgTrainingOk(1);
                                        row.save();
                                        trainingFound = true;
                                    }
                                }
                            }
                        }
                        //se non ho trovato label uso la prima faccia disponibile come nuova label
                        if (!trainingFound) {
                            CR.setFlgTrainingOk(0);
                            CR.setFlgOrderBy(0L);
                            Vectumerator<Foto> vecFf = foto.findByCR(CR, 1, 1);
                            if (vecFf.hasMoreElements()) {
                                FotoFace row = vecFf.nextElement().getFotoFace();
                                //uso l'id del fotoface come label
                                row.setLabel(row.getId_fotoFace());
                                // The face's own id was just made its label, so it is the primary
                                // face of the new label, where save keeps the count.
                                row.setFlgTrainingOk(1);
                                row.save();
                                trainingFound = true;
                            }
                        }
                    }
                } catch (final Exception e) {
                    handleDebug(e);
                    errMsg.append("\nTrainig fallita <br>" + e.getMessage());
                }

                rp.setMsg("Trainig completato.<br>Numero foto inviate:" + totFotoInviate
                        + " totale immagini trovate : " + totImgTrovate
                        + "<br> - Errori rilevati: " + errMsg.toString());
                rp.setStatus(true);
            }
            timer.stop();
            System.out.println(TAG_THREAD_MSG + " DURATA: " + timer.getDurata() + " " + rp.getMsg());
            StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "Concluso: DURATA: "
                    + timer.getDurata()
                    + "\nRisultato: " + rp.getMsg()
            );
            try {
                // Leaves the final message visible for 4 s before it is deleted.
                sleep(4000);
            } catch (Exception e) {

            }
            StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
            // Releases the shared flag so another build can start.
            threadBuildRecognizer = false;
        }

    }

    /**
     * Labels an event's faces photo by photo in time order, retraining and recognising only when a
     * photo breaks a chain of near, single-face photos. The constructor clones CR so the caller's
     * criteria stay unchanged, and starts the thread only when no build is running, after
     * resetting the stop flag.
     */
    @Deprecated
    class ThreadBuildRecognizer extends Thread {

        private FotoCR CR;

        public ThreadBuildRecognizer(final FotoCR l_CR) {
            this.CR = l_CR.getClone();
            if (!isThreadBuildRecognizer()) {
                threadBuildRecognizer = true;
                threadBuildRecognizerSTOP = false;
                start();
            }
        }

        @Override
        public void run() {
            boolean debug = false;
            CR.setId_faceRecognizer(CR.getEvento().getId_faceRecognizer());
            CR.setFlgWithFaces(1);
            String TAG_THREAD_MSG = "FACE RECOGNIZING " + CR.getFaceRecognizer().getCodice();
            //10 immagini per pagina
            int NUM_IMMAGINI_A_VOLTA = 10;
            Timer timer = new Timer();
            long totFotoInviate = 0;
            long totImgTrovate = 0;
            timer.start();
            ResParm rp = new ResParm(true);
            if (CR.getId_faceRecognizer() == 0) {
                rp.setMsg("Recognizer: Bean Face recognizer non caricato");
                rp.setStatus(false);
                handleDebug("Recognizer: Bean Face recognizer non caricato", 2);

            } else {
                StringBuffer errMsg = new StringBuffer();
                int currentPage = 1;
                long totPages = 0;
                long l_id_puntoFoto = CR.getId_puntoFoto();
                long fotoCount = 0;
                long faceCount = 0;
                try {
                    //controllo se c'è addestramento
                    long currentTrainingImages = CR.getFaceRecognizer().getNTrainingImages();
                    //se ci sono più di 50 immagini rimuovo le label con al massimo 1 immagine
                    if (currentTrainingImages > 50) {
                        StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                "...cleaning labels  ....");
                        removeLabelNByEvento(CR.getId_evento(), 1);
                    }
                    final Foto foto = new Foto(getApFull());
                    FotoFace ff = new FotoFace(getApFull());

                    //resetto confidenza e predictlabellbph per ri-eseguire training
                    FotoFaceCR ffCR = new FotoFaceCR(getApFull());
                    ffCR.setId_evento(CR.getId_evento());
                    ffCR.setId_puntoFoto(CR.getId_puntoFoto());
                    rp = ff.resetPredictedLabelByCR(ffCR);
                    CR.setFlgFotoOrFace(0); // non mi interessa faccia o foto ma essere in ordine di tempo
                    CR.setFlgLabel0(1);
                    // CRRec selects the untrained faces of one photo for recognizeByCR; its
                    // id_foto is set for each photo below.
                    FotoCR CRRec = new FotoCR(getApFull());
                    CRRec.setId_faceRecognizer(CR.getId_faceRecognizer());
                    CRRec.setFlgTrainingOk(0); // le prendo solo non ripassate

                    long totRecord = foto.findByCRTotRecord(CR);
                    totPages = (totRecord / NUM_IMMAGINI_A_VOLTA + 1);
                    // Thresholds come from parameters: two confidence levels, a near-confidence
                    // level, a low-confidence floor, a cap on faces per label in the event and the
                    // largest time gap that counts as near.
                    long MAX_LABEL_X_EVENTO = getParm("CONFIDENCE_MAX_LABEL_X_EVENTO").getNumeroLong();
                    long CONFIDENCE_OK_NEAR = getParm("CONFIDENCE_OK_NEAR").getNumeroLong();
                    long CONFIDENCE_OK_LEVEL_1 = getParm("CONFIDENCE_OK_LEVEL_1").getNumeroLong();
                    long CONFIDENCE_OK_LEVEL_2 = getParm("CONFIDENCE_OK_LEVEL_2").getNumeroLong();
                    long CONFIDENCE_NO_LEVEL_1 = getParm("CONFIDENCE_NO_LEVEL_1").getNumeroLong();
                    long FOTO_FACE_SEC_DISTANCE_MAX = getParm("CONFIDENCE_FOTO_FACE_SEC_DISTANCE_MAX").getNumeroLong();
                    long currentConfidenceLevel1 = CONFIDENCE_OK_LEVEL_1;
                    long currentConfidenceLevel2 = CONFIDENCE_OK_LEVEL_2;
                    boolean doTraining = true;
                    boolean recognizerDone = false;
                    Time timePreviousFoto = null;
                    boolean isNumFacePreviousFoto1 = false;

                    boolean isNumFaceCurrentFoto1 = false;
                    long previuslabel = 0;
                    String previusLabelMd5 = "";
                    Vectumerator<Foto> vecFoto;
                    // Always reads page 1 again, so the loop moves on only because processed
                    // photos stop matching CR; it ends on a stop request, a failed step or when no
                    // photo matches.
                    while ((!threadBuildRecognizerSTOP) && rp.getStatus()
                            && (vecFoto = foto.findByCR(CR, 1, NUM_IMMAGINI_A_VOLTA)).hasMoreElements()) {
                        recognizerDone = false;
                        while ((!threadBuildRecognizerSTOP) && vecFoto.hasMoreElements()) {
                            fotoCount++;
                            Foto rowFoto = vecFoto.nextElement();
                            if (debug) {
                                System.out.println("ciclo foto " + rowFoto.getFileName() + " page " + currentPage + "/" + totPages + " foto n. " + fotoCount + " face n. " + faceCount);

                            }
                            // A near photo with one face, after a previous photo that also had one
                            // face, continues a chain: its face inherits the previous label
                            // without retraining or recognition.
                            isNumFaceCurrentFoto1 = rowFoto.getNumOfFaces() == 1;
                            // foto vicina nel tempo alla precedente
                            boolean isFotoNear = false;
                            if (timePreviousFoto != null) {
                                long distance = Math.abs(getTimestampDiff(rowFoto.getTempo(), timePreviousFoto));
                                if (distance <= FOTO_FACE_SEC_DISTANCE_MAX) {
                                    isFotoNear = true;
                                }
                            }
                            // Outside such a chain the recognizer is retrained first, but only
                            // when the previous photo had untrained faces (doTraining) and
                            // something has been trained at all.
                            if ((!isFotoNear)
                                    || (!isNumFaceCurrentFoto1)
                                    || (!isNumFacePreviousFoto1)) {
                                if (doTraining && currentTrainingImages > 0) {
                                    //rifaccio il training
                                    StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                            "training " + rowFoto.getFileName() + " page " + currentPage + "/" + totPages
                                            + " foto n. " + fotoCount + " face n. " + faceCount);

                                    // CR is widened for training (any photo point, flgLabel0 -1)
                                    // and restored afterwards; trainingByCR writes flgTrainingOk
                                    // and flgTrainingInviate into CR, so both are put to -1 once
                                    // it returns.
                                    CR.setId_puntoFoto(0);
                                    CR.setFlgLabel0(-1);
                                    rp = trainingByCR(CR, TAG_THREAD_MSG + " " + rowFoto.getFileName(), false, false);
                                    // The recognizer's stored image count after training decides
                                    // whether recognition runs for the next photos.
                                    currentTrainingImages = CR.getFaceRecognizer().getNTrainingImages();
                                    if (debug) {
                                        System.out.println("training foto " + rowFoto.getFileName() + " page " + currentPage + "/" + totPages
                                                + " foto n. " + fotoCount + " face n. " + faceCount + " tot training images:" + currentTrainingImages);
                                    }

                                    CR.setFlgTrainingOk(-1);
                                    CR.setFlgTrainingInviate(-1);
                                    CR.setId_puntoFoto(l_id_puntoFoto);
                                    CR.setFlgLabel0(1);
                                } else {
                                    rp.setStatus(true);
                                }
                            }
                            if (rp.getStatus()) {
                                if ((!isFotoNear)
                                        || (!isNumFaceCurrentFoto1)
                                        || (!isNumFacePreviousFoto1)) {
                                    // faccio il recognizer solo se ci sono immagini di training
                                    if (currentTrainingImages > 0) {
                                        StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                                "recognizer " + rowFoto.getFileName() + " page " + currentPage + "/" + totPages
                                                + " foto n. " + fotoCount + " face n. " + faceCount);
                                        CRRec.setId_foto(rowFoto.getId_foto());
                                        rp = recognizeByCR(CRRec, TAG_THREAD_MSG, false);
                                    } else {
                                        rp.setStatus(true);
                                    }
                                }
                                if (rp.getStatus()) {
                                    //ora ciclo i fotoface della foto per settare le label 
                                    Vectumerator<FotoFace> vecFace = ff.findByFoto(rowFoto.getId_foto(), 0);
                                    // Only untrained faces are labelled; a photo with none turns
                                    // doTraining off, so the next photo skips retraining.
                                    if (vecFace.hasMoreElements()) {
                                        doTraining = true;
                                        recognizerDone = true;
                                    } else {
                                        doTraining = false;
                                    }
                                    while (vecFace.hasMoreElements()) {
                                        FotoFace rowFf = vecFace.nextElement();
                                        faceCount++;
                                        StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                                "check confidence " + rowFoto.getFileName() + " page " + currentPage + "/" + totPages
                                                + " foto n. " + fotoCount + " face n. " + faceCount);
                                        if (debug) {
                                            System.out.println("Check confidence foto " + rowFoto.getFileName()
                                                    + " face: " + rowFf.getMd5()
                                                    + " label.: " + rowFf.getPredictedLabelLBPH()
                                                    + " conf.: " + rowFf.getConfidenceLBPH());
                                            System.out.println("predicted label pettorale: " + rowFf.getLabelFace().getPettorale()
                                                    + " face pettorale: " + rowFf.getPettorale());
                                        }
                                        // Training-locked faces keep their label and only raise
                                        // the counter; they do not change previuslabel.
                                        if (rowFf.getFlgTrainingLock() == 0) {
                                            boolean res = false;
                                            if (isFotoNear && isNumFaceCurrentFoto1 && isNumFacePreviousFoto1) {
                                                // foto vicina e a faccia singola: stessa label della precedente
                                                res = true;
                                                if (debug) {
                                                    System.out.print("foto " + rowFoto.getFileName() + " page " + currentPage + "/" + totPages
                                                            + " foto n. " + fotoCount + " tot training images:" + currentTrainingImages
                                                            + " face uguale alla precedente perchè vicino e singola faccia. Label:"
                                                            + previuslabel + " labelMd5: " + previusLabelMd5);
                                                }
                                                rowFf.setLabel(previuslabel);
                                                rowFf.setLabelMd5(previusLabelMd5);
                                                rowFf.setFlgTrainingOk(1);
                                                rp = rowFf.save();
                                                currentTrainingImages++;

                                            } else {
                                                // ora controllo le confidence per ogni viso 
                                                boolean isPredictedNear = false;
                                                // The face's own id is passed as label, so the
                                                // distance is between this photo and the photo of
                                                // the predicted label's primary face.
                                                long distance = getSecFotoDistance(rowFf.getId_fotoFace(),
                                                        rowFf.getPredictedLabelLBPH());
                                                if (distance <= FOTO_FACE_SEC_DISTANCE_MAX) {
                                                    isPredictedNear = true;
                                                }
                                                boolean isNear = isPredictedNear || isFotoNear;
                                                boolean isConfidenceL1 = false;
                                                if (rowFf.getConfidenceLBPH() >= currentConfidenceLevel1) {
                                                    isConfidenceL1 = true;
                                                }
                                                boolean isConfidenceL2 = false;
                                                if (rowFf.getConfidenceLBPH() >= currentConfidenceLevel2) {
                                                    isConfidenceL2 = true;
                                                }
                                                // Stays false when either pettorale is empty, so
                                                // missing data never counts as a match.
                                                boolean isPettoraleUguale = false;
                                                if ((!rowFf.getLabelFace().getPettorale().isEmpty())
                                                        && (!rowFf.getPettorale().isEmpty())) {
                                                    //pettorale uguale
                                                    if (rowFf.getLabelFace().getPettorale()
                                                            .equals(rowFf.getPettorale())) {
                                                        isPettoraleUguale = true;
                                                    } else {
                                                        isPettoraleUguale = false;
                                                    }
                                                }
                                                // Counts the faces already carrying the predicted
                                                // label in this event; above MAX_LABEL_X_EVENTO the
                                                // label counts as having too many faces.
                                                long numboerOfPredictelabel
                                                        = rowFf.getNumberOfLabelsByEventoLabel(CR.getId_evento(), rowFf.getPredictedLabelLBPH());
                                                boolean isTooMuchLabel = false;
                                                if (numboerOfPredictelabel > MAX_LABEL_X_EVENTO) {
                                                    isTooMuchLabel = true;
                                                }
                                                boolean isConfidenceLow = false;
                                                if (rowFf.getConfidenceLBPH() <= CONFIDENCE_NO_LEVEL_1) {
                                                    isConfidenceLow = true;
                                                }
                                                boolean isConfidenceNear = false;
                                                if (rowFf.getConfidenceLBPH() >= CONFIDENCE_OK_NEAR) {
                                                    isConfidenceNear = true;
                                                }
                                                if (debug) {
                                                    System.out.print("foto " + rowFoto.getFileName() + " page " + currentPage + "/" + totPages
                                                            + " foto n. " + fotoCount + " tot training images:" + currentTrainingImages
                                                            + " currentl1:" + currentConfidenceLevel1
                                                            + " currentl2: " + currentConfidenceLevel2
                                                            + " currentLNerar: " + CONFIDENCE_OK_NEAR
                                                            + " confidence: " + rowFf.getConfidenceLBPH()
                                                            + "\nL1    L2    P     Ne    TM     LN      NF      RES\n"
                                                            + isConfidenceL1 + " " + isConfidenceL2 + " "
                                                            + isPettoraleUguale + " " + isNear + " " + isTooMuchLabel
                                                            + " " + isConfidenceNear + " " + isNumFaceCurrentFoto1 + " --> ");
                                                }
                                                // Cases, tried in order until res is true: near and
                                                // single face with a prediction; both levels met,
                                                // unless pettorale unequal, not near and too many
                                                // faces; level 1 only, when pettorale equal or near
                                                // with not too many; neither level, when pettorale
                                                // equal, near and above the floor, or near, at least
                                                // OK_NEAR and not too many. A confidence meeting
                                                // level 2 but not level 1 fits no case. Otherwise a
                                                // new label is made.
                                                if (!res && isNear && isNumFaceCurrentFoto1
                                                        && rowFf.getPredictedLabelLBPH() > 0) {
                                                    res = true;
                                                }
                                                if (!res && isConfidenceL1 && isConfidenceL2) {
                                                    //confidenza alta: scarto solo se pettorale diverso, lontano e troppe label
                                                    if (((!isPettoraleUguale) && (!isNear) && (isTooMuchLabel))) {
                                                        res = false;
                                                    } else {
                                                        res = true;
                                                    }
                                                }
                                                // controllo che il pettorale coincida
                                                if (!res && isConfidenceL1 && (!isConfidenceL2)) {
                                                    if (isPettoraleUguale) {
                                                        res = true;
                                                    } else {
                                                        if ((isNear) && (!isTooMuchLabel)) {
                                                            res = true;
                                                        }
                                                    }
                                                }
                                                //bassa confidence
                                                if (!res && (!isConfidenceL1) && (!isConfidenceL2)) {
                                                    if (isPettoraleUguale && isNear && !isConfidenceLow) {
                                                        //mi fido del pettorale
                                                        res = true;
                                                    } else {
                                                        if (isNear && isConfidenceNear && !isTooMuchLabel) {
                                                            res = true;
                                                        }
                                                    }
                                                }

                                                if (res) {
                                                    rowFf.setLabel(rowFf.getPredictedLabelLBPH());
                                                    rowFf.setLabelMd5(rowFf.getPredictedLabelMd5LBPH());
                                                    //setto training ok a 1 perchè utilizzo questo fotoface per il calcolo
                                                    rowFf.setFlgTrainingOk(1);
                                                    rp = rowFf.save();
                                                    currentTrainingImages++;
                                                } else {
                                                    // nuova label
                                                    rp = rowFf.addNewLabelFr(CR.getFaceRecognizer().getCodice());
                                                    currentTrainingImages++;
                                                }
                                            }
                                            // The label just decided, or the old one if setLabel
                                            // refused the change, is what the next near
                                            // single-face photo inherits.
                                            previuslabel = rowFf.getLabel();
                                            previusLabelMd5 = rowFf.getLabelMd5();

                                        } else {
                                            currentTrainingImages++;
                                        }
                                        if (debug) {
                                            System.out.println(
                                                    " ---> " + ((rowFf.getLabel() == rowFf.getPredictedLabelLBPH())
                                                    ? (" trovata " + rowFf.getPredictedLabelLBPH())
                                                    : (" NUOVA: " + rowFf.getLabel())));
                                        }
                                    }
                                } else {
                                    System.out.println("RECOGNIZER ERROR " + rowFoto.getFileName() + ": " + rp.getMsg());
                                    StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "RECOGNIZER ERROR "
                                            + rowFoto.getFileName() + ": " + rp.getMsg()
                                            + " page " + currentPage + "/" + totPages
                                            + " foto n. " + fotoCount + " face n. " + faceCount
                                    );
                                }
                            } else {
                                System.out.println("TRAINING ERROR " + rowFoto.getFileName() + ": " + rp.getMsg());
                                StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "TRAINING ERROR "
                                        + rowFoto.getFileName() + ": " + rp.getMsg()
                                );
                            }
                            //ora piazzo la foto come precedente
                            timePreviousFoto = rowFoto.getTempo();
                            // The photo becomes the previous one even after a failed step, so the
                            // time gap is always measured to the last photo read.
                            isNumFacePreviousFoto1 = isNumFaceCurrentFoto1;
                        }
                        currentPage++;
                    }
                } catch (final Exception e) {
                    // An exception ends the whole run; the page and counters in the message show
                    // where it stopped.
                    handleDebug(e);
                    errMsg.append("\nTrainig fallita <br>" + e.getMessage() + " page " + currentPage + "/" + totPages
                            + " foto n. " + fotoCount + " face n. " + faceCount);
                }

                if (threadBuildRecognizerSTOP) {
                    rp.setMsg("Trainig STOP MANUALE!.<br>Numero foto inviate:" + totFotoInviate
                            + " totale immagini trovate : " + totImgTrovate
                            + "<br> - Errori rilevati: " + errMsg.toString());
                } else {
                    rp.setMsg("Trainig completato.<br>Numero foto inviate:" + totFotoInviate
                            + " totale immagini trovate : " + totImgTrovate
                            + "<br> - Errori rilevati: " + errMsg.toString());
                }
                // Status is true even after an exception; problems only appear in the message.
                rp.setStatus(true);
            }
            timer.stop();
            System.out.println(TAG_THREAD_MSG + " DURATA: " + timer.getDurata() + " " + rp.getMsg());
            StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "Concluso: DURATA: "
                    + timer.getDurata()
                    + "\nRisultato: " + rp.getMsg()
            );
            try {
                sleep(4000);
            } catch (Exception e) {

            }
            StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);
            threadBuildRecognizer = false;

        }
    }

    /**
     * Refuses while the shared flag is set; otherwise the new ThreadBuildRecognizer sets the flag
     * and starts itself in its constructor.
     */
    public final ResParm startBuildRecognizer(final FotoCR l_CR) {
        if (isThreadBuildRecognizer()) {
            return new ResParm(false, "ATTENZIONE!! Thread in esecuzione!!!");
        }
        new ThreadBuildRecognizer(l_CR);
        return new ResParm(true, "Thread BuildRecognizer avviato");
    }

    /**
     * Only requests a stop: the thread reads threadBuildRecognizerSTOP between photos and clears
     * threadBuildRecognizer when it ends.
     */
    public final ResParm stopBuildRecognizer() {
        if (!isThreadBuildRecognizer()) {
            return new ResParm(false, "ATTENZIONE!! Thread NON in esecuzione!!!");
        }
        threadBuildRecognizerSTOP = true;
        return new ResParm(true, "Stop Build Recognizer lanciato!!!");
    }

    public static boolean isThreadBuildRecognizer() {
        return threadBuildRecognizer;
    }

    /**
     * Clears labels with at most nLabels faces in the event. Primary faces are listed through
     * findByCR with flgLabelPrincipale 1, each label's faces are counted by the primary's id, and
     * a primary that is not training-locked is unlabelled and marked untrained. Only the primary
     * row changes; other faces with that label keep it. Returns an empty ResParm and prints how
     * many were cleared.
     */
    public ResParm removeLabelNByEvento(long l_id_evento, long nLabels) {
        ResParm rp = new ResParm();
        FotoFaceCR CR = new FotoFaceCR(this.getApFull());
        CR.setId_evento(l_id_evento);
        CR.setFlgLabelPrincipale(1);// prendo solo le label
        Vectumerator<FotoFace> vec = findByCR(CR, 0, 0);
        int nUpdate = 0;
        while (vec.hasMoreElements()) {
            FotoFace row = vec.nextElement();
            long nLabel = getNumberOfLabelsByEventoLabel(l_id_evento, row.getId_fotoFace());
            if ((nLabel <= nLabels)
                    && (row.getFlgTrainingLock() == 0)) {
                row.setLabel(0L);
                row.setLabelMd5(null);
                row.setFlgTrainingOk(0);
                row.save();
                nUpdate++;
            }
        }
        System.out.println("label in training rimosse: " + nUpdate);
        return rp;
    }

    /**
     * Counts faces with the given label, within one event when l_id_evento > 0 (joining FOTO) or
     * across all otherwise. Label 0 returns 0 without a query, and any error returns 0 after
     * handleDebug.
     */
    public long getNumberOfLabelsByEventoLabel(final long l_id_evento, final long l_label) {
        if (l_label == 0) {
            return 0;
        }
        StringBuffer s_Sql_Find = new StringBuffer("select  count( A.id_fotoFace) as tot from FOTO_FACE AS A ");
        WcString wc = new WcString();
        if (l_id_evento > 0) {
            s_Sql_Find.append(" inner join FOTO as B on A.id_foto=B.id_foto ");
            wc.addWc("B.id_evento=" + l_id_evento);
        }
        wc.addWc("A.label=" + l_label);
        try {
            PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc.toString());
            return (long) getTots(stmt);
        } catch (Exception e) {
            super.handleDebug(e);
        }
        return 0;
    }

    /**
     * Counts faces whose label is this face's own id, the size of the label when this face is its
     * primary.
     */
    public long getNumberOfLabels() {
        return getNumberOfLabelsByLabel(this.getId_fotoFace());
    }

    @Override
    public long getNumberOfLabelsByLabel(final long l_label) {
        return getNumberOfLabelsByEventoLabel(0, l_label);
    }

    /**
     * Applies a labels array from a training reply: each row's md5 finds the face, and label and
     * labelMd5 are stored with the full save only when either differs from the stored values. One
     * FotoFace object is reused for every lookup.
     */
    public static final void updateLabels(final ApplParmFull apFull, JSONObject jres) {
        FotoFace ff = new FotoFace(apFull);
        JSONArray jLabelsS = jres.getJSONArray("labels");
        for (int k = 0; k < jLabelsS.length(); k++) {
            JSONObject jLabelRow = jLabelsS.getJSONObject(k);
            String md5 = jLabelRow.getString("md5");
            if (md5.isEmpty()) {
                System.out.println("aaaaaaaaaaaaaaaaaaa");
            }
            ff.findByMd5(md5);
            if (ff.getId_fotoFace() > 0) {
                long label = jLabelRow.getLong("label");
                String labelMd5 = jLabelRow.getString("labelMd5");
                if (ff.getLabel() != label
                        || !ff.getLabelMd5().equals(labelMd5)) {
                    ff.setLabel(label);
                    ff.setLabelMd5(labelMd5);
                    ff.save();
                }
            }
        }
    }

    /**
     * Sends the face images of the photos matching CR to CR's recognizer in pages of 12 and stores
     * predictions through recognizeImages. A page number of 0 means all pages, 1 to totRecord / 12
     * + 1 (30 records give pages 1 to 3); any other value sends only that page. CR's page size and
     * flgFotoOrFace are overwritten.
     */
    public ResParm recognizeByCR(FotoCR CR, String TAG_THREAD_MSG, boolean sleepMsg) {
        ResParm rp = new ResParm();
        boolean debug = false;
        int NUM_IMMAGINI_A_VOLTA = 12;
        Timer timer = new Timer();
        long totFotoInviate = 0;
        long totImgTrovate = 0;
        timer.start();

        if (CR.getId_faceRecognizer() == 0) {
            rp.setMsg("Recognizer: Bean Face recognizer non caricato");
            rp.setStatus(false);
            this.handleDebug("Recognizer: Bean Face recognizer non caricato", 2);

        } else {
            StringBuffer errMsg = new StringBuffer();
            try {
                final Foto foto = new Foto(getApFull());
                FotoFace ff = new FotoFace(getApFull());

                CR.setPageRow(NUM_IMMAGINI_A_VOLTA);
                CR.setFlgFotoOrFace(1);
                long totRecord = foto.findByCRTotRecord(CR);

                int startPage = CR.getPageNumber();
                long endPage = startPage;
                if (CR.getPageNumber() == 0) {
                    //significa invia tutte
                    startPage = 1;
                    endPage = (long) (1 + (totRecord / (long) CR.getPageRow()));
                }
                for (int j = startPage; j <= endPage; j++) {

                    List<TrainingImage> imageFilenames = new ArrayList<>();
                    Vectumerator<Foto> vec = foto.findByCR(CR, j, CR.getPageRow());
                    while (vec.hasMoreElements()) {
                        totFotoInviate++;
                        Foto row = vec.nextElement();
                        StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                "...run recognizing  ... startPage " + startPage + " endpage: " + endPage
                                + " foto: " + row.getFileName()
                                + " toto foto inviate: " + totFotoInviate);
                        imageFilenames.add(new TrainingImage(row.getFotoFace().getFullFaceImgPath(),
                                row.getFotoFace().getLabel(), row.getFotoFace().getMd5()));
                    }
                    // A page that fails stops the remaining pages. The final status is false when
                    // any error was recorded, and the error appears in the message.
                    rp = ff.recognizeImages(CR.getFaceRecognizer(), imageFilenames);
                    // The page's count is added even when that page failed.
                    totImgTrovate += (long) rp.getReturnObj();
                    if (!rp.getStatus()) {
                        errMsg.append(rp.getMsg());
                        errMsg.append("\n");
                        StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                                "inviate " + totFotoInviate + " su " + totRecord + " tot immagini trovate: " + totImgTrovate
                                + ". ERRORE! " + rp.getMsg());
                        break;
                    }
                    StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG,
                            "recognizing inviate " + totFotoInviate + " su " + totRecord
                            + " tot immagini trovate: " + totImgTrovate);
                }

            } catch (final Exception e) {
                handleDebug(e);
                errMsg.append("\nRecognizing fallita <br>" + e.getMessage());
            }

            rp.setMsg("Recognizing completato.<br>Numero foto inviate:" + totFotoInviate
                    + " totale immagini trovate : " + totImgTrovate
                    + "<br> - Errori rilevati: " + errMsg.toString());
            rp.setStatus(errMsg.length() == 0);
        }

        timer.stop();
        if (debug) {
            System.out.println(TAG_THREAD_MSG + " DURATA: " + timer.getDurata() + " " + rp.getMsg());
        }
        //invio messaggio di fine con sleep
        if (sleepMsg) {
            StatusMsg.updateMsgByTag(getApFull(), TAG_THREAD_MSG, "Concluso: DURATA: "
                    + timer.getDurata()
                    + "\nRisultato: " + rp.getMsg()
            );
            try {
                Thread.sleep(4000);
            } catch (Exception e) {

            }
        }
        StatusMsg.deleteMsgByTag(getApFull(), TAG_THREAD_MSG);

        return rp;
    }

    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    public FaceLabel getPredictedLabelLBPHFace() {
        return predictedLabelLBPHFace;
    }

    public void setPredictedLabelLBPHFace(FaceLabel predictedLabelLBPHFace) {
        this.predictedLabelLBPHFace = predictedLabelLBPHFace;
    }

}
