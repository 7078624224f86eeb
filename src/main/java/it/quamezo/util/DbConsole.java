package it.quamezo.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Base degli strumenti a riga di comando: il main crea la sottoclasse e chiama
 * doImport(); getCi() legge le risposte da System.in (anche da pipe).
 */
public class DbConsole {
	private static ConsoleIn ci;

	public DbConsole() {
	}

	/** Lavoro dello strumento: da ridefinire. */
	public void doImport() {
	}

	protected ConsoleIn getCi() {
		synchronized (DbConsole.class) {
			if (ci == null)
				ci = new ConsoleIn();
			return ci;
		}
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
				return line == null ? "" : line;
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}
		}
	}
}
