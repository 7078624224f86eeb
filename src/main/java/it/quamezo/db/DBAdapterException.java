package it.quamezo.db;

/**
 * Errore applicativo sollevato dai bean (ad esempio dal controllo di cancellazione).
 */
public class DBAdapterException extends Exception {
	private static final long serialVersionUID = 1L;

	public DBAdapterException(String msg) {
		super(msg);
	}
}
