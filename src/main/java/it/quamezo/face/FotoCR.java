/*
 * Carries the criteria for photo and face searches: ids, flags, thresholds and the selfie data
 * kept in the HTTP session. Related objects such as Evento, PuntoFoto, FaceRecognizer and Selfie
 * are cached in fields and fetched through getSecondaryObject from their ids; each matching id
 * setter nulls the cached object. String getters map null to an empty string and trim. getClone
 * returns a shallow copy that shares those cached objects.
 */
package it.quamezo.face;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;

import javax.servlet.http.HttpServletRequest;

public class FotoCR extends CRAdapter implements Cloneable{
	
	private static final long serialVersionUID = 4318149988984574664L;
	
	public static final String PATH_SELFIE 				= "_selfie/";
	
	/**
	 * Session attribute keys; the getSession methods below read the face file name, the original
	 * file name and the selfie Foto under them.
	 */
	public static final String ATTR_SESS_SELFIE_FACE_FILENAME 			= "_SELFIE_FACE_FILENAME";
	public static final String ATTR_SESS_SELFIE_FACE_ORIG_FILENAME 		= "_SELFIE_FACE_ORIG_FILENAME";
	public static final String ATTR_SESS_SELFIE_FOTO 					= "_SELFIE_FOTO";
	public static final String ATTR_SESS_SELFIE 						= "selfie";
	
	
	/**
	 * Values for flgFotoOrFace, which defaults to FOTO_OR_FACE_FOTO.
	 */
	public static final long FOTO_OR_FACE_FOTO 				= 0;
	public static final long FOTO_OR_FACE_FACE 				= 1;
	
	public static final long ORDER_BY_CONFIDENCE 			= 9;
	public static final long ORDER_BY_RAND					= 99;
	
	private long id_foto;
	private long id_fotoSelfie;
	private String fileName;
	private String pettorale;
	private String fileNameMd5;
	private String md5;
	private FotoFace fotoFace;
	private FotoI fotoSelfie;
	
	private Evento evento;
	private long id_evento;
	
	/**
	 * Defaults to -1, as do most flg fields below, so an unset flag reads differently from 0.
	 */
	private long flgIndicizzate 	= -1;
	
	
	private long id_puntoFoto;
	private PuntoFoto puntoFotoFace;
	
	private long id_fotoS;
	private long flgVideo 			= -1;
	
	/**
	 * All four percIdx thresholds start at 98.
	 */
	private double percIdx1 			= 98;
	private double percIdx2 			= 98;
	private double percIdx3 			= 98;
	private double percIdx4 			= 98;
	
	private long flgTh;
	
	private long flgConPettorali 	= -1;
	
	private long flgTrainingOk 		= -1;
	
	
	private long flgLabelPrincipale		= -1;
	
	private long flgHasFace 			= -1;
	
	/**
	 * label and labelSearch default to -1; a value of 0 in either makes isRicercaFotoFace true.
	 */
	private long label 				= -1;
	private long labelSearch		= -1;
	

	private long id_faceRecognizer;
	private FaceRecognizer faceRecognizer;
	
	private long flgFotoOrFace		= FOTO_OR_FACE_FOTO;
	
	private double confidence			= 0.0; 
	
	private long flgWithFaces	= -1;
	private long flgTrainingInviate= -1;
	private long flgLabel0= -1;
	private long flgFaceScoringDone= -1;
	
	
	private String fileNameFrom;
	private String md5FotoFace;
	
	
	private Selfie selfie		= null;
	private long id_selfie;
	private String elencoFoto;
	

	
	/**
	 * Text for the face scoring flag, produced by Foto.getFaceScoringDone.
	 */
	public final String getFaceScoringDone(){
		return getFaceScoringDone(getFlgFaceScoringDone());
	}
	
	public static final String getFaceScoringDone(long fsd){
		return Foto.getFaceScoringDone(fsd);
	}
	
	public FotoCR(ApplParmFull newApplParmFull) {
		super(newApplParmFull);
	}
	
	public FotoCR() {
		super();
	}

	/**
	 * Only FOTO_OR_FACE_FOTO (0) gives "Foto"; 1 and any other value give "Face".
	 */
	public static final String getFotoOrFace(long flgFotoOrFace){
		if(flgFotoOrFace == FOTO_OR_FACE_FOTO)
			return "Foto";
		return "Face";
	}
	
	public final String getFotoOrFace(){
		return getFotoOrFace(getFlgFotoOrFace());
	}

	public void setId_foto(long newId_foto) {
		this.id_foto = newId_foto;
	}

	public void setFileName(String newFileName) {
		this.fileName = newFileName;
	}

	public void setPettorale(String newPettorali) {
		this.pettorale = newPettorali;
	}

	public void setFileNameMd5(String newFileNameMd5) {
		this.fileNameMd5 = newFileNameMd5;
	}

	public void setMd5(String newMd5) {
		this.md5 = newMd5;
	}

	public long getId_foto() {
		return id_foto;
	}

	public String getFileName() {
		return fileName==null? "": fileName.trim();
	}

	public String getPettorale() {
		return pettorale==null? "": pettorale.trim();
	}

	public String getFileNameMd5() {
		return fileNameMd5==null? "": fileNameMd5.trim();
	}

	public String getMd5() {
		return md5==null? "": md5.trim();
	}
	
	/**
	 * Returns the face file name stored in the session, or AB_EMPTY_STRING when it is absent;
	 * req.getSession() creates a session if none exists.
	 */
	public String getSessionSelfieImage(HttpServletRequest req){
		String selfieFileName	= (String) req.getSession().getAttribute(ATTR_SESS_SELFIE_FACE_FILENAME);
		
		return selfieFileName==null? AB_EMPTY_STRING: selfieFileName;
	}

	public FotoFace getFotoFace() {
		return fotoFace;
	}

	public void setFotoFace(FotoFace foto) {
		this.fotoFace = foto;
	}
	
	public String getSessionSelfieName(HttpServletRequest req){
		String selfieFileName	= (String) req.getSession().getAttribute(ATTR_SESS_SELFIE_FACE_ORIG_FILENAME);
		
		return selfieFileName==null? AB_EMPTY_STRING: selfieFileName;
	}
	
	public long getId_fotoSelfie() {
		return id_fotoSelfie;
	}
	
	/**
	 * Nulling fotoSelfie makes getFotoSelfie load the Foto for the new id on its next call.
	 */
	public void setId_fotoSelfie(long id_fotoSelfie) {
		this.id_fotoSelfie = id_fotoSelfie;
		
		setFotoSelfie(null);
	}
	
	
	@Deprecated
	public FotoI getFotoSelfie() {
		
		// Loads only when nothing is cached, the id is positive and ApFull is set; otherwise it
		// returns the cached value, which may be null.
		if(fotoSelfie==null && getId_fotoSelfie()>0 && this.getApFull()!=null){
			this.fotoSelfie= new Foto(getApFull());
			this.fotoSelfie.findByPrimaryKey(getId_fotoSelfie());
		}
		
		
		return fotoSelfie;
	}

	@Deprecated
	public void setFotoSelfie(FotoI foto) {
		
		this.fotoSelfie = foto;
	}
	

	
	/**
	 * Returns the Foto kept in the session, or a new Foto built on this ApFull when the attribute
	 * is absent; the new one is not stored in the session.
	 */
	public FotoI getSessionSelfie(HttpServletRequest req){
		FotoI selfie	= (FotoI) req.getSession().getAttribute(ATTR_SESS_SELFIE_FOTO);
		
		return selfie==null? new Foto(getApFull()): selfie;
	}

	public Evento getEvento() {
		// getSecondaryObject receives the cached Evento and the id, and its result is cached
		// again; setId_evento nulls the cache whenever the id is set.
		evento 			= (Evento) getSecondaryObject(evento, Evento.class, getId_evento());
		return evento;
	}

	public long getId_evento() {
		return id_evento;
	}

	public void setEvento(Evento evento) {
		this.evento = evento;
	}

	public void setId_evento(long newId_evento) {
		this.id_evento = newId_evento;
		
		setEvento(null);
	}

	public long getFlgIndicizzate() {
		return flgIndicizzate;
	}

	public void setFlgIndicizzate(long indicizzate) {
		this.flgIndicizzate = indicizzate;
	}
	

	public PuntoFoto getPuntoFotoFace() {
		// Same caching pattern as getEvento, keyed by id_puntoFoto and nulled by setId_puntoFoto.
		puntoFotoFace	= (PuntoFoto) getSecondaryObject(puntoFotoFace, PuntoFoto.class, getId_puntoFoto());
		return puntoFotoFace;
	}

	public long getId_puntoFoto() {
		return id_puntoFoto;
	}

	public void setId_puntoFoto(long id_puntoFoto) {
		this.id_puntoFoto = id_puntoFoto;
		setPuntoFotoFace(null);
	}

	public void setPuntoFotoFace(PuntoFoto puntoFoto) {
		this.puntoFotoFace = puntoFoto;
	}

	public long getId_fotoS() {
		return id_fotoS;
	}

	public void setId_fotoS(long id_fotoS) {
		this.id_fotoS = id_fotoS;
	}

	public long getFlgVideo() {
		return flgVideo;
	}

	public void setFlgVideo(long video) {
		this.flgVideo = video;
	}

	public double getPercIdx1() {
		return percIdx1;
	}

	public void setPercIdx1(double percIdx1) {
		this.percIdx1 = percIdx1;
	}

	public double getPercIdx2() {
		return percIdx2;
	}

	public void setPercIdx2(double percIdx2) {
		this.percIdx2 = percIdx2;
	}

	public double getPercIdx3() {
		return percIdx3;
	}

	public void setPercIdx3(double percIdx3) {
		this.percIdx3 = percIdx3;
	}

	public double getPercIdx4() {
		return percIdx4;
	}

	public void setPercIdx4(double percIdx4) {
		this.percIdx4 = percIdx4;
	}

	public long getFlgTh() {
		return flgTh;
	}

	public void setFlgTh(long th) {
		this.flgTh = th;
	}

	public long getFlgConPettorali() {
		return flgConPettorali;
	}

	public void setFlgConPettorali(long flgConPettorali) {
		this.flgConPettorali = flgConPettorali;
	}

	public long getFlgTrainingOk() {
		return flgTrainingOk;
	}

	public void setFlgTrainingOk(long flgTrainingOk) {
		this.flgTrainingOk = flgTrainingOk;
	}
	
	
	public long getFlgHasFace() {
		return flgHasFace;
	}

	public void setFlgHasFace(long flgHasVisi) {
		this.flgHasFace = flgHasVisi;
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

	public void setLabelSearch(long label) {
		this.labelSearch = label;
	}
	
	/**
	 * True if any one of these holds: face mode, label 0, labelSearch 0, or flgTrainingOk at 0 or
	 * above. With the defaults (mode 0, labels -1, flgTrainingOk -1) it is false, and setting only
	 * flgTrainingOk to 0 makes it true.
	 */
	public boolean isRicercaFotoFace(){
		return getFlgFotoOrFace()==FOTO_OR_FACE_FACE
				|| label==0
				|| labelSearch==0
				|| getFlgTrainingOk()>=0;
	}
	
	public long getId_faceRecognizer() {
		return id_faceRecognizer;
	}

	public void setId_faceRecognizer(long faceRecognizer) {
		this.id_faceRecognizer = faceRecognizer;
		setFaceRecognizer(null);
	}
	
	
	public FaceRecognizer getFaceRecognizer() {
		// Same caching pattern as getEvento, keyed by id_faceRecognizer.
		faceRecognizer	= (FaceRecognizer) getSecondaryObject(faceRecognizer, FaceRecognizer.class, getId_faceRecognizer());
		return faceRecognizer;
	}

	public void setFaceRecognizer(FaceRecognizer faceRecognizer) {
		this.faceRecognizer = faceRecognizer;
	}
	
	public long getFlgFotoOrFace() {
		return flgFotoOrFace;
	}

	public void setFlgFotoOrFace(long flgFotoOrFace) {
		this.flgFotoOrFace = flgFotoOrFace;
	}

	public double getConfidence() {
		return confidence;
	}

	public void setConfidence(double confidence) {
		this.confidence = confidence;
	}
	
	
	public long getFlgLabelPrincipale() {
		return flgLabelPrincipale;
	}

	public void setFlgLabelPrincipale(long flgLabelPrincipale) {
		this.flgLabelPrincipale = flgLabelPrincipale;
	}
	
	/**
	 * Object.clone copies fields shallowly, so cached Evento, Selfie and other objects are shared
	 * with the original. If CloneNotSupportedException is thrown, the trace is printed and null is
	 * returned.
	 */
	public FotoCR getClone(){
		try {
			return (FotoCR) this.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public long getFlgWithFaces() {
		return flgWithFaces;
	}

	public void setFlgWithFaces(long flgWithFaces) {
		this.flgWithFaces = flgWithFaces;
	}

	public long getFlgTrainingInviate() {
		return flgTrainingInviate;
	}

	public void setFlgTrainingInviate(long flgTrainingInviate) {
		this.flgTrainingInviate = flgTrainingInviate;
	}

	public long getFlgLabel0() {
		return flgLabel0;
	}

	public void setFlgLabel0(long flgLabel0) {
		this.flgLabel0 = flgLabel0;
	}

	public long getFlgFaceScoringDone() {
		return flgFaceScoringDone;
	}

	public void setFlgFaceScoringDone(long flgFaceScoringDone) {
		this.flgFaceScoringDone = flgFaceScoringDone;
	}

	public String getFileNameFrom() {
		return fileNameFrom==null? AB_EMPTY_STRING: fileNameFrom.trim();
	}

	public void setFileNameFrom(String nomeFileDa) {
		this.fileNameFrom = nomeFileDa;
	}

	public String getMd5FotoFace() {
		return md5FotoFace==null? "": md5FotoFace.trim();
	}

	public void setMd5FotoFace(String md5FotoFace) {
		this.md5FotoFace = md5FotoFace;
	}

	public Selfie getSelfie() {
		// Same caching pattern as getEvento, keyed by id_selfie and nulled by setId_selfie.
		selfie 			= (Selfie) getSecondaryObject(selfie, Selfie.class, getId_selfie());

		return selfie;
	}

	public void setSelfie(Selfie selfie) {
		this.selfie = selfie;
	}

	public long getId_selfie() {
		return id_selfie;
	}

	public void setId_selfie(long id_selfie) {
		this.id_selfie = id_selfie;
		setSelfie(null);
	}

	public String getElencoFoto() {
		return elencoFoto==null? AB_EMPTY_STRING: elencoFoto.trim();
	}

	public void setElencoFoto(String elencoFoto) {
		this.elencoFoto = elencoFoto;
	}
	
}
