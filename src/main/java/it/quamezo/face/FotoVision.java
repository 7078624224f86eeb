/*
 * Represents one row of the FOTO table through DBAdapter and links a photo to the faces found in
 * it. The static loaders send the image file to a face-detection or Google Vision service. Their
 * JSON handlers then replace the photo's FotoFace rows, saving one per face or one empty row when
 * none is found, and fill in a missing md5. elaboraFaceRecog takes this photo as a selfie and
 * stores a FaceRecog row per face pair, which findByCRFotoSelfie later ranks. The criteria
 * searches add SQL conditions first and bind the like parameters afterwards through
 * setCRLikeParms, so the two must list them in the same order.
 */
package it.quamezo.face;

import it.quamezo.anag.Clifor;
import it.quamezo.db.ApplParm;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.db.WcString;
import it.quamezo.dm.FaceDetectionMethod;
import it.quamezo.face.api.FaceRecognitionApi;
import it.quamezo.face.api.FaceRecognitionApiResult;
import it.quamezo.face.api.vision.GoogleVisionApi;
import it.quamezo.face.api.vision.GoogleVisionResult;
import it.quamezo.util.Vectumerator;

import java.io.IOException;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements FotoI on top of the DBAdapter persistence base. Several FotoI geometry and detection
 * getters here return fixed values instead of stored ones.
 */
public class FotoVision  extends  DBAdapter    implements  Serializable, FotoI  {

	private static final long serialVersionUID = 1683972369916l;

	private long	id_foto;	
	private String	fileName;	
	private String	pettorali;	
	private String	fileNameMd5;	
	private String	md5;	
	private Timestamp	tsInserimento;	
	/**
	 * A value of 1 marks a selfie. findSelfies filters on it, and getFileNameFullPath reads such
	 * files from the "_selfie" folder instead of the photo point's folder.
	 */
	private long	flgFotoSearch;	
	/**
	 * Lazily loaded Evento for id_evento. setId_evento resets it to null.
	 */
	private Evento	evento;
	private long id_evento; 
	private long	id_puntoFoto;	
	/**
	 * Lazily loaded PuntoFoto for id_puntoFoto. setId_puntoFoto resets it to null.
	 */
	private PuntoFoto	puntoFoto;	
	private Time	tempo;	
	private long	flgVideo;
	private String	fotoFaceRowid;	
	
	public static final String DIR_MP4_JPG = SEPARATOR;
	


	/**
	 * Use this constructor for any database work. getConn, getParm and the FotoFace and FaceRecog
	 * helpers all depend on the ApplParmFull it passes to the base class.
	 */
	public FotoVision (ApplParmFull newApplParmFull){
		super(newApplParmFull);
	}



	public FotoVision (){
	}




	public void setId_foto(long newId_foto) {
	 id_foto = newId_foto;
	}

	public void setFileName(String newFileName) {
	 fileName = newFileName;
	}

	public void setPettorali(String newPettorali) {
	 pettorali = newPettorali;
	}

	public void setFileNameMd5(String newFileNameMd5) {
	 fileNameMd5 = newFileNameMd5;
	}

	@Override
	public void setMd5(String newMd5) {
	 md5 = newMd5;
	}



	@Override
	public long getId_foto() {
		return id_foto;
	}

	public String getFileName() {
		// Getters of this kind return an empty string for null and trim stored values, so callers
		// can test with isEmpty instead of null checks.
		return fileName == null ? "" : fileName.trim();
	}

	public String getPettorali() {
		return pettorali == null ? "" : pettorali.trim();
	}

	public String getFileNameMd5() {
		return fileNameMd5 == null ? "" : fileNameMd5.trim();
	}

	@Override
	public String getMd5() {
		return md5 == null ? "" : md5.trim();
	}


	/**
	 * Always allows deletion. deleteCascade removes nothing, so deleting a photo here leaves its
	 * FotoFace rows to other code.
	 */
	protected ResParm checkDeleteCascade(){
		return new ResParm(true);
	}

	protected void deleteCascade() {
	}


	
	/**
	 * Detects faces through FaceRecognitionApi, with credentials read from application parameters.
	 * On success it hands the JSON result to loadFacesByFaceRecognitionJson, which rewrites the
	 * stored faces. On failure it returns a false ResParm carrying the service message.
	 */
	public final static ResParm loadFacesByFaceRecognition(FotoI  foto ){
		ResParm rp = new ResParm();
		
		if (foto.getId_foto()==0 || foto.getApFull() ==null  )
		{
			rp.setStatus(false);
			rp.setMsg("Errore! Foto non valida");
		}
		if (foto.hasFotoFaces()) {
		}
		System.out.println("loadFacesByFaceRecognition: "+ foto.getId_foto()+" "+foto.getFileNameFaceRecognition());
			
		String userFR=foto.getParm("FACE_RECOGNITION_API_USER").getTesto();
		String pwdFR=foto.getParm("FACE_RECOGNITION_API_PWD").getTesto();
		FaceRecognitionApi bean = new FaceRecognitionApi(foto.getApFull(),userFR,pwdFR);
		// FACE_DETECTION_USE_PATH is passed to the API as its last argument.
		boolean usePath = foto.getApFull().getParm("FACE_DETECTION_USE_PATH").isTrue();
			
		// The confidence threshold comes from getDetectFaceConfidentThresold, which this class
		// fixes at 0.90.
		FaceRecognitionApiResult resF = bean.__detectFaces(foto.getFileNameFaceRecognition(),foto.getMd5(),99, true, foto.getDetectFaceConfidentThresold(), usePath );
		if (resF.isOk()) {
			return loadFacesByFaceRecognitionJson( foto, (JSONObject) resF.getResult());
		}
		rp.setStatus(false);
		rp.setMsg(resF.getMsg());
		return rp;
	}

	/**
	 * Rebuilds the photo's FotoFace rows from a Google Vision annotate response. Each face
	 * annotation becomes one saved FotoFace whose JSON data holds only fdBoundingPoly and
	 * landmarks. Save errors are collected rather than stopping the loop, and any collected error
	 * turns the final result false with the collected text as its message.
	 */
	public final static ResParm loadFacesByGoogleVisionJson(FotoI  foto , JSONObject jo ){
		ResParm rp = new ResParm();
		
		if (foto.getId_foto()==0 || foto.getApFull() ==null  )
		{
			rp.setStatus(false);
			rp.setMsg("Errore! Foto non valida ");
		}
		
		StringBuilder msg = new StringBuilder();

		FotoFace ff = new FotoFace(foto.getApFull());
		// Existing faces are deleted first, so running the loader again replaces the photo's faces
		// instead of adding duplicates.
		ff.deleteFotoFaceByFoto(foto.getId_foto(),true);
		
		
		JSONArray		jaResponses 		= jo.getJSONArray("responses");
		boolean visiTrovati=false;
		
		for ( int i = 0 ; i < jaResponses.length(); i++ ){
			JSONObject joResponse = jaResponses.getJSONObject(i);
			// A response without faceAnnotations contributes nothing. If no response has one,
			// visiTrovati stays false and the empty-face branch below runs.
			if (!joResponse.has("faceAnnotations")) {
				continue;
			}
			visiTrovati=true;
			
			JSONArray		jaFaceAnnotations 		= joResponse.getJSONArray("faceAnnotations");
			
			for ( int j = 0 ; j < jaFaceAnnotations.length(); j++ ){
				JSONObject joFaceAnnotation = jaFaceAnnotations.getJSONObject(j);
				
				ff = new FotoFace(foto.getApFull());
				ff.setId_foto(foto.getId_foto());
				
				JSONObject joFace = new JSONObject();
				JSONObject joFdBoundingPoly = joFaceAnnotation.getJSONObject("fdBoundingPoly");
				joFace.put("fdBoundingPoly", joFdBoundingPoly);
				JSONArray jaLandmarks = joFaceAnnotation.getJSONArray("landmarks");
				joFace.put("landmarks", jaLandmarks);
				
				ff.setJsonData( joFace.toString() );
				
				// rp is overwritten on every save. After the loops it reflects only the last save,
				// which is why errors are also gathered in msg.
				rp = ff.save();
				if (!rp.getStatus()) {
					msg.append("Errore: impossibile caricare fotoface da json per foto id "+foto.getId_foto()+": "+rp.getMsg()+"\n");
				}
			}
		}
		
		// no face found: save an empty face so the photo counts as processed
		if (!visiTrovati) {
			ff = new FotoFace(foto.getApFull());
			ff.setId_foto(foto.getId_foto());
			rp = ff.save();

		}
		
		// The md5 is filled only after a successful last save and only when missing. It is
		// computed from the same file sent for detection, and its save result is appended to rp.
		if (rp.getStatus()) {
			if (foto.getMd5().isEmpty()) {
				foto.setMd5( DBAdapter.getFileMd5( foto.getFileNameFaceRecognition() ) );
				rp.append( foto.save());
			}
		}
		if (msg.length() > 0) {
			rp.setStatus(false);
			rp.setMsg(msg.toString());
		}
		
		return rp;
	}


	/**
	 * Builds connection parameters for a local database and constructs a FotoVision with them.
	 * Nothing else runs.
	 */
	public static void main(String[] args) {
		try {
			String hostname = "localhost:3308";
			String db="fotoeventi4";
			
			System.out.println("Db: "+db);
			ApplParmFull apTarget = new ApplParmFull(new ApplParm(17,"//"+hostname+"/"+db,db,"root","DB_PASSWORD",1,10,300));
			apTarget.setDebug(false);
			new FotoVision(apTarget);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public String getFileNameFaceRecognition() {
		return getFileNameFullPath();
	}

	/**
	 * Chooses the folder by flgFotoSearch. For a selfie with docBase "/data" and file "a.jpg", the
	 * path is "/data_selfie/" plus SEPARATOR plus "a.jpg", converted to the current separator. Any
	 * other photo uses its PuntoFoto's full path. The file name comes from getFileNameReale.
	 */
	public String getFileNameFullPath() {
		
		if (getFlgFotoSearch() == 1) {
			
			return convertPathToCurrentFileSystemSeparator(getDocBase()+"_selfie/"+SEPARATOR+getFileNameReale());
		}
		else {
			return getPuntoFoto().getPathCompletoFoto()+SEPARATOR+getFileNameReale();
		}
	
	}


	/**
	 * Re-saves every FotoFace of this photo so that FotoFace.save recomputes its derived data.
	 * Failed saves add the file name and error followed by "<br>" to the message. The returned
	 * status is that of the last save, or a new ResParm when the photo has no faces.
	 */
	@Override
	public ResParm _ricalcolaFotoFaces(){
		ResParm rp = new ResParm();
		StringBuilder sb = new StringBuilder();
		FotoFace ff  = new FotoFace(getApFull());
		Vectumerator<FotoFace> vec = ff.findByFoto(getId_foto());
		while (vec.hasMoreElements()){
			FotoFace row = vec.nextElement();
			rp = row.save();
			if ( ! rp.getStatus()) {
				sb.append(getFileName()+" "+rp.getErrMsg());
				sb.append("<br>");
			}
		}
		rp.setMsg(sb.toString());
		return rp;
	}



	@Override
	public boolean hasFotoFaces () {
		FotoFace ff = new FotoFace(getApFull());
		Vectumerator<FotoFace> vec = ff.findByFoto(getId_foto());
		if (vec.hasMoreElements()) {
			return true;
		}
		else {
			return false;
		}
	}



	@Override
	public Timestamp getTsInserimento() {
		return tsInserimento;
	}



	public void setTsInserimento(Timestamp tsInserimento) {
		this.tsInserimento = tsInserimento;
	}



	@Override
	public long getFlgFotoSearch() {
		return flgFotoSearch;
	}



	public void setFlgFotoSearch(long flgFotoSearch) {
		this.flgFotoSearch = flgFotoSearch;
	}



	/**
	 * Loads the first FOTO row with this md5 into this object. On SQLException the pooled
	 * connection is removed before the error is handled.
	 */
	public void findByMd5(String l_md5){

		String s_Sql_Find  = "select A.* from FOTO AS A";
		String s_Sql_Order = "" ;

		WcString wc = new WcString();
		
		wc.addWc("A.md5=?");
		
		try {
			PreparedStatement stmt =  getConn().prepareStatement(s_Sql_Find+wc.toString()+s_Sql_Order);
			stmt.setString(1, l_md5);

			findFirstRecord(stmt);
		}
		catch (SQLException e){
			removeCPConnection();
			handleDebug(e);
		}
	}



	/**
	 * Returns null without an id or ApplParmFull. Otherwise it returns a FotoFace filled by
	 * findFirstByFoto.
	 */
	public FotoFace getFotoFaceFirst(){
		if (getId_foto()>0 && getApFull()!=null) {
			FotoFace ff = new FotoFace(getApFull());
			ff.findFirstByFoto(getId_foto());
			return ff;
		}
		else {
			return null;
		}
	}


	public Vectumerator<FotoFace> getFotoFaces(){
		if (getId_foto()>0 && getApFull()!=null) {
			FotoFace ff = new FotoFace(getApFull());
			return ff.findByFoto(getId_foto());
		}
		else {
			return null;
		}
	}


	/**
	 * Treats this photo as the selfie and compares its first face's feature vector with every face
	 * of every photo in vecFoto. For each pair it stores a FaceRecog with the Euclidean distance
	 * and the dot product, saved as cosineSim. Faces without a vector are saved once to compute it
	 * and are skipped if still empty. The result is the last FaceRecog save, or a new ResParm when
	 * nothing was compared.
	 */
	public ResParm elaboraFaceRecog(Vectumerator<FotoVision> vecFoto){
		ResParm rp = new ResParm();
		
		if (getId_foto()>0) {
			FotoFace ffSelfie = getFotoFaceFirst();
			List<Double> fvSelfie = ffSelfie.getFetureVetctor1list();	
			
			int i=0;
			if (fvSelfie != null ) {
				while (vecFoto.hasMoreElements()) {
					FotoVision row = (FotoVision)vecFoto.nextElement();
					if (row.getId_foto()==5192210) {
						println(row.getId_foto());
						 
					}
					
					Vectumerator<FotoFace> vecFf = row.getFotoFaces();
					if (vecFf!=null) {
						while (vecFf.hasMoreElements()) {
							i++;
							FotoFace rowFf = (FotoFace)vecFf.nextElement();
							// saving the face computes its feature vector
							if (rowFf.getFeatureVector1().isEmpty()) {
								rowFf.save();
							}
							if (!rowFf.getFeatureVector1().isEmpty()){
								
								FaceRecog fr = new FaceRecog(getApFull());
								// An existing FaceRecog for the same pair is looked up first, so
								// saving it again reuses that row when one is found.
								fr.findByFotoFace1FotoFace2(ffSelfie.getId_fotoFace(),rowFf.getId_fotoFace());
								
								fr.setId_fotoFace1(ffSelfie.getId_fotoFace());
								fr.setId_fotoFace2(rowFf.getId_fotoFace());
								
								List<Double> fvFF = rowFf.getFetureVetctor1list();	
								fr.setEDistance(FotoFace.calculateEuclideanDistance(fvSelfie, fvFF));
			                    fr.setCosineSim(FotoFace.calculateDotProduct(fvSelfie, fvFF));
			                    
			                    System.out.println(i+" ed:  "+fr.getEDistance()+" cd: "+fr.getCosineSim());
			                    if (i==129) {
									System.out.println(i +" stop!");
								}
			                    
			                    rp = fr.save();
				              
							}
							else {
								System.out.println(i+" fotoface "+rowFf.getId_fotoFace()+" foto "+rowFf.getId_foto()+" nome: "+rowFf.getFoto().getFileName()+" senza fv");
								
							}
		                    
						}
					}
					
				}
			}
		}
		return rp;
	}



	/**
	 * Passes the cached Evento and id_evento to getSecondaryObject and keeps what it returns for
	 * the next call.
	 */
	public Evento getEvento(){
		evento = (Evento) getSecondaryObject(evento,Evento.class,getId_evento());
		return evento;
	}
	
	public Vectumerator<FotoFace> findFotoFace(){

		FotoFace ff = new FotoFace(getApFull());
		
		return ff.findByFoto(getId_foto());
		
	}


	public void setEvento(Evento evento){
		this.evento = evento;
	}



	public long getId_evento() {
		return id_evento;
	}

	/**
	 * Clearing the cached Evento makes getEvento hand getSecondaryObject null instead of an object
	 * for the old id.
	 */
	public void setId_evento(long id_evento) {
		this.id_evento = id_evento;
		setEvento(null);
	}



	
	/**
	 * Returns the id of the photo that follows this one by fileName under the same filters. With
	 * files a, b and c and the current file b, it returns c's id. When no later photo exists or
	 * the query fails, it returns this photo's own id. FlgIndicizzate 0 keeps only photos without
	 * bib numbers, 1 only those with them, and any other value applies no filter.
	 */
	public long getNextId_foto(FotoCR CR){
		
		long l_id_foto = getId_foto();
		String s_Sql_Find  = "select A.* from FOTO AS A";
		String s_Sql_Order = " order by A.fileName ";

		WcString wc = new WcString();

		if (CR.getId_evento() != 0) {
			wc.addWc("A.id_evento="+CR.getId_evento());
		}
		if (CR.getId_puntoFoto() != 0) {
			wc.addWc("A.id_puntoFoto="+CR.getId_puntoFoto());
		}

		wc.addWc("A.fileName >?");
		if (! CR.getFileName().isEmpty()){
			wc.addWc("A.fileName like ?");
		}
		if (! CR.getPettorale().isEmpty()) {
			wc.addWc("A.pettorali like ?");
		}
		if (CR.getFlgIndicizzate() == 0){
			wc.addWc("(A.pettorali is null or length(A.pettorali)=0)");
		}
		else if ( CR.getFlgIndicizzate() == 1) {
			wc.addWc("(A.pettorali is not null and length(A.pettorali)>0)");
		}


		try{
			PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find+wc.toString()+s_Sql_Order);
			// Placeholder 1 is the fileName comparison. setCRLikeParms then binds the fileName and
			// pettorali like values from index 2, in the order their conditions were added.
			stmt.setString(1, getFileName());
			setCRLikeParms(stmt, CR, 2);
			// Reads page 1 with one row, so only the nearest neighbour is fetched.
			Vectumerator<FotoVision> vec = findRows(stmt,1,1);
			if (vec.hasMoreElements()) {
				FotoVision row = (FotoVision)vec.nextElement();

				l_id_foto =row.getId_foto() ;
			}


		}
		catch (SQLException e){
			handleDebug(e);
		}

		return l_id_foto;

	}


	/**
	 * Mirror of getNextId_foto using "<" and a descending order. On the first photo it returns
	 * this photo's own id.
	 */
	public long getPrevId_foto(FotoCR CR){
		
		long l_id_foto = getId_foto();
		String s_Sql_Find  = "select A.* from FOTO AS A";
		String s_Sql_Order = " order by A.fileName desc";

		WcString wc = new WcString();

		if (CR.getId_evento() != 0) {
			wc.addWc("A.id_evento="+CR.getId_evento());
		}
		if (CR.getId_puntoFoto() != 0) {
			wc.addWc("A.id_puntoFoto="+CR.getId_puntoFoto());
		}
		wc.addWc("A.fileName <?");
		if (! CR.getFileName().isEmpty()){
			wc.addWc("A.fileName like ?");
		}
		if (! CR.getPettorale().isEmpty()) {
			wc.addWc("A.pettorali like ?");
		}
		if (CR.getFlgIndicizzate() == 0){
			wc.addWc("(A.pettorali is null or length(A.pettorali)=0)");
		}
		else if ( CR.getFlgIndicizzate() == 1) {
			wc.addWc("(A.pettorali is not null and length(A.pettorali)>0)");
		}


		try{
			PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find+wc.toString()+s_Sql_Order);
			stmt.setString(1, getFileName());
			setCRLikeParms(stmt, CR, 2);
			Vectumerator<FotoVision> vec = findRows(stmt,1,1);
			if (vec.hasMoreElements()) {
				FotoVision row = (FotoVision)vec.nextElement();


				l_id_foto =row.getId_foto() ;
			}


		}
		catch (SQLException e){
			handleDebug(e);
		}

		return l_id_foto;

	}



	/**
	 * True when at least one FOTO row belongs to the point. A query failure answers false.
	 */
	public boolean hasPuntoFotoFoto(long l_id_puntofoto){

		StringBuffer s_Sql_Find  = new StringBuffer("select A.* from FOTO AS A") ;

		WcString wc = new WcString();

		wc.addWc("A.id_puntoFoto="+l_id_puntofoto);

		try{
			PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find+wc.toString());

			Vectumerator<FotoVision> vec = findRows(stmt,1,1);

			if (vec.getTotNumberOfRecords()<=0){
				return false;
			}
			else {
				return true;
			}
		}
		catch (SQLException e){
			handleDebug(e);
		}
		return false;
	}




	public long getId_puntoFoto() {
		return id_puntoFoto;
	}



	public PuntoFoto getPuntoFoto(){
		puntoFoto = (PuntoFoto) getSecondaryObject(puntoFoto,PuntoFoto.class,getId_puntoFoto());
		return puntoFoto;
	}



	public void setId_puntoFoto(long id_puntoFoto) {
		this.id_puntoFoto = id_puntoFoto;
		setPuntoFoto(null);
	}



	public void setPuntoFoto(PuntoFoto newPuntoFoto){
		puntoFoto = newPuntoFoto;
	}



	public ResParm deleteFotoByPuntoFoto(long l_id_puntoFoto){

		return delete("delete from FOTO where id_puntoFoto="+l_id_puntoFoto);
	}


	public void findByFilenamePuntoFoto(String l_filename,long l_id_puntoFoto){

		String s_Sql_Find  = "select A.* from FOTO AS A";
		String s_Sql_Order = "" ;

		WcString wc = new WcString();
		wc.addWc("A.filename=?");
		wc.addWc("A.id_puntoFoto="+l_id_puntoFoto);
		
		try {
			PreparedStatement stmt =  getConn().prepareStatement(s_Sql_Find+wc.toString()+s_Sql_Order);
			stmt.setString(1, l_filename);

			findFirstRecord(stmt);
		}
		catch (SQLException e){
			handleDebug(e);
		}
	}


	public void findByFilenameEvento(String l_filename,long l_id_evento){

		String s_Sql_Find  = "select A.* from FOTO AS A";
		String s_Sql_Order = "" ;

		WcString wc = new WcString();
		wc.addWc("A.filename=?");
		wc.addWc("A.id_evento="+l_id_evento);
		
		try {
			PreparedStatement stmt =  getConn().prepareStatement(s_Sql_Find+wc.toString()+s_Sql_Order);
			stmt.setString(1, l_filename);

			findFirstRecord(stmt);
		}
		catch (SQLException e){
			handleDebug(e);
		}
	}



	// stores the bib numbers as ",n1,n2,...," so they can be searched with like '%,n,%'
	synchronized public static final ResParm  syncAggiornaPettorale_2(FotoVision bean,String l_pettorali){
		
		String temp  =l_pettorali.trim();
		if ( ! temp.isEmpty()) {
			
			if (!temp.startsWith(",")) {
				temp=","+temp;
			}
			if (!temp.endsWith(",")) {
				temp=temp+",";
			}
			while (temp.indexOf(",,")>=0) {
				temp=temp.replaceAll(",,", ",");
			}
		}
		String s_sql = "update FOTO SET pettorali='"+prepareSqlString(temp)+"'"+" where id_foto="+bean.getId_foto();
		ResParm rp = bean.update(s_sql);
		if (rp.getStatus()){
			bean.setPettorali(temp);
		}
		return rp;
	}



	public Time getTempo() {
		return tempo;
	}



	public void setTempo(Time newTempo) {
		tempo = newTempo;
	}



	public long getFlgVideo() {
		return flgVideo;
	}



	public void setFlgVideo(long flgVideo) {
		this.flgVideo = flgVideo;
	}



	/**
	 * Returns every photo of the point, or the shared empty result on SQL error.
	 */
	public Vectumerator findByPuntofoto(long l_id_puntofoto){

		String s_Sql_Find  = "select A.* from FOTO AS A";
		String s_Sql_Order = " ";

		WcString wc = new WcString();
		
		wc.addWc("A.id_puntofoto="+l_id_puntofoto);
		
		try {
			PreparedStatement stmt =  getConn().prepareStatement(s_Sql_Find+wc.toString()+s_Sql_Order);

			return findRows(stmt);
		}
		catch (SQLException e){
			return AB_EMPTY_VECTUMERATOR;
		}
	}



	/**
	 * With inviata true it looks for photos not yet sent, and with false for photos already sent.
	 * It returns true only when no such row exists. So true means all photos sent, or none sent,
	 * respectively. A query failure returns false.
	 */
	public boolean isPuntoFotoInviata(long l_id_puntofoto,boolean inviata){

		StringBuffer s_Sql_Find  = new StringBuffer("select A.* from FOTO AS A") ;

		WcString wc = new WcString();

		wc.addWc("A.id_puntoFoto="+l_id_puntofoto);
		if (inviata) {
			wc.addWc("(A.flgFotoInviata is null or A.flgFotoInviata=0)");
		}
		else {
			wc.addWc("A.flgFotoInviata =1");
		}

		try{
			PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find+wc.toString());

			Vectumerator<FotoVision> vec = findRows(stmt,1,1);

			if (vec.getTotNumberOfRecords()<=0){
				return true;
			}
			else {
				return false;
			}
		}
		catch (SQLException e){
			handleDebug(e);
		}
		return false;
	}



	/**
	 * The selfie is passed as the first photo and this photo as the second, matching how
	 * elaboraFaceRecog stores face1 as the selfie face. Missing ids give the empty result.
	 */
	public Vectumerator<FaceRecog> findFaceRecogBySelfie(FotoI selfie){
		if (getId_foto()>0 && selfie != null && selfie.getId_foto()>0) {
			
			FaceRecog fr = new FaceRecog(getApFull());
			
			return fr.findByFoto1Foto2(selfie.getId_foto(), getId_foto());
			
		}
		else{
			return AB_EMPTY_VECTUMERATOR;
		}

	}
	
	
	/**
	 * The md5-based file name wins when present, otherwise the plain file name is used.
	 */
	public String getFileNameReale(){
		if (getFileNameMd5().isEmpty()) {
			return getFileName();
		}
		else {
			return getFileNameMd5();
		}
		
	}

	
	
	/**
	 * A criteria object carrying a selfie is routed to the similarity search. Otherwise photos are
	 * ordered by fileName, and the total count comes from a separate count query using the same
	 * conditions.
	 */
	public Vectumerator<FotoVision> findByCR(FotoCR CR,int pageNumber,int pageRows){

		if ( CR.getFotoSelfie() != null ) {
			return findByCRFotoSelfie( CR,  pageNumber,  pageRows);
		}

		boolean flgOttimizzo = true;
		// flgOttimizzo is false only when both values are 0, the same case as the first test
		// below. So the limit clause is added whenever either value is non-zero.
		if (pageNumber==0 && pageRows == 0){
			flgOttimizzo = false;
		}

		StringBuffer s_Sql_Find  = new StringBuffer("select A.* from FOTO AS A");
		StringBuffer s_Sql_Order = new StringBuffer(" order by A.fileName ") ;

		WcString wc = new WcString();

		findByCRCreateWC( CR, s_Sql_Find, wc);

		try{

			PreparedStatement stmt;
			if (pageNumber==0 && pageRows == 0 || ! flgOttimizzo){
				stmt = getConn().prepareStatement(s_Sql_Find+wc.toString()+s_Sql_Order);
			}
			else{
				if (pageNumber==0){
					pageNumber=1;
				}
				// Page 0 counts as page 1. Page 3 with 20 rows gives start 40 and stop 60, so the
				// query ends with " limit 40,60".
				int start = (pageNumber-1) * pageRows;
				int stop = start + pageRows;
				stmt = getConn().prepareStatement(s_Sql_Find+wc.toString()+s_Sql_Order+" limit "+start+","+stop);
			}
			setCRLikeParms(stmt, CR, 1);
			// The SQL already applies the limit, so findRows reads its first page of pageRows
			// rows.
			Vectumerator<FotoVision> vec = findRows(stmt,1,pageRows);

			vec.setPageNumber(pageNumber);
			vec.setTotNumberOfRecords(findByCRTotRecord(CR));

			return vec;
		}
		catch (SQLException e){
			handleDebug(e);
		}

		return AB_EMPTY_VECTUMERATOR;

	}
	
	
	
	/**
	 * Adds the shared filters to wc for findByCR and findByCRTotRecord, so both count and list the
	 * same rows. The fileName like condition is added before the pettorali like condition, the
	 * order setCRLikeParms binds them. Adding another placeholder means updating both methods
	 * together.
	 */
	protected void findByCRCreateWC(FotoCR CR, StringBuffer s_Sql_Find
			,WcString wc) {
		
		if (CR.getId_evento() != 0) {
			wc.addWc("A.id_evento="+CR.getId_evento());
		}
		if (CR.getId_fotoS() != 0) {
			wc.addWc("A.id_foto="+CR.getId_fotoS());
		}
		
		if (CR.getFlgConPettorali() == 1) {
			wc.addWc("A.pettorali is not null");
		}
		
		if (CR.getId_puntoFoto() != 0) {
			wc.addWc("A.id_puntoFoto="+CR.getId_puntoFoto());
		}
		if (! CR.getFileName().isEmpty()){
			wc.addWc("A.fileName like ?");
		}
		
		
		if (CR.getFlgIndicizzate() == 0){
			wc.addWc("(A.pettorali is null or length(A.pettorali)=0)");
		}
		else if ( CR.getFlgIndicizzate() == 1) {
			wc.addWc("(A.pettorali is not null and length(A.pettorali)>0)");
		}

		if (CR.getFlgVideo() == 0) {
			wc.addWc("(A.flgVideo is null or A.flgVideo=0)");
		}
		else if ( CR.getFlgVideo()==1) {
			wc.addWc("A.flgVideo=1");
		}
		
		
		if (! CR.getPettorale().isEmpty()) {
			wc.addWc("A.pettorali like ?");
		}
		
		 
	}

	/**
	 * Binds the optional like values starting at idx and returns the next free index. A pettorale
	 * "12" becomes "%,12,%", which matches a stored ",5,12,," list but not ",112,".
	 */
	private int setCRLikeParms(PreparedStatement stmt, FotoCR CR, int idx) throws SQLException {
		if (! CR.getFileName().isEmpty()){
			stmt.setString(idx++, "%"+CR.getFileName()+"%");
		}
		if (! CR.getPettorale().isEmpty()) {
			stmt.setString(idx++, "%,"+CR.getPettorale()+",%");
		}
		return idx;
	}
		
		
	/**
	 * Finds photos whose faces were compared with the criteria selfie's faces at or above a cosine
	 * similarity threshold. The S join limits results to comparisons whose first face belongs to
	 * the selfie photo. A photo can appear once for each matching face. With paging switched off,
	 * or 999 rows, the order is random instead of by similarity.
	 */
	public Vectumerator<FotoVision> findByCRFotoSelfie(FotoCR CR,int pageNumber,int pageRows){

		// findByCR and this method call each other only on opposite selfie tests, so the
		// delegation cannot loop.
		if ( CR.getFotoSelfie() == null ) {
			return findByCR( CR,pageNumber,pageRows);
		}

		String s_Sql_Find1  = "select C.cosineSim , A.* from FOTO AS A"
		+" inner join FOTO_FACE AS B ON A.id_foto=B.id_foto"
		+" inner join FACE_RECOG AS C ON C.id_fotoFace2 = B.id_fotoFace"
		+" inner join FOTO_FACE AS S ON S.id_fotoFace=C.id_fotoFace1";

		String s_Sql_Find2  = "select C.cosineSim ,A.* from FOTO AS A"
				+" inner join FOTO_FACE AS B ON A.id_foto=B.id_foto"
				+" inner join FACE_RECOG AS C ON C.id_fotoFace2 = B.id_fotoFace";

		String s_Sql_Order = " order by C.cosineSim DESC "; 
		if (pageNumber==0 && pageRows == 0 || pageRows==999){
			s_Sql_Order = " order by rand() ";
		}

		WcString wc = new WcString();

		if (CR.getId_evento() != 0) {
			wc.addWc("A.id_evento="+CR.getId_evento());
		}
		if (CR.getId_puntoFoto() != 0) {
			wc.addWc("A.id_puntoFoto="+CR.getId_puntoFoto());
		}
		if (! CR.getFileName().isEmpty()){
			wc.addWc("A.fileName like ?");
		}
		String l_pettorale="";
		if ( ! CR.getPettorale().isEmpty()) {
			l_pettorale=CR.getPettorale();
		}
		if (! l_pettorale.isEmpty()) {
			wc.addWc("A.pettorali like ?");
		}
		
		if (CR.getFlgVideo() == 0) {
			wc.addWc("(A.flgVideo is null or A.flgVideo=0)");
		}
		else if ( CR.getFlgVideo()==1) {
			wc.addWc("A.flgVideo=1");
		}
		
		wc.addWc("S.id_foto="+CR.getFotoSelfie().getId_foto());
		
		// minimum cosine similarity, given as a percentage
		double csim = (double)CR.getPercIdx1()/(double)100;  
		// PercIdx1 80 gives 0.8, written into the SQL as "C.cosineSim>=0.8".
		wc.addWc("C.cosineSim>="+csim);
		
		System.out.println(s_Sql_Find1+wc.toString()+s_Sql_Order);
		try{
			PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find1+wc.toString()+s_Sql_Order);
			setCRLikeParms(stmt, CR, 1);
		
			Vectumerator<FotoVision> vec = findRows(stmt,pageNumber,pageRows);
			
			return vec;
		}
		catch (SQLException e){
			handleDebug(e);
		}
		return AB_EMPTY_VECTUMERATOR;
	}




	/**
	 * Counts rows with the same conditions as findByCR. Any exception yields 0.
	 */
	protected int findByCRTotRecord(FotoCR CR){
		StringBuffer s_Sql_Find  = new StringBuffer("select count(A.id_foto) as tot from FOTO AS A");
		
		WcString wc = new WcString();

		findByCRCreateWC(CR, s_Sql_Find, wc);

		try{
			PreparedStatement stmt =getConn().prepareStatement(s_Sql_Find+wc.toString());
			setCRLikeParms(stmt, CR, 1);
			return (int)getTots(stmt);
		}
		catch(Exception e){
			handleDebug(e);
		}
		return 0;
	}





	/**
	 * Searches by bib number and the other filters without the selfie join. Without a point filter
	 * it joins PUNTO_FOTO, so only photos whose point row exists are returned. With paging
	 * switched off, or 999 rows, the order is random.
	 */
	public Vectumerator<FotoVision> findByPettoraliCR(FotoCR CR,int pageNumber,int pageRows){

		String s_Sql_Find  = "select A.* from FOTO AS A";
		
		String s_Sql_Order = " order by A.fileName ";
		if (pageNumber==0 && pageRows == 0 || pageRows==999){
			s_Sql_Order = " order by rand() ";
		}

		WcString wc = new WcString();

		if (CR.getId_puntoFoto() == 0) {
			s_Sql_Find+=", PUNTO_FOTO AS B";
			wc.addWc("A.id_puntoFoto=B.id_puntoFoto");
		}
		
		if (CR.getId_evento() != 0) {
			wc.addWc("A.id_evento="+CR.getId_evento());
		}
		if (CR.getId_puntoFoto() != 0) {
			wc.addWc("A.id_puntoFoto="+CR.getId_puntoFoto());
		}
		if (! CR.getFileName().isEmpty()){
			wc.addWc("A.fileName like ?");
		}
		String l_pettorale="";
		if ( ! CR.getPettorale().isEmpty()) {
			l_pettorale=CR.getPettorale();
		}
		if (! l_pettorale.isEmpty()) {
			wc.addWc("A.pettorali like ?");
		}
		
		if (CR.getFlgVideo() == 0) {
			wc.addWc("(A.flgVideo is null or A.flgVideo=0)");
		}
		else if ( CR.getFlgVideo()==1) {
			wc.addWc("A.flgVideo=1");
		}

			try{
			PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find+wc.toString()+s_Sql_Order);
			setCRLikeParms(stmt, CR, 1);
			return findRows(stmt,pageNumber,pageRows);
		}
		catch (SQLException e){
			handleDebug(e);
		}
		return AB_EMPTY_VECTUMERATOR;
	}

	public String getFotoFaceRowid() {
		return fotoFaceRowid==null?"":fotoFaceRowid.trim();
	}


	public void setFotoFaceRowid(String fotoFaceRowid) {
		this.fotoFaceRowid = fotoFaceRowid;
	}


	/**
	 * Recalculates faces for every selfie. Each is rebuilt as a fresh FotoVision holding only the
	 * id and ApplParmFull, which is all _ricalcolaFotoFaces needs. The message starts with the
	 * total and gathers every selfie's errors. The status is the last selfie's.
	 */
	public ResParm _ricalcolaFotoFacesSelfie() {
		ResParm rp = new ResParm();

		Vectumerator<FotoVision> vec = findSelfies(0);
		StringBuilder sb = new StringBuilder("N. Tot Selfie:"+vec.getTotNumberOfRecords()+"<br>");
		while (vec.hasMoreElements()) {
			FotoVision row = vec.nextElement();
			FotoVision foto = new FotoVision(getApFull());
			foto.setId_foto(row.getId_foto());
			
			rp = foto._ricalcolaFotoFaces();
			
			if (!rp.getMsg().isEmpty()){
				sb.append(rp.getMsg());
			}

	    }
		
		rp.setMsg(sb.toString());
		return rp;
	}


	public Vectumerator<FotoVision> findSelfies(long ggGreaterThan) {

		String s_Sql_Find  = "select A.* from FOTO AS A";
		String s_Sql_Order = "" ;
		WcString wc = new WcString();
		wc.addWc("A.flgFotoSearch=1");
			
		try{

			PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find+wc.toString()+s_Sql_Order);
			
		
			return findRows(stmt);
		}
		catch(SQLException e){
			handleDebug(e);
		}

		return AB_EMPTY_VECTUMERATOR;
	}



	/**
	 * Rebuilds pettorali from the bib numbers of this photo's faces as ",n1,n2,", the same format
	 * as syncAggiornaPettorale_2, and saves the whole record. With no such faces the value becomes
	 * ",". Without an id it returns a new ResParm and saves nothing.
	 */
	public ResParm updatePettoraliByLabel(){ 
		ResParm rp = new ResParm();

		if (getId_foto()>0){
			FotoFace ff = new FotoFace(getApFull());
			Vectumerator<FotoFace> vec = ff.findByFotoConPettorale(getId_foto());

			StringBuilder sb = new StringBuilder(",");

			while (vec.hasMoreElements()){
				FotoFace row = vec.nextElement();

				sb.append(row.getPettorale());
				sb.append(",");
			}
			setPettorali(sb.toString());
			rp = save();

		}

		return rp;
	}



	@Override
	protected void fillFields(ResultSet rst) {
		super.fillFields(rst);
	}

	@Override
	public ResParm save(){

		ResParm rp = super.save();

		return rp;
	}




	@Override
	protected void initFields(){
		super.initFields();
	}


	/**
	 * Same flow as loadFacesByGoogleVisionJson for the face-recognition service. Here each
	 * responses entry wraps its data in a "response" object, and only fdBoundingPoly is kept in a
	 * face's JSON data.
	 */
	public final static ResParm loadFacesByFaceRecognitionJson(FotoI  foto ,JSONObject jo ){
		ResParm rp = new ResParm();


		if (foto.getId_foto()==0 || foto.getApFull() ==null  )
		{
			rp.setStatus(false);
			rp.setMsg("Errore! Foto non valida..");
		}

		StringBuilder msg = new StringBuilder();

		FotoFace ff = new FotoFace(foto.getApFull());
		ff.deleteFotoFaceByFoto(foto.getId_foto(),true);


		JSONArray		jaResponses 		= jo.getJSONArray("responses");
		boolean visiTrovati=false;

		for ( int i = 0 ; i < jaResponses.length(); i++ ){
			JSONObject joResponse = jaResponses.getJSONObject(i).getJSONObject("response"); 
			System.out.println(joResponse.toString(4));
			
			// bib numbers keyed by their horizontal center
			HashMap<Integer,Integer> hmNumbers = new HashMap<Integer,Integer>();
			JSONArray		jaNumbers 		= new JSONArray();
			if (joResponse.has("numbers")) {
				jaNumbers = joResponse.getJSONArray("numbers");
			}
			
			for ( int j = 0 ; j < jaNumbers.length(); j++ ){
				JSONObject joNumber = jaNumbers.getJSONObject(j);
				hmNumbers.put(joNumber.getInt("xCenter"), joNumber.getInt("value"));
			}
			
			
			if (!joResponse.has("faceAnnotations")) {
				continue;
			}
			visiTrovati=true;
			JSONArray		jaFaceAnnotations 		= joResponse.getJSONArray("faceAnnotations");

			for ( int j = 0 ; j < jaFaceAnnotations.length(); j++ ){
				JSONObject joFaceAnnotation = jaFaceAnnotations.getJSONObject(j);

				ff = new FotoFace(foto.getApFull());
				ff.setId_foto(foto.getId_foto());

				JSONObject joFace = new JSONObject();
				JSONObject joFdBoundingPoly = joFaceAnnotation.getJSONObject("fdBoundingPoly");
				joFace.put("fdBoundingPoly", joFdBoundingPoly);

				
				ff.setJsonData( joFace.toString() );

				for (Map.Entry<Integer, Integer> entry : hmNumbers.entrySet()) {
	                System.out.println("Key : " + entry.getKey() + " Value : " + entry.getValue());
	            }
				
				rp = ff.save();
				if (!rp.getStatus()) {
					msg.append("Errore: impossibile caricare fotoface da json per foto id "+foto.getId_foto()+": "+rp.getMsg()+"\n");
				}
			}


		}

		// no face found: save an empty face so the photo counts as processed
		if (!visiTrovati) {
			ff = new FotoFace(foto.getApFull());
			ff.setId_foto(foto.getId_foto());
			rp = ff.save();

		}

		if (rp.getStatus()) {
			if (foto.getMd5().isEmpty()) {
				foto.setMd5( DBAdapter.getFileMd5( foto.getFileNameFaceRecognition() ) );
				rp.append( foto.save());
			}
		}
		if (msg.length() > 0) {
			rp.setStatus(false);
			rp.setMsg(msg.toString());
		}

		return rp;
	}

	
	
		/**
		 * Calls Google Vision only for a photo with no stored faces, using the
		 * GOOGLE_API_KEY_VISION parameter, and lets loadFacesByGoogleVisionJson store the result.
		 * A photo that already has faces is only recalculated and gets a true status with a fixed
		 * message.
		 */
		public final static ResParm loadFacesByGoogleVision(FotoI  foto ){
		ResParm rp = new ResParm();
		
		if (foto.getId_foto()==0 || foto.getApFull() ==null  )
		{
			rp.setStatus(false);
			rp.setMsg("Errore! Foto non valida");
		}
		if (!foto.hasFotoFaces()) {
			System.out.println("loadFacesByGoogleVision: "+ foto.getId_foto()+" "+foto.getFileNameFaceRecognition());
			
			
			String GVA_KEY=foto.getParm("GOOGLE_API_KEY_VISION").getTesto();
			GoogleVisionApi gva = new GoogleVisionApi(GVA_KEY);
			
			GoogleVisionResult resF = gva.annotateFaces(foto.getFileNameFaceRecognition());
			
			if (resF.isOk()) {
				return loadFacesByGoogleVisionJson( foto, (JSONObject) resF.getResult());
			}
			else{
				rp.setStatus(false);
				rp.setMsg(resF.getMsg());
			}
			

		}
		else{
			System.out.println("loadFacesByGoogleVision solo ricalcolo: "+ foto.getId_foto()+" "+foto.getFileNameFaceRecognition());
			foto._ricalcolaFotoFaces();
			rp.setStatus(true);
			rp.setMsg("Ricalcolo effettuato ");
		}
		return rp;
	}



	@Override
	public long getNumOfFaces() {
		return 0;
	}



	@Override
	public long getHeight() {
		return 0;
	}



	@Override
	public long getWidth() {
		return 0;
	}

	@Override
	public long getMargineFotoBottom() {
		return 0;
	}

	@Override
	public long getMargineFotoTop() {
		return 0;
	}

	@Override
	public long getMargineFotoSx() {
		return 0;
	}

	@Override
	public long getMargineFotoDx() {
		return 0;
	}

	@Override
	public long getDimMinFotoFaceReal() {
		return 0;
	}

	@Override
	public FaceDetectionMethod getFaceDetectionMethodReal() {
		return null;
	}

	/**
	 * Read by loadFacesByFaceRecognition as the detection confidence threshold.
	 */
	@Override
	public double getDetectFaceConfidentThresold() {
		
		return 0.90;
	}

	@Override
	public void setId_faceDetectionMethod(long l_id_faceDetectionMethod) {
		
	}

	@Override
	public long getId_faceDetectionMethod() {
		
		return 0;
	}

	/**
	 * Delegates to the face recognizer of this photo's Evento, so it needs a loadable Evento.
	 */
	@Override
	public long getFaceSize() {
		
		return getEvento().getFaceRecognizer().getFaceSize();
	}

}
