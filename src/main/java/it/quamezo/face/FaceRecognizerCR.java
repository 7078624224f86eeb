/*
 * Search-criteria holder for recognizer records on CRAdapter. It keeps plain fields for id, type
 * flag, code, description, session, file name, training image count and training date. The String
 * getters never return null: a null field reads as "" and any other value comes back trimmed, so
 * callers can test isEmpty directly.
 */
package it.quamezo.face;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;

import java.sql.Date;

public class FaceRecognizerCR extends CRAdapter
{
	private long	id_faceRecognizer;
	private String	flgTIpo;
	private String	codice;
	private String	descrizione;
	private String	sessionId;
	private String	fileName;
	private long	nTrainingImages;
	/**
	 * This is java.sql.Date as imported, not java.util.Date; its getter returns the stored
	 * reference, which stays null until it is set.
	 */
	private Date	dataTraining;
	
	public FaceRecognizerCR(ApplParmFull newApplParmFull)
	{
		super(newApplParmFull);
	}
	
	public FaceRecognizerCR()
	{
		super();
	}
	
	public void setId_faceRecognizer(long newId_faceRecognizer)
	{
		this.id_faceRecognizer = newId_faceRecognizer;
	}
	
	public void setFlgTIpo(String newFlgTIpo)
	{
		this.flgTIpo = newFlgTIpo;
	}
	
	public void setCodice(String newCodice)
	{
		this.codice = newCodice;
	}
	
	public void setDescrizione(String newDescrizione)
	{
		this.descrizione = newDescrizione;
	}
	
	public void setSessionId(String newSessionId)
	{
		this.sessionId = newSessionId;
	}
	
	public void setFileName(String newFileName)
	{
		this.fileName = newFileName;
	}
	
	public void setNTrainingImages(long newNTrainingImages)
	{
		this.nTrainingImages = newNTrainingImages;
	}
	
	public void setDataTraining(Date newDataTraining)
	{
		this.dataTraining = newDataTraining;
	}
	
	public long getId_faceRecognizer()
	{
		return this.id_faceRecognizer;
	}
	
	public String getFlgTIpo()
	{
		// Example: null gives "" and " A " gives "A"; getCodice, getDescrizione, getSessionId and
		// getFileName follow the same rule.
		return this.flgTIpo == null ? "" : this.flgTIpo.trim();
	}
	
	public String getCodice()
	{
		return this.codice == null ? "" : this.codice.trim();
	}
	
	public String getDescrizione()
	{
		return this.descrizione == null ? "" : this.descrizione.trim();
	}
	
	public String getSessionId()
	{
		return this.sessionId == null ? "" : this.sessionId.trim();
	}
	
	public String getFileName()
	{
		return this.fileName == null ? "" : this.fileName.trim();
	}
	
	public long getNTrainingImages()
	{
		return this.nTrainingImages;
	}
	
	public Date getDataTraining()
	{
		return this.dataTraining;
	}
	
}
