package it.quamezo.db;

/**
 * Bean con immagini allegate: la cartella (relativa alla document root) che le contiene.
 */
public interface AddImgInterface {

	/**
	 * Path relative to the document root; getDocBase gives the root, ending in "/".
	 */
	public String getPathImg();
}
