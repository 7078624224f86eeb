/*
 * Database record linking a face to a face recognizer in FACE_FACE_RECOGNIZER, with a second face
 * id used as its training label and a lock flag. Related FaceRecognizer and Face objects are
 * loaded lazily through getSecondaryObject and cached, and changing an id clears the cached object
 * so the next getter reloads it. Finders count or page the links of one recognizer that have a
 * label. resetTrainingByFaceRecognizer clears all labels of a recognizer, which takes its links
 * out of those counts.
 */
package it.quamezo.face.fr;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.db.WcString;
import it.quamezo.util.StringTokenizer;
import it.quamezo.util.Vectumerator;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FaceFaceRecognizer extends DBAdapter implements Serializable {

    private static final long serialVersionUID = 1724847547826L;
    private long id_faceFaceRecognizer;
    private long id_faceRecognizer;
    private long id_face;
    private long id_faceLabel;
    private long flgLock;
    /**
     * Cached related objects, null until the matching getter loads them.
     */
    private FaceRecognizer faceRecognizer;
    private Face face;
    private Face faceLabel;

    public FaceFaceRecognizer(ApplParmFull newApplParmFull) {
        super(newApplParmFull);
    }

    public FaceFaceRecognizer() {
    }


    public void setId_faceFaceRecognizer(long newId_faceFaceRecognizer) {
        id_faceFaceRecognizer = newId_faceFaceRecognizer;
    }

    public void setId_faceRecognizer(long newId_faceRecognizer) {
        id_faceRecognizer = newId_faceRecognizer;
        // Clearing the cache keeps the cached object in step with the new id.
        setFaceRecognizer(null);
    }

    public void setId_face(long newId_face) {
        id_face = newId_face;
        setFace(null);
    }

    public void setId_faceLabel(long newId_faceLabel) {
        id_faceLabel = newId_faceLabel;
        setFaceLabel(null);
    }

    public void setFlgLock(long newFlgLock) {
        flgLock = newFlgLock;
    }

    public long getId_faceFaceRecognizer() {
        return id_faceFaceRecognizer;
    }

    public long getId_faceRecognizer() {
        return id_faceRecognizer;
    }

    public long getId_face() {
        return id_face;
    }

    public long getId_faceLabel() {
        return id_faceLabel;
    }

    public long getFlgLock() {
        return flgLock;
    }

    public void setFaceRecognizer(FaceRecognizer newFaceRecognizer) {
        faceRecognizer = newFaceRecognizer;
    }

    public FaceRecognizer getFaceRecognizer() {
        // getSecondaryObject receives the cached object, the class and the id, and its return
        // value replaces the cache.
        faceRecognizer = (FaceRecognizer) getSecondaryObject(faceRecognizer, FaceRecognizer.class, getId_faceRecognizer());
        return faceRecognizer;
    }

    public void setFace(Face newFace) {
        face = newFace;
    }

    public Face getFace() {
        face = (Face) getSecondaryObject(face, Face.class, getId_face());
        return face;
    }

    public void setFaceLabel(Face newFaceLabel) {
        faceLabel = newFaceLabel;
    }

    public Face getFaceLabel() {
        // The label is itself a Face row, fetched by id_faceLabel.
        faceLabel = (Face) getSecondaryObject(faceLabel, Face.class, getId_faceLabel());
        return faceLabel;
    }


    /**
     * No dependent records are checked, so deletion is allowed and nothing extra is removed.
     */
    protected ResParm checkDeleteCascade() {
        return new ResParm(true);
    }

    protected void deleteCascade() {
    }


    public Vectumerator<FaceFaceRecognizer> findByCR(FaceFaceRecognizerCR CR, int pageNumber, int pageRows) {
        String s_Sql_Find = "select A.* from FACE_FACE_RECOGNIZER AS A";
        String s_Sql_Order = "";
        WcString wc = new WcString();
        // values bound to the statement placeholders, in order
        List<String> params = new ArrayList<>();
        // Filters on Cognome and Nome with the same word-by-word AND as Face.findByCR; no
        // recognizer or label filter is added here.
        if (!CR.getSearchTxt().trim().isEmpty()) {
            StringTokenizer st = new StringTokenizer(CR.getSearchTxt().trim(), " ");
            StringBuffer txt = new StringBuffer("(");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                txt.append("(A.Cognome like ? or A.Nome like ?)");
                params.add("%" + token + "%");
                params.add("%" + token + "%");
                if (st.hasMoreTokens()) {
                    txt.append(" and ");
                }
            }
            txt.append(")");
            wc.addWc(txt.toString());
        }
        try {
            PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
            for (int i = 0; i < params.size(); i++) {
                stmt.setString(i + 1, params.get(i));
            }
            return findRows(stmt, pageNumber, pageRows);
        } catch (SQLException e) {
            removeCPConnection();
            handleDebug(e);
            return AB_EMPTY_VECTUMERATOR;
        }
    }


    public boolean isLabelPrincipale() {
        // A saved link whose face is its own label is the main one. For example, id_face 7 and
        // id_faceLabel 7 give true, while an unsaved link with id 0 gives false.
        if ((getId_faceFaceRecognizer() > 0) && (getId_face() == getId_faceLabel())) return true;
        return false;
    }

    public ResParm resetTrainingByFaceRecognizer(long l_id_facerecognizer) {
        // Sets id_facelabel to NULL for every link of the recognizer, so
        // getTotFaceByFaceRecognizer then returns 0 for it.
        return update("update FACE_FACE_RECOGNIZER SET id_facelabel=null where id_faceRecognizer=" + l_id_facerecognizer);
    }

    /**
     * Matches l_label against id_face within the given recognizer and loads the first row.
     */
    public void findByRecognizerLabel(long l_id_faceRecognizer, long l_label) {
        String s_Sql_Find = "select A.* from FACE_FACE_RECOGNIZER AS A";
        String s_Sql_Order = "";
        WcString wc = new WcString();
        wc.addWc("A.id_faceRecognizer=" + l_id_faceRecognizer);
        wc.addWc("A.id_face=" + l_label);
        try {
            PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
            findFirstRecord(stmt);
        } catch (SQLException e) {
            removeCPConnection();
            handleDebug(e);
        }
    }

    /**
     * Counts the recognizer's links with a positive label id; NULL labels left by a reset fail
     * id_faceLabel>0 in SQL.
     */
    public long getTotFaceByFaceRecognizer(long l_id_faceRecognizer) {
        String s_Sql_Find = "select count(*) as tot from FACE_FACE_RECOGNIZER AS A";
        String s_Sql_Order = "";
        WcString wc = new WcString();
        wc.addWc("A.id_faceRecognizer=" + l_id_faceRecognizer);
        wc.addWc("A.id_faceLabel>0");
        try {
            PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
            // The value from getTots is cast to long.
            return (long) getTots(stmt);
        } catch (SQLException e) {
            removeCPConnection();
            handleDebug(e);
            // A failed query reports 0, the same as having no labelled links.
            return 0;
        }
    }

    /**
     * Same filter as the count, returned one page at a time; pageNumber and pageRows go to
     * findRows unchanged.
     */
    public Vectumerator<FaceFaceRecognizer> findByFaceRecognizer(long l_id_faceRecognizer, int pageNumber, int pageRows) {
        String s_Sql_Find = "select A.* from FACE_FACE_RECOGNIZER AS A" ;
        String s_Sql_Order = "";
        WcString wc = new WcString();
        wc.addWc("A.id_faceRecognizer=" + l_id_faceRecognizer);
        wc.addWc("A.id_faceLabel>0");
        try {
            PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
            return findRows(stmt, pageNumber, pageRows);
        } catch (SQLException e) {
            removeCPConnection();
            handleDebug(e);
            return AB_EMPTY_VECTUMERATOR;
        }
    }
}
