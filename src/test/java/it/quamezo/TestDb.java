package it.quamezo;

import it.quamezo.db.ApplParm;
import it.quamezo.db.ApplParmFull;
import it.quamezo.servlet.InitUpdateDbSvlt;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The test database (face_test and face_test_cache, made by db/setup.sh), with the shipped schema
 * applied once per run.
 */
public final class TestDb {
	public static final String HOST = System.getProperty("db.host", "localhost");
	public static final String NAME = System.getProperty("db.name", "face_test");
	public static final String USER = System.getProperty("db.user", "face");
	public static final String PASSWORD = System.getProperty("db.password", "face");

	private static ApplParmFull ap;

	private TestDb() {
	}

	/**
	 * Synchronized, so the schema is applied once even when tests start in parallel.
	 */
	public static synchronized ApplParmFull ap() {
		if (ap == null) {
			applySchema(NAME);
			// The _cache database needs the schema too, because tests read its FACE_SCORE_ZOO.
			applySchema(NAME + "_cache");
			ap = new ApplParmFull(new ApplParm(17, "//" + HOST + "/" + NAME, NAME, USER, PASSWORD, 1, 10, 300));
			// This must come after ap is set. setParms goes through exec, which calls ap() again
			// and would otherwise recurse.
			it.quamezo.face.fr.FrTestData.setParms(); // fr PARM rows before the web application starts
		}
		return ap;
	}

	/** Runs an SQL statement on the test database. */
	public static void exec(String sql) {
		try (Statement st = ap().getConnection().createStatement()) {
			st.execute(sql);
		} catch (SQLException e) {
			throw new IllegalStateException(sql, e);
		}
	}

	/** The schema applied the way the application applies it at start; any failed statement fails. */
	private static void applySchema(String db) {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + HOST + "/" + db, USER, PASSWORD)) {
			String esito = InitUpdateDbSvlt.applySchema(c);
			// applySchema reports failures in the returned text, so they are turned into an
			// exception here.
			if (esito.contains("errori"))
				throw new IllegalStateException("schema on " + db + ": " + esito);
		} catch (IOException | SQLException e) {
			throw new IllegalStateException("schema on " + db, e);
		}
	}
}
