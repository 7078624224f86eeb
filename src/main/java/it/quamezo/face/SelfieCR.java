/*
 * Holds search criteria for a selfie: its id, md5 and creation timestamp, with plain accessors.
 */
package it.quamezo.face;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;

import java.sql.Timestamp;

public class SelfieCR extends CRAdapter {
	
	private long id_selfie;
	private String md5;
	private Timestamp tsCreation;

	public SelfieCR(ApplParmFull newApplParmFull) {
		super(newApplParmFull);
	}

	public SelfieCR() {
		super();
	}

	public void setId_selfie(long newId_selfie) {
	
	    id_selfie = newId_selfie;
	}
	
	public void setMd5(String newMd5) {
	
	    md5 = newMd5;
	}
	
	public void setTsCreation(Timestamp newTsCreation) {
	
	    tsCreation = newTsCreation;
	}

	public long getId_selfie() {
	
	    return id_selfie;
	}

	public String getMd5() {
	
	    // Null becomes an empty string and other values are trimmed, so comparisons see the md5
	    // without surrounding spaces.
	    return md5==null?"":md5.trim();
	}

	public Timestamp getTsCreation() {
	
	    return tsCreation;
	}

}
