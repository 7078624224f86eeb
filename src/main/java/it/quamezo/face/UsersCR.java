/*
 * Narrows the common user criteria so that isCode1 always reports false to user searches.
 */
package it.quamezo.face;

import it.quamezo.db.ApplParmFull;

public class UsersCR extends it.quamezo.common.UsersCR{
	public boolean isCode1() { return false; }	// l'utente 1 è l'admin

	public UsersCR(ApplParmFull newApplParmFull) {
		super(newApplParmFull);
	}

	public UsersCR() {
		super();
	}

}
