package it.quamezo.dm;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;

import java.sql.Date;

/**
 * Search criteria for FaceRecognizer. The search text comes from CRAdapter and is used by
 * FaceRecognizer.findByCR.
 */
public class FaceRecognizerCR extends CRAdapter
{	private long 				id_faceRecognizer;
	/**
	 * Kept as a String here, while FaceRecognizer.flgTipo is a long. A conversion is needed to
	 * compare them.
	 */
	private String 					flgTIpo;/* // questo tabellato riguarda il tipo di recognizer utilizzato */
	private String 					codice;
	private String 					descrizione;
	/**
	 * Has a counterpart in FaceRecognizer.findBySessionId, but no field of its own in
	 * FaceRecognizer.
	 */
	private String 				sessionId;
	private String 				fileName;/* //nome file con i dati di training del recognizer */
	private long 				nTrainingImages;/* //quante immagini presenti nel file per il training */
	private Date			 	dataTraining;/* //la data del training */



	/**
	 * Takes the application parameters used by CRAdapter.
	 */
	public FaceRecognizerCR(ApplParmFull newApplParmFull)
	{	super(newApplParmFull);
	}
	
	public FaceRecognizerCR()
	{	super();
	}

	
	/**
	 * @param newId_faceRecognizer The id_faceRecognizer to set.
	 */
	public void setId_faceRecognizer(long newId_faceRecognizer)
	{	id_faceRecognizer = newId_faceRecognizer;
	}

	/**
	 * @param newFlgTIpo The flgTIpo to set.
	 */
	public void setFlgTIpo(String newFlgTIpo)
	{	flgTIpo = newFlgTIpo;
	}

	/**
	 * @param newCodice The codice to set.
	 */
	public void setCodice(String newCodice)
	{	codice = newCodice;
	}
	/**
	 * @param newDescrizione The descrizione to set.
	 */
	public void setDescrizione(String newDescrizione)
	{	descrizione = newDescrizione;
	}

	
	/**
	 * @param newSessionId The sessionId to set.
	 */
	public void setSessionId(String newSessionId)
	{	sessionId = newSessionId;
	}	
	
	/**
	 * @param newFileName The fileName to set.
	 */
	public void setFileName(String newFileName)
	{	fileName = newFileName;
	}

	
	/**
	 * @param newNTrainingImages The nTrainingImages to set.
	 */
	public void setNTrainingImages(long newNTrainingImages)
	{	nTrainingImages = newNTrainingImages;
	}	
	/**
	 * @param newDataTraining The dataTraining to set.
	 */
	public void setDataTraining(Date newDataTraining)
	{	dataTraining = newDataTraining;
	}	
	/**
	 * @return The id_faceRecognizer.
	 */
	public long getId_faceRecognizer()
	{	return id_faceRecognizer;
	}


	/**
	 * @return The flgTIpo.
	 */
	public String getFlgTIpo()
	{	return flgTIpo == null ? "" : flgTIpo.trim();
	}


	/**
	 * @return The codice.
	 */
	public String getCodice()
	{	return codice == null ? "" : codice.trim();
	}


	/**
	 * @return The descrizione.
	 */
	public String getDescrizione()
	{	return descrizione == null ? "" : descrizione.trim();
	}


	/**
	 * @return The sessionId.
	 */
	public String getSessionId()
	{	return sessionId == null ? "" : sessionId.trim();
	}


	
	/**
	 * @return The fileName.
	 */
	public String getFileName()
	{	return fileName == null ? "" : fileName.trim();
	}

	
	/**
	 * @return The nTrainingImages.
	 */
	public long getNTrainingImages()
	{	return nTrainingImages;
	}	

	
	/**
	 * @return The dataTraining.
	 */
	public Date getDataTraining()
	{	return dataTraining;
	}	
	
	
}
