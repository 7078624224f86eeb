/*
 * Holds only string constants, with no state or methods, so any code that builds or reads these
 * JSON objects shares one spelling for each key and for a few key values. Changing a constant's
 * value changes the text that every user of that constant writes or looks up. The block starting
 * at J_ATTRIBUTE_FACE_DETECTION_METHODS matches the row keys that FaceDetectionMethod.syncJson
 * reads.
 */
package it.quamezo.dm;

public class FaceJsonAttribute
{
	
	public static final String J_ATTRIBUTE_FILENAME 				= "fileName";
	public static final String J_ATTRIBUTE_MD5 						= "md5";
	public static final String J_ATTRIBUTE_ID_FOTO 					= "id_foto";
	public static final String J_ATTRIBUTE_ORIGINAL_PATH 			= "originalPath";
	public static final String J_ATTRIBUTE_LABELS 					= "labels";
	public static final String J_ATTRIBUTE_REQUEST_IMAGE 			= "reqImage";
	public static final String J_ATTRIBUTE_VALUE 					= "value";
	public static final String J_ATTRIBUTE_X_CENTER 				= "xCenter";
	public static final String J_ATTRIBUTE_Y_CENTER 				= "yCenter";			
	public static final String J_ATTRIBUTE_RESPONSE 				= "response";			
	public static final String J_ATTRIBUTE_FACE_ANNOTATIONS 		= "faceAnnotations";	
	public static final String J_ATTRIBUTE_FD_BOUNDING_POLY 		= "fdBoundingPoly";		
	public static final String J_ATTRIBUTE_VERTICES 				= "vertices";			
	public static final String J_ATTRIBUTE_Y 						= "y";			
	public static final String J_ATTRIBUTE_X 						= "x";			
	public static final String J_ATTRIBUTE_NUMBERS 					= "numbers";			
	public static final String J_ATTRIBUTE_RESPONSES 				= "responses";			
	public static final String J_ATTRIBUTE_MSG 						= "msg";			
	public static final String J_ATTRIBUTE_STATUS 					= "status";	
	public static final String J_ATTRIBUTE_SUCCESS 					= "success";	
	public static final String J_ATTRIBUTE_FACE_DETECTION_TYPE 		= "faceDetectionType";	
	/**
	 * Holds the same text as J_ATTRIBUTE_RECOGNIZER_TYPE below, so either constant reads or writes
	 * the same key.
	 */
	public static final String J_ATTRIBUTE_FACE_RECOGNIZER_TYPE 	= "recognizerType";	
	public static final String J_ATTRIBUTE_CONTENT 					= "content";	
	public static final String J_ATTRIBUTE_IMAGE 					= "image";	
	public static final String J_ATTRIBUTE_REQUESTS 				= "requests";			
	/**
	 * The key text is id_gara, which differs from the constant's own name, so match on the value
	 * rather than the name.
	 */
	public static final String J_ATTRIBUTE_CODGARA 					= "id_gara";			
	public static final String J_ATTRIBUTE_CODE 					= "code";			
	public static final String J_ATTRIBUTE_DESCRIPTION 				= "description";			
	public static final String J_ATTRIBUTE_NOIMG 					= "noImg";			
	public static final String J_ATTRIBUTE_ID 						= "id";			
	public static final String J_ATTRIBUTE_LABEL 					= "label";			
	public static final String J_ATTRIBUTE_LABEL_MD5 				= "labelMd5";			
	public static final String J_ATTRIBUTE_NUMBERTRAININGIMAGES 	= "numberTrainingImages";			
	public static final String J_ATTRIBUTE_CONFIDENCE 				= "confidence";			
	public static final String J_ATTRIBUTE_NUM_OF_FACES 			= "numOfFaces";			
	public static final String J_ATTRIBUTE_NUM_OF_NUMBERS 			= "numOfNumbers";			
	public static final String J_ATTRIBUTE_SEND_NOTIFICHE 			= "sendNotifiche";			
	public static final String J_ATTRIBUTE_SOURCE 					= "source";	
	public static final String J_ATTRIBUTE_IMAGEURI 				= "imageUri";	
	
	public static final String J_ATTRIBUTE_POSITION 				= "position";	
	public static final String J_ATTRIBUTE_LANDMARKS 				= "landmarks";	
	public static final String J_ATTRIBUTE_Z 						= "z";	
	/**
	 * Duplicates the value of J_ATTRIBUTE_FACE_RECOGNIZER_TYPE; if one value is edited, the two
	 * names stop matching each other.
	 */
	public static final String J_ATTRIBUTE_RECOGNIZER_TYPE	 		= "recognizerType";	
	public static final String J_ATTRIBUTE_ADD_LABEL	 			= "addLabel";	
	
	
	public static final String J_ATTRIBUTE_FACE_DETECTION_METHODS 	= "faceDetectionMethods";	
	/**
	 * These four keys are the ones FaceDetectionMethod.syncJson reads from each array row. It
	 * reads codice and flgDetectionType with getLong and the two descriptions with getString. With
	 * org.json, a missing key or a value of the wrong kind makes those getters throw
	 * JSONException, which stops the loop at that row.
	 */
	public static final String J_ATTRIBUTE_CODICE 					= "codice";	
	public static final String J_ATTRIBUTE_FLG_DETECTION_TYPE 		= "flgDetectionType";	
	public static final String J_ATTRIBUTE_DESCRIZIONE 				= "descrizione";	
	public static final String J_ATTRIBUTE_DESCRIZIONE_LUNGA 		= "descrizioneLunga";

	public static final String J_ATTRIBUTE_JSON_DATA_PATH 			= "json_data_path";	
	public static final String J_ATTRIBUTE_JSON_RES_PATH 			= "json_res_path";
	
	public static final String J_ATTRIBUTE_DIS_TYPE 				= "dis_type";
	public static final String J_ATTRIBUTE_TARGET 					= "target";
	public static final String J_ATTRIBUTE_QUERY 					= "query";
	public static final String J_ATTRIBUTE_PATH 					= "path";	
	public static final String J_ATTRIBUTE_SCORE 					= "score";
	/**
	 * The key text is conf_threshold, which is spelled differently from the constant's name.
	 */
	public static final String J_ATTRIBUTE_DETECTION_CONFIDENCE_THRESOLD 					= "conf_threshold";	
	
	
	public static final String J_ATTRIBUTE_TYPE 									= "type";
	public static final String J_ATTRIBUTE_DB 										= "db";
	/**
	 * Unlike the constants above, this one and the two after it hold values to store under a key,
	 * not key names.
	 */
	public static final String J_ATTRIBUTE_TYPE_VALUE_SELFIE 						= "selfie";
	public static final String J_ATTRIBUTE_TYPE_VALUE_FACE 							= "face";
	public static final String J_ATTRIBUTE_TYPE_VALUE_PHOTO 						= "photo";
}
