/*
 * Holds a user id, an md5, three JSON texts and a request count alongside a lazily resolved user.
 * Of these, FotoRequest.findByCR reads only the user id, adding a filter when it is above 0.
 * String getters map null to an empty string and trim every other value. setId_users clears the
 * cached user, so getUsers does not pass an object from the previous id to getSecondaryObject.
 */
package it.quamezo.face.fr;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;

public class FotoRequestCR extends CRAdapter {

private long id_fotoRequest;
private long id_users;
private String md5;
/**
 * Three separate JSON fields live here, while FotoRequest keeps a single json field.
 */
private String jsonCompleto;
private String jsonNumeri;
private String jsonFace;
private long nRichieste;
private Users users;

public FotoRequestCR(ApplParmFull newApplParmFull) {
	super(newApplParmFull);
}

public FotoRequestCR() { }
public void setId_fotoRequest(long newId_fotoRequest) {this.id_fotoRequest = newId_fotoRequest; }

public void setId_users(long newId_users) {
	this.id_users = newId_users;
	setUsers(null);
}

public void setMd5(String newMd5) {this.md5 = newMd5; }

public void setJsonCompleto(String newJsonCompleto) { this.jsonCompleto = newJsonCompleto; }

public void setJsonNumeri(String newJsonNumeri) { this.jsonNumeri = newJsonNumeri; }

public void setJsonFace(String newJsonFace) { this.jsonFace = newJsonFace; }

public void setNRichieste(long newNRichieste) {this.nRichieste = newNRichieste; }

public long getId_fotoRequest() { return id_fotoRequest; }

public long getId_users() { return id_users; }

public String getMd5() { return md5==null?"":md5.trim(); }

public String getJsonCompleto() { return jsonCompleto==null?"":jsonCompleto.trim(); }

public String getJsonNumeri() { return jsonNumeri==null?"":jsonNumeri.trim(); }

public String getJsonFace() { return jsonFace==null?"":jsonFace.trim(); }

public long getNRichieste() {return this.nRichieste;}

public void setUsers(Users newUsers) { users = newUsers; }

public Users getUsers() {
	users =(Users) getSecondaryObject( users , Users.class , this.getId_users());
	return users;
}

}
