/*
 * Search criteria for face-pair rows on top of CRAdapter, mirroring the ids and the eDistance and
 * cosineSim values of FaceRecog. Each of the two FotoFace references is cached and fetched lazily
 * by id through getSecondaryObject. Each id setter nulls its cache, so the matching getter fetches
 * again for the new id.
 */
package it.quamezo.face;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;

public class FaceRecogCR extends CRAdapter
{
	private static final long	serialVersionUID	= -7003605836256739892L;
	private long				id_faceRecog;
	private long				id_fotoFace1;
	private long				id_fotoFace2;
	private double				eDistance;
	private double				cosineSim;
	private FotoFace			fotoFace1;
	private FotoFace			fotoFace2;
	
	public FaceRecogCR(ApplParmFull newApplParmFull)
	{
		super(newApplParmFull);
	}
	
	public FaceRecogCR()
	{
		super();
	}
	
	public void setId_faceRecog(long newId_faceRecog)
	{
		this.id_faceRecog = newId_faceRecog;
	}
	
	public void setId_fotoFace1(long newId_fotoFace1)
	{
		this.id_fotoFace1 = newId_fotoFace1;
		// Nulling the cache keeps getFotoFace1 consistent with id_fotoFace1 after the id changes.
		setFotoFace1(null);
	}
	
	public void setId_fotoFace2(long newId_fotoFace2)
	{
		this.id_fotoFace2 = newId_fotoFace2;
		setFotoFace2(null);
	}
	
	public void setEDistance(double newEDistance)
	{
		this.eDistance = newEDistance;
	}
	
	public void setCosineSim(double newCosineSim)
	{
		this.cosineSim = newCosineSim;
	}
	
	public long getId_faceRecog()
	{
		return this.id_faceRecog;
	}
	
	public long getId_fotoFace1()
	{
		return this.id_fotoFace1;
	}
	
	public long getId_fotoFace2()
	{
		return this.id_fotoFace2;
	}
	
	public double getEDistance()
	{
		return this.eDistance;
	}
	
	public double getCosineSim()
	{
		return this.cosineSim;
	}
	
	public void setFotoFace1(FotoFace newFotoFace1)
	{
		this.fotoFace1 = newFotoFace1;
	}
	
	public FotoFace getFotoFace1()
	{
		// The result of getSecondaryObject replaces the cache; getFotoFace2 below follows the same
		// pattern for the second face.
		this.fotoFace1 = (FotoFace) getSecondaryObject(this.fotoFace1, FotoFace.class, getId_fotoFace1());
		return this.fotoFace1;
	}
	
	public void setFotoFace2(FotoFace newFotoFace2)
	{
		this.fotoFace2 = newFotoFace2;
	}
	
	public FotoFace getFotoFace2()
	{
		this.fotoFace2 = (FotoFace) getSecondaryObject(this.fotoFace2, FotoFace.class, getId_fotoFace2());
		return this.fotoFace2;
	}
	
}
