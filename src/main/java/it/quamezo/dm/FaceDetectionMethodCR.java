package it.quamezo.dm;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;

/**
 * Search criteria for FaceDetectionMethod. The search text comes from CRAdapter and is used by
 * FaceDetectionMethod.findByCR.
 */
public class FaceDetectionMethodCR  extends CRAdapter
{	private static final long serialVersionUID = -7539345269995197440L;

	private long 				id_faceDetectionMethod;
	private long 				codice;
	private String 				descrizione;
	/**
	 * -1 is outside the FACE_DETECTION_TYPE_* range (0..2), so its label from getDetectionType()
	 * is "".
	 */
	private long 				flgDetectionType=-1;
	private String 				descrizioneLunga;
	private String 				pathModello;
	/**
	 * Starts at -1, unlike the 0/1 values that findByBtn tests against.
	 */
	private long 				flgBtn=-1;
	
	/**
	 * Delegates so that the criteria form shows the same labels as the entity.
	 */
	public static final String getDetectionType(long l_flgDetectionTYpe)
	{
		return FaceDetectionMethod.getDetectionType(l_flgDetectionTYpe);
	}
	
	/** Returns the detection type as a String */
	public final String getDetectionType()
	{	return getDetectionType(getFlgDetectionType());
	}
	
	/**
	 * Takes the application parameters used by CRAdapter.
	 */
	public FaceDetectionMethodCR(ApplParmFull newApplParmFull)
	{	super(newApplParmFull);
	}
	
	public FaceDetectionMethodCR()
	{	super();
	}

	
	/**
	 * @param newId_faceDetectionMethod The id_faceDetectionMethod to set.
	 */
	public void setId_faceDetectionMethod(long newId_faceDetectionMethod)
	{	id_faceDetectionMethod = newId_faceDetectionMethod;
	}

	/**
	 * @param newCodice The codice to set.
	 */
	public void setCodice(long newCodice)
	{	codice = newCodice;
	}
	/**
	 * @param newDescrizione The descrizione to set.
	 */
	public void setDescrizione(String newDescrizione)
	{	descrizione = newDescrizione;
	}

	
	/**
	 * @param newFlgDectectionType The flgDetectionType to set.
	 */
	public void setFlgDetectionType(long newFlgDectectionType)
	{	flgDetectionType = newFlgDectectionType;
	}

	
	/**
	 * @param newDescrizioneLunga The DescrizioneLunga to set.
	 */
	public void setDescrizioneLunga(String newDescrizioneLunga)
	{	descrizioneLunga = newDescrizioneLunga;
	}	
	/**
	 * @param newPathModello The pathModello to set.
	 */
	public void setPathModello(String newPathModello)
	{	pathModello = newPathModello;
	}	
	/**
	 * @return The id_faceDetectionMethod.
	 */
	public long getId_faceDetectionMethod()
	{	return id_faceDetectionMethod;
	}


	/**
	 * @return The codice.
	 */
	public long getCodice()
	{	return codice;
	}


	/**
	 * @return The descrizione.
	 */
	public String getDescrizione()
	{	return descrizione == null ? "" : descrizione.trim();
	}

	/**
	 * @return The flgDetectionType.
	 */
	public long getFlgDetectionType()
	{	return flgDetectionType;
	}

	
	/**
	 * @return The descrizioneLunga.
	 */
	public String getDescrizioneLunga()
	{	return descrizioneLunga == null ? "" : descrizioneLunga.trim();
	}

	/**
	 * @return The pathModello.
	 */
	public String getPathModello()
	{	return pathModello == null ? "" : pathModello.trim();
	}
	
	public long getFlgBtn() {
		return flgBtn;
	}
	public void setFlgBtn(long flgBtn) {
		this.flgBtn = flgBtn;
	}

	
}
