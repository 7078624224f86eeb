/*
 * Overrides that pass this project's version tag, database version and sub-version to the
 * inherited update servlet, with core initialisation off.
 */
package it.quamezo.face.servlet.admin;

@SuppressWarnings("serial")
public class InitUpdateDbSvlt extends it.quamezo.servlet.InitUpdateDbSvlt {
	private static final long serialVersionUID = 2009630171796732636L;

	protected String getProjectVersionTag() {
		return "quamezo-face";
	}
	protected long getDatabaseVersionNumber() {
		return 21;
	}
	protected String getSubVersionNumber() {
		return "251114";
	}	
	
	protected boolean shouldInitCore() {
		return false;
	}
}
