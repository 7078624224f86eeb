/*
 * Represents a face label held locally in FACE_REMOTA and fetched from the central recognition
 * service when it is missing there. findByLabel and findByMd5 first query the local table. Only if
 * id_faceRemota is still not positive do they call FaceRecognitionApi.__reqImage, store label and
 * md5 via superSave, and write the response's Base64 image to a .jpg named by the md5. The image
 * directory is the PATHFACES_REMOTO parameter plus a bucket folder derived from id_faceRemota. As
 * a FaceLabel, getPettorale returns "" and getNumberOfLabelsByLabel returns 0.
 */
package it.quamezo.face;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.db.WcString;
import it.quamezo.face.api.FaceRecognitionApi;
import it.quamezo.face.api.FaceRecognitionApiResult;
import it.quamezo.util.Vectumerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONObject;

public class FaceRemota extends DBAdapter implements Serializable, FaceLabel
{
	private static final long	serialVersionUID	= 1705956570841L;
	private long				id_faceRemota;
	private long				label;
	private String				labelMd5;
	private long				labelCount;
	
	public FaceRemota(ApplParmFull newApplParmFull)
	{
		super(newApplParmFull);
	}
	
	public FaceRemota()
	{
		super();
	}
	
	public void setId_faceRemota(long newId_faceRemota)
	{
		this.id_faceRemota = newId_faceRemota;
	}
	
	public void setLabelMd5(String newMd5)
	{
		this.labelMd5 = newMd5;
	}
	
	public long getId_faceRemota()
	{
		return this.id_faceRemota;
	}
	
	@Override
	public String getLabelMd5()
	{
		// A null md5 reads as "" and stored values are trimmed; getFullFileName builds the image
		// name from this value.
		return this.labelMd5 == null ? "" : this.labelMd5.trim();
	}
	
	/**
	 * No dependent check is needed before deletion: this always succeeds, and deleteCascade
	 * removes nothing.
	 */
	protected ResParm checkDeleteCascade()
	{
		return new ResParm(true);
	}
	
	protected void deleteCascade()
	{
	}
	
	/**
	 * Uses the same filter as the other finders: each token must match Cognome or Nome through
	 * LIKE, and blank text returns all rows paged.
	 */
	public Vectumerator<FaceRemota> findByCR(FaceRemotaCR CR, int pageNumber, int pageRows)
	{
		String s_Sql_Find = "select A.* from FACE_REMOTA AS A";
		String s_Sql_Order = "";
		WcString wc = new WcString();
		ArrayList<String> params = new ArrayList<String>();
		if (!CR.getSearchTxt().trim().isEmpty())
		{
			it.quamezo.util.StringTokenizer st = new it.quamezo.util.StringTokenizer(CR.getSearchTxt().trim(), " ");
			StringBuffer txt = new StringBuffer("(");
			while (st.hasMoreTokens())
			{
				String token = st.nextToken();
				// search tokens are bound as statement parameters
				txt.append("(A.Cognome like ? or A.Nome like ?)");
				params.add("%" + token + "%");
				params.add("%" + token + "%");
				if (st.hasMoreTokens())
				{
					txt.append(" and ");
				}
			}
			txt.append(")");
			wc.addWc(txt.toString());
		}
		try
		{
			PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
			for (int ii = 0; ii < params.size(); ii++)
			{
				stmt.setString(ii + 1, params.get(ii));
			}
			return findRows(stmt, pageNumber, pageRows);
		}
		catch (SQLException e)
		{
			removeCPConnection();
			handleDebug(e);
		}
		return AB_EMPTY_VECTUMERATOR;
	}
	
	@Override
	public long getLabel()
	{
		return label;
	}
	
	public void setLabel(long label)
	{
		this.label = label;
	}
	
	@Override
	public String getFullFaceImgPath()
	{
		return this.getFullFileName();
	}
	
	/**
	 * Fills this object for the given label and returns nothing. Callers judge the outcome from
	 * this object's state afterwards, such as getId_faceRemota or getLabelMd5. When the label is
	 * not found locally, the remote request sends the label with an empty md5.
	 */
	public void findByLabel(long l_label)
	{
		
		String s_Sql_Find = "select A.* from FACE_REMOTA AS A";
		String s_Sql_Order = "";
		WcString wc = new WcString();
		// The label is a long, so it is concatenated straight into the SQL.
		wc.addWc("A.label=" + l_label);
		try
		{
			PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
			findFirstRecord(stmt);
		}
		catch (SQLException e)
		{
			removeCPConnection();
			handleDebug(e);
		}
		if (this.getId_faceRemota() > 0) return;
		// Altrimenti chiedi il label al sistema centrale
		ResParm rp = new ResParm();
		FaceRecognitionApi fra = new FaceRecognitionApi(getApFull());
		FaceRecognitionApiResult frar = fra.__reqImage(l_label, "");
		if (!frar.isOk())
		{
			rp.setStatus(false);
			rp.setMsg("Errore!. Label non trovata: " + frar.getMsg());
		}
		else
		{
			try
			{
				// The response must contain labelMd5 and image.content. A missing key makes
				// org.json throw, which the outer catch logs through handleDebug.
				JSONObject jResponse = (JSONObject) frar.getResult();
				
				String	l_md5 = jResponse.getString("labelMd5");
				this.setLabel(l_label);
				this.setLabelMd5(l_md5);
				// The record is saved before the file is written, and the image is written only if
				// the save succeeds. getFullFileName is read after the save, so the bucket folder
				// uses whatever id this object then holds.
				rp = this.superSave();
				if (rp.getStatus())
				{
					StringBuilder err=new StringBuilder();
					String imageContent = jResponse.getJSONObject("image").getString("content");
					File path = new File(getPathFaceImg());
					// Creates the base directory and bucket folder when they do not exist yet.
					if (!path.exists())
					{
						path.mkdirs();
					}
					byte[]	decodedBytes = Base64.getDecoder().decode(imageContent);
					File file = new File(getFullFileName());
					// An existing file with the same md5 name is kept as it is and not
					// overwritten.
					if (!file.exists())
					{
						FileOutputStream fos = null;
						try
						{
							// Save the image to a file
							fos = new FileOutputStream(file);
							fos.write(decodedBytes);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							err.append("Impossibile salvare l'immagine md5 "+this.getLabelMd5()+". "+e.getMessage());
							err.append("\n");
						}
						finally
						{
							if (fos != null)
							{
								// An IOException from close propagates out of the finally block to
								// the outer catch, where it is logged.
								fos.close();
							}
						}
					}
					// Write failures are gathered in err and logged once rather than thrown to the
					// caller.
					if(err.length()>0)handleDebug(err.toString());
					
				}
				else
				{
					handleDebug(rp.getErrMsg());
				}
			}
			catch (Exception e)
			{
				handleDebug(e);
			}
		}
		
	}
	
	@Override
	public long getNumberOfLabelsByLabel(long l_label)
	{
		// This always returns 0, whatever label is passed.
		return 0;
	}
	
	@Override
	public void setLabelCount(long l_labelCount)
	{
		this.labelCount=l_labelCount;
	}
	
	@Override
	public long getLabelCount()
	{
		return this.labelCount;
	}
	
	@Override
	public ResParm superSave()
	{
		// Calls the inherited save through super, so any save override in a subclass is not used
		// here.
		return super.save();
	}
	
	@Override
	public String getPettorale()
	{
		return "";
	}
	
	/**
	 * Mirrors findByLabel but is keyed on the md5. The md5 is bound as a statement parameter, the
	 * remote request sends label 0 with the md5, and the label is then read from the response.
	 */
	@Override
	public void findByMd5(String l_md5)
	{
		String s_Sql_Find = "select A.* from FACE_REMOTA AS A";
		String s_Sql_Order = "";
		WcString wc = new WcString();
		wc.addWc("A.labelMd5=?");
		try
		{
			PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
			stmt.setString(1, l_md5);
			findFirstRecord(stmt);
		}
		catch (SQLException e)
		{
			removeCPConnection();
			handleDebug(e);
		}
		if (this.getId_faceRemota() > 0) return;
		// Altrimenti chiedi il label al sistema centrale
		ResParm rp = new ResParm();
		FaceRecognitionApi fra = new FaceRecognitionApi(getApFull());
		FaceRecognitionApiResult frar = fra.__reqImage(0L, l_md5);
		if (!frar.isOk())
		{
			rp.setStatus(false);
			rp.setMsg("Errore!. Label non trovata: " + frar.getMsg());
		}
		else
		{
			try
			{
				JSONObject jResponse = (JSONObject) frar.getResult();
				
				// getLong throws when "label" is missing or not numeric, and the catch below logs
				// it.
				long	l_label = jResponse.getLong("label");
				this.setLabel(l_label);
				this.setLabelMd5(l_md5);
				rp = this.superSave();
				if (rp.getStatus())
				{
					StringBuilder err=new StringBuilder();
					String imageContent = jResponse.getJSONObject("image").getString("content");
					File path = new File(getPathFaceImg());
					if (!path.exists())
					{
						path.mkdirs();
					}
					byte[]	decodedBytes = Base64.getDecoder().decode(imageContent);
					File file = new File(getFullFileName());
					if (!file.exists())
					{
						FileOutputStream fos = null;
						try
						{
							// Save the image to a file
							fos = new FileOutputStream(file);
							fos.write(decodedBytes);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							err.append("Impossibile salvare l'immagine md5 "+this.getLabelMd5()+". "+e.getMessage());
							err.append("\n");
						}
						finally
						{
							if (fos != null)
							{
								fos.close();
							}
						}
					}
					if(err.length()>0)handleDebug(err.toString());
					
				}
				else
				{
					handleDebug(rp.getErrMsg());
				}
			}
			catch (Exception e)
			{
				handleDebug(e);
			}
		}
	}
	
	/**
	 * Example: with base "/faces/", a step of 1000, id 2500 and md5 "ab", the result is
	 * "/faces/_3000/ab.jpg".
	 */
	public String getFullFileName()
	{
		return getPathFaceImg() + getLabelMd5() + ".jpg";
	}
	
	public String getPathFaceImg()
	{
		// The parameter value is joined directly to the bucket folder, so it must end with a path
		// separator.
		return getParm("PATHFACES_REMOTO").getTesto() + getPathIdStepDir();
	}	
	
	@Override
	public String getPathIdStepDir()
	{
		// With a step of 0 or less there is no bucket folder, and images sit directly under the
		// base path.
		if (getPathIdStep() <= 0) 	return "";
		if(this.getId_faceRemota()==0)System.out.println("getPathIdStepDir pio");
		// Integer division groups ids into buckets of getPathIdStep each, named by the upper
		// bound. With a step of 1000, ids 0–999 go in "_1000/" and ids 1000–1999 in "_2000/".
		return "_" + getPathIdStep() * ((this.getId_faceRemota() / getPathIdStep()) + 1) + "/";
	}
	
}
