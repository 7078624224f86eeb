/*
 * Defines the contract for a photo that face detection and recognition work on: its id, md5, size,
 * margins and detection settings, its face records and their recalculation, plus lookup by key and
 * saving. Foto implements it, since FotoFaceCR.getSessionSelfie returns a Foto as FotoI.
 */
package it.quamezo.face;

import it.quamezo.common.Parm;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.ResParm;
import it.quamezo.dm.FaceDetectionMethod;

import java.sql.Timestamp;

public interface FotoI {
	
	ApplParmFull getApFull();
	long getId_foto();
	String getFileNameFaceRecognition();
	boolean hasFotoFaces();
	long getNumOfFaces();
	ResParm _ricalcolaFotoFaces();
	Parm getParm(String key);
	long getFlgFotoSearch();
	Timestamp getTsInserimento();
	String getMd5();
	void setMd5(String md5);
	void findByPrimaryKey(long id_foto);
	ResParm save();	
	long getHeight();
	long getWidth();
	FaceDetectionMethod getFaceDetectionMethodReal();
	long getDimMinFotoFaceReal();
	long getMargineFotoBottom();
	long getMargineFotoTop();
	long getMargineFotoSx();
	long getMargineFotoDx();
	double getDetectFaceConfidentThresold();
	void setId_faceDetectionMethod(long id_faceDetectionMethod);
	long getId_faceDetectionMethod();
	long getFaceSize();

}
