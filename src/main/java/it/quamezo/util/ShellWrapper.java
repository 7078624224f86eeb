package it.quamezo.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Esecuzione di comandi esterni. */
public class ShellWrapper {

	/**
	 * Esegue il comando (programma e argomenti), attende la fine e restituisce lo
	 * stdout; lo stderr va sullo stderr della JVM. "" se il comando non parte.
	 */
	public static String executeShellScript(List<String> command) {
		try {
			Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			// Closing stdin at once means a child that reads input sees end of file instead of
			// waiting forever.
			p.getOutputStream().close();
			// Stdout is drained before waitFor, because a child that fills the pipe buffer would
			// block and never exit.
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			int rc = p.waitFor();
			if (rc != 0)
				System.err.println("ShellWrapper: " + command + " exit code " + rc);
			return out;
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return "";
		}
	}
}
