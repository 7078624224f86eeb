/*
 * At servlet start-up, runs the classpath schema script on the application database and on a
 * companion "_cache" database, records the project version in DB_VERSION, then runs
 * initApplicationParms for the framework Users and for each Users class listed in the init.users
 * context parameter. Every step's outcome is appended to one summary that init stores in status,
 * and processRequest returns that text to any request.
 */
package it.quamezo.servlet;

import it.quamezo.anag.Users;
import it.quamezo.db.ApplParm;
import it.quamezo.db.ApplParmFull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * All'avvio (load-on-startup) crea o aggiorna lo schema: esegue /schema.sql del classpath sul
 * database dell'applicazione e sul suo compagno "_cache", registra la versione in DB_VERSION e
 * chiama initApplicationParms delle classi Users del parametro di contesto init.users (nomi di
 * classe separati da virgola); con shouldInitCore() anche quello di it.quamezo.anag.Users.
 */
public abstract class InitUpdateDbSvlt extends AcServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Set once at the end of init and read by request threads; volatile makes the value visible to
	 * them.
	 */
	private volatile String status = "non eseguito";

	protected abstract String getProjectVersionTag();

	protected abstract long getDatabaseVersionNumber();

	protected abstract String getSubVersionNumber();

	/**
	 * true: inizializza anche i parametri del framework (it.quamezo.anag.Users).
	 */
	protected boolean shouldInitCore() {
		return true;
	}

	@Override
	public void init() throws ServletException {
		StringBuilder sb = new StringBuilder(getProjectVersionTag() + " " + getDatabaseVersionNumber() + "."
				+ getSubVersionNumber() + ":");
		try {
			ApplParmFull apFull = getApFullSc(getServletConfig());
			ApplParm ap = apFull.getAp();
			// Same type, credentials and pool settings, with "_cache" added to the database name
			// and to a non-null catalog: "shop" becomes "shop_cache".
			ApplParmFull apCache = new ApplParmFull(new ApplParm(ap.getDbType(), ap.getDatabase() + "_cache",
					ap.getCatalog() == null ? null : ap.getCatalog() + "_cache", ap.getUser(), ap.getPassword(),
					ap.getInitialCons(), ap.getMaxCons(), ap.getTimeout()));
			sb.append(" db ").append(updateDb(apFull)).append("; cache ").append(updateDb(apCache));
			if (shouldInitCore())
				new Users(apFull).initApplicationParms(apFull);
			String names = getServletContext().getInitParameter("init.users");
			// A missing parameter means no extra classes; names are trimmed and blank entries, as
			// in "a,,b", are skipped.
			for (String name : names == null ? new String[0] : names.split(",")) {
				if (name.trim().isEmpty())
					continue;
				try {
					// The class needs a public constructor taking ApplParmFull; a class that
					// cannot be loaded or built, or is not a Users, is noted in the summary and
					// the loop continues.
					Class<?> cls = Class.forName(name.trim(), true, getClass().getClassLoader());
					((Users) cls.getConstructor(ApplParmFull.class).newInstance(apFull)).initApplicationParms(apFull);
					sb.append("; parametri ").append(name.trim());
				} catch (ReflectiveOperationException | ClassCastException e) {
					handleDebug(e);
					sb.append("; ERRORE parametri ").append(name.trim()).append(": ").append(e);
				}
			}
		} catch (RuntimeException e) {
			handleDebug(e);
			sb.append(" ERRORE ").append(e);
		}
		status = sb.toString();
		handleDebug(status, 1);
	}

	/**
	 * Esegue lo schema e registra la versione; ritorna l'esito.
	 */
	private String updateDb(ApplParmFull apFull) {
		// Failures come back as text rather than exceptions, so init still processes the cache
		// database after the main one fails.
		try {
			Connection conn = apFull.getConnection();
			String esito = applySchema(conn);
			saveVersion(conn);
			return esito;
		} catch (IOException | SQLException e) {
			apFull.removeConnection();
			handleDebug(e);
			return "ERRORE " + e.getMessage();
		}
	}

	/**
	 * Esegue /schema.sql del classpath istruzione per istruzione (una istruzione finisce con ";"
	 * a fine riga, le righe "--" sono commenti); ritorna "N istruzioni[, M errori]".
	 */
	public static String applySchema(Connection conn) throws IOException {
		int done = 0;
		int errors = 0;
		try (InputStream in = InitUpdateDbSvlt.class.getResourceAsStream("/schema.sql")) {
			if (in == null)
				throw new IOException("/schema.sql mancante");
			BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			StringBuilder sql = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				String t = line.trim();
				if (t.isEmpty() || t.startsWith("--"))
					continue;
				sql.append(line).append('\n');
				// Lines build up until one ends with ";"; text after the last such line is never
				// run.
				if (!t.endsWith(";"))
					continue;
				String stmt = sql.toString().trim();
				sql.setLength(0);
				try (Statement st = conn.createStatement()) {
					// Drops the final ";": the lines "create table T (" and "id int);" run as
					// "create table T (\nid int)". A failing statement is printed and counted, and
					// later ones still run.
					st.execute(stmt.substring(0, stmt.length() - 1));
					done++;
				} catch (SQLException e) {
					errors++;
					System.err.println(InitUpdateDbSvlt.class.getName() + ": " + e.getMessage() + " in: " + stmt);
				}
			}
		}
		// Only successful statements count as done, so for example 12 successes and 2 failures
		// give "12 istruzioni, 2 errori".
		return done + " istruzioni" + (errors > 0 ? ", " + errors + " errori" : "");
	}

	private void saveVersion(Connection conn) throws SQLException {
		long id = 0;
		try (PreparedStatement ps = conn.prepareStatement("select id_dbVersion from DB_VERSION where projectTag=?")) {
			ps.setString(1, getProjectVersionTag());
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					id = rs.getLong(1);
			}
		}
		// An id of 0 means no row for this project tag, so one is inserted; otherwise that row is
		// updated. Parameter 4 is the id for the update and the tag for the insert.
		try (PreparedStatement ps = conn.prepareStatement(id > 0
				? "update DB_VERSION set versionNumber=?, subVersion=?, tsUpdate=? where id_dbVersion=?"
				: "insert into DB_VERSION (versionNumber, subVersion, tsUpdate, projectTag) values (?,?,?,?)")) {
			ps.setLong(1, getDatabaseVersionNumber());
			ps.setString(2, getSubVersionNumber());
			ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			if (id > 0)
				ps.setLong(4, id);
			else
				ps.setString(4, getProjectVersionTag());
			ps.executeUpdate();
		}
	}

	@Override
	protected void processRequest(HttpServletRequest req, HttpServletResponse res) {
		res.setContentType("text/plain; charset=UTF-8");
		try {
			res.getWriter().write(status);
		} catch (IOException e) {
			handleDebug(e, 0);
		}
	}
}
