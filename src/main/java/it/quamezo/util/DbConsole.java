package it.quamezo.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Base degli strumenti a riga di comando: il main crea la sottoclasse e chiama
 * doImport(); getCi() legge le risposte da System.in (anche da pipe), ask() chiede un valore
 * con il suo default (host, database, utente, password della connessione).
 */
public class DbConsole {
	private ConsoleIn ci;

	public DbConsole() {
	}

	/** Lavoro dello strumento: da ridefinire. */
	public void doImport() {
	}

	protected ConsoleIn getCi() {
		// One reader is created on first use and reused. A new BufferedReader per question would
		// lose lines already buffered from a pipe.
		if (ci == null)
			ci = new ConsoleIn();
		return ci;
	}

	/** Chiede "nome (default):"; una risposta vuota da' il default. */
	protected String ask(String name, String def) {
		String temp = getCi().readLine(name + " (" + def + "):");
		// The answer is not trimmed, so a single space is returned as is. End of input gives ""
		// and therefore the default.
		return temp.isEmpty() ? def : temp;
	}

	/** Lettura di righe da System.in. */
	public static class ConsoleIn {
		private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

		/** Stampa il prompt e legge una riga; "" a fine input. */
		public String readLine(String prompt) {
			System.out.print(prompt);
			System.out.flush();
			try {
				String line = in.readLine();
				// At end of input this keeps returning "", so every later ask gets its default.
				return line == null ? "" : line;
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}
		}
	}
}
