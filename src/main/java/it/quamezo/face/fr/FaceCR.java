/*
 * Search criteria passed to Face.findByCR, extending CRAdapter, which supplies the search text.
 * getLabel and getMd5 return trimmed strings that are empty when unset, and an empty value means
 * that filter is skipped.
 */
package it.quamezo.face.fr;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;

public class FaceCR extends CRAdapter {

    private long id_face;
    private String md5;
    private String label;

    public FaceCR(ApplParmFull newApplParmFull) {
        super(newApplParmFull);
    }

    public FaceCR() {
    }


    public void setId_face(long newId_face) {
        id_face = newId_face;
    }

    public void setMd5(String newMd5) {
        md5 = newMd5;
    }

    public void setLabel(String newLabel) {
        label = newLabel;
    }

    public long getId_face() {
        return id_face;
    }

    public String getMd5() {
        return md5 == null ? "" : md5.trim();
    }

    public String getLabel() {
        return label == null ? "" : label.trim();
    }
}
