/*
 * Maps the ATTIVITA table. getDefaultInstance loads the row with the lowest id_attivita as the
 * default; a delete is never blocked and removes no dependent rows.
 */
package it.quamezo.cc;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Attivita' (tabella ATTIVITA): l'istanza predefinita e' quella con la chiave piu' bassa.
 */
public class Attivita extends DBAdapter implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id_attivita;
	private String descrizione;

	public Attivita(ApplParmFull newApplParmFull) {
		super(newApplParmFull);
	}

	public Attivita() {
		super();
	}

	public static Attivita getDefaultInstance(ApplParmFull ap) {
		Attivita bean = new Attivita(ap);
		try {
			// The query orders by key and only its first row is kept. With an empty table, or on
			// an SQL error, the returned bean stays in state 0.
			bean.findFirstRecord(bean.getConn().prepareStatement("select A.* from ATTIVITA AS A order by A.id_attivita"));
		} catch (SQLException e) {
			bean.removeCPConnection();
			bean.handleDebug(e);
		}
		return bean;
	}


	@Override
	protected ResParm checkDeleteCascade() {
		return new ResParm(true);
	}

	@Override
	protected void deleteCascade() {
	}
}
