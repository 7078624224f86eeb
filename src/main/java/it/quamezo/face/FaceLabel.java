/*
 * Contract for a labelled face image record, exposing label data, an md5 lookup, per-label
 * counting, and a save that returns ResParm.
 */
package it.quamezo.face;

import it.quamezo.db.ResParm;

public interface FaceLabel {

	public String getFullFaceImgPath();

	public String getLabelMd5();

	public String getPettorale();

	public long getLabel();
	
	public void findByMd5(String md5);

	public long getNumberOfLabelsByLabel(long label);
	
	public void setLabelCount(long labelCount);
	
	public long getLabelCount();

	public ResParm superSave();

}
