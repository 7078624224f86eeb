/*
 * Maps a FACE_RECOG row that pairs two FotoFace records and stores comparison values for the pair:
 * eDistance, cosineSim and three confidence numbers. It also provides lookups over that table.
 * Each finder builds its SQL from a WcString where clause, prepares it on getConn(), and hands the
 * statement to findRows or findFirstRecord from DBAdapter. The two FotoFace objects are cached and
 * loaded lazily by id through getSecondaryObject, and each id setter clears its cache. On
 * SQLException the finders call removeCPConnection and handleDebug instead of throwing.
 */
package it.quamezo.face;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.db.WcString;
import it.quamezo.util.Vectumerator;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

public class FaceRecog extends DBAdapter implements Serializable
{
	private static final long	serialVersionUID	= 1686063087766L;
	private long				id_faceRecog;
	private long				id_fotoFace1;
	private long				id_fotoFace2;
	private double				eDistance;
	private double				cosineSim;
	private double				confidenceLBPH;
	private double				confidenceEigen;
	private double				confidenceFish;
	
	private FotoFace			fotoFace1;
	private FotoFace			fotoFace2;
	
	public FaceRecog(ApplParmFull newApplParmFull)
	{
		super(newApplParmFull);
	}
	
	public FaceRecog()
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
		// Clearing the cached face here makes the next getFotoFace1 call fetch by the new id;
		// without it the face of the old id would still be returned.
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
		// The object returned by getSecondaryObject, given the current cache and id, is stored
		// back in the field, so later calls pass it in again.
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
	
	/**
	 * Deletion needs no dependent check: this always reports success, and deleteCascade below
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
	 * Splits the search text on spaces and turns each token into a clause matching Cognome or Nome
	 * with LIKE, joined by AND so that every token must match. For example, "rossi ma" gives
	 * ((A.Cognome like ? or A.Nome like ?) and (A.Cognome like ? or A.Nome like ?)) with
	 * parameters %rossi%, %rossi%, %ma%, %ma%. Blank text adds no condition, which returns all
	 * rows one page at a time.
	 */
	public Vectumerator<FaceRecog> findByCR(FaceRecogCR CR, int pageNumber, int pageRows)
	{
		String s_Sql_Find = "select A.* from FACE_RECOG AS A";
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
				// Two identical values per token keep params aligned one-to-one with the two
				// placeholders appended just above.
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
				// JDBC parameter indexes start at 1, hence ii + 1.
				stmt.setString(ii + 1, params.get(ii));
			}
			return findRows(stmt, pageNumber, pageRows);
		}
		catch (SQLException e)
		{
			removeCPConnection();
			handleDebug(e);
		}
		// On SQL failure the shared empty result is returned, not null.
		return AB_EMPTY_VECTUMERATOR;
	}
	
	/**
	 * Loads into this object the row for a pair of faces in either stored order. It first queries
	 * (face1, face2), and only if id_faceRecog is still 0 afterwards does it query the swapped
	 * pair. The ids are longs, so they are concatenated into the SQL without quoting.
	 */
	public void findByFotoFace1FotoFace2(long id_fotoFace1, long id_fotoFace2)
	{
		try
		{
			String s_Sql_Find = "select A.* from FACE_RECOG AS A";
			String s_Sql_Order = "";
			WcString wc = new WcString();
			wc.addWc("id_fotoFace1=" + id_fotoFace1);
			wc.addWc("id_fotoFace2=" + id_fotoFace2);
			PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
			findFirstRecord(stmt);
			if (this.getId_faceRecog() == 0)
			{
				wc = new WcString();
				wc.addWc("id_fotoFace2=" + id_fotoFace1);
				wc.addWc("id_fotoFace1=" + id_fotoFace2);
				stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
				findFirstRecord(stmt);
			}
		}
		catch (SQLException e)
		{
			removeCPConnection();
			handleDebug(e);
		}
	}
	
	/**
	 * Joins each row to the FOTO_FACE records of both of its faces. It keeps rows whose first face
	 * belongs to photo l_id_foto1 and whose second face belongs to photo l_id_foto2, and orders
	 * them by the second face's faceTopVx.
	 */
	public Vectumerator<FaceRecog> findByFoto1Foto2(long l_id_foto1, long l_id_foto2)
	{
		try
		{
			String s_Sql_Find = "select A.* from FACE_RECOG AS A inner join FOTO_FACE B1 on A.id_fotoFace1 =B1.id_fotoFace inner join FOTO_FACE B2 on A.id_fotoFace2 =B2.id_fotoFace ";
			String s_Sql_Order1 = " order by B2.faceTopVx";
			String s_Sql_Order2 = " order by B1.faceTopVx";
			WcString wc1 = new WcString();
			wc1.addWc("B1.id_foto=" + l_id_foto1);
			wc1.addWc("B2.id_foto=" + l_id_foto2);
			WcString wc2 = new WcString();
			wc2.addWc("B1.id_foto=" + l_id_foto2);
			wc2.addWc("B2.id_foto=" + l_id_foto1);
			PreparedStatement stmt = getConn().prepareStatement("(" + s_Sql_Find + wc1.toString() + s_Sql_Order1 + ") ");
			return findRows(stmt);
		}
		catch (SQLException e)
		{
			removeCPConnection();
			handleDebug(e);
		}
		return AB_EMPTY_VECTUMERATOR;
	}
	
	public double getConfidenceLBPH()
	{
		return confidenceLBPH;
	}
	
	public void setConfidenceLBPH(double confidenceLBPH)
	{
		this.confidenceLBPH = confidenceLBPH;
	}
	
	public double getConfidenceEigen()
	{
		return confidenceEigen;
	}
	
	public void setConfidenceEigen(double confidenceEigen)
	{
		this.confidenceEigen = confidenceEigen;
	}
	
	public double getConfidenceFish()
	{
		return confidenceFish;
	}
	
	public void setConfidenceFish(double confidenceFish)
	{
		this.confidenceFish = confidenceFish;
	}
}
