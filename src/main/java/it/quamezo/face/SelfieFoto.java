/*
 * Maps one SELFIE_FOTO row linking a selfie to a photo, with a label and a confidence kept as
 * text, on top of DBAdapter. Setting either id clears the linked object, and getSelfie or getFoto
 * resolve it through getSecondaryObject. Two finders prepare SQL on the inherited connection and
 * hand the statement to findRows. On SQLException they release the pooled connection, report the
 * error and return AB_EMPTY_VECTUMERATOR.
 */
package it.quamezo.face;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.db.WcString;
import it.quamezo.util.StringTokenizer;
import it.quamezo.util.Vectumerator;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SelfieFoto extends DBAdapter implements Serializable {
	
	// identificatore tipo per classe serializzabile
	private static final long serialVersionUID = 1734518684722L;
	
	// campi
	private long id_selfieFoto;
	private long id_selfie;
	private long id_foto;
	private long label;
	private String confidence;
	private Selfie selfie;
	private Foto foto;

	public SelfieFoto(ApplParmFull newApplParmFull) {
	
		super(newApplParmFull);
	}

	public SelfieFoto() {
		super();
	}

	public void setId_selfieFoto(long newId_selfieFoto) {
	
	    id_selfieFoto = newId_selfieFoto;
	}
	
	public void setId_selfie(long newId_selfie) {
	
	    id_selfie = newId_selfie;
	
	    setSelfie(null);
	
	}
	
	public void setId_foto(long newId_foto) {
	
	    id_foto = newId_foto;
	
	    setFoto(null);
	
	}
	
	public void setLabel(long newLabel) {
	
	    label = newLabel;
	}
	
	public void setConfidence(String newConfidence) {
	
	    confidence = newConfidence;
	}

	public long getId_selfieFoto() {
	
	    return id_selfieFoto;
	}

	public long getId_selfie() {
	
	    return id_selfie;
	}

	public long getId_foto() {
	
	    return id_foto;
	}

	public long getLabel() {
	
	    return label;
	}

	public String getConfidence() {
	
	    return confidence==null?"":confidence.trim();
	}

	public void setSelfie(Selfie newSelfie) {
	
	    selfie = newSelfie;
	}

	public Selfie getSelfie() {
	
	    selfie = (Selfie) getSecondaryObject(selfie,Selfie.class,getId_selfie());
	    return selfie;
	}

	
	public void setFoto(Foto newFoto) {
	
	    foto = newFoto;
	}

	public Foto getFoto() {
	
	    foto = (Foto) getSecondaryObject(foto,Foto.class,getId_foto());
	    return foto;
	}

	/**
	 * Reports success without checking anything, and deleteCascade does nothing, so this class
	 * adds no handling of dependent rows when a row is deleted.
	 */
	protected ResParm checkDeleteCascade() {
	
	    ResParm rp = new ResParm(true);
	
	    return rp;
	}

	protected void deleteCascade() {
	   	
	}


	/**
	 * Pages over SELFIE_FOTO using only the search text of the criteria; with blank text no
	 * condition is added to the query.
	 */
	public Vectumerator<SelfieFoto> findByCR(SelfieFotoCR CR,int pageNumber,int pageRows) {
			
		String s_Sql_Find = "select A.* from SELFIE_FOTO AS A";
		String s_Sql_Order = "";
		
		WcString wc = new WcString();
		// valori dei parametri della ricerca testuale, nell'ordine dei segnaposto
		List<String> params = new ArrayList<String>();
		
		// se il capo CR non e' vuoto
		if(!CR.getSearchTxt().trim().isEmpty())
	
		{
			// uso il servizio di StringTokenizer per dividere la stringa di ricerca in gruppi separati da spazi
			StringTokenizer st = new StringTokenizer(CR.getSearchTxt().trim()," ");
			// Each space-separated token becomes a pair of LIKE tests, and the pairs are joined by
			// and; for example "Rossi Mario" yields ((A.Cognome like ? or A.Nome like ?) and
			// (A.Cognome like ? or A.Nome like ?)) with parameters %Rossi%, %Rossi%, %Mario%,
			// %Mario%.
			StringBuffer txt = new StringBuffer("(");
			
			// finche' ci sono token ripeti le azioni in basso
			while(st.hasMoreTokens())
			{
				// associo un token alla variabile 
				String token = st.nextToken();
				txt.append("(");
				txt.append("A.Cognome like ? or ");
				txt.append("A.Nome like ?");
				txt.append(")");
				params.add("%"+token+"%");
				params.add("%"+token+"%");
				
				// se, terminato questo token, il tokenizer stesso trova un altro token, inserisce uno " and "
				if(st.hasMoreTokens()) txt.append(" and ");
			}
			
			//chiudo un'altra parentesi
			txt.append(")");
			//aggiungo alla variabile "wc" la stringa bufferizzata prodotta finora
			wc.addWc(txt.toString());
		}
		
		try {
			PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
			for (int i = 0; i < params.size(); i++) {
				// JDBC placeholders are 1-based, so list entry i binds to position i+1; the list
				// order matches the placeholder order because both are appended in the same loop.
				stmt.setString(i + 1, params.get(i));
			}
			return findRows(stmt, pageNumber, pageRows);
		}
		
		catch(SQLException e) {
			removeCPConnection();
			handleDebug(e);
			return AB_EMPTY_VECTUMERATOR;
		}
	}

	/**
	 * Returns all rows for one selfie, unpaged and unordered since s_Sql_Order is empty; the id is
	 * a long, so only its digits and sign enter the SQL.
	 */
	public Vectumerator<SelfieFoto> findBySelfie(long l_id_selfie) {
		String s_Sql_Find = "select A.* from SELFIE_FOTO AS A";
		String s_Sql_Order = "";
		
		
		WcString wc = new WcString();
		
		wc.addWc("A.id_Selfie="+l_id_selfie);
		
		try {
			PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);

			return findRows(stmt);

			}
		
		catch(SQLException e) {
			removeCPConnection();
			handleDebug(e);	
			return AB_EMPTY_VECTUMERATOR;

		}
		
	}

}
