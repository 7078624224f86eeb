/*
 * Immutable connection settings: database type, the part of the JDBC URL after the driver prefix,
 * an optional catalog, credentials, pool sizes, and a timeout in seconds that ApplParmFull uses
 * for login and validity checks. getUrl chooses the driver prefix from the type. ApplParmFull keys
 * its shared pool on that URL plus the user.
 */
package it.quamezo.db;

import java.io.Serializable;

/**
 * Parametri di connessione al database. Tipi: 3 e 17 MySQL/MariaDB (url "//host:porta/db"),
 * 14 SQL Server.
 */
public class ApplParm implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int dbType;
	private final String database;
	private final String catalog;
	private final String user;
	private final String password;
	private final int initialCons;
	private final int maxCons;
	private final int timeout;

	public ApplParm(int dbType, String database, String catalog, String user, String password, int initialCons,
			int maxCons, int timeout) {
		this.dbType = dbType;
		this.database = database;
		this.catalog = catalog;
		this.user = user;
		this.password = password;
		this.initialCons = initialCons;
		this.maxCons = maxCons;
		this.timeout = timeout;
	}

	public ApplParm(int dbType, String database, String user, String password, int initialCons, int maxCons,
			int timeout) {
		// With this constructor the catalog is null.
		this(dbType, database, null, user, password, initialCons, maxCons, timeout);
	}

	/**
	 * Url JDBC del database.
	 */
	public String getUrl() {
		if (dbType == 14)
			return "jdbc:sqlserver:" + database;
		return "jdbc:mariadb:" + database;
	}

	public int getDbType() {
		return dbType;
	}

	public String getDatabase() {
		return database;
	}

	public String getCatalog() {
		return catalog;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public int getInitialCons() {
		return initialCons;
	}

	public int getMaxCons() {
		return maxCons;
	}

	public int getTimeout() {
		return timeout;
	}
}
