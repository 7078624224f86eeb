/*
 * Maps the CLIFOR table onto a bean through the DBAdapter naming rules, so id_clifor and
 * ragioneSociale take the matching columns; a delete is never blocked and removes no dependent
 * rows.
 */
package it.quamezo.anag;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;

import java.io.Serializable;

/**
 * Cliente/fornitore (tabella CLIFOR).
 */
public class Clifor extends DBAdapter implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id_clifor;
	private String ragioneSociale;

	public Clifor(ApplParmFull newApplParmFull) {
		super(newApplParmFull);
	}

	public Clifor() {
		super();
	}



	@Override
	protected ResParm checkDeleteCascade() {
		return new ResParm(true);
	}

	@Override
	protected void deleteCascade() {
	}
}
