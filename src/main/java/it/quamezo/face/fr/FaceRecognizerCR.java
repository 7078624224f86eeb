/*
 * Carries the descriptive fields of a face recognizer: a type flag, a code, a description, a
 * session id, a file name, a training image count and a training date, plus a user id. String
 * getters never return null: a null field reads as an empty string and any other value is trimmed,
 * so callers can test isEmpty directly. The user object is resolved lazily through
 * getSecondaryObject from id_users. setId_users clears the cached user first, so an object for the
 * old id is not handed back with the new one.
 */
package it.quamezo.face.fr;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;

import java.sql.Date;

public class FaceRecognizerCR extends CRAdapter {

private long id_faceRecognizer;
private String flgTIpo;
private String codice;
private String descrizione;
private String sessionId;
private String fileName;
private long nTrainingImages;
/**
 * This is java.sql.Date, not java.util.Date, matching the parameter type of setDataTraining.
 */
private Date dataTraining;
private long id_users;
private Users users;

public FaceRecognizerCR(ApplParmFull newApplParmFull) {
	super(newApplParmFull);
}

public FaceRecognizerCR() { }
public void setId_faceRecognizer(long newId_faceRecognizer) {this.id_faceRecognizer = newId_faceRecognizer; }

public void setFlgTIpo(String newFlgTIpo) { this.flgTIpo = newFlgTIpo; }

public void setCodice(String newCodice) { this.codice = newCodice; }

public void setDescrizione(String newDescrizione) { this.descrizione = newDescrizione; }

public void setSessionId(String newSessionId) { this.sessionId = newSessionId; }

public void setFileName(String newFileName) { this.fileName = newFileName; }

public void setNTrainingImages(long newNTrainingImages) { this.nTrainingImages = newNTrainingImages; }

public void setDataTraining(java.sql.Date newDataTraining) {this.dataTraining = newDataTraining; }

public long getId_faceRecognizer() { return id_faceRecognizer; }

/**
 * For example, a stored "  A " reads as "A", and null reads as "".
 */
public String getFlgTIpo() { return flgTIpo==null?"":flgTIpo.trim(); }

public String getCodice() { return codice==null?"":codice.trim(); }

public String getDescrizione() { return descrizione==null?"":descrizione.trim(); }

public String getSessionId() { return sessionId==null?"":sessionId.trim(); }

public String getFileName() { return fileName==null?"":fileName.trim(); }

public long getNTrainingImages() { return this.nTrainingImages; }

public java.sql.Date getDataTraining() { return dataTraining; }

public long getId_users() {return id_users;}

public Users getUsers(){
users =(Users) getSecondaryObject( users , Users.class , this.getId_users());
return users;
}

public void setId_users(long newId_users){
id_users = newId_users;
setUsers(null);
}

public void setUsers(Users newUsers){ users = newUsers; }

}
