package it.quamezo.db;

import it.quamezo.common.Parm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Contesto dell'applicazione: parametri di connessione, pool di connessioni (uno per database e
 * utente, condiviso fra le istanze), parametri applicativi della tabella PARM e document root.
 */
public class ApplParmFull {

	private static final Map<String, Pool> POOLS = new ConcurrentHashMap<String, Pool>();

	private final ApplParm ap;
	private final Pool pool;
	private boolean debug = false;
	private String docBase = System.getProperty("user.dir") + "/";

	public ApplParmFull(ApplParm newAp) {
		ap = newAp;
		pool = POOLS.computeIfAbsent(ap.getUrl() + "|" + ap.getUser(), k -> new Pool(ap));
	}

	public ApplParm getAp() {
		return ap;
	}

	/**
	 * Connessione del pool assegnata al thread corrente (aperta se manca o e' chiusa).
	 */
	public Connection getConnection() throws SQLException {
		return pool.get();
	}

	/**
	 * Dopo un errore: chiude e scarta la connessione del thread corrente se non e' piu' valida
	 * (una valida resta, la possono usare altri thread).
	 */
	public void removeConnection() {
		pool.remove();
	}

	public Parm getParm(String codice) {
		Parm parm = new Parm(this);
		parm.findByCodice(codice);
		return parm;
	}

	public NumberFormat getNf() {
		NumberFormat nf = NumberFormat.getInstance(Locale.ITALY);
		nf.setMaximumFractionDigits(4);
		return nf;
	}

	public void setDebug(boolean newDebug) {
		debug = newDebug;
	}

	public boolean isDebug() {
		return debug;
	}

	/**
	 * Document root dell'applicazione web (termina con "/"); la directory corrente fuori dal web.
	 */
	public String getDocBase() {
		return docBase;
	}

	/**
	 * Cartella temporanea relativa alla document root (parametro PATH_TMP, "tmp/" se vuoto),
	 * con la "/" finale.
	 */
	public String getPathTmp() {
		String p = getParm("PATH_TMP").getTesto();
		if (p.isEmpty())
			return "tmp/";
		return p.endsWith("/") ? p : p + "/";
	}

	public void setDocBase(String newDocBase) {
		docBase = newDocBase.endsWith("/") ? newDocBase : newDocBase + "/";
	}

	/**
	 * Al piu' maxCons connessioni; ogni thread usa sempre la stessa, i thread oltre maxCons la
	 * condividono.
	 */
	private static class Pool {
		private final ApplParm ap;
		private final Connection[] conns;
		private final AtomicInteger next = new AtomicInteger();
		private final ThreadLocal<Integer> slot;

		Pool(ApplParm newAp) {
			ap = newAp;
			conns = new Connection[Math.max(1, ap.getMaxCons())];
			slot = ThreadLocal.withInitial(() -> Math.floorMod(next.getAndIncrement(), conns.length));
		}

		Connection get() throws SQLException {
			int i = slot.get();
			synchronized (conns) {
				if (conns[i] == null || conns[i].isClosed()) {
					DriverManager.setLoginTimeout(ap.getTimeout());
					conns[i] = DriverManager.getConnection(ap.getUrl(), ap.getUser(), ap.getPassword());
				}
				return conns[i];
			}
		}

		void remove() {
			int i = slot.get();
			synchronized (conns) {
				try {
					if (conns[i] != null && conns[i].isValid(ap.getTimeout()))
						return;
					if (conns[i] != null)
						conns[i].close();
				} catch (SQLException e) {
					// connessione gia' inutilizzabile
				}
				conns[i] = null;
			}
		}
	}
}
