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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Record of a speed score for a combination of CUDA core count, threads per core and callable
 * query count; the finders load the match into this object.
 */
public class ScoringVelox extends DBAdapter implements Serializable {
	
	// identificatore tipo per classe serializzabile
	private static final long serialVersionUID = 1741708793293L;
	
	// campi
	private long id_scoringVelox;
	private long numCoreCuda;
	private long numThreadXCuda;
	private long numQueryCallable;
	private double maxVelox;
	private Timestamp tsMax;

	public ScoringVelox(ApplParmFull newApplParmFull) {
	
		super(newApplParmFull);
	}

	public ScoringVelox() {
		super();
	}

	public void setId_scoringVelox(long newId_scoringVelox) {
	
	    id_scoringVelox = newId_scoringVelox;
	}
	
	public void setNumCoreCuda(long newNumCoreCuda) {
	
	    numCoreCuda = newNumCoreCuda;
	}
	
	public void setNumThreadXCuda(long newNumThreadXCuda) {
	
	    numThreadXCuda = newNumThreadXCuda;
	}
	
	public void setNumQueryCallable(long newNumQueryCallable) {
	
	    numQueryCallable = newNumQueryCallable;
	}
	
	public void setMaxVelox(double newMaxVelox) {
	
	    maxVelox = newMaxVelox;
	}
	
	public void setTsMax(Timestamp newTsMax) {
	
	    tsMax = newTsMax;
	}

	public long getId_scoringVelox() {
	
	    return id_scoringVelox;
	}

	public long getNumCoreCuda() {
	
	    return numCoreCuda;
	}

	public long getNumThreadXCuda() {
	
	    return numThreadXCuda;
	}

	public long getNumQueryCallable() {
	
	    return numQueryCallable;
	}

	public double getMaxVelox() {
	
	    return maxVelox;
	}

	public Timestamp getTsMax() {
	
	    return tsMax;
	}

	/**
	 * Nothing references this table, so deletion is always allowed and the cascade does nothing.
	 */
	protected ResParm checkDeleteCascade() {
	
	    ResParm rp = new ResParm(true);
	
	    return rp;
	}

	protected void deleteCascade() {
	 
	}
	
	/**
	 * Loads the row with the highest maxVelox; with ties, which row comes first is up to the
	 * database.
	 */
	public void findMaxVelox() {
		
		// definisco la query da passare al db
		String s_Sql_Find = "SELECT * FROM SCORING_VELOX ORDER BY maxVelox DESC";
	
		// On SQLException the pooled connection is released and the error only goes to
		// handleDebug, so the caller gets no failure signal and the fields keep their previous
		// values.
		try {
			// creo uno statement che e' un oggetto
			PreparedStatement stmt  = getConn().prepareStatement(s_Sql_Find);
			
			// trovo il primo record selezionato con la query e passo lo statement creato
				findFirstRecord(stmt);
				
			}
		
		catch(SQLException e) {
			// rilascio la connessione
			removeCPConnection();
			handleDebug(e);
		}
		
	}

	/**
	 * Each space-separated word in searchTxt must match Cognome or Nome; the words are ANDed
	 * together.
	 */
	public Vectumerator<ScoringVelox> findByCR(ScoringVeloxCR CR,int pageNumber,int pageRows) {
			
		String s_Sql_Find = "select A.* from SCORING_VELOX AS A";
		String s_Sql_Order = "";
		
		WcString wc = new WcString();
		// valori dei parametri della ricerca testuale, nell'ordine dei segnaposto
		List<String> params = new ArrayList<String>();
		
		// se il capo CR non e' vuoto
		if(!CR.getSearchTxt().trim().isEmpty())
	
		{
			// uso il servizio di StringTokenizer per dividere la stringa di ricerca in gruppi separati da spazi
			StringTokenizer st = new StringTokenizer(CR.getSearchTxt().trim()," ");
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
				// Two values are added per token, in the same order as the two placeholders
				// appended above; the binding loop depends on this order.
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
			// An empty searchTxt leaves wc empty, so every row is returned, split into pages.
			PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
			for (int i = 0; i < params.size(); i++) {
				stmt.setString(i + 1, params.get(i));
			}
			return findRows(stmt, pageNumber, pageRows);
		}
		
		catch(SQLException e) {
			removeCPConnection();
			handleDebug(e);
			// Errors give an empty result, so callers cannot tell a failure from no match.
			return AB_EMPTY_VECTUMERATOR;
		}
	}
 	
	/**
	 * The three values are longs or ints concatenated directly, so no quoting is needed.
	 */
	public void findByCoreThreadCallable(long l_numCoreCuda,long l_numThreadXCuda, int l_numQueryCallable) {
		//costruisco una query
		String s_Sql_Find = "select A.* from SCORING_VELOX AS A";
		String s_Sql_Order = "";
		
		WcString wc = new WcString();
		// aggiungo a wc i tre fattori per i quali ho appena dichiarato e assegnato le variabili 
		wc.addWc("A.numCoreCuda="+l_numCoreCuda);
		wc.addWc("A.numThreadXCuda="+l_numThreadXCuda);
		wc.addWc("A.numQueryCallable="+l_numQueryCallable);

			try {
			PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
			// Loads the first match; the query has no ORDER BY, so with duplicate combinations the
			// row chosen is not fixed.
			findFirstRecord(stmt);
			}
			catch(SQLException e) {
				removeCPConnection();
				handleDebug(e);	
			}
		}
	
	/**
	 * Best score for the given core count: the descending order makes the first row the maximum.
	 */
	public void findMaxVeloxByCoreCuda(long l_numCoreCuda) {
		//costruisco una query
		String s_Sql_Find = "SELECT *  FROM SCORING_VELOX WHERE numCoreCuda =" +l_numCoreCuda+ " ORDER BY maxVelox DESC";
		try {
			PreparedStatement stmt  = getConn().prepareStatement(s_Sql_Find);
			// trovo il primo record selezionato con la query e passo lo statement creato
			findFirstRecord(stmt);
		}
		catch(SQLException e) {
			// rilascio la connessione
			removeCPConnection();
			handleDebug(e);
		}
	}

	/**
	 * Like findMaxVeloxByCoreCuda, with the thread count added as a filter.
	 */
	public void findMaxVeloxByCoreCudaThreadxcuda(long l_numCoreCuda, long l_numThreadXCuda) {
		//costruisco una query
		String s_Sql_Find = "SELECT *  FROM SCORING_VELOX WHERE numCoreCuda =" +l_numCoreCuda+ "  AND numThreadXCuda = " +l_numThreadXCuda+" ORDER BY maxVelox DESC";
		try {
			PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find);
			// trovo il primo record selezionato con la query e passo lo statement creato
			findFirstRecord(stmt);
			}
		
		catch(SQLException e) {
			// rilascio la connessione
			removeCPConnection();
			handleDebug(e);
		}
	}
	
}
