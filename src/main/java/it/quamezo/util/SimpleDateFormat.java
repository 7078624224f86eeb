package it.quamezo.util;

/** java.text.SimpleDateFormat con il solo costruttore per pattern. */
public class SimpleDateFormat extends java.text.SimpleDateFormat {
	/**
	 * A fixed id, because the superclass is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	public SimpleDateFormat(String pattern) {
		super(pattern);
	}
}
