/*
 * Holds search criteria for face-recognition rows tied to a photo, built on CRAdapter. It keeps
 * plain values for ids, labels, confidence, md5, file name and bib number, plus numeric flags.
 * Each id that names another record (photo, event, photo point, recognizer) is paired with a held
 * object: setting the id clears that object, and the getter passes both to getSecondaryObject and
 * keeps what it returns. It also reads the current selfie photo and its file names from the HTTP
 * session.
 */
package it.quamezo.face;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;

import javax.servlet.http.HttpServletRequest;

public class FotoFaceCR extends CRAdapter {

	private static final long serialVersionUID = -5434086501778653272L;
	
	// campi
	private long id_fotoFaceS;
	private long id_foto;
	private Foto foto;
	private long label;
	private long labelSearch;
	private double confidence=0;
	private Evento evento;
	private long id_evento;
	private String md5;
	private long id_puntoFoto;
	private PuntoFoto puntoFoto;
	/**
	 * Every flg field starts at -1 while the other numeric fields start at 0, so a flag that was
	 * never set can be told apart from one set to 0.
	 */
	private long flgTrainingOk = -1;
	private String fileName;
	private long flgConPettorali = -1;
	private long flgIndicizzate = -1;
	private String pettorale;
	private FaceRecognizer faceRecognizer;
	private long id_faceRecognizer;
	private long flgSoloLabels = -1;
	private long flgLabelPrincipale = -1;
	private long flgHasFace = -1;
	private long labelCount;
	private long flgLock = -1;
	private long flgTrainingInviate = -1;
	private long flgTarget = -1;

	public long getFlgTrainingInviate() {
		return flgTrainingInviate;
	}

	public void setFlgTrainingInviate(long flgTrainingInviate) {
		this.flgTrainingInviate = flgTrainingInviate;
	}

	public FotoFaceCR(ApplParmFull newApplParmFull) {
	
		super(newApplParmFull);
		
	}

	public FotoFaceCR() {
		super();
	}

	public void setId_fotoFaceS(long newId_fotoFace) {
	
	    id_fotoFaceS = newId_fotoFace;
	}
	
	public void setId_foto(long newId_foto) {
	
	    id_foto = newId_foto;
	
	    // Clearing the held Foto makes the next getFoto pass null to getSecondaryObject instead of
	    // an object that belongs to the previous id.
	    setFoto(null);
	
	}

	public long getId_fotoFaceS() {
	
	    return id_fotoFaceS;
	}

	public long getId_foto() {
	
	    return id_foto;
	}

	public void setFoto(Foto newFoto) {
	
	    foto = newFoto;
	}

	public Foto getFoto() {
	
	    // Passes the held object, the class to build and the current id, then stores the returned
	    // object so later calls hand it back in.
	    foto = (Foto) getSecondaryObject(foto,Foto.class,getId_foto());
	    return foto;
	}
	
	public Evento getEvento() {
	
	    evento = (Evento) getSecondaryObject(evento,Evento.class,getId_evento());
	    return evento;
	}
	
	public void setId_evento(long id_evento) {
		this.id_evento = id_evento;
		// Same reset as setId_foto: the held Evento is dropped so getEvento resolves it again for
		// the new id.
		setEvento(null);
	}

	public double getConfidence() {
		return confidence;
	}

	public void setConfidence(double confidence) {
		this.confidence = confidence;
	}

	public long getId_puntoFoto() {
		return id_puntoFoto;
	}

	public void setId_puntoFoto(long id_puntoFoto) {
		this.id_puntoFoto = id_puntoFoto;
	    setPuntoFoto(null);
	
	}

	public String getMd5() {
		// Null becomes the inherited AB_EMPTY_STRING constant and any other value is trimmed, so
		// callers never get null; getFileName and getPettorale follow the same rule.
		return md5==null?AB_EMPTY_STRING:md5.trim();
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public long getId_evento() {
		return id_evento;
	}

	public void setEvento(Evento evento) {
		this.evento = evento;
	}

	public long getLabel() {
		return label;
	}

	public void setLabel(long label) {
		this.label = label;
	}

	public long getLabelSearch() {
		return labelSearch;
	}

	public void setLabelSearch(long labelSearch) {
		this.labelSearch = labelSearch;
	}

	public PuntoFoto getPuntoFoto() {
		
	    puntoFoto = (PuntoFoto) getSecondaryObject(puntoFoto,PuntoFoto.class,getId_puntoFoto());
	    return puntoFoto;
	}

	public void setPuntoFoto(PuntoFoto puntoFoto) {
		this.puntoFoto = puntoFoto;
	}

	public long getFlgTrainingOk() {
		return flgTrainingOk;
	}

	public void setFlgTrainingOk(long flgTrainingOk) {
		this.flgTrainingOk = flgTrainingOk;
	}

	public String getFileName() {
		return fileName==null?AB_EMPTY_STRING:fileName.trim();
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFlgConPettorali() {
		return flgConPettorali;
	}

	public void setFlgConPettorali(long flgConPettorali) {
		this.flgConPettorali = flgConPettorali;
	}

	public long getFlgIndicizzate() {
		return flgIndicizzate;
	}

	public void setFlgIndicizzate(long flgIndicizzate) {
		this.flgIndicizzate = flgIndicizzate;
	}

	public FotoI getSessionSelfie(HttpServletRequest req) {
		// getSession() creates a session if none exists; the attribute is cast to FotoI, so any
		// other type stored under this key throws ClassCastException.
		FotoI selfie = (FotoI) req.getSession().getAttribute("_SELFIE_FOTO");
		
		// When no selfie is stored, a fresh Foto built with this object's ApplParmFull is
		// returned, so the result is never null.
		return selfie==null?new Foto(getApFull()):selfie;
	}
	
	public String getSessionSelfieImage(HttpServletRequest req) {
		String selfieFileName = (String) req.getSession().getAttribute("_SELFIE_FACE_FILENAME");
		
		// A missing attribute yields AB_EMPTY_STRING; unlike the field getters, a present value is
		// returned untrimmed.
		return selfieFileName==null?AB_EMPTY_STRING:selfieFileName;
	}
	
	public String getSessionSelfieName(HttpServletRequest req) {
		String selfieFileName = (String) req.getSession().getAttribute("_SELFIE_FACE_ORIG_FILENAME");
		
		return selfieFileName==null?AB_EMPTY_STRING:selfieFileName;
	}

	public String getPettorale() {
		return pettorale==null?AB_EMPTY_STRING:pettorale.trim();
	}

	public void setPettorale(String pettorale) {
		this.pettorale = pettorale;
	}

	public FaceRecognizer getFaceRecognizer() {
	  
		faceRecognizer = (FaceRecognizer) getSecondaryObject(faceRecognizer,FaceRecognizer.class,getId_faceRecognizer());
	    return faceRecognizer;
	}
	
	public long getId_faceRecognizer() {
		return id_faceRecognizer;
	}

	public void setFaceRecognizer(FaceRecognizer faceRecognizer) {
		this.faceRecognizer = faceRecognizer;
	}

	public void setId_faceRecognizer(long id_faceRecognizer) {
		this.id_faceRecognizer = id_faceRecognizer;
		// Same reset as setId_foto: the recognizer object is dropped so getFaceRecognizer resolves
		// it again for the new id.
		setFaceRecognizer(null);
	}

	public long getFlgSoloLabels() {
		return flgSoloLabels;
	}

	public void setFlgSoloLabels(long flgSoloLabels) {
		this.flgSoloLabels = flgSoloLabels;
	}

	public long getFlgHasFace() {
		return flgHasFace;
	}

	public void setFlgHasFace(long flgHasFace) {
		this.flgHasFace = flgHasFace;
	}

	public long getFlgLabelPrincipale() {
		return flgLabelPrincipale;
	}

	public void setFlgLabelPrincipale(long flgLabelPrincipale) {
		this.flgLabelPrincipale = flgLabelPrincipale;
	}

	public long getLabelCount() {
		return labelCount;
	}

	public void setLabelCount(long labelCount) {
		this.labelCount = labelCount;
	}

	public long getFlgLock() {
		return flgLock;
	}

	public void setFlgLock(long flgLock) {
		this.flgLock = flgLock;
	}

	public long getFlgTarget() {
		return flgTarget;
	}

	public void setFlgTarget(long flgTarget) {
		this.flgTarget = flgTarget;
	}
}
