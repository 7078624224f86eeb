package it.quamezo.face;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.DBAdapterException;
import it.quamezo.db.ResParm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Adapter base for the face recognition module: it holds the application parameter keys and
 * resolves the image paths from them, falling back to "/" when no ApplParmFull is set.
 */
public class _FaceAdapter extends DBAdapter {
	private static final long serialVersionUID = -4488728644498299596L;
	/**
	 * Costanti riferimento a parametri applicativi
	 */
	public static final String P_PATHFOTO_FACE="PATHFOTO_FACE";
	public static final String P_PATHFACES="PATHFACES";
	public static final String P_PATHFACES_REMOTO="PATHFACES_REMOTO";
	
	/**
	 * Path dove si trovano le foto di partenza
	 */
	public static final String P_PATHFOTO_SRC="PATHFOTO_SRC";
	
	public static final String P_PREVIEW_W="PREVIEW_W";
	public static final String P_PREVIEW_H="PREVIEW_H";

	/**
	 * Gara da utilizzare in modalita' SINGLE, utilizzato nelle jsp generali quando una ditta accede al sistema
	 */
	public static final String P_MODGARA="MODGARA";
	
	public static final String P_SERVER_CHIAMETE_REMOTO_WWW="SERVER_CHIAMETE_REMOTO_WWW";
	
	public static final String P_CONFIDENCE_OK_NEAR="CONFIDENCE_OK_NEAR";
	public static final String P_CONFIDENCE_OK_LEVEL_1="CONFIDENCE_OK_LEVEL_1";
	public static final String P_CONFIDENCE_OK_LEVEL_2="CONFIDENCE_OK_LEVEL_2";
	public static final String P_CONFIDENCE_NO_LEVEL_1="CONFIDENCE_NO_LEVEL_1";
	/**
	 * Riferimento al numero di secondi massimo che può intercorrere fra scatto di foto e primo riconoscimento facial (level_1)
	 */
	public static final String P_CONFIDENCE_FOTO_FACE_SEC_DISTANCE_MAX="CONFIDENCE_FOTO_FACE_SEC_DISTANCE_MAX";
	
	/**
	 * Riguarda il numero di occorrenze di label riguardante lo stesso evento di scatto portati dentro lo zoo per il riconoscimento in level_1
	 */
	public static final String P_CONFIDENCE_MAX_LABEL_X_EVENTO="CONFIDENCE_MAX_LABEL_X_EVENTO";
	
	public static final String P_NUM_PROCESSORI_CUDA_EFFETTIVI="NUM_PROCESSORI_CUDA_EFFETTIVI";
	public static final String P_NUM_QUERY_CALLABLE_MIN="NUM_QUERY_CALLABLE_MIN";
	public static final String P_NUM_THREAD_X_PROCESSORE_CUDA="NUM_THREAD_X_PROCESSORE_CUDA";
	public static final String P_NUM_QYERY_CALLABLE="NUM_QYERY_CALLABLE";
	/**
	 * Indica quanti afac indexing devono essere trattati per ogni singolo thread
	 */
	public static final String P_MAX_NUMBER_OF_THREAD_INDEXING_SCALING="MAX_NUMBER_OF_THREAD_INDEXING_SCALING";
	public static final String P_STEP_STATUS_MSG_SCORING="STEP_STATUS_MSG_SCORING";
	public static final String P_MAX_NUMBER_OF_THREAD_SCORING_LVL_2="MAX_NUMBER_OF_THREAD_SCORING_LVL_2";
	public static final String P_NUM_QUERY_CALLABLE_LVL_2="NUM_QUERY_CALLABLE_LVL_2";
	
	public static final String P_MAX_NUMBER_OF_THREAD_PF_SCORING_LVL_1="MAX_NUMBER_OF_THREAD_PF_SCORING_LVL_1";
	public static final String P_MAX_NUMBER_OF_THREAD_SCORING_LVL_1="MAX_NUMBER_OF_THREAD_SCORING_LVL_1";
	public static final String P_NUM_QUERY_CALLABLE_LVL_1="NUM_QUERY_CALLABLE_LVL_1";
	
	public static final String P_FACE_DETECTION_USE_PATH="FACE_DETECTION_USE_PATH";
	
	public static final String P_ZOO_YUNET_SCORING_DYS_TYPE="ZOO_YUNET_SCORING_DYS_TYPE";
	
	public static final String P_FULL_PATH_SELFIE="FULL_PATH_SELFIE";

	/**
	 * path base nel quale trovare le immagini
	 */
	public static final String PATH_IMG_FACE="_face/";
	
	

	
	public _FaceAdapter() {
		super();
	}
	/**
	 * Costruttore che contiene l'oggetto ApplParmFull
	 * @param newApplParmFull
	 */
	public _FaceAdapter(ApplParmFull newApplParmFull) {
		super(newApplParmFull);
	}
	@Override
	protected ResParm checkDeleteCascade() throws DBAdapterException,SQLException {
		// Nothing blocks a delete, because this adapter has no dependent rows to check.
		return new ResParm(true);
	}
	@Override
	protected void deleteCascade(){

	}
	/**
	 * Restituisce il path dove si trovano le Foto di appartenenza 
	 * al sistema di Riconoscimento Facial
	 * Se ApplParmFull non è impostato resituisce "/" (root)
	 * @return
	 */
	public String getPathBaseFoto(){
		// Without an ApplParmFull there is no parameter source, so the root path is returned
		// rather than calling getParm.
		if (this.getApFull()==null){
			return "/";
		}
		return this.getParm(P_PATHFOTO_FACE).getTesto();
	}

	/**
	 * Restituisce il path dove si trovano le Sub Face (ritaglio Faccia Fotografia)
	 * Se ApplParmFull non è impostato resituisce "/" (root)
	 * @return
	 */
	public String getPathBaseFace(){
		if (this.getApFull()==null){
			return "/";
		}
		return this.getParm(P_PATHFACES).getTesto();
	}
	
	/**
	 * Restituisce il path dove si trovano le Foto sorgenti da elaborare
	 * Se ApplParmFull non è impostato resituisce "/" (root)
	 * @return
	 */
	public String getPathBaseFotoSorgenti(){
		if (this.getApFull()==null){
			return "/";
		}
		return this.getParm(P_PATHFOTO_SRC).getTesto();
	}
/**
 * Indica se il Sistema è in modalita' Gara Singola
 * @return
 */
public boolean isModGara(){
	// Any positive MODGARA value means single-race mode. A value of zero or below means the mode
	// is off.
	long mg = this.getParm(P_MODGARA).getNumeroLong();
	if (mg>0){
		return  true;
	}else{
		return false;
	}
}
/**
 * Indica se il Sistema è in modalita' Gara Singola e se quella è la gara richiesta
 * @return
 */
public boolean isModGara(final long l_id_gara){
	// This is an exact match against MODGARA, so passing 0 returns true when the mode is off and
	// the parameter is 0.
	long mg = this.getParm(P_MODGARA).getNumeroLong();
	if (mg==l_id_gara){
		return  true;
	}else{
		return false;
	}
}

/**
 * Lancia il comando presente sul parametro di sistema
 * @param parms parmetri da passare alla url
 */
	public static synchronized ResParm startRemoteCmdWWW(final ApplParmFull ap, final Properties parms){
		String html="";
		ResParm rp = new ResParm(true);
		try {

			String theUrlWww = ap.getParm(P_SERVER_CHIAMETE_REMOTO_WWW).getTesto();

			URL urlMugello;

			if (parms!=null){
			// Keys and values are appended as they are, with no URL encoding. Their order follows
			// the Properties hash order, not insertion order. For example, {a=1, b=2} gives
			// "?a=1&b=2" or "?b=2&a=1".
			StringBuffer p = new StringBuffer( "?");

			Enumeration<Object> e = parms.keys();

			while  (e.hasMoreElements()  
			 ) {
			String currentKey = (String)e.nextElement();
			p.append(currentKey).append("=").append(parms.getProperty(currentKey));

			// The separator is added only between pairs, so there is never a trailing "&".
			if(e.hasMoreElements()){
			 p.append("&");
			}
			 		
		   }


				urlMugello = new URL(theUrlWww+p.toString());
			}else{
				urlMugello = new URL(theUrlWww);
				
			}
			
			
			
			

			HttpURLConnection connection;

			connection = (HttpURLConnection) urlMugello.openConnection();

			BufferedReader read = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			String line = read.readLine();

			// Line breaks are dropped when the lines are concatenated.
			while(line!=null){
				html=html+line;
				line = read.readLine();
			}
			rp.setMsg("Chiamata Remota a www  eseguita con successo");

		} catch (MalformedURLException ex) {
			ex.printStackTrace();
			rp.setException(ex);
			rp.setStatus(false);
		} catch (IOException ioex) {
			ioex.printStackTrace();
			rp.setException(ioex);
			rp.setStatus(false);
		}
		return rp;
	}	
}
