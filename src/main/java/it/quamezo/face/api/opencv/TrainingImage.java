/*
 * Pairs an image file name with an integer label; the no-argument constructor leaves the name null
 * and the label 0, to be filled in through the setters.
 */
package it.quamezo.face.api.opencv;

public class TrainingImage {
	
	private String imageFileName;
	private int label;
	
	public TrainingImage(String imageFileName,int label){
	this.imageFileName=imageFileName;
	this.label=label;
	
	}
	public TrainingImage(){
		
	}
	public String getImageFileName() {
		return imageFileName;
	}
	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}
	public int getLabel() {
		return label;
	}
	public void setLabel(int label){
	this.label=label;
	}

	
}
