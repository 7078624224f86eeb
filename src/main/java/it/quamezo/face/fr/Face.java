/*
 * Database record for a face in the FACE table, identified by id and md5, built on DBAdapter,
 * which supplies connection, row loading and saving. Finders either fill this object with the
 * first matching row or return a page of rows. On SQLException they drop the pooled connection and
 * log it, and the paged search returns the shared empty result. The image path is built from the
 * path_img_base setting, the _face/ folder, a numbered subfolder computed from the id, and
 * md5.jpg.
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

public class Face extends DBAdapter implements Serializable {

    /**
     * Folder under the base image path that holds face images.
     */
    public static final String PATH_IMG_FACE = "_face/";
    private static final long serialVersionUID = 1701107257097L;
    private long id_face;
    private String md5;

    public Face(ApplParmFull newApplParmFull) {
        super(newApplParmFull);
    }

    public Face() {
    }


    public void setId_face(long newId_face) {
        id_face = newId_face;
    }

    public void setMd5(String newMd5) {
        md5 = newMd5;
    }

    public long getId_face() {
        return id_face;
    }

    /**
     * Null-safe and trimmed, so callers can test it with isEmpty.
     */
    public String getMd5() {
        return md5 == null ? "" : md5.trim();
    }


    /**
     * No dependent records are checked, so deletion is allowed here, and deleteCascade removes
     * nothing extra.
     */
    protected ResParm checkDeleteCascade() {
        return new ResParm(true);
    }

    protected void deleteCascade() {
    }


    public Vectumerator<Face> findByCR(FaceCR CR, int pageNumber, int pageRows) {
        String s_Sql_Find = "select A.* from FACE AS A";
        String s_Sql_Order = "";
        WcString wc = new WcString();
        // values bound to the statement placeholders, in order
        List<String> params = new ArrayList<>();
        // Each space-separated word must match Cognome or Nome, and the words are ANDed. For
        // example, "ann ros" gives ((Cognome like ? or Nome like ?) and (Cognome like ? or Nome
        // like ?)) with four bound values: %ann%, %ann%, %ros%, %ros%.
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
        // Label and md5 filters are added only when non-empty, each appending its value after the
        // text parameters to keep placeholder order.
        if (!CR.getLabel().isEmpty()) {
            wc.addWc("A.label =?");
            params.add(CR.getLabel());
        }

        if (!CR.getMd5().isEmpty()) {
            wc.addWc("A.md5 =?");
            params.add(CR.getMd5());
        }

        try {
            PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
            // JDBC placeholders are 1-based, hence i + 1.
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

    public void xxfindByMd5Recognition(String l_md5) {
        String s_Sql_Find = "select A.* from FACE AS A";
        String s_Sql_Order = "";
        WcString wc = new WcString();
        wc.addWc("A.md5=?");
        try {
            PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
            stmt.setString(1, l_md5);
            findFirstRecord(stmt);
        } catch (SQLException e) {
            removeCPConnection();
            handleDebug(e);
        }
    }


    /**
     * Example: base + "_face/" + "_1000/" + md5 + ".jpg".
     */
    public String getFullFileName() {
        return getPathFaceImg() + getMd5() + ".jpg";
    }

    public String getPathFaceImg() {
        return getParm("path_img_base").getTesto() + PATH_IMG_FACE + getPathIdStepDir();
    }

    @Override
    public String getPathIdStepDir() {
        // A step of 0 or less means no subfolder. Otherwise ids are grouped in blocks: with step
        // 1000, ids 0 to 999 give "_1000/" and id 1000 gives "_2000/".
        if (getPathIdStep() <= 0) return "";
        // A face with id 0 still falls into the first block, after this console message.
        if (getId_face() == 0) {
            System.out.println("getPathIdStepDir pio");
        }
        return "_" + (getPathIdStep() * ((getId_face() / getPathIdStep()) + 1)) + "/";
    }

    /**
     * Calls the DBAdapter save directly, bypassing any save override in a subclass.
     */
    public ResParm superSave() {
        return super.save();
    }

    /**
     * Loads the first row with the given md5 into this object.
     */
    public void findByMd5(String l_md5) {
        String s_Sql_Find = "select A.* from FACE AS A";
        String s_Sql_Order = "";
        WcString wc = new WcString();
        wc.addWc("A.md5=?");
        try {
            PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
            stmt.setString(1, l_md5);
            findFirstRecord(stmt);
        } catch (SQLException e) {
            removeCPConnection();
            handleDebug(e);
        }
    }

    /**
     * The label value is matched against id_face.
     */
    public void findByLabel(long l_label) {
        String s_Sql_Find = "select A.* from FACE AS A";
        String s_Sql_Order = "";
        WcString wc = new WcString();
        wc.addWc("A.id_face=" + l_label);
        try {
            PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
            findFirstRecord(stmt);
        } catch (SQLException e) {
            removeCPConnection();
            handleDebug(e);
        }
    }


}
