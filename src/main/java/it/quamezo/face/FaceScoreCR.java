/*
 * Search criteria for face scores on CRAdapter, linking a photo, a detected face and a selfie by
 * id, with a score kept as a string. Each linked object is cached and fetched lazily by id through
 * getSecondaryObject. Each id setter nulls the matching cache, so the next getter fetches for the
 * new id. getScore returns "" for null and trims otherwise.
 */
package it.quamezo.face;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;

public class FaceScoreCR extends CRAdapter
{
	private long	id_faceScore;
	private long	id_foto;
	private long	id_fotoFace;
	private long	id_selfie;
	private String	score;
	private Foto	foto;
	private FotoFace	fotoFace;
	private Selfie	selfie;
	
	public FaceScoreCR(ApplParmFull newApplParmFull)
	{
		super(newApplParmFull);
	}
	
	public FaceScoreCR()
	{
		super();
	}
	
	public void setId_faceScore(long newId_faceScore)
	{
		this.id_faceScore = newId_faceScore;
	}
	
	public void setId_foto(long newId_foto)
	{
		this.id_foto = newId_foto;
		// Nulling the cached Foto keeps getFoto consistent with the new id; the face and selfie
		// setters below do the same.
		setFoto(null);
	}
	
	public void setId_fotoFace(long newId_fotoFace)
	{
		this.id_fotoFace = newId_fotoFace;
		setFotoFace(null);
	}
	
	public void setId_selfie(long newId_selfie)
	{
		this.id_selfie = newId_selfie;
		setSelfie(null);
	}
	
	public void setScore(String newScore)
	{
		this.score = newScore;
	}
	
	public long getId_faceScore()
	{
		return this.id_faceScore;
	}
	
	public long getId_foto()
	{
		return this.id_foto;
	}
	
	public long getId_fotoFace()
	{
		return this.id_fotoFace;
	}
	
	public long getId_selfie()
	{
		return this.id_selfie;
	}
	
	public String getScore()
	{
		return this.score == null ? "" : this.score.trim();
	}
	
	public void setFoto(Foto newFoto)
	{
		this.foto = newFoto;
	}
	
	public Foto getFoto()
	{
		// The object returned by getSecondaryObject is stored back in the field and returned;
		// getFotoFace and getSelfie use the same pattern.
		this.foto = (Foto) getSecondaryObject(this.foto, Foto.class, getId_foto());
		return this.foto;
	}
	
	public void setFotoFace(FotoFace newFotoFace)
	{
		this.fotoFace = newFotoFace;
	}
	
	public FotoFace getFotoFace()
	{
		this.fotoFace = (FotoFace) getSecondaryObject(this.fotoFace, FotoFace.class, getId_fotoFace());
		return this.fotoFace;
	}
	
	public void setSelfie(Selfie newSelfie)
	{
		this.selfie = newSelfie;
	}
	
	public Selfie getSelfie()
	{
		this.selfie = (Selfie) getSecondaryObject(this.selfie, Selfie.class, getId_selfie());
		return this.selfie;
	}
	
}
