/*
 * Holds the filter values that Facer.findByCR reads: a non-empty md5 and a label above 0 each add
 * a condition. The other ids, and the face recognizer resolved from id_faceRecognizer through
 * getSecondaryObject, are not read there. getMd5 turns null into an empty string, which is what
 * makes an unset md5 skip its condition.
 */
package it.quamezo.face.fr;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;

public class FacerCR extends CRAdapter {

private long id_facer;
private long id_faceRecognizer;
private String md5;
private long label;
private FaceRecognizer faceRecognizer;

public FacerCR(ApplParmFull newApplParmFull) {
	super(newApplParmFull);
}

public FacerCR() { }
public void setId_facer(long newId_facer) {this.id_facer = newId_facer; }

public void setId_faceRecognizer(long newId_faceRecognizer) {
	this.id_faceRecognizer = newId_faceRecognizer;
	setFaceRecognizer(null);
}

public void setMd5(String newMd5) {this.md5 = newMd5; }

public void setLabel(long newLabel) {this.label = newLabel;}

public long getId_facer() { return id_facer; }

public long getId_faceRecognizer() { return id_faceRecognizer; }

public String getMd5() { return md5==null?"":md5.trim(); }

public long getLabel() {return this.label;}

public void setFaceRecognizer(FaceRecognizer newFaceRecognizer) { faceRecognizer = newFaceRecognizer; }
public FaceRecognizer getFaceRecognizer() {
	faceRecognizer =(FaceRecognizer) getSecondaryObject( faceRecognizer , FaceRecognizer.class , this.getId_faceRecognizer());
	return faceRecognizer;
}

}
