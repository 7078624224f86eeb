/*
 * Holds the ids of a face recognizer, a face and a face label together with a lock flag, and turns
 * each id into its object on demand. Each of the three id setters clears the matching cached
 * object, and each object getter passes that cache and the id to getSecondaryObject from
 * CRAdapter, keeping whatever comes back. Assigning an object with setFaceRecognizer, setFace or
 * setFaceLabel does not change the matching id, so the two can disagree until the id setter is
 * called again.
 */
package it.quamezo.face.fr;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;

public class FaceFaceRecognizerCR extends CRAdapter {

private static final long serialVersionUID = 3284264235323747301L;

private long id_faceFaceRecognizer;

private long id_faceRecognizer;
private long id_face;
private long id_faceLabel;
private long flgLock;
private FaceRecognizer faceRecognizer;
private Face face;
/**
 * Both this and face are Face objects; only the id they are resolved from, id_faceLabel or
 * id_face, tells them apart.
 */
private Face faceLabel;

public FaceFaceRecognizerCR(ApplParmFull newApplParmFull) {
	super(newApplParmFull);
}

public FaceFaceRecognizerCR() { }
public void setId_faceFaceRecognizer(long newId_faceFaceRecognizer) {
	id_faceFaceRecognizer = newId_faceFaceRecognizer;
}

public void setId_faceRecognizer(long newId_faceRecognizer) {
	id_faceRecognizer = newId_faceRecognizer;
	// Dropping the cached recognizer keeps an object built for the previous id from being handed
	// back to getSecondaryObject.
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
	this.flgLock = newFlgLock;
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


public void setFaceRecognizer(FaceRecognizer newFaceRecognizer) { faceRecognizer = newFaceRecognizer; }

public FaceRecognizer getFaceRecognizer() {
	faceRecognizer = (FaceRecognizer) getSecondaryObject(faceRecognizer, FaceRecognizer.class, getId_faceRecognizer());
	return  faceRecognizer;
}

public void setFace(Face newFace) { face = newFace; }

public Face getFace() {
	face = (Face) getSecondaryObject(face, Face.class, getId_face());
	return  face;
}

public void setFaceLabel(Face newFaceLabel) { faceLabel = newFaceLabel; }

public Face getFaceLabel() {
	faceLabel = (Face) getSecondaryObject(faceLabel, Face.class, getId_faceLabel());
	return  faceLabel;
}

}
