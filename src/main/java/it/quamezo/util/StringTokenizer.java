package it.quamezo.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Come java.util.StringTokenizer (ogni carattere di delims separa, i token
 * vuoti sono saltati), con in piu' l'accesso per indice.
 */
public class StringTokenizer {
	private final List<String> tokens = new ArrayList<String>();
	private int index = 0;

	public StringTokenizer(String text, String delims) {
		// A null text gives zero tokens, not an exception.
		if (text == null)
			return;
		// All tokens are read up front, so countToken and getToken ignore the cursor. Example:
		// "a,,b" with "," gives "a" and "b".
		java.util.StringTokenizer st = new java.util.StringTokenizer(text, delims);
		while (st.hasMoreTokens())
			tokens.add(st.nextToken());
	}

	public boolean hasMoreTokens() {
		return index < tokens.size();
	}

	/** Token successivo; java.util.NoSuchElementException se finiti. */
	public String nextToken() {
		if (index >= tokens.size())
			throw new java.util.NoSuchElementException();
		return tokens.get(index++);
	}

	/** Numero totale dei token (indipendente dal cursore). */
	public int countToken() {
		return tokens.size();
	}

	/** Token di indice i (0-based); "" se fuori intervallo. */
	public String getToken(int i) {
		return i >= 0 && i < tokens.size() ? tokens.get(i) : "";
	}
}
