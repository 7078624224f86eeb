/*
 * Maps rows of FOTO_REQUEST, which store a JSON text per user and image md5, together with a
 * request type, a detection method code and a request counter. Lookups build selects with WcString
 * and bind the md5 as the only placeholder. They either page rows through findRows or load the
 * first match into this object with findFirstRecord. getJson hides the stored text unless
 * hasDetectFacesResponseFaces finds at least one face annotation in it. The user and the detection
 * method are loaded lazily and cached.
 */
package it.quamezo.face.fr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.db.WcString;
import it.quamezo.dm.FaceDetectionMethod;
import it.quamezo.util.Vectumerator;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class FotoRequest extends DBAdapter implements Serializable{

private static final long serialVersionUID = 1700680369881L;


/**
 * No code 2 is defined, and getRequestType below maps -1 and any other undefined code to an empty
 * label.
 */
public static final long REQUEST_TYPE_DETECT_ERROR = -1;
public static final long REQUEST_TYPE_DETECT_ALL = 0;
public static final long REQUEST_TYPE_DETECT_FACE = 1;
public static final long REQUEST_TYPE_DETECT_NUMBERS = 3;


private long id_fotoRequest;
private long id_users;
private String md5;
private String json;
private long nRichieste;
private FaceDetectionMethod faceDetectionMethod;


/**
 * Starts at 0, so a fresh object looks up the detection method with code 0 on its first
 * getFaceDetectionMethod call.
 */
private long faceDetectionMethodCode = 0;
private long flgRequestType;


private Users users;

public FotoRequest(ApplParmFull newApplParmFull) {
	super(newApplParmFull);
}

public FotoRequest() { }
public final static String getRequestType(long l_flgRequestType){
	// Codes 0, 1 and 3 all yield the same label "Completa", so the label cannot tell them apart.
	if(l_flgRequestType==REQUEST_TYPE_DETECT_ALL) return "Completa";
	else if(l_flgRequestType==REQUEST_TYPE_DETECT_FACE) return "Completa";
	else if(l_flgRequestType==REQUEST_TYPE_DETECT_NUMBERS) return "Completa";
	else return "";
}

public void setId_fotoRequest(long newId_fotoRequest) {this.id_fotoRequest = newId_fotoRequest; }

public void setId_users(long newId_users) {
	this.id_users = newId_users;
	setUsers(null);
}

public void setMd5(String newMd5) {this.md5 = newMd5; }

public void setJson(String newJsonCompleto) { this.json = newJsonCompleto; }

public void setNRichieste(long newNRichieste) {this.nRichieste = newNRichieste; }

public long getId_fotoRequest() { return id_fotoRequest; }

public long getId_users() { return id_users; }

public String getMd5() { return md5==null?"":md5.trim(); }

public String getJson() {


	// the row keeps one element of the answer's "responses"
	if(json!=null && hasDetectFacesResponseFaces("{\"responses\":[" + json + "]}")) return json.trim();
	else return "";
}

public long getNRichieste() {return this.nRichieste;}

public void setUsers(Users newUsers) { users = newUsers; }

public Users getUsers() {
	users =(Users) getSecondaryObject( users , Users.class , this.getId_users());
	return users;
}

@Override
protected ResParm checkDeleteCascade(){
	return new ResParm(true);
}

@Override
protected void deleteCascade() {

}

public Vectumerator<FotoRequest> findByCR(FotoRequestCR CR, int pageNumber, int pageRows){
	String s_Sql_Find="select A.* from FOTO_REQUEST AS A";
	String s_Sql_Order="";

	WcString wc=new WcString();
	// A user id of 0 or below adds no condition, so every FOTO_REQUEST row is paged; findByUsers
	// passes its argument through unchanged, so this holds there too.
	if(CR.getId_users()>0) wc.addWc("A.id_users="+CR.getId_users());


	PreparedStatement stmt;
	try {
		stmt = getConn().prepareStatement(s_Sql_Find+wc.toString()+ s_Sql_Order);
		return findRows(stmt, pageNumber, pageRows);
	} catch (SQLException e) {
		removeCPConnection();
		handleDebug(e);
	}
	return AB_EMPTY_VECTUMERATOR;

}

public Vectumerator<FotoRequest> findByUsers(long l_id_users, int pageNumber, int pageRows){
	FotoRequestCR CR = new FotoRequestCR();
	CR.setId_users(l_id_users);
	return findByCR(CR , pageNumber , pageRows);
}

public void findByUserMd5DetectionmethodRequesttype(
	long l_id_user
	, String l_md5
	, long l_flgFaceDetectionMethod
	, long l_flgRequestType
	) {

	String s_Sql_Find="select A.* from FOTO_REQUEST AS A";
	String s_Sql_Order="";

	WcString wc=new WcString();
	wc.addWc("A.id_users="+l_id_user);
	wc.addWc("A.md5=?");
	// A zero type or method matches rows where the column is NULL as well as 0; any other value is
	// compared exactly and concatenated into the SQL.
	if(l_flgRequestType==0) wc.addWc("( A.flgRequestType is null || A.flgRequestType=0 ) ");
	else wc.addWc("A.flgRequestType="+l_flgRequestType);
	if(l_flgFaceDetectionMethod==0) wc.addWc("( A.faceDetectionMethodCode is null || A.faceDetectionMethodCode=0 ) ");
	else wc.addWc("A.faceDetectionMethodCode="+l_flgFaceDetectionMethod);
	PreparedStatement stmt;
	try {
		stmt = getConn().prepareStatement(s_Sql_Find+wc.toString()+ s_Sql_Order);
		stmt.setString(1, l_md5);
		findFirstRecord(stmt);
	} catch (SQLException e) {
		removeCPConnection();
		handleDebug(e);
	}

}

public static boolean hasDetectFacesResponseFaces(String jsonString) {
	if (jsonString == null || jsonString.isEmpty()) {
		return false;
	}
	try {
		// Parse JSON
		JsonElement parsed = JsonParser.parseString(jsonString);

		// Top-level must be an object
		if (!parsed.isJsonObject()) {
			return false;
		}

		JsonObject json = parsed.getAsJsonObject();

		// Check "responses"
		if (!json.has("responses")) {
			return false;
		}

		JsonArray responses = json.getAsJsonArray("responses");
		if (responses.size() <= 0) {
			return false;
		}

		// Get "response" inside first element
		JsonObject response = responses.get(0)
		    .getAsJsonObject()
		    .getAsJsonObject("response");

		// Check "faceAnnotations" as array
		JsonArray annotations = response.getAsJsonArray("faceAnnotations");

		// A missing "faceAnnotations" member gives null rather than an exception, hence the null
		// test.
		return annotations != null && annotations.size() > 0;

	} catch (JsonSyntaxException e) {
		// Invalid JSON
		return false;
	} catch (Exception e) {
		// Malformed structure
		e.printStackTrace();
		return false;
	}
}

public void setJson(long l_flgRequestType, String l_json) {
	// Sets the request type and the raw text in one call; getJson still returns "" for this text
	// unless it holds face annotations.
	setFlgRequestType(l_flgRequestType);
	setJson(l_json);
}


public void addRichiesta() {
	setNRichieste(getNRichieste()+1);
}

public final FaceDetectionMethod getFaceDetectionMethod() {
	// A negative code skips the lookup and caches nothing, so each call then returns a newly
	// built, unloaded FaceDetectionMethod.
	if(faceDetectionMethod==null && getFaceDetectionMethodCode()>=0) {
		faceDetectionMethod = new FaceDetectionMethod(getApFull());
		faceDetectionMethod.findByCodice(getFaceDetectionMethodCode());
	}
	return faceDetectionMethod==null?new FaceDetectionMethod(getApFull()):faceDetectionMethod;
}

public long getFaceDetectionMethodCode() {
	return faceDetectionMethodCode;
}

public void setFaceDetectionMethodCode(long flgFaceDetectionMethod) {
	// Changing the code does not clear a method already cached, so getFaceDetectionMethod keeps
	// returning the earlier one until setFaceDetectionMethod(null) is called.
	this.faceDetectionMethodCode = flgFaceDetectionMethod;
}

public long getFlgRequestType() {
	return flgRequestType;
}

public void setFlgRequestType(long flgRequestType) {
	this.flgRequestType = flgRequestType;
}

public void setFaceDetectionMethod(FaceDetectionMethod faceDetectionMethod) {
	this.faceDetectionMethod = faceDetectionMethod;
}

}
