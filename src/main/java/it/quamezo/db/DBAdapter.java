/*
 * Base class for table beans mapped by reflection. The table name and key name come from the class
 * name, and columns match the subclasses' non-static fields regardless of case. Each table's
 * column list is read once from database metadata and cached statically; initFields, fillFields
 * and save depend on it. Finders fill the bean and set dBState to 1 on a row or 0 otherwise, and
 * save inserts or updates from the same fields. SQL errors are caught and logged, and the thread's
 * pooled connection is then dropped if it is no longer valid.
 */
package it.quamezo.db;

import it.quamezo.common.Parm;
import it.quamezo.util.Vectumerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Bean di una tabella. Tabella = nome della classe in UPPER_SNAKE_CASE, chiave = "id_" + nome
 * della classe in lowerCamelCase, colonne = campi omonimi del bean (senza distinzione di
 * maiuscole). Le colonne si leggono dal database: i campi che non sono colonne restano del bean.
 */
public abstract class DBAdapter implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/**
	 * Risultato vuoto dei finder in errore: non va modificato.
	 */
	@SuppressWarnings("rawtypes")
	protected static final Vectumerator AB_EMPTY_VECTUMERATOR = new Vectumerator();

	protected static final String SEPARATOR = File.separator;

	/**
	 * The key is "url|TABLE", so the same table in two databases gets separate lists. A stored
	 * list is only ever added here, never replaced or removed.
	 */
	private static final Map<String, List<String>> COLUMNS = new ConcurrentHashMap<String, List<String>>();
	/**
	 * Appended to upload names, so two names created in the same millisecond still differ.
	 */
	private static final AtomicLong UPLOAD_COUNTER = new AtomicLong();

	private transient ApplParmFull apFull;
	/**
	 * 0 means new or not found; 1 means loaded or saved.
	 */
	private int dBState = 0;
	private long lastUpdId_user = 0;
	/** colonne dell'istruzione di save in corso, nell'ordine dei segnaposto */
	private transient List<String> saveColumns;
	/**
	 * Set by save just before prepareSave. When true, the key is bound after the columns for the
	 * WHERE clause.
	 */
	private transient boolean saveByKey;

	public DBAdapter() {
		// Without a context initFields returns at once, so this constructor leaves plain Java
		// defaults.
		initFields();
	}

	public DBAdapter(ApplParmFull newApplParmFull) {
		apFull = newApplParmFull;
		// This runs inside the constructor, before the subclass's own field initializers. A
		// subclass field that has an initializer ends with that value, not the reset one.
		initFields();
	}

	// ----------------------------------------------------------------- mappatura

	/**
	 * Nome della tabella: SelfieFoto -> SELFIE_FOTO.
	 */
	protected String getTableName() {
		String name = getClass().getSimpleName();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isUpperCase(c) && i > 0)
				sb.append('_');
			// Each capital after the first gets an underscore: SelfieFoto gives SELFIE_FOTO, and
			// ABc gives A_BC.
			sb.append(Character.toUpperCase(c));
		}
		return sb.toString();
	}

	/**
	 * Nome della chiave: SelfieFoto -> id_selfieFoto.
	 */
	public String getKeyName() {
		String name = getClass().getSimpleName();
		// Only the first letter is lowered: Users gives id_users.
		return "id_" + Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}

	protected long getKeyValue() {
		Object v = getFieldValue(getKeyName());
		// A missing or non-numeric key field gives 0, which save treats as new.
		return v instanceof Number ? ((Number) v).longValue() : 0;
	}

	/**
	 * Colonne della tabella, lette una volta per database.
	 */
	protected List<String> getColumns() throws SQLException {
		String key = getApFull().getAp().getUrl() + "|" + getTableName();
		List<String> cols = COLUMNS.get(key);
		if (cols == null) {
			cols = new ArrayList<String>();
			try (Statement st = getConn().createStatement();
					ResultSet rs = st.executeQuery("select * from " + getTableName() + " where 1=0")) {
				ResultSetMetaData md = rs.getMetaData();
				for (int i = 1; i <= md.getColumnCount(); i++)
					cols.add(md.getColumnName(i));
			}
			COLUMNS.put(key, cols);
		}
		return cols;
	}

	/**
	 * Campi del bean con quel nome (senza distinzione di maiuscole), dalla classe piu' derivata.
	 */
	private List<Field> getFields(String name) {
		List<Field> fields = new ArrayList<Field>();
		// The walk stops before DBAdapter, so fields declared here, such as dBState, never map to
		// columns. Matches from the most derived class come first.
		for (Class<?> c = getClass(); c != null && c != DBAdapter.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && f.getName().equalsIgnoreCase(name)) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		return fields;
	}

	private Object getFieldValue(String name) {
		List<Field> fields = getFields(name);
		// null means this bean holds no such field. getFieldValue reads only the first match,
		// while writers set every match.
		if (fields.isEmpty())
			return null;
		try {
			return fields.get(0).get(this);
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	/**
	 * The field's declared type picks the getter. Wrapper types get null for SQL NULL, primitives
	 * get the driver's 0 or false, and fields of other types are left untouched.
	 */
	private void setFieldValue(Field f, ResultSet rs, int col) throws SQLException, IllegalAccessException {
		Class<?> t = f.getType();
		if (t == long.class)
			f.setLong(this, rs.getLong(col));
		else if (t == int.class)
			f.setInt(this, rs.getInt(col));
		else if (t == double.class)
			f.setDouble(this, rs.getDouble(col));
		else if (t == float.class)
			f.setFloat(this, rs.getFloat(col));
		else if (t == boolean.class)
			f.setBoolean(this, rs.getBoolean(col));
		else if (t == Long.class)
			f.set(this, rs.getObject(col) == null ? null : rs.getLong(col));
		else if (t == Integer.class)
			f.set(this, rs.getObject(col) == null ? null : rs.getInt(col));
		else if (t == Double.class)
			f.set(this, rs.getObject(col) == null ? null : rs.getDouble(col));
		else if (t == String.class)
			f.set(this, rs.getString(col));
		else if (t == Date.class)
			f.set(this, rs.getDate(col));
		else if (t == Time.class)
			f.set(this, rs.getTime(col));
		else if (t == Timestamp.class || t == java.util.Date.class)
			f.set(this, rs.getTimestamp(col));
	}

	private static Object defaultValue(Class<?> t) {
		if (t == long.class)
			return 0L;
		if (t == int.class)
			return 0;
		if (t == double.class)
			return 0d;
		if (t == float.class)
			return 0f;
		if (t == boolean.class)
			return false;
		return null;
	}

	/**
	 * Riporta ai valori iniziali i campi che sono colonne della tabella (quando le colonne sono
	 * gia' note). Le sottoclassi aggiungono i loro valori di default.
	 */
	protected void initFields() {
		// Returns early with no context, or while the table's columns are not yet cached. So until
		// a bean of that table has queried the columns, new beans keep Java defaults.
		if (getApFull() == null)
			return;
		List<String> cols = COLUMNS.get(getApFull().getAp().getUrl() + "|" + getTableName());
		if (cols == null)
			return;
		for (String col : cols) {
			for (Field f : getFields(col)) {
				try {
					f.set(this, defaultValue(f.getType()));
				} catch (IllegalAccessException e) {
					handleDebug(e);
				}
			}
		}
	}

	/**
	 * Copia nel bean la riga corrente: ogni colonna della tabella presente nel risultato va nel
	 * campo omonimo (vale la prima colonna con quel nome).
	 */
	protected void fillFields(ResultSet rst) {
		try {
			List<String> cols = getColumns();
			ResultSetMetaData md = rst.getMetaData();
			LinkedHashSet<String> done = new LinkedHashSet<String>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				// Uses labels, so an alias such as "x as descrizione" fills descrizione. Names are
				// compared lowercased, so when a join repeats a name only the first occurrence is
				// copied.
				String label = md.getColumnLabel(i);
				// Result columns that are not columns of this table are ignored, even when a field
				// has that name.
				if (!done.add(label.toLowerCase()) || !containsIgnoreCase(cols, label))
					continue;
				for (Field f : getFields(label))
					setFieldValue(f, rst, i);
			}
		} catch (SQLException | IllegalAccessException e) {
			handleDebug(e);
		}
	}

	private static boolean containsIgnoreCase(List<String> list, String s) {
		for (String x : list)
			if (x.equalsIgnoreCase(s))
				return true;
		return false;
	}

	/**
	 * Lega i valori dei campi ai segnaposto dell'istruzione di save (colonne, poi la chiave in
	 * update).
	 */
	protected void prepareSave(PreparedStatement ps) throws SQLException {
		// Placeholders follow saveColumns as set by save; when the key is bound, it takes the last
		// index.
		int i = 1;
		for (String col : saveColumns) {
			Object v = getFieldValue(col);
			// A java.util.Date that is not a java.sql date or time type is sent as a Timestamp.
			// java.sql values pass unchanged.
			if (v instanceof java.util.Date && !(v instanceof Date) && !(v instanceof Time) && !(v instanceof Timestamp))
				v = new Timestamp(((java.util.Date) v).getTime());
			ps.setObject(i++, v);
		}
		if (saveByKey)
			ps.setLong(i, getKeyValue());
	}

	// ----------------------------------------------------------------- CRUD

	/**
	 * Insert se il bean e' nuovo (stato 0 o chiave 0), con la chiave generata riportata nel bean;
	 * altrimenti update per chiave.
	 */
	public ResParm save() {
		ResParm rp = new ResParm(true);
		try {
			String key = getKeyName();
			long id = getKeyValue();
			// A bean in state 0 with key 15 is inserted with 15 written explicitly. A bean in
			// state 1 with key 0 is inserted with a generated key.
			boolean insert = getDBState() == 0 || id == 0;
			List<String> cols = new ArrayList<String>();
			for (String col : getColumns()) {
				// Columns with no matching field are left out, so inserts get the database default
				// and updates leave the stored value alone.
				if (getFields(col).isEmpty())
					continue;
				// The key is left out of an update's SET list, since it goes in the WHERE clause.
				// It is also left out of an insert when it is 0, so the database generates it.
				if (col.equalsIgnoreCase(key) && (!insert || id == 0))
					continue;
				cols.add(col);
			}
			StringBuilder sql = new StringBuilder();
			if (insert) {
				sql.append("insert into ").append(getTableName()).append(" (").append(String.join(",", cols))
						.append(") values (");
				for (int i = 0; i < cols.size(); i++)
					sql.append(i > 0 ? "," : "").append("?");
				sql.append(")");
			} else {
				sql.append("update ").append(getTableName()).append(" set ");
				for (int i = 0; i < cols.size(); i++)
					sql.append(i > 0 ? "," : "").append(cols.get(i)).append("=?");
				sql.append(" where ").append(key).append("=?");
			}
			// prepareSave reads these two fields, so they must be set before it runs.
			saveColumns = cols;
			saveByKey = !insert;
			try (PreparedStatement ps = getConn().prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS)) {
				prepareSave(ps);
				ps.executeUpdate();
				if (insert && id == 0) {
					try (ResultSet rs = ps.getGeneratedKeys()) {
						// The generated key is read from the first column of the first row and
						// written to every field matching the key name.
						if (rs.next())
							for (Field f : getFields(key))
								setFieldValue(f, rs, 1);
					}
				}
			}
			// The state becomes 1 after either branch, so saving the same bean again updates by
			// the key now in it.
			setDBState(1);
			rp.setMsg("Record salvato");
		} catch (SQLException | IllegalAccessException e) {
			// On failure the state is not set to 1 and no generated key is stored; the message is
			// the exception's.
			removeCPConnection();
			handleDebug(e);
			rp.setStatus(false);
			rp.setMsg(e.getMessage());
			rp.setException(e);
		}
		return rp;
	}

	/**
	 * Controllo che puo' impedire la cancellazione (ResParm con stato false).
	 */
	protected abstract ResParm checkDeleteCascade() throws DBAdapterException, SQLException;

	/**
	 * Cancellazione dei dati dipendenti, dopo quella del record.
	 */
	protected abstract void deleteCascade();

	public ResParm delete() {
		ResParm rp;
		try {
			rp = checkDeleteCascade();
			// A null from the check counts as permission.
			if (rp == null)
				rp = new ResParm(true);
			// A refusal returns the check's own ResParm before any SQL runs.
			if (!rp.getStatus())
				return rp;
			try (PreparedStatement ps = getConn()
					.prepareStatement("delete from " + getTableName() + " where " + getKeyName() + "=?")) {
				ps.setLong(1, getKeyValue());
				ps.executeUpdate();
			}
			// Runs only after the main delete succeeded; an exception there skips it.
			deleteCascade();
			// The key goes back to its default and the state to 0, so a later save inserts a new
			// row.
			for (Field f : getFields(getKeyName()))
				f.set(this, defaultValue(f.getType()));
			setDBState(0);
			rp.setMsg("Record cancellato");
		} catch (SQLException | DBAdapterException | IllegalAccessException e) {
			removeCPConnection();
			handleDebug(e);
			rp = new ResParm(false, e.getMessage());
			rp.setException(e);
		}
		return rp;
	}

	public ResParm delete(String sql) {
		// Runs the given SQL through update, so the message counts the rows deleted.
		return update(sql);
	}

	/**
	 * Esegue un'istruzione SQL di modifica; il messaggio riporta le righe toccate.
	 */
	public ResParm update(String sql) {
		ResParm rp = new ResParm(true);
		try (Statement st = getConn().createStatement()) {
			int n = st.executeUpdate(sql);
			rp.setMsg("Righe aggiornate: " + n);
			// Example: three rows touched gives "Righe aggiornate: 3" and a return object of 3L, a
			// Long.
			rp.setReturnObj((long) n);
		} catch (SQLException e) {
			removeCPConnection();
			handleDebug(e);
			rp.setStatus(false);
			rp.setMsg(e.getMessage());
			rp.setException(e);
		}
		return rp;
	}

	public void findByPrimaryKey(long id) {
		try {
			PreparedStatement ps = getConn()
					.prepareStatement("select * from " + getTableName() + " where " + getKeyName() + "=?");
			ps.setLong(1, id);
			// findFirstRecord closes the statement. A failure while preparing it leaves the bean's
			// state unchanged.
			findFirstRecord(ps);
		} catch (SQLException e) {
			removeCPConnection();
			handleDebug(e);
		}
	}

	/**
	 * Carica nel bean la prima riga della query; senza righe il bean torna nuovo (stato 0). I campi
	 * non passano dai valori iniziali quando c'e' la riga: un altro thread che legge il bean non li
	 * trova vuoti.
	 */
	protected void findFirstRecord(PreparedStatement ps) {
		// Closes both ps and its result, so callers must not reuse the statement. getColumns fills
		// the cache first, which lets initFields reset fields on a miss even for a table's first
		// bean.
		try (PreparedStatement st = ps; ResultSet rs = st.executeQuery()) {
			getColumns();
			if (rs.next()) {
				// On a row, fields are written without a reset, so fields for columns missing from
				// the query keep their previous values.
				fillFields(rs);
				setDBState(1);
			} else {
				initFields();
				setDBState(0);
			}
		} catch (SQLException e) {
			removeCPConnection();
			handleDebug(e);
			// After an error the state is 0 but the fields are not reset.
			setDBState(0);
		}
	}

	@SuppressWarnings("rawtypes")
	protected Vectumerator findRows(PreparedStatement ps) {
		return findRows(ps, 0, 0);
	}

	/**
	 * Righe della query come nuovi bean della stessa classe. Con pageNumber e pageRows maggiori di
	 * zero solo quella pagina; il totale resta quello dell'intera query.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected Vectumerator findRows(PreparedStatement ps, int pageNumber, int pageRows) {
		Vectumerator vec = new Vectumerator();
		boolean paged = pageNumber > 0 && pageRows > 0;
		// Example: page 3 with 20 rows gives from 40 and to 60, which keeps the 41st to 60th rows.
		// Every row is still read, to count the total.
		int from = paged ? (pageNumber - 1) * pageRows : 0;
		int to = paged ? from + pageRows : Integer.MAX_VALUE;
		int count = 0;
		try (PreparedStatement st = ps; ResultSet rs = st.executeQuery()) {
			if (getApFull() != null && getApFull().isDebug())
				printDebug(st.toString());
			while (rs.next()) {
				if (count >= from && count < to) {
					// Each kept row becomes a new bean of the runtime class, built through its
					// ApplParmFull constructor. If that fails, the loop stops and the error is
					// logged.
					DBAdapter row = getClass().getDeclaredConstructor(ApplParmFull.class).newInstance(getApFull());
					row.fillFields(rs);
					row.setDBState(1);
					vec.add(row);
				}
				count++;
			}
		} catch (SQLException e) {
			removeCPConnection();
			handleDebug(e);
		} catch (ReflectiveOperationException e) {
			handleDebug(e);
		}
		// After an error, the total counts only the rows read before it.
		vec.setTotNumberOfRecords(count);
		// Without paging, the page size equals the total and the page is 1.
		vec.setPageRows(paged ? pageRows : count);
		vec.setPageNumber(paged ? pageNumber : 1);
		return vec;
	}

	@SuppressWarnings("rawtypes")
	public Vectumerator findAll() {
		try {
			return findRows(getConn().prepareStatement(sqlStringfindAll()));
		} catch (SQLException e) {
			removeCPConnection();
			handleDebug(e);
			// Only a failure while preparing returns the shared empty result; findRows builds a
			// new one each time.
			return AB_EMPTY_VECTUMERATOR;
		}
	}

	protected String sqlStringfindAll() {
		return "select A.* from " + getTableName() + " AS A";
	}

	/**
	 * Bean collegato per chiave: quello in cache se ha la stessa chiave, altrimenti uno nuovo della
	 * classe data, caricato quando la chiave e' maggiore di zero.
	 */
	protected DBAdapter getSecondaryObject(DBAdapter cached, Class<? extends DBAdapter> cls, long id) {
		return loadSecondaryObject(getApFull(), cached, cls, id);
	}

	static DBAdapter loadSecondaryObject(ApplParmFull ap, DBAdapter cached, Class<? extends DBAdapter> cls,
			long id) {
		// The cached bean is reused only if it has the same class and key and either the key is 0
		// or the bean is loaded. Example: a cached bean with key 7 in state 0 is loaded again.
		if (cached != null && cls.isInstance(cached) && cached.getKeyValue() == id && (id == 0 || cached.getDBState() == 1))
			return cached;
		try {
			DBAdapter bean = cls.getDeclaredConstructor(ApplParmFull.class).newInstance(ap);
			// A key of 0 or less gives an empty new bean and runs no query.
			if (id > 0)
				bean.findByPrimaryKey(id);
			return bean;
		} catch (ReflectiveOperationException e) {
			// A reflection failure returns null, not an empty bean.
			e.printStackTrace();
			return null;
		}
	}

	protected long getTots(PreparedStatement ps) {
		try (PreparedStatement st = ps; ResultSet rs = st.executeQuery()) {
			// Returns the first column of the first row, so it suits "select count(*) ...". It
			// gives 0 when there is no row or on error.
			return rs.next() ? rs.getLong(1) : 0;
		} catch (SQLException e) {
			removeCPConnection();
			handleDebug(e);
			return 0;
		}
	}

	protected long getTots(String sql) {
		try {
			return getTots(getConn().prepareStatement(sql));
		} catch (SQLException e) {
			removeCPConnection();
			handleDebug(e);
			return 0;
		}
	}

	protected long getCount(PreparedStatement ps, String col) {
		// Reads the column by name, truncates the double, and closes the statement.
		return (long) getDoubleCol(ps, col, true);
	}

	/**
	 * Valore della colonna nella prima riga; con close a true chiude l'istruzione.
	 */
	protected double getDoubleCol(PreparedStatement ps, String col, boolean close) {
		try {
			ResultSet rs = ps.executeQuery();
			// No row gives 0, and so does SQL NULL, since getDouble returns 0 for it.
			double v = rs.next() ? rs.getDouble(col) : 0;
			rs.close();
			// With close false, the caller keeps ps and can execute it again.
			if (close)
				ps.close();
			return v;
		} catch (SQLException e) {
			removeCPConnection();
			handleDebug(e);
			return 0;
		}
	}

	protected boolean isColumnInResultSet(ResultSet rs, String col) {
		try {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++)
				if (md.getColumnLabel(i).equalsIgnoreCase(col))
					return true;
		} catch (SQLException e) {
			handleDebug(e);
		}
		return false;
	}

	// ----------------------------------------------------------------- contesto

	public ApplParmFull getApFull() {
		return apFull;
	}

	public void setApFull(ApplParmFull newApFull) {
		apFull = newApFull;
	}

	protected Connection getConn() throws SQLException {
		// Without a context every database call throws here. Callers catch this and log it like
		// any SQL error.
		if (apFull == null)
			throw new SQLException("ApplParmFull non impostato");
		return apFull.getConnection();
	}

	protected void removeCPConnection() {
		if (apFull != null)
			apFull.removeConnection();
	}

	public int getDBState() {
		return dBState;
	}

	public void setDBState(int newDBState) {
		dBState = newDBState;
	}

	public long getLastUpdId_user() {
		return lastUpdId_user;
	}

	public void setLastUpdId_user(long newId) {
		lastUpdId_user = newId;
	}

	/**
	 * Parametro applicativo; vuoto (id 0) se manca o senza contesto.
	 */
	public Parm getParm(String codice) {
		if (apFull == null)
			return new Parm();
		return apFull.getParm(codice);
	}

	public NumberFormat getNf() {
		return apFull == null ? NumberFormat.getInstance() : apFull.getNf();
	}

	protected String getDocBase() {
		return apFull == null ? System.getProperty("user.dir") + "/" : apFull.getDocBase();
	}

	/**
	 * Cartella temporanea relativa alla document root (ApplParmFull.getPathTmp).
	 */
	public String getPathTmp() {
		return apFull == null ? "tmp/" : apFull.getPathTmp();
	}

	/**
	 * Quante chiavi per sottocartella (parametro PATH_ID_STEP); 0 = nessuna sottocartella.
	 */
	protected long getPathIdStep() {
		// Truncates numero; a missing parameter gives 0. Each call queries PARM again.
		return getParm("PATH_ID_STEP").getNumeroLong();
	}

	protected String getPathIdStepDir() {
		if (getPathIdStep() <= 0)
			return "";
		// Example: step 100 and key 250 give 100*(2+1) = 300, so "_300/". Keys 200 to 299 share
		// that folder, and keys 0 to 99 go in "_100/".
		return "_" + (getPathIdStep() * ((getKeyValue() / getPathIdStep()) + 1)) + "/";
	}

	/**
	 * Nome del file dell'n-esima immagine allegata al record.
	 */
	protected String getImgFileName(int n) {
		// Example: SelfieFoto with key 12 and image 2 gives "selfie_foto_12_2.jpg".
		return getTableName().toLowerCase() + "_" + getKeyValue() + "_" + n + ".jpg";
	}

	protected String getHeaderFattura1() {
		return "";
	}

	/**
	 * Descrizione del record: il campo descrizione se c'e', altrimenti la chiave.
	 */
	public String getDescrizione() {
		Object v = getFieldValue("descrizione");
		// Uses the descrizione field if the class has one, even when its value is null. Beans
		// without that field get the key as text.
		return v != null ? v.toString() : String.valueOf(getKeyValue());
	}

	/**
	 * Elenco dei campi e dei valori, per il log.
	 */
	public String getDescRecord() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append(" {");
		for (Class<?> c = getClass(); c != null && c != DBAdapter.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				// Skips static fields and fields that hold other beans, so related beans are not
				// nested into the text.
				if (Modifier.isStatic(f.getModifiers()) || DBAdapter.class.isAssignableFrom(f.getType()))
					continue;
				try {
					f.setAccessible(true);
					sb.append(f.getName()).append('=').append(f.get(this)).append("; ");
				} catch (IllegalAccessException | RuntimeException e) {
					// campo non leggibile
				}
			}
		}
		return sb.append('}').toString();
	}

	@Override
	public Object clone() {
		try {
			// Shallow copy: the context and every object field are shared with the original.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	protected void handleDebug(Exception e) {
		System.err.println(getClass().getName() + ": " + e);
		e.printStackTrace();
	}

	protected void handleDebug(String msg) {
		System.err.println(getClass().getName() + ": " + msg);
	}

	protected void handleDebug(String msg, int level) {
		// Levels above 0 always print; level 0 prints only in debug mode.
		if (level > 0 || (apFull != null && apFull.isDebug()))
			handleDebug(msg);
	}

	// ----------------------------------------------------------------- utilita' statiche

	public static void printDebug(String text) {
		System.out.println(text);
	}

	public static void printDebug(boolean flag, String text) {
		if (flag)
			System.out.println(text);
	}

	public static void logDebug(boolean flag, String text) {
		printDebug(flag, text);
	}

	protected static void println(Object o) {
		System.out.println(o);
	}

	public static void sleepInMilliSecond(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The sleep ends early, and the interrupt flag is restored so callers can still see
			// it.
			Thread.currentThread().interrupt();
		}
	}

	public static void sleepInSecond(int s) {
		// s is multiplied as an int, so it is valid only up to 2147483 seconds.
		sleepInMilliSecond(s * 1000);
	}

	public static java.util.Date getNow() {
		return new java.util.Date();
	}

	public static Timestamp getNowTs() {
		return new Timestamp(System.currentTimeMillis());
	}

	protected static Timestamp getNowTsB() {
		return getNowTs();
	}

	protected static Timestamp getTimestamp() {
		return getNowTs();
	}

	/**
	 * Differenza in millisecondi fra due orari.
	 */
	protected static long getTimestampDiff(Time t1, Time t2) {
		return t1.getTime() - t2.getTime();
	}

	protected static Date getFirstOfYear(int anno) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the time fields, so the result is midnight in the default time zone.
		c.clear();
		c.set(anno, Calendar.JANUARY, 1);
		return new Date(c.getTimeInMillis());
	}

	protected static Date getLastOfYear(int anno) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(anno, Calendar.DECEMBER, 31);
		return new Date(c.getTimeInMillis());
	}

	protected static String getImgTmst() {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * Nome univoco, basato sull'ora, per i file caricati o temporanei.
	 */
	public static String getTimeNameForFileUpload() {
		// Seventeen digits down to the millisecond, then "_" and a counter that starts at 1.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date()) + "_"
				+ UPLOAD_COUNTER.incrementAndGet();
	}

	/**
	 * Raddoppia gli apici e le barre rovesciate, per un valore dentro un letterale SQL.
	 */
	protected static String prepareSqlString(String s) {
		if (s == null)
			return "";
		// Example: O'Brien becomes O''Brien, and a\b becomes a\\b.
		return s.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Toglie le voci ripetute da un elenco separato da sep, nell'ordine della prima comparsa.
	 */
	protected static String removeDuplicates(String text, String sep) {
		if (text == null)
			return "";
		LinkedHashSet<String> items = new LinkedHashSet<String>();
		// Pattern.quote makes sep literal, so "|" or "." split as written. Empty items are
		// dropped, so "a,b,,a" with "," gives "a,b".
		for (String s : text.split(java.util.regex.Pattern.quote(sep)))
			if (!s.isEmpty())
				items.add(s);
		return String.join(sep, items);
	}

	public static int countOccurrences(String text, String sub) {
		if (text == null || sub == null || sub.isEmpty())
			return 0;
		int n = 0;
		// Counts matches without overlap: "aaaa" with "aa" gives 2.
		for (int i = text.indexOf(sub); i >= 0; i = text.indexOf(sub, i + sub.length()))
			n++;
		return n;
	}

	public static String gsonToString(JsonElement je) {
		return new GsonBuilder().setPrettyPrinting().create().toJson(je);
	}

	/**
	 * Oggetto JSON dal testo, null se il testo non lo e'.
	 */
	public static JsonObject tryParseJsonObject(String text) {
		try {
			JsonElement je = JsonParser.parseString(text);
			// Arrays, primitives and malformed text all give null.
			return je.isJsonObject() ? je.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static String compressText(String text) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Closing the gzip stream writes its trailer, so bos is read only after this block.
			try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
				gz.write(text.getBytes(StandardCharsets.UTF_8));
			}
			// Base64 makes the compressed bytes storable as plain text.
			return Base64.getEncoder().encodeToString(bos.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decompressText(String text) {
		try (GZIPInputStream gz = new GZIPInputStream(
				new java.io.ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
			return new String(gz.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getFileMd5(String fileName) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Reads the whole file into memory.
			byte[] digest = md.digest(Files.readAllBytes(Paths.get(fileName)));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			System.err.println("getFileMd5 " + fileName + ": " + e);
			// Any failure, including a missing file, gives "".
			return "";
		}
	}

	public static ByteArrayOutputStream getByteArrayFromFile(String fileName) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			bos.write(Files.readAllBytes(Paths.get(fileName)));
		} catch (IOException e) {
			System.err.println("getByteArrayFromFile " + fileName + ": " + e);
		}
		return bos;
	}

	public static boolean checkAndMakeDir(String dir) {
		File f = new File(dir);
		// False when the path exists as a file, or when creating the folders fails.
		return f.isDirectory() || f.mkdirs();
	}

	public static boolean copyFile(String src, String dst) {
		try {
			File d = new File(dst);
			// Missing parent folders are created. If that fails, the copy itself reports the
			// error.
			if (d.getParentFile() != null)
				d.getParentFile().mkdirs();
			Files.copy(Paths.get(src), d.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			System.err.println("copyFile " + src + " -> " + dst + ": " + e);
			return false;
		}
	}

	public static boolean moveFile(String src, String dst) {
		try {
			File d = new File(dst);
			if (d.getParentFile() != null)
				d.getParentFile().mkdirs();
			Files.move(Paths.get(src), d.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			System.err.println("moveFile " + src + " -> " + dst + ": " + e);
			return false;
		}
	}

	protected static boolean isFileExist(String fileName) {
		return fileName != null && new File(fileName).exists();
	}

	protected static long countJpgFiles(String dir) {
		// listFiles gives null for a missing path or a non-directory, and that counts as 0.
		File[] files = new File(dir).listFiles((d, n) -> n.toLowerCase().endsWith(".jpg"));
		return files == null ? 0 : files.length;
	}

	/**
	 * Cartella del file, con il separatore finale.
	 */
	public static String getPathFromFileName(String fileName) {
		// Both separators are accepted: "a/b\c.jpg" gives "a/b\", and a name with no separator
		// gives "".
		int i = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return i < 0 ? "" : fileName.substring(0, i + 1);
	}

	protected static String convertPathToCurrentFileSystemSeparator(String path) {
		// Backslashes become "/" first, then every "/" becomes the platform separator.
		return path.replace('\\', '/').replace("/", SEPARATOR);
	}
}
