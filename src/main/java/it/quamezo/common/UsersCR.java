package it.quamezo.common;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;

/**
 * Criteri di ricerca degli utenti.
 */
public class UsersCR extends CRAdapter {
	private static final long serialVersionUID = 1L;

	private String eMail;
	private String flgValido;
	/** -1 qualsiasi, 0 nullo o 0, maggiore di 0 quel valore */
	private long flgMl = -1;
	/** policy dell'utente che cerca: vede gli utenti di policy non superiore */
	private long policy;

	public UsersCR() {
		super();
	}

	public UsersCR(ApplParmFull newApplParmFull) {
		super(newApplParmFull);
	}

	/**
	 * Se true la ricerca comprende l'utente 1 (l'amministratore).
	 */
	public boolean isCode1() {
		// Always returns true.
		return true;
	}

	public String getEMail() {
		// Trimmed, and "" for null, so an absent filter reads as empty.
		return eMail == null ? AB_EMPTY_STRING : eMail.trim();
	}

	public String getFlgValido() {
		return flgValido == null ? AB_EMPTY_STRING : flgValido.trim();
	}

	public long getFlgMl() {
		return flgMl;
	}

	public long getPolicy() {
		return policy;
	}

	public void setPolicy(long newPolicy) {
		policy = newPolicy;
	}
}
