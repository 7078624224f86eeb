/*
 * Search criteria for remote face labels on CRAdapter, holding an id and an md5. getMd5 returns ""
 * when the md5 is null and the trimmed value otherwise.
 */
package it.quamezo.face;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;

public class FaceRemotaCR extends CRAdapter
{
	private long	id_faceRemota;
	private String	md5;
	
	public FaceRemotaCR(ApplParmFull newApplParmFull)
	{
		super(newApplParmFull);
	}
	
	public FaceRemotaCR()
	{
		super();
	}
	
	public void setId_faceRemota(long newId_faceRemota)
	{
		this.id_faceRemota = newId_faceRemota;
	}
	
	public void setMd5(String newMd5)
	{
		this.md5 = newMd5;
	}
	
	public long getId_faceRemota()
	{
		return this.id_faceRemota;
	}
	
	public String getMd5()
	{
		return this.md5 == null ? "" : this.md5.trim();
	}
	
}
