package it.quamezo.db;

/**
 * Costruisce la clausola where: le condizioni aggiunte sono messe in and.
 */
public class WcString {
	private final StringBuilder wc = new StringBuilder();

	public WcString() {
	}

	public void addWc(String condizione) {
		if (condizione == null || condizione.trim().isEmpty())
			return;
		wc.append(wc.length() == 0 ? " where " : " and ").append(condizione);
	}

	@Override
	public String toString() {
		return wc.toString();
	}
}
