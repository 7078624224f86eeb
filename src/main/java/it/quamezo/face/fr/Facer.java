/*
 * Maps rows of the FACER table, each tying an md5 and a numeric label to a face recognizer id,
 * with a confidence and an alternative file name held alongside. The find methods build a select
 * with WcString and put numeric conditions straight into the SQL. They bind the md5 as the only
 * placeholder, then hand the statement to findRows for one page or to findFirstRecord to load one
 * row into this object. Image paths are built from the path_img_base parameter, the fixed
 * face-recognition folder and getPathIdStepDir, with the md5 as the file name.
 */
package it.quamezo.face.fr;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.db.WcString;
import it.quamezo.util.Vectumerator;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class Facer extends DBAdapter implements Serializable{

private static final long serialVersionUID = 1730299088138L;

private long id_facer;
private long id_faceRecognizer;
private String md5;
private long label;
private String fileAlternativo;
private double confidence;

private FaceRecognizer faceRecognizer;

public static final String PATH_IMG_FACE_RECOGNITION = "_faceRecognition/";

public Facer(ApplParmFull newApplParmFull) {
	super(newApplParmFull);
}

public Facer() { }


public void setId_facer(long newId_facer) {this.id_facer = newId_facer; }

public void setId_faceRecognizer(long newId_faceRecognizer) {
	this.id_faceRecognizer = newId_faceRecognizer;
	setFaceRecognizer(null);
}

public void setMd5(String newMd5) {this.md5 = newMd5; }

public void setLabel(long newLabel) {this.label = newLabel;}

public long getId_facer() { return id_facer; }

public long getId_faceRecognizer() { return id_faceRecognizer; }

public String getMd5() { return md5==null?"":md5.trim(); }

public long getLabel() {return this.label;}

public void setFaceRecognizer(FaceRecognizer newFaceRecognizer) { faceRecognizer = newFaceRecognizer; }

public FaceRecognizer getFaceRecognizer() {
	faceRecognizer = (FaceRecognizer) getSecondaryObject(faceRecognizer, FaceRecognizer.class, getId_faceRecognizer());
	return  faceRecognizer;
}

@Override
protected ResParm checkDeleteCascade(){
	// Deletion is always allowed, and deleteCascade below removes no other rows.
	return new ResParm(true);
}

@Override
protected void deleteCascade() {

}

public Vectumerator<Facer> findByCR(FacerCR CR, int pageNumber, int pageRows){
	String s_Sql_Find="select A.* from FACER AS A";
	String s_Sql_Order="";

	WcString wc=new WcString();
	// The label is concatenated into the SQL, so a label of 0 or below adds no filter; with both
	// criteria empty every FACER row is paged.
	if(CR.getLabel()>0) wc.addWc("A.label ="+CR.getLabel());
	if(!CR.getMd5().isEmpty())wc.addWc("A.md5 =?");


	PreparedStatement stmt;
	try {
		stmt = getConn().prepareStatement(s_Sql_Find+wc.toString()+ s_Sql_Order);
		// The md5 is the only placeholder, so it is always parameter 1 whether or not a label
		// condition comes before it.
		if(!CR.getMd5().isEmpty()) stmt.setString(1, CR.getMd5());
		return findRows(stmt, pageNumber, pageRows);
	} catch (SQLException e) {
		// On SQLException removeCPConnection is called, the error goes to handleDebug, and the
		// caller gets AB_EMPTY_VECTUMERATOR rather than an exception.
		removeCPConnection();
		handleDebug(e);
	}
	return AB_EMPTY_VECTUMERATOR;

}

public String getFullFileName() {
	// For example, with path_img_base "/img/" and md5 "abc" the name is "/img/_faceRecognition/" +
	// getPathIdStepDir() + "abc.jpg".
	return getPathFaceImg()+getMd5()+".jpg";
}

public void findByMd5Recognizer(String l_md5, long l_id_faceRecognizer) {

	String s_Sql_Find="select A.* from FACER AS A";
	String s_Sql_Order="";

	WcString wc=new WcString();
	wc.addWc("A.md5=?");
		wc.addWc("A.id_faceRecognizer="+l_id_faceRecognizer);

	PreparedStatement stmt;
	try {
		stmt = getConn().prepareStatement(s_Sql_Find+wc.toString()+ s_Sql_Order);
		// Parameter 1 is the md5 because A.md5=? is the first condition added; the recognizer id
		// is already inlined.
		stmt.setString(1, l_md5);
		findFirstRecord(stmt);
	} catch (SQLException e) {
		removeCPConnection();
		handleDebug(e);
	}

}

public void findByLabel(long l_label) {

	String s_Sql_Find="select A.* from FACER AS A";
	String s_Sql_Order="";

	WcString wc=new WcString();
	wc.addWc("A.label="+l_label);

	PreparedStatement stmt;
	try {
		stmt = getConn().prepareStatement(s_Sql_Find+wc.toString()+ s_Sql_Order);
		findFirstRecord(stmt);
	} catch (SQLException e) {
		removeCPConnection();
		handleDebug(e);
	}

}

public String getPathFaceImg() {
	return getParm("path_img_base").getTesto()+PATH_IMG_FACE_RECOGNITION+getPathIdStepDir();
}

public String getFileAlternativo() {
	return fileAlternativo==null?"":fileAlternativo.trim();
}

public void setFileAlternativo(String fileAlternativo) {
	this.fileAlternativo = fileAlternativo;
}

public double getConfidence() {
	return confidence;
}

public void setConfidence(double confidence) {
	this.confidence = confidence;
}

}
