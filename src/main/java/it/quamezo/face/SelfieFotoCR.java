/*
 * Holds search criteria with the same fields as a SELFIE_FOTO row: ids, label, confidence as text,
 * and the linked Selfie and Foto. SelfieFoto.findByCR takes it as input.
 */
package it.quamezo.face;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;

public class SelfieFotoCR extends CRAdapter {
	
	private long id_selfieFoto;
	private long id_selfie;
	private long id_foto;
	private long label;
	private String confidence;
	private Selfie selfie;
	private Foto foto;

	public SelfieFotoCR(ApplParmFull newApplParmFull) {
	
		super(newApplParmFull);
	}

	public SelfieFotoCR() {
		super();
	}

	public void setId_selfieFoto(long newId_selfieFoto) {
	
	    id_selfieFoto = newId_selfieFoto;
	}
	
	public void setId_selfie(long newId_selfie) {
	
	    id_selfie = newId_selfie;
	
	    // Dropping the held Selfie here, and the Foto in setId_foto, makes the next getter pass
	    // null to getSecondaryObject rather than an object for the old id.
	    setSelfie(null);
	
	}
	
	public void setId_foto(long newId_foto) {
	
	    id_foto = newId_foto;
	
	    setFoto(null);
	
	}
	
	public void setLabel(long newLabel) {
	
	    label = newLabel;
	}
	
	public void setConfidence(String newConfidence) {
	
	    confidence = newConfidence;
	}

	public long getId_selfieFoto() {
	
	    return id_selfieFoto;
	}

	public long getId_selfie() {
	
	    return id_selfie;
	}

	public long getId_foto() {
	
	    return id_foto;
	}

	public long getLabel() {
	
	    return label;
	}

	public String getConfidence() {
	
	    // Null turns into an empty string and other values are trimmed before being returned.
	    return confidence==null?"":confidence.trim();
	}

	public void setSelfie(Selfie newSelfie) {
	
	    selfie = newSelfie;
	}

	public Selfie getSelfie() {
	
	    selfie = (Selfie) getSecondaryObject(selfie,Selfie.class,getId_selfie());
	    return selfie;
	}

	public void setFoto(Foto newFoto) {
	
	    foto = newFoto;
	}

	public Foto getFoto() {
	
	    foto = (Foto) getSecondaryObject(foto,Foto.class,getId_foto());
	    return foto;
	}

}
