package it.quamezo.util;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Scrittura di un file di testo riga per riga (UTF-8 se non indicato).
 * Gli errori di I/O escono come UncheckedIOException.
 */
public class FileWr {
	private final BufferedWriter out;

	/** Crea (o sovrascrive) il file. */
	public FileWr(String fileName) {
		this(fileName, false);
	}

	public FileWr(String fileName, boolean append) {
		this(fileName, StandardCharsets.UTF_8.name(), append);
	}

	public FileWr(String fileName, String encoding, boolean append) {
		try {
			// An unknown encoding name throws an unchecked exception. A file that cannot be opened
			// arrives as UncheckedIOException.
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName, append), Charset.forName(encoding)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Scrive il testo seguito dal fine riga. */
	public void writeLine(String line) {
		try {
			// A null line is written as an empty line.
			out.write(line == null ? "" : line);
			// The line separator is the platform one.
			out.newLine();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void closeFile() {
		try {
			// Closing flushes the buffer. Lines not yet flushed never reach the file without
			// closeFile.
			out.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
