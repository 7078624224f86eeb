/*
 * Holds search criteria for FACE_SCORE_ZOO rows, with the same id, md5 pair and score fields as
 * FaceScoreZoo on top of what CRAdapter provides. findByCR in FaceScoreZoo reads only getSearchTxt
 * from it, none of these fields.
 */
package it.quamezo.face;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;

public class FaceScoreZooCR extends CRAdapter {
	
	private long id_faceScoreZoo;
	private String md51;
	private String md52;
	private float score;
	
	public FaceScoreZooCR(ApplParmFull newApplParmFull) {
		super(newApplParmFull);
	}
	
	public FaceScoreZooCR() {
		super();
	}

	public void setId_faceScoreZoo(long newId_faceScoreZoo) {
		this.id_faceScoreZoo = newId_faceScoreZoo;
	}

	public void setMd51(String newMd51) {
		this.md51 = newMd51;
	}

	public void setMd52(String newMd52) {
		this.md52 = newMd52;
	}

	public void setScore(float newScore) {
		this.score = newScore;
	}

	public long getId_faceScoreZoo() {
		return id_faceScoreZoo;
	}

	public String getMd51() {
		return md51==null? "": md51.trim();
	}

	public String getMd52() {
		return md52==null? "": md52.trim();
	}

	public float getScore() {
		return score;
	}
}
