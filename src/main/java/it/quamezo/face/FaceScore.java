/*
 * Stores and queries rows of FACE_SCORE, each linking a target, either a face in id_fotoFace or a
 * selfie in id_selfie, to a matched photo in id_foto or a query face in id_fotoFace2, with a
 * similarity score. The finders start from FACE_SCORE aliased as A and gather conditions in a
 * WcString that is appended to the select. They then either load the first match into this
 * instance with findFirstRecord or return a Vectumerator built by findRows. On SQLException the
 * finders call removeCPConnection and handleDebug, then return AB_EMPTY_VECTUMERATOR, a fallback
 * value, or nothing. The two elaboraScoringResult methods turn a scoring response into FaceScore
 * beans, using the finders to locate an existing row before they set fields and call save. Foto,
 * FotoFace and Selfie companions are loaded lazily from the id fields, and each id setter clears
 * its cached companion.
 */
package it.quamezo.face;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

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
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceScore extends _FaceAdapter  implements Serializable {

    private static final long serialVersionUID = 1725875012792L;

	/**
	 * Primary key of the row. Callers check it after findFirstRecord: a value of 0 or less means
	 * no row was loaded into this instance.
	 */
	private    	long                     id_faceScore; 
	/**
	 * Matched photo. Face-to-face links set it to 0 explicitly, and several queries treat 0 and
	 * null alike for this column.
	 */
	private   	long                     id_foto; 
	/**
	 * Target side of a link. getTargetMd5ByMd5, findFotoFaceTargetByFace and the findTarget*
	 * queries all read the target from this column.
	 */
	private   	long                     id_fotoFace; 
	private   	long                     id_fotoFace2; //l'id foto face alla quale è stata accoppiato il face di query 
	/**
	 * Selfie target. When it is above 0 it wins over every other id in getTargetMd5 and
	 * getDescrizioneTipoInt.
	 */
	private   	long                     id_selfie; 
	/**
	 * Similarity taken from the scoring response and treated as a fraction of 1 by getScorePerc.
	 * The elaboraScoringResult methods keep it only when it reaches the event threshold.
	 */
	private   	float                         score; 
	private		float						  scoreSelfie;      //score rispetto al selfie associato
	
	/**
	 * Cached companions of the id fields. The getters fill them and the id setters reset them to
	 * null.
	 */
	private   	Foto                         foto; 
	private   	FotoFace               fotoFace; 
    private   	FotoFace              fotoFace2; //il foto face al quale è stato accoppiato il face di query 
	private   	Selfie                     selfie; 
    
	/**
	 * Return codes of getDescrizioneTipoInt, which yields 0 when none of the three combinations
	 * holds.
	 */
	public static final int	TIPO_FOTO_FACE_1 =1;
	public static final int	TIPO_FOTO_SELFIE_2 =2;
	public static final int	TIPO_FACE_FACE_3 =3;
	
	// ==============================================

	public FaceScore (ApplParmFull newApplParmFull)
	{
		super(newApplParmFull);
	}


	/**
	 * Takes the md5 of a face that appears as the query side (id_fotoFace2) of a link and returns
	 * the md5 of that link's target face on the id_fotoFace side. When no link exists, or a
	 * SQLException occurs, the given md5 comes back unchanged, so the caller always receives a
	 * usable md5.
	 */
	public String getTargetMd5ByMd5(String l_md5)
    {
		
		String s_sql="select A.* from FACE_SCORE AS A INNER JOIN FOTO_FACE AS B ON A.id_fotoFace2=B.id_fotoFace";
		WcString		wc = new WcString();
		wc.addWc("B.md5=?");
	
		try {
		    PreparedStatement stmt = getConn().prepareStatement(s_sql + wc.toString());
		    stmt.setString(1, l_md5);
		    // findFirstRecord fills this instance, and the id check below relies on that.
		    // getFotoFace then resolves the target from the loaded id_fotoFace.
		    findFirstRecord(stmt);
		    if(getId_faceScore()<=0)
		    	return  l_md5;
		    else
		    	return getFotoFace().getMd5();
		} catch (SQLException e) {
		    removeCPConnection();
		    handleDebug(e);
		    return l_md5;
		}
	}

	public FaceScore () {}
	
	public void setId_faceScore (long newId_faceScore)
    {
        id_faceScore = newId_faceScore;
    }
	/**
	 * Clearing the cached Foto makes the next getFoto pass null together with the new id to
	 * getSecondaryObject, instead of handing back the object for the old id. setId_fotoFace,
	 * setId_selfie and setId_fotoFace2 follow the same rule.
	 */
	public void setId_foto (long newId_foto)
    {
        id_foto = newId_foto;
	    setFoto(null);
    }
	public void setId_fotoFace (long newId_fotoFace)
    {
        id_fotoFace = newId_fotoFace;
	    setFotoFace(null);
    }
	public void setId_selfie (long newId_selfie)
    {
        id_selfie = newId_selfie;
	    setSelfie(null);
    }
	public void setScore (float newScore)
    {
        score = newScore;
    }

	public long getId_faceScore ()
    {
        return id_faceScore;
    }
	public long getId_foto ()
    {
        return id_foto;
    }
	public long getId_fotoFace ()
    {
        return id_fotoFace;
    }
	public long getId_selfie ()
    {
        return id_selfie;
    }
	public float getScore ()
    {
        return score;
    }
	public String getScorePerc () {
		
		// The score is scaled to a percentage, formatted with two decimals, and any dot is turned
		// into a comma. Example: 0.8734 becomes 87.34, giving "87,34%".
		String result=String.format("%.2f",getScore()*100).replace('.', ',')+"%";
	
		return result;
	}
    public void setFoto (Foto newFoto) {
        foto = newFoto;
    }
    public Foto getFoto () {
        // getSecondaryObject receives the cached object and the id, and its result is stored back
        // into the field for later calls.
        foto = (Foto) getSecondaryObject(foto, Foto.class, getId_foto());
        return foto;
    }
    public void setFotoFace (FotoFace newFotoFace) {
        fotoFace = newFotoFace;
    }
    public FotoFace getFotoFace () {
        fotoFace = (FotoFace) getSecondaryObject(fotoFace, FotoFace.class, getId_fotoFace());
        return fotoFace;
    }
    public void setSelfie (Selfie newSelfie) {
        selfie = newSelfie;
    }
    public Selfie getSelfie () {
        selfie = (Selfie) getSecondaryObject(selfie, Selfie.class, getId_selfie());
        return selfie;
    }
    
	/**
	 * Deletion is always allowed: this check looks at no dependent rows, and deleteCascade removes
	 * nothing.
	 */
	protected ResParm checkDeleteCascade() {
		return   new ResParm(true);
	}
	
	protected void deleteCascade() {
		
	}
	// ==========================================================================
	
    public Vectumerator<FaceScore> findByCR ( FaceScoreCR CR,  int pageNumber, int pageRows)
    {
	
		// Paged search driven by the free text in CR. s_Sql_Order is empty, so the database
		// decides the row order.
		String		s_Sql_Find       = "select A.* from FACE_SCORE AS A";
		String		s_Sql_Order      = "";
	
		WcString		wc = new WcString();
		ArrayList<String>	likeParams = new ArrayList<String>();
	
	
		// CR and its search text must not be null, because trim runs outside the try. Blank text
		// adds no condition, so every FACE_SCORE row is returned page by page.
		if (!(CR.getSearchTxt().trim().isEmpty()))
		{
			// Each space-separated token must match Cognome or Nome, and all tokens must match.
			// Example: "rossi mario" becomes ((A.Cognome like ? or A.Nome like ?) and (A.Cognome
			// like ? or A.Nome like ?)), bound to %rossi%, %rossi%, %mario%, %mario%.
			StringTokenizer	st = new StringTokenizer(CR.getSearchTxt().trim(), " ");
			StringBuffer	txt = new StringBuffer("(");
	
			while (st.hasMoreTokens())
			{
			    String  token = st.nextToken();
			    txt.append("(A.Cognome like ? or A.Nome like ?)");
			    likeParams.add("%" + token + "%");
			    if (st.hasMoreTokens())
				txt.append(" and ");
			}
	
			txt.append(")");
			wc.addWc(txt.toString());
		}
	
		try
	        {
		    PreparedStatement	stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
		    // each token is bound twice: once for Cognome and once for Nome
		    int idx = 1;
		    for (String likeParam : likeParams) {
		    	stmt.setString(idx++, likeParam);
		    	stmt.setString(idx++, likeParam);
		    }
		    // pageNumber and pageRows go straight to findRows, which applies the paging.
		    return findRows(stmt, pageNumber, pageRows);
	
		} catch (SQLException e) {
		    removeCPConnection();
	
		    handleDebug(e);
	
		    return AB_EMPTY_VECTUMERATOR;
		}
    }
    public Vectumerator<FaceScore> findByFoto ( long l_id_foto)
    {
	
		// Collects every link that touches a photo, through three selects joined by UNION.
		String s_Sql_Find       = "select A.* from FACE_SCORE AS A";
		
		String s_Sql_Find2       = "select A.* from FACE_SCORE AS A inner join FOTO_FACE as B on A.id_fotoFace=B.id_fotoFace";
		String s_Sql_Find3       = "select A.* from FACE_SCORE AS A inner join FOTO_FACE as B on A.id_fotoFace2=B.id_fotoFace";
	
	
		WcString		wc = new WcString();
		// First branch: rows that name the photo directly in id_foto.
		wc.addWc("A.id_foto="+l_id_foto);
		 
		 
		WcString		wc2 = new WcString();
		// The second and third WcStrings hold the same conditions, but their joins differ. The
		// second matches rows without a photo whose target face lies on the photo; the third
		// matches rows whose query face lies on it.
		wc2.addWc("A.id_foto is null ");
		wc2.addWc("B.id_foto="+l_id_foto);
				
		WcString		wc3 = new WcString();
		wc3.addWc("A.id_foto is null ");
		wc3.addWc("B.id_foto="+l_id_foto);
	
		try
	        {
		    // UNION drops duplicate rows, so a link reached through more than one branch appears
		    // once. No paging is applied.
		    PreparedStatement	stmt = getConn().prepareStatement(s_Sql_Find + wc.toString()+" union "+s_Sql_Find2+wc2.toString()+" union "+s_Sql_Find3+wc3.toString());
		    return findRows(stmt);
	
		} catch (SQLException e) {
		    removeCPConnection();
	
		    handleDebug(e);
	
		    return AB_EMPTY_VECTUMERATOR;
		}
    }
    
    /**
     * Returns every FACE_SCORE row whose id_selfie matches, without paging.
     */
    public Vectumerator<FaceScore> findBySelfieEvento ( long l_id_selfie, long l_id_evento )
    {
	
		String s_Sql_Find       = "select A.* from FACE_SCORE AS A";
	
		WcString		wc = new WcString();
		wc.addWc("A.id_selfie="+l_id_selfie);
		
		try
	        {
		    PreparedStatement	stmt = getConn().prepareStatement(s_Sql_Find + wc.toString());
		    return findRows(stmt);
	
		} catch (SQLException e) {
		    removeCPConnection();
	
		    handleDebug(e);
	
		    return AB_EMPTY_VECTUMERATOR;
		}
    }
    
    /**
     * Loads the first row linking this selfie to this photo into the instance. The
     * elaboraScoringResult methods call it on a fresh bean, so the key of an existing link is in
     * place before they overwrite the fields and save.
     */
    public void findBySelfieFoto( long l_id_selfie, long l_id_foto )
    {
	
		String s_Sql_Find       = "select A.* from FACE_SCORE AS A";
		String s_Sql_Order      = "";
	
		WcString		wc = new WcString();
		wc.addWc("A.id_foto="+l_id_foto);
		wc.addWc("A.id_selfie="+l_id_selfie);
	      
	
		try
	        {
		    PreparedStatement	stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
		    findFirstRecord(stmt);
	
		} catch (SQLException e) {
		    removeCPConnection();
	
		    handleDebug(e);
	
		}
    }
    /**
     * The face is matched on the query side, id_fotoFace2, not on id_fotoFace.
     */
    public void findBySelfieFace( long l_id_selfie, long l_id_fotoFace )
    {
	
		String s_Sql_Find       = "select A.* from FACE_SCORE AS A";
		String s_Sql_Order      = "";
	
		WcString		wc = new WcString();
		wc.addWc("A.id_fotoFace2="+l_id_fotoFace);
		wc.addWc("A.id_selfie="+l_id_selfie);
	
		try
	        {
		    PreparedStatement	stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
		    findFirstRecord(stmt);
	
		} catch (SQLException e) {
		    removeCPConnection();
	
		    handleDebug(e);
	
		}
    }
    /**
     * Loads the first row whose target face and photo both match. The scoring methods use it when
     * a face target hits a whole photo.
     */
    public void findByFaceFoto( long l_id_fotoFace , long l_id_foto)
    {
	
		String s_Sql_Find       = "select A.* from FACE_SCORE AS A";
		String s_Sql_Order      = "";
	
		WcString		wc = new WcString();
		wc.addWc("A.id_foto="+l_id_foto);
		wc.addWc("A.id_fotoFace="+l_id_fotoFace);
	
	
		try
	        {
		    PreparedStatement	stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
		    findFirstRecord(stmt);
	
		} catch (SQLException e) {
		    removeCPConnection();
	
		    handleDebug(e);
	
		}
    }

    
    /**
     * Argument order matters: the first id is matched on the target side and the second on the
     * query side. Swapping them looks for the reverse link.
     */
    public void findByFaceFace( long l_id_fotoFace , long l_id_fotoFace2)
    {
	
		String s_Sql_Find       = "select A.* from FACE_SCORE AS A";
		String s_Sql_Order      = "";
	
		WcString		wc = new WcString();
		wc.addWc("A.id_fotoFace="+l_id_fotoFace);
		wc.addWc("A.id_fotoFace2="+l_id_fotoFace2);
	
	
		try
	        {
		    PreparedStatement	stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
		    findFirstRecord(stmt);
	
		} catch (SQLException e) {
		    removeCPConnection();
	
		    handleDebug(e);
	
		}
    }

    /**
     * ATTENZIONE REALIZZA LA QUERY ANCHE SUI FOTOFACE NON SULLA FOTO E SULL'EVENTO
     */
	public FotoFace findFotoFaceTargetByFace(long l_id_fotoFace) {

		// Resolves which face a face has been merged into. It looks for a pure face-to-face link,
		// with no selfie and no photo, where the given face is the query side. If one is found it
		// returns that link's target face; otherwise it returns the given face itself, loaded by
		// primary key.
		String    s_Sql_Find       = "select A.* from FACE_SCORE AS A";
		String    s_Sql_Order      = "";
	
		WcString  wc = new WcString();
		// A separate bean receives the row, so this instance's fields stay untouched.
		FaceScore bean=new FaceScore(getApFull());
		
		wc.addWc("A.id_fotoFace2="+l_id_fotoFace);
		wc.addWc("(A.id_selfie=0 or A.id_selfie is null)");
		wc.addWc("(A.id_foto=0 or A.id_foto is null)");
		DBAdapter.printDebug(true, s_Sql_Find + wc.toString());
		
		try {
			PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
		    bean.findFirstRecord(stmt);
		    if(bean.getId_faceScore()>0) {
		        DBAdapter.printDebug(true,"RESTITUISCO IL FOTO FACE CHE HO TROVATO SULLO SCORE DI TARGET"+bean.getId_fotoFace());
		    	return bean.getFotoFace();
		    } else {
		    	DBAdapter.printDebug(true,"RESTITUISCO IL FOTO FACE STESSO "+l_id_fotoFace);
		    	FotoFace ff=new FotoFace(getApFull());
		    	ff.findByPrimaryKey(l_id_fotoFace);
		    	return ff;
		    }
		} catch (SQLException e) {
		    removeCPConnection();
		
		    handleDebug(e);
		
		}
		// Reached only after a SQLException. The caller gets an empty FotoFace rather than null.
		return new FotoFace(getApFull());
	}

	
	/**
	 * Paged list of every link in which the face appears on either side, as target or as query.
	 */
	public Vectumerator<FaceScore> findLegamiByFace(long l_id_fotoFace, int pageNumber, int pageRow) {

		String    s_Sql_Find       = "select A.* from FACE_SCORE AS A";
		
		WcString  wc = new WcString();
		wc.addWc("(A.id_fotoFace="+l_id_fotoFace+" or A.id_fotoFace2="+l_id_fotoFace+")");
	
	
		try {
		    PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc.toString());
		    return findRows(stmt,pageNumber,pageRow);
		
		} catch (SQLException e) {
		    removeCPConnection();
		
		    handleDebug(e);
		
		    return AB_EMPTY_VECTUMERATOR;
		}
	}
	public boolean hasLegamiQueryByFace(long l_id_fotoFace) {

		String    s_Sql_Find       = "select A.* from FACE_SCORE AS A";
		
		WcString  wc = new WcString();
		wc.addWc("A.id_fotoFace2="+l_id_fotoFace);

		try {
		    PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc.toString());
		    // A one-row page is enough here, because the answer comes from getTotNumberOfRecords,
		    // the total count, not from the page contents. Only the query side, id_fotoFace2, is
		    // checked.
		    Vectumerator<FaceScore> vec= findRows(stmt,1,1);
		    return (vec.getTotNumberOfRecords()>=1);
		} catch (SQLException e) {
		    removeCPConnection();
		
		    handleDebug(e);
		}
		return false;
	}
	
	/**
	 * Checks both sides of a link through findLegamiByFace and answers from whether the one-row
	 * page has an element. It returns false when that call yields the empty result after an error.
	 */
	public boolean hasFaceLegami(long l_id_fotoFace) {
		
		Vectumerator<FaceScore> vecQuery =findLegamiByFace(l_id_fotoFace, 1, 1);

		return vecQuery.hasMoreElements();
	}
	
	public boolean isIdFotoOfFace(long l_id_foto) {
		// Compares against the photo of the target face, which getFotoFace loads on demand.
		// isIdFotoOfFace2 does the same for the query face.
		return l_id_foto==getFotoFace().getId_foto();
	}
	
	public boolean isIdFotoOfFace2(long l_id_foto) {
		return l_id_foto==getFotoFace2().getId_foto();
	}
	
	/**
	 * Reads an org.json scoring result shaped as success, msg, target {md5, type} and responses
	 * [{md5, score, type}]. The target is resolved by md5 as a Selfie when its type is "selfie"
	 * and as a FotoFace otherwise. Each response is resolved as a Foto when its type is "photo"
	 * and as a FotoFace otherwise. Matches at or above the threshold become FaceScore beans, are
	 * optionally saved, and are returned in a HashSet as the return object of the ResParm.
	 */
	@Deprecated
	public ResParm elaboraScoringResult(JSONObject jo,Evento evento, boolean saveFaceScore)  {
		
		ResParm 			rp=new ResParm(true);
		boolean				debug=true;
	    float 				scoreFoto =-1;
		FaceScore			fs           =null;
	    HashSet<FaceScore>  hsFs=new HashSet<FaceScore>();
	    String 				md5Foto;
	    String 				typeQuery;
	    // A selfie target uses the selfie-search threshold and any other target uses the plain
	    // one. scoreThresoldCurrent is chosen again for each response.
	    double 				scoreThresold=evento.getScoreThresold();
	    double 				scoreThresoldSelfieSearch=evento.getScoreThresoldSelfieSearch();
	    double 				scoreThresoldCurrent=scoreThresold;
		Foto                 foto;
	    FotoFace          fotoFace;		
	    Selfie              selfie;
	    String 				md5Target;
	    String 				typeTarget;
	    
	    JSONArray             jsonResponseA;
	    
    	DBAdapter.printDebug(debug,"elaboraScoringResultOLD1:\n"+jo.toString(4));
	    
	    StringBuilder errMsg=new StringBuilder();
		try {
	    	if (!jo.getBoolean("success"))  
	    	{
				rp.setStatus(false);
				rp.setMsg(jo.getString("msg"));
	    	} else {
	    		selfie  	= new Selfie(getApFull());
				fotoFace    = new FotoFace(getApFull());
				foto      	= new Foto(getApFull());
				md5Target        =jo.getJSONObject("target").getString("md5");
				typeTarget       =jo.getJSONObject("target").getString("type");
				
				md5Foto			= "";
				
				
				typeQuery = "";		
				long l_id_fotoFace=0;
				long l_id_selfie=0;
				// Only one of l_id_selfie and l_id_fotoFace can be set here; the other stays 0,
				// and that 0 is later written into the saved rows.
				if(typeTarget.equals("selfie")) {
					selfie.findByMd5(md5Target);
					l_id_selfie=selfie.getId_selfie();
			    	DBAdapter.printDebug(debug,"elaboraScoringResultOLD2: selfie:"+l_id_selfie);

				} else {
					fotoFace.findByMd5(md5Target);
					l_id_fotoFace=fotoFace.getId_fotoFace();
			    	DBAdapter.printDebug(debug,"elaboraScoringResultOLD3: fotoFace:"+l_id_fotoFace);
				}
				// Neither lookup found a row, so the status becomes false and the responses are
				// never read.
				if(l_id_fotoFace==0 && l_id_selfie==0) {
    		    	rp.setStatus(false);
    		    	rp.setMsg("Errore! target "+typeTarget+"  con md5   "+md5Target+" NON trovato!");  
    		    	DBAdapter.printDebug(debug,"elaboraScoringResultOLD4: target con md5   "+md5Target+" NON trovato!");
				} else {			
					jsonResponseA=jo.getJSONArray("responses");
			    	DBAdapter.printDebug(debug,"elaboraScoringResultOLD5: inizio ciclo:\n"+jsonResponseA.toString());
					// The foto and fotoFace beans created above are reused for every response,
					// with findByMd5 called on them for each md5.
					for (int i=0; i<jsonResponseA.length();i++) {
						 
						 md5Foto   =jsonResponseA.getJSONObject(i).getString("md5");
						 scoreFoto =jsonResponseA.getJSONObject(i).getFloat("score");
						 typeQuery =jsonResponseA.getJSONObject(i).getString("type");
				    	DBAdapter.printDebug(debug,"elaboraScoringResultOLD6: md5Foto"+md5Foto+ " scoreFoto:"+scoreFoto);
			    	 
						 if(typeQuery.equals("photo")) {
						 
							 foto.findByMd5(md5Foto);
							 if (foto.getId_foto()==0) {
								 errMsg.append("Foto md5 "+md5Foto+" NON TROVATA!");
								 errMsg.append("\n");
						    	 DBAdapter.printDebug(debug,"elaboraScoringResultOLD7: Foto md5 "+md5Foto+" NON TROVATA!");	     
							} else {
						    	DBAdapter.printDebug(debug,"elaboraScoringResultOLD8: md5Foto"+md5Foto+ " scoreFoto:"+scoreFoto+" TROVATA:"+foto.getFileName());
	    
								fs=new FaceScore(getApFull());
								if(typeTarget.equals("selfie")) {
									scoreThresoldCurrent=scoreThresoldSelfieSearch;
							    	DBAdapter.printDebug(debug,"elaboraScoringResultOLD9: target:selfie query:foto");
									// Loads any existing row for this target and photo into fs
									// before its fields are set, so the save below works on that
									// row's key when one exists.
									fs.findBySelfieFoto(l_id_selfie, foto.getId_foto());
								} else {
									scoreThresoldCurrent=scoreThresold;
						    		DBAdapter.printDebug(debug,"elaboraScoringResultOLD10: target:face query:foto");
									fs.findByFaceFoto(l_id_fotoFace, foto.getId_foto());
								}
						    	DBAdapter.printDebug(debug,"elaboraScoringResultOLD11:J_ATTRIBUTE_TYPE_VALUE_PHOTO  score:"+scoreFoto+" scoreThresoldCurrent "+scoreThresoldCurrent);
	    	
								// The test uses >=, so a score equal to the threshold passes. With
								// a threshold of 0.7, a score of 0.7 is kept and 0.69 is skipped.
								if(scoreFoto>=scoreThresoldCurrent)  // salvo come evidenza solo se con uno score maggiore del limite min fissato
								{
									fs.setId_foto(foto.getId_foto());
									fs.setId_selfie(l_id_selfie);
									fs.setId_fotoFace(l_id_fotoFace);
									fs.setScore(scoreFoto);
									
									if (saveFaceScore) {	
										// rp is replaced by each save result, so the status and
										// message returned are those of the last save attempted. A
										// bean enters the set only if its own save succeeded.
										rp=fs.save();
										
										if(rp.getStatus()) hsFs.add(fs);
										
								    	DBAdapter.printDebug(debug,"elaboraScoringResultOLD12: fs salvata: rp:"+rp.getMsg());
									} else {
										// When saving is off, every candidate that passes the
										// threshold is returned unsaved in the set.
										hsFs.add(fs);
										
								    	DBAdapter.printDebug(debug,"elaboraScoringResultOLD12bis: fs NON salvata: rp:"+rp.getMsg());
									}
								} else {
							    	DBAdapter.printDebug(debug,"elaboraScoringResultOLD13: fs NON salvata: SCORE:"+scoreFoto+" < DI "+scoreThresold+"  rp:"+rp.getMsg());
								}
							}
	    
			    		} else {
			    			fotoFace.findByMd5(md5Foto);
							 if (fotoFace.getId_fotoFace()==0) {
								 errMsg.append("FotoFace md5 "+md5Foto+" NON TROVATA!");
								 errMsg.append("\n");
						    	 DBAdapter.printDebug(debug,"elaboraScoringResultOLD14: FotoFace md5 "+md5Foto+" NON TROVATA!");	     
							} else {
						    	DBAdapter.printDebug(debug,"elaboraScoringResultOLD15: md5Foto"+md5Foto+ " scoreFoto:"+scoreFoto+" TROVATA:"+foto.getFileName());
	    
								fs=new FaceScore(getApFull());
								if(typeTarget.equals("selfie")) {
									scoreThresoldCurrent=scoreThresoldSelfieSearch;
							    	DBAdapter.printDebug(debug,"elaboraScoringResultOLD16: target:selfie query:face ");
									fs.findBySelfieFace(l_id_selfie,  fotoFace.getId_fotoFace());
								} else {
									scoreThresoldCurrent=scoreThresold;
						    		DBAdapter.printDebug(debug,"elaboraScoringResultOLD17: target:face query:face ");
									fs.findByFaceFace(l_id_fotoFace, fotoFace.getId_fotoFace());
								}
						    	DBAdapter.printDebug(debug,"elaboraScoringResultOLD18:J_ATTRIBUTE_TYPE_VALUE_PHOTO  score:"+scoreFoto+" scoreThresoldCurrent "+scoreThresoldCurrent);
	    	
								if(scoreFoto>=scoreThresoldCurrent)  // salvo come evidenza solo se con uno score maggiore del limite min fissato
								{
									// Links to a face carry no photo id. The matched face goes
									// into id_fotoFace2, and the target face or selfie stays on
									// the other columns.
									fs.setId_foto(0);
									fs.setId_selfie(l_id_selfie);
									fs.setId_fotoFace(l_id_fotoFace);
									fs.setId_fotoFace2(fotoFace.getId_fotoFace());
									fs.setScore(scoreFoto);
									rp.setReturnObj(scoreFoto);
									 if (saveFaceScore) {	
										rp=fs.save();
										
										if(rp.getStatus()) hsFs.add(fs);
										
								    	DBAdapter.printDebug(debug,"elaboraScoringResultOLD19: fs salvata: rp:"+rp.getMsg());
									} else {
										hsFs.add(fs);
										
								    	DBAdapter.printDebug(debug,"elaboraScoringResultOLD19bis: fs NON salvata: rp:"+rp.getMsg());
									}
								}
							}
						 }
       
	    			}
				}
	    	}
	    
		} catch (Exception e) {
			// Any exception, for example a missing JSON key, sets status false with the exception.
			// Beans collected up to that point are still returned.
			rp.setStatus(false);
			rp.setMsg(e);
	    	DBAdapter.printDebug(debug,"elaboraScoringResultOLD20: ex:"+rp.getMsg());
		}
		
    	// The set becomes the return object on every path, replacing any score set earlier. It is
    	// empty when the target was not found or the response was unsuccessful.
    	rp.setReturnObj(hsFs);
    	DBAdapter.printDebug(debug,"elaboraScoringResultOLD21: fine:"+rp.getMsg());
		return rp;
	}
	
	
	
	
	
	public long getId_fotoFace2() {
		return id_fotoFace2;
	}

	public void setId_fotoFace2(long id_fotoFace2) {
		this.id_fotoFace2 = id_fotoFace2;
	    setFotoFace2(null);
	}

	public FotoFace getFotoFace2() {
		fotoFace2 = (FotoFace) getSecondaryObject(fotoFace2, FotoFace.class, getId_fotoFace2());
		return fotoFace2;
	}

	public void setFotoFace2(FotoFace fotoFace2) {
		this.fotoFace2 = fotoFace2;
	}

	public ResParm save() {
		// Refuses a link from a face to itself when both face ids are set. For example, 42 and 42
		// return a false ResParm without saving, while 42 and 0 go on to the adapter's save.
		if(getId_fotoFace()!=0 && getId_fotoFace2()!=0 && getId_fotoFace()==getId_fotoFace2()) {
			System.out.println("FaceScore.... Errore: fatoface 1 e 2 uguali!!!!");
			return new ResParm(false,"Errore: fatoface 1 e 2 uguali!!!!");
		} else {
	        return super.save();
		}
	}
	
	/**
	 * Same as getTargetMd5(0): the selfie md5 when a selfie is set, otherwise the md5 of the face
	 * in id_fotoFace.
	 */
	@Deprecated
	public String getTargetMd5() {
		return getTargetMd5(0);
	}
	
	
	/**
	 * Returns the md5 on the other side from the given face. For a link from face 10 to face 20,
	 * the call with 10 gives face 20's md5, the call with 20 gives face 10's, and the call with 0
	 * gives face 10's. A selfie, when present, always wins.
	 */
	public String getTargetMd5(long l_idFotoFace) {
		if(getId_selfie()>0) {
			return getSelfie().getMd5();
		} else {
			if(l_idFotoFace!=0 && getId_fotoFace()==l_idFotoFace) {
				return getFotoFace2().getMd5();
			} else {
				return getFotoFace().getMd5();
			}
		}	
	}
	
	
	/**
	 * Checks run in a fixed order. A row with a selfie, a photo and a face reports
	 * TIPO_FOTO_SELFIE_2. A row with a photo reports TIPO_FOTO_FACE_1 even if id_fotoFace2 is also
	 * set. A row with only id_fotoFace set gives 0.
	 */
	public int getDescrizioneTipoInt() {
		if (getId_selfie()>0) {
			return TIPO_FOTO_SELFIE_2;
		}
		if (getId_foto()>0 && getId_fotoFace()>0) {
			return TIPO_FOTO_FACE_1;
		}
		if (getId_fotoFace2()>0 && getId_fotoFace()>0) {
			return TIPO_FACE_FACE_3;
		}
		
		return 0;
	}
	
	public String getDescrizioneTipo() {
	
		switch (getDescrizioneTipoInt()) {
	
		case TIPO_FOTO_FACE_1:
			return "Face su foto";
	
		case TIPO_FOTO_SELFIE_2:
			return "Selfie su foto";
	
		case TIPO_FACE_FACE_3:
			return "Face su Face Foto";
	
		default:
			return "???";
	    }
	}
		
	public Vectumerator<FaceScore> findTargetByPuntiFoto (HashSet<Long> hsPuntiFoto) {
	
	    // Lists the distinct target faces of face-to-face links (id_fotoFace2>0) whose photo
	    // belongs to any of the given punto foto ids, ordered by file name. Rows carry only
	    // id_fotoFace and fileName.
	    String		s_Sql_Find       = "select distinct A.id_fotoFace,C.fileName from FACE_SCORE AS A inner join  FOTO_FACE as B on A.id_fotoFace=B.id_fotoFace INNER JOIN FOTO AS C ON C.id_foto=B.id_foto";
	    String		s_Sql_Order      = " order by C.fileName";
	
	    WcString	wc = new WcString();
	    wc.addWc("A.id_fotoFace2>0");
	    StringBuilder  sb=new StringBuilder("(");
	    for(Long pf:hsPuntiFoto) {
		    // sb starts as "(" with length 1, so " or " is added only once a first term is
		    // present. Example: ids 3 and 7 give (C.id_puntoFoto=3 or C.id_puntoFoto=7). The term
		    // order follows HashSet iteration.
		    if (sb.length()>2) sb.append(" or ");
		    sb.append("C.id_puntoFoto="+pf.longValue());
	    }
	    sb.append(")");
	    wc.addWc(sb.toString());
	
	    try {
	    
		PreparedStatement	stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
		System.out.println("findTargetByPuntiFoto hashtable: "+s_Sql_Find + wc.toString());
		return findRows(stmt);
	
	    } catch (SQLException e) {
			removeCPConnection();
			handleDebug(e);
		return AB_EMPTY_VECTUMERATOR;
	    }
	}
	
	/**
	 * Single-punto variant of findTargetByPuntiFoto with the same two columns and the same
	 * ordering.
	 */
	public Vectumerator<FaceScore> findTargetByPuntofoto (long l_id_puntoFoto) {
	
	    String		s_Sql_Find       = "select distinct A.id_fotoFace,C.fileName from FACE_SCORE AS A inner join  FOTO_FACE as B on A.id_fotoFace=B.id_fotoFace INNER JOIN FOTO AS C ON C.id_foto=B.id_foto";
	    String		s_Sql_Order      = " order by C.fileName";
	
	    WcString	wc = new WcString();
	    wc.addWc("A.id_fotoFace2>0");
	    wc.addWc("C.id_puntoFoto="+l_id_puntoFoto);
	    try {
	    	PreparedStatement	stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
	    	return findRows(stmt);
	
	    } catch (SQLException e) {
			removeCPConnection();
			handleDebug(e);
		return AB_EMPTY_VECTUMERATOR;
	    }
	}
	
	public Vectumerator<FaceScore> findTargetByEvento (long l_id_evento, long l_flgFaceScoringDone) {
	
	boolean		debug=true;
	    // Distinct target faces of face-to-face links among the photos of an event, ordered by
	    // relative path and then file name.
	    String		s_Sql_Find       = "select distinct A.id_fotoFace,C.fileName, D.pathRelativoFoto from FACE_SCORE AS A inner join  FOTO_FACE as B on A.id_fotoFace=B.id_fotoFace INNER JOIN FOTO AS C ON C.id_foto=B.id_foto inner join PUNTO_FOTO AS D ON C.id_puntoFoto=D.id_puntofoto";
	    String		s_Sql_Order      = " order by D.pathRelativoFoto,C.fileName";
	
	    WcString	wc = new WcString();
	    wc.addWc("A.id_fotoFace2>0");
	    wc.addWc("C.id_evento="+l_id_evento);
	    // l_flgFaceScoringDone selects the photos. 0 keeps photos whose flag is 0 or null, a
	    // positive value keeps photos whose flag equals it, and a negative value adds no flag
	    // condition.
	    if(l_flgFaceScoringDone==0) {
		    wc.addWc("(C.flgFaceScoringDone=0 or C.flgFaceScoringDone is null)");
	    } else if(l_flgFaceScoringDone>0){
		    wc.addWc("C.flgFaceScoringDone="+l_flgFaceScoringDone);
	    }
	    try {
	    	PreparedStatement	stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
		    DBAdapter.printDebug(debug,"findTargetByEvento: "+s_Sql_Find + wc.toString()+s_Sql_Order);
			return findRows(stmt);
	    } catch (SQLException e) {
			removeCPConnection();
			handleDebug(e);
		return AB_EMPTY_VECTUMERATOR;
	    }
	}
	
	public Vectumerator<FaceScore> findTargetByPuntofotoNFace (long l_id_puntoFoto, String l_fileName, long nFacceDopo) {
	
	    // Returns the next targets after a given file name, so a caller can move forward through a
	    // punto foto by passing the last fileName it saw.
	    String		s_Sql_Find       = "select distinct A.id_fotoFace,C.fileName from FACE_SCORE AS A inner join  FOTO_FACE as B on A.id_fotoFace=B.id_fotoFace INNER JOIN FOTO AS C ON C.id_foto=B.id_foto";
	    // nFacceDopo is placed directly into the limit clause. Example: "IMG_0100.jpg" with 5
	    // returns at most five rows whose names sort after it.
	    String		s_Sql_Order      = " order by C.fileName limit "+nFacceDopo;
	
	    WcString	wc = new WcString();
	    wc.addWc("A.id_fotoFace2>0");
	    wc.addWc("C.id_puntoFoto="+l_id_puntoFoto);
	    // A strict > comparison means the row with the given file name itself is excluded.
	    wc.addWc("C.fileName>?");
	
	    try {
		PreparedStatement	stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
		stmt.setString(1, l_fileName);
		return findRows(stmt);
	
	    } catch (SQLException e) {
		removeCPConnection();
		handleDebug(e);
		return AB_EMPTY_VECTUMERATOR;
	    }
	}
	
	/**
	 * Merges one target into another. It first saves a link from the main face to the absorbed
	 * face with the given score, and only if that save succeeds does it repoint every row
	 * targeting the absorbed face to the main one.
	 */
	@Deprecated
	public ResParm unisciTarget (long l_id_fotoFaceTargetMain,   long l_id_fotoFaceTarget, float scoring) {
		FaceScore fs=new FaceScore(getApFull());
		fs.setId_fotoFace(l_id_fotoFaceTargetMain);
		fs.setId_fotoFace2(l_id_fotoFaceTarget);
		fs.setScore(scoring);
		
		
		ResParm rp=fs.save();
		if (rp.getStatus()) {
		    // The link just saved already has id_fotoFace equal to the main id, so this update
		    // leaves it unchanged.
		    String   sqlUpdate     ="update FACE_SCORE set id_fotoFace="+l_id_fotoFaceTargetMain+" where id_fotoFace="+l_id_fotoFaceTarget;
	
		    rp=update(sqlUpdate);
		}
		return rp;
	}
	
	/**
	 * Moves every row whose target is l_id_fotoFaceTarget onto the main target, without recording
	 * a link between the two faces.
	 */
	public ResParm unisciTarget (long l_id_fotoFaceTargetMain,   long l_id_fotoFaceTarget) {
	
	    String   sqlUpdate     ="update FACE_SCORE set id_fotoFace="+l_id_fotoFaceTargetMain+" where id_fotoFace="+l_id_fotoFaceTarget;
	
	    ResParm rp=update(sqlUpdate);
		
		
		return rp;
	}
	
	public long getTotoFaceScoreByEvento(long l_id_evento) {
		// Counts the links whose target face sits on a photo of the event. Selfie rows are counted
		// only when their id_fotoFace is set, because the inner joins require it.
		String sql="select count(*) as tot from FACE_SCORE AS A INNER JOIN FOTO_FACE AS B ON A.id_fotoFace=B.id_fotoFace INNER JOIN FOTO AS C ON C.id_foto=B.id_foto where C.id_evento="+l_id_evento;
		
		return (long) getTots(sql);
	}
	
	/**
	 * Paged face-to-face links in which the given face is the target.
	 */
	public Vectumerator<FaceScore> findQueryByFace(long l_id_fotoFace, int pageNumber, int pageRow) {

		String    s_Sql_Find       = "select A.* from FACE_SCORE AS A";
		
		WcString  wc = new WcString();
		wc.addWc("A.id_fotoFace2>0");
		wc.addWc("A.id_fotoFace="+l_id_fotoFace);
	
	
		try {
		    PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc.toString());
		    return findRows(stmt,pageNumber,pageRow);
		
		} catch (SQLException e) {
		    removeCPConnection();
		
		    handleDebug(e);
		
		    return AB_EMPTY_VECTUMERATOR;
		}
	}
	
	/**
	 * Same flow as elaboraScoringResult, using Gson objects with debug output off. In the
	 * face-to-face case of this method, id_fotoFace is set right after the lookup rather than
	 * inside the threshold block.
	 */
	public ResParm elaboraScoringResultGson(JsonObject jo,Evento evento, boolean saveFaceScore)  {
		
		ResParm 			rp=new ResParm(true);
		// The value is used only as a prefix on this call's debug lines, so the lines of one run
		// can be grouped.
		String 				tag = DBAdapter.getTimeNameForFileUpload();
		boolean				debug=false;
		boolean				debug2=false;
	    float 				scoreFoto =-1;
		FaceScore			fs           =null;
	    HashSet<FaceScore>  hsFs=new HashSet<FaceScore>();
	    String 				md5Foto;
	    String 				typeQuery;
	    double 				scoreThresold=evento.getScoreThresold();
	    double 				scoreThresoldSelfieSearch=evento.getScoreThresoldSelfieSearch();
	    double 				scoreThresoldCurrent=scoreThresold;
		Foto                 foto;
	    FotoFace          fotoFace;
	    Selfie              selfie;
	    String 				md5Target;
	    String 				typeTarget;
	    
	    JsonArray             jsonResponseA;
	    
    	DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson0 start:");
    	DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson1:\n"+DBAdapter.gsonToString(jo));
	    
	    StringBuilder errMsg=new StringBuilder();
		try {
	    	// A missing "success" key makes get return null, so getAsBoolean throws and the catch
	    	// below sets the status to false.
	    	if (!jo.get("success").getAsBoolean())  
	    	{
				rp.setStatus(false);
				rp.setMsg(jo.get("msg").getAsString());
	    	} else {
	    		selfie  	= new Selfie(getApFull());
				fotoFace    = new FotoFace(getApFull());
				foto      	= new Foto(getApFull());
				JsonObject  targetObject=jo.getAsJsonObject("target");
				md5Target    =targetObject.get("md5").getAsString();
				typeTarget       =targetObject.get("type").getAsString();
				
				md5Foto			= "";
				
				
				typeQuery = "";		
				long l_id_fotoFaceTarget=0;
				long l_id_selfie=0;
				if(typeTarget.equals("selfie")) {
					selfie.findByMd5(md5Target);
					l_id_selfie=selfie.getId_selfie();
			    	DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson2: selfie:"+l_id_selfie);

				} else {
					fotoFace.findByMd5(md5Target);
					l_id_fotoFaceTarget=fotoFace.getId_fotoFace();
			    	DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson3: fotoFace:"+l_id_fotoFaceTarget);
				}
				if(l_id_fotoFaceTarget==0 && l_id_selfie==0) {
    		    	rp.setStatus(false);
    		    	rp.setMsg("Errore! target "+typeTarget+"  con md5   "+md5Target+" NON trovato!");  
    		    	DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson4: target con md5   "+md5Target+" NON trovato!");
				} else {			
					jsonResponseA=jo.getAsJsonArray("responses");
			    	DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson5: inizio ciclo:");
			    	
					for (int i=0; i<jsonResponseA.size();i++) {
						 
						JsonObject jsonResponse=jsonResponseA.get(i).getAsJsonObject();
						 md5Foto   =jsonResponse.get("md5").getAsString();
						 scoreFoto =jsonResponse.get("score").getAsFloat();
						 typeQuery =jsonResponse.get("type").getAsString();
				    	DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson6: md5Foto "+md5Foto+ " scoreFoto:"+scoreFoto);
			    	 
						 if(typeQuery.equals("photo")) {
						 
							 foto.findByMd5(md5Foto);
							 if (foto.getId_foto()==0) {
								 errMsg.append("Foto md5 "+md5Foto+" NON TROVATA!");
								 errMsg.append("\n");
						    	 DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson7: Foto md5 "+md5Foto+" NON TROVATA!");	     
							} else {
						    	DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson8: md5Foto"+md5Foto+ " scoreFoto:"+scoreFoto+" TROVATA:"+foto.getFileName());
	    
								fs=new FaceScore(getApFull());
								if(typeTarget.equals("selfie")) {
									scoreThresoldCurrent=scoreThresoldSelfieSearch;
							    	DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson9: target:selfie query:foto");
									fs.findBySelfieFoto(l_id_selfie, foto.getId_foto());
								} else {
									scoreThresoldCurrent=scoreThresold;
						    		DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson10: target:face query:foto");
									fs.findByFaceFoto(l_id_fotoFaceTarget, foto.getId_foto());
								}
						    	DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson11:J_ATTRIBUTE_TYPE_VALUE_PHOTO  score:"+scoreFoto+" scoreThresoldCurrent "+scoreThresoldCurrent);
	    	
								if(scoreFoto>=scoreThresoldCurrent)  // salvo come evidenza solo se con uno score maggiore del limite min fissato
								{
									fs.setId_foto(foto.getId_foto());
									fs.setId_selfie(l_id_selfie);
									fs.setId_fotoFace(l_id_fotoFaceTarget);
									fs.setScore(scoreFoto);
									
									if (saveFaceScore) {
										DBAdapter.printDebug(debug2,tag+" ==================  SALVO FACE SCORE SELFIE SU ID_FOTOFACE QUERY FOTO fs desc record\n"+fs.getDescRecord()+"\nrp:"+rp.getMsg()+"\n hsFs size: "+hsFs.size());
										rp=fs.save();
										if(rp.getStatus()) hsFs.add(fs);
								    	DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson12: fs salvata: fs desc record\n"+fs.getDescRecord()+"\nrp:"+rp.getMsg()+"\n hsFs size: "+hsFs.size());
									} else {
										hsFs.add(fs);
								    	DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson12bis: fs NON salvata:desc record\n"+fs.getDescRecord()+"\nrp:"+rp.getMsg()+"\n hsFs size: "+hsFs.size());
									}
								} else {
							    	DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson13: fs NON salvata: SCORE:"+scoreFoto+" < DI "+scoreThresold+"  rp:"+rp.getMsg());
								}
							}
	    
			    		} else {
			    			fotoFace.findByMd5(md5Foto);
							 if (fotoFace.getId_fotoFace()==0) {
								 errMsg.append("FotoFace md5 "+md5Foto+" NON TROVATA!");
								 errMsg.append("\n");
						    	 DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson14: FotoFace md5 "+md5Foto+" NON TROVATA!");	     
							} else {
						    	DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson15: md5Foto "+md5Foto+ " scoreFoto:"+scoreFoto+" TROVATA:"+fotoFace.getFileName());
	    
								fs=new FaceScore(getApFull());
								if(typeTarget.equals("selfie")) {
									scoreThresoldCurrent=scoreThresoldSelfieSearch;
							    	DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson16: target:selfie query:face ");
									fs.findBySelfieFace(l_id_selfie,  fotoFace.getId_fotoFace());
								} else {
									scoreThresoldCurrent=scoreThresold;
						    		DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson17: target:face query:face targ.:"+l_id_fotoFaceTarget+" q:"+fotoFace.getId_fotoFace());
									fs.findByFaceFace(l_id_fotoFaceTarget, fotoFace.getId_fotoFace());
									// Only a face target sets id_fotoFace here. With a selfie
									// target, id_fotoFace keeps whatever findBySelfieFace loaded
									// into fs.
									fs.setId_fotoFace(l_id_fotoFaceTarget);
								}
						    	DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson18:J_ATTRIBUTE_TYPE_VALUE_PHOTO  score:"+scoreFoto+" scoreThresoldCurrent "+scoreThresoldCurrent);
	    	
								if(scoreFoto>=scoreThresoldCurrent)  // salvo come evidenza solo se con uno score maggiore del limite min fissato
								{
									// The photo id is cleared because the match is a face;
									// id_fotoFace2 below records which face was matched.
									fs.setId_foto(0);
									fs.setId_selfie(l_id_selfie);
									fs.setId_fotoFace2(fotoFace.getId_fotoFace());
									fs.setScore(scoreFoto);
									rp.setReturnObj(scoreFoto);
									 if (saveFaceScore) {	
										 DBAdapter.printDebug(debug2,tag+" ==================  SALVO FACE SCORE SELFIE SU ID_FOTOFACE fs desc record\n"+fs.getDescRecord()+"\nrp:"+rp.getMsg()+"\n hsFs size: "+hsFs.size());
										 rp=fs.save();
										if(rp.getStatus()) hsFs.add(fs);
										
								    	DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson19: fs salvata: fs desc record\n"+fs.getDescRecord()+"\nrp:"+rp.getMsg()+"\n hsFs size: "+hsFs.size());
									} else {
										hsFs.add(fs);
								    	DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson19bis: fs NON salvata:fs salvata: fs desc record\n"+fs.getDescRecord()+"\nrp:"+rp.getMsg()+"\n hsFs size: "+hsFs.size());
									}
								}
							}
						 }
       
	    			}
				}
	    	}
	    	DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson0 STOP!!:");
		} catch (Exception e) {
			rp.setStatus(false);
			rp.setMsg(e);
	    	DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson20: ex:"+rp.getMsg());
		}
		
    	rp.setReturnObj(hsFs);
    	DBAdapter.printDebug(debug,tag+" elaboraScoringResultGson21: fine:"+rp.getMsg()+"\n hsFs size: "+hsFs.size());
		return rp;
	}
	
	
	/**
	 * Finds the link between a selfie and the photo with this file name in the event. The first
	 * query looks for a selfie row whose query face lies on that photo. If there is none, a
	 * face-to-face link is looked up instead and the selfie's own score is kept in scoreSelfie.
	 */
	public void findScoresBySelfieEventoFilenamefoto(long l_id_selfie, long l_id_evento, String l_filenameFoto) {
		boolean debug=false;
		String 					s_Sql_Find		= "select  A.* from face_score as A INNER JOIN foto_face as B on A.id_fotoFace2=B.id_fotoFace inner join foto as C on C.id_foto =B.id_foto";
		WcString				wc			= new WcString();
		
		wc.addWc("A.id_selfie="+l_id_selfie);
		wc.addWc("C.id_evento="+l_id_evento);
		wc.addWc("C.fileName=?");
		DBAdapter.printDebug(debug, s_Sql_Find+wc.toString());
		try {
		    PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc.toString());
		    stmt.setString(1, l_filenameFoto);
		    findFirstRecord(stmt);
		
		} catch (SQLException e) {
		    removeCPConnection();
		
		    handleDebug(e);
		
		}
		// nessuno score diretto del selfie sulla foto: cerco uno score di una face della foto legata a una face del selfie
		if(getId_faceScore()==0) {
			    s_Sql_Find		= "select  A.* from face_score as A INNER JOIN foto_face as B on A.id_fotoFace2=B.id_fotoFace inner join foto as C on C.id_foto =B.id_foto";
		 wc			= new WcString();
		
		wc.addWc("C.id_evento="+l_id_evento);
		wc.addWc("C.fileName=?");
		String s_sql_Find2="select A.id_fotoFace2 from face_score as A INNER JOIN foto_face as B on A.id_fotoFace2=B.id_fotoFace inner join foto as C on C.id_foto =B.id_foto";
		WcString wc2=new WcString();
		wc2.addWc("A.id_selfie="+l_id_selfie);
		wc2.addWc("C.id_evento="+l_id_evento);
		// The subquery gathers the faces the selfie matched in the event. The outer query then
		// accepts a link on this photo only when its target face is one of them.
		wc.addWc("A.id_fotoFace in ("+s_sql_Find2 + wc2.toString()+")");
			
			
		DBAdapter.printDebug(debug, s_Sql_Find+wc.toString());
		try {
		    PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc.toString());
		    // The subquery contains no placeholders, so the file name is still parameter 1.
		    stmt.setString(1, l_filenameFoto);
		    findFirstRecord(stmt);
		
		} catch (SQLException e) {
		    removeCPConnection();
		
		    handleDebug(e);
		
		}
			// On a hit, getId_fotoFace is a face that the selfie matched. Its selfie score, found
			// with that face on the query side, becomes scoreSelfie, while score keeps the
			// face-to-face value.
			if(getId_faceScore()>0) {
				FaceScore bean=new FaceScore(getApFull());
				bean.findBySelfieFace(l_id_selfie, getId_fotoFace());
				setScoreSelfie(bean.getScore());
			}
			
		}
			
	}

	public float getScoreSelfie() {
		// A value of 0 means no separate selfie score was found, so the plain score is returned
		// instead.
		return scoreSelfie==0?getScore():scoreSelfie;
	}

	public void setScoreSelfie(float scoreSelfie) {
		this.scoreSelfie = scoreSelfie;
	}
	
	public String getScoreSelfiePerc () {
		
		if(scoreSelfie==0) {
			return getScorePerc();
		} else {
			// Example: 0.9123 becomes "91,23% *". The trailing asterisk marks a selfie score
			// obtained through a face-to-face link rather than read directly.
			String result=String.format("%.2f",scoreSelfie*100).replace('.', ',')+"% *";
		
			return result;    	
		}	
	}

}
