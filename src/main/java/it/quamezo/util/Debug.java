package it.quamezo.util;

import java.io.File;

/** Log di debug: righe con data e ora in java.io.tmpdir/quamezo_debug.log. */
public class Debug {
	private static final String LOG_FILE = new File(System.getProperty("java.io.tmpdir"), "quamezo_debug.log").getPath();

	public Debug() {
	}

	/** Aggiunge "yyyy-MM-dd HH:mm:ss.SSS text" al file; gli errori sono solo stampati. */
	public void writeLog(String text) {
		// The lock is on the class, so writers using different Debug instances do not interleave
		// lines.
		synchronized (Debug.class) {
			try {
				// FileWr wraps I/O errors as unchecked exceptions, so a failed log write is
				// printed and never reaches the caller.
				FileWr fw = new FileWr(LOG_FILE, true);
				fw.writeLine(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date()) + " " + text);
				fw.closeFile();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
