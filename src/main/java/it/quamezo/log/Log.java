/*
 * Appends one LOG row of type ALTRO, stamped with the current time, using the connection held by
 * the given ApplParmFull.
 */
package it.quamezo.log;

import it.quamezo.db.ApplParmFull;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Log applicativo (tabella LOG).
 */
public class Log {

	private Log() {
	}

	/**
	 * Riga di log di tipo "altro": indirizzo remoto, utente e testo.
	 */
	public static void addAltro(ApplParmFull ap, String remoteAddr, long id_users, String testo) {
		// The try-with-resources closes only the statement; the connection stays owned by ap.
		try (PreparedStatement ps = ap.getConnection()
				.prepareStatement("insert into LOG (tsLog, remoteAddr, id_users, tipo, testo) values (?,?,?,?,?)")) {
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			ps.setString(2, remoteAddr);
			ps.setLong(3, id_users);
			ps.setString(4, "ALTRO");
			ps.setString(5, testo);
			ps.executeUpdate();
		} catch (SQLException e) {
			// On failure the connection is dropped from ap and the error goes to standard error;
			// the caller never sees an exception.
			ap.removeConnection();
			System.err.println("Log: " + e);
		}
	}
}
