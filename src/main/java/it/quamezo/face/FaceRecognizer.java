/*
 * Extends it.quamezo.dm.FaceRecognizer with a paged text search over FACE_RECOGNIZER and a
 * training reset. findByCR uses the same token-to-LIKE filter as the other finders and returns the
 * shared empty result on SQL errors. resetInvioTraining calls resetTsTraingFace on a FotoFace and
 * asks FaceRecognitionApi to reset this recognizer. It then clears the static
 * FotoFace.threadBuildRecognizer flag and deletes all status messages.
 */
package it.quamezo.face;

import it.quamezo.common.StatusMsg;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.ResParm;
import it.quamezo.db.WcString;
import it.quamezo.face.api.FaceRecognitionApi;
import it.quamezo.face.api.FaceRecognitionApiResult;
import it.quamezo.util.Vectumerator;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

public class FaceRecognizer extends it.quamezo.dm.FaceRecognizer implements Serializable
{
	private static final long	serialVersionUID	= 1701089333600L;
	
	public FaceRecognizer(ApplParmFull newApplParmFull)
	{
		super(newApplParmFull);
	}
	
	public FaceRecognizer()
	{
		super();
	}
	
	/**
	 * Each space-separated token becomes (A.Cognome like ? or A.Nome like ?), and the clauses are
	 * joined with AND; blank text gives an unfiltered paged list.
	 */
	public Vectumerator<FaceRecognizer> findByCR(FaceRecognizerCR CR, int pageNumber, int pageRows)
	{
		String s_Sql_Find = "select A.* from FACE_RECOGNIZER AS A";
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

	public ResParm resetInvioTraining()
	{
		FotoFace fotoFace = new FotoFace(getApFull());
		// The face reset runs before the id check. With id 0 the faces are still reset, the method
		// returns the error, and neither the API call nor the flag and message clearing happens.
		ResParm	rp=fotoFace.resetTsTraingFace();
		if (this.getId_faceRecognizer() == 0)return new ResParm(false, "Errore! " + " id nullo");
		FaceRecognitionApi fra = new FaceRecognitionApi(getApFull());
		FaceRecognitionApiResult fraRes = fra.__resetTraining(this.getId_faceRecognizer());
		// The flag is static, so clearing it affects every FotoFace user in this class loader, not
		// only this recognizer.
		FotoFace.threadBuildRecognizer=false;
		StatusMsg.deleteAllMsg(this.getApFull());
		// The returned ResParm is the one from resetTsTraingFace, with the API message appended to
		// it.
		rp.appendMsg(fraRes.getMsg());
		return rp;
	}
	
}
