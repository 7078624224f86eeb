/*
 * Search criteria whose isCode1 always returns false, so findByCR excludes the user with id 1.
 */
package it.quamezo.face.fr.zoo;

import it.quamezo.db.ApplParmFull;

public class UsersCR  extends it.quamezo.common.UsersCR  {
  public boolean isCode1() {
        return false;
    }

  public UsersCR(ApplParmFull newApplParmFull) {
    super(newApplParmFull);
	}
  
  public UsersCR() {super();}

}
