/*
 * Search criteria for users in this module; isCode1 always returns false, which hides the user
 * with id 1.
 */
package it.quamezo.face.fr;

import it.quamezo.db.ApplParmFull;

public class UsersCR extends it.quamezo.common.UsersCR{
	public boolean isCode1() {
		return false;
	}
	public UsersCR(ApplParmFull newApplParmFull) {
		super(newApplParmFull);
	}
	public UsersCR() {
		super();
	}
}
