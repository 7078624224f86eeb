/*
 * Generic CRUD controller for one bean type; subclasses supply the bean, its search-criteria (CR)
 * object and extra page attributes. processRequest handles login and logout, requires a logged-in
 * user, then routes cmd to search, detail, new record, save/delete or a reflective _cmd method.
 * Request parameters are copied into beans and criteria through matching setters with type
 * conversion. The list query is the bean's findByCR overload that best fits the CR class. The CR
 * is kept in the session so that act=back restores the previous search.
 */
package it.quamezo.servlet;

import it.quamezo.db.CRAdapter;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.util.Vectumerator;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet CRUD di un bean. Comandi (parametro cmd): search (anche senza cmd), showBean,
 * prepareNewRecord, sqlActions (act=del cancella, altrimenti salva), print, login, logout; un
 * altro cmd chiama il metodo pubblico _cmd(req,res) del servlet se c'e', altrimenti
 * otherCommands. Serve un utente collegato, altrimenti si va a /login.jsp. Le pagine sono
 * &lt;servlet path senza .abl&gt;List.jsp (elenco) e Detail.jsp (dettaglio, quando c'e'
 * l'attributo "bean").
 */
public abstract class AblServletSvlt extends AcServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Day/month/year, accepting one- or two-digit day and month.
	 */
	private static final DateTimeFormatter DATE_IT = DateTimeFormatter.ofPattern("d/M/yyyy");
	/**
	 * ISO date, then a space and an hour with one or two digits; seconds and milliseconds are
	 * optional.
	 */
	private static final DateTimeFormatter TS_ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd H:mm[:ss][.SSS]");
	private static final DateTimeFormatter TS_IT = DateTimeFormatter.ofPattern("d/M/yyyy H:mm[:ss]");
	/**
	 * Request attribute through which fillObject reports a conversion failure to sqlActions.
	 */
	private static final String ATTR_FILL_ERR = AblServletSvlt.class.getName() + "_fillErr";

	protected abstract DBAdapter getBean(HttpServletRequest req);

	protected abstract CRAdapter getBeanCR(HttpServletRequest req);

	protected abstract void fillComboAfterDetail(DBAdapter bean, HttpServletRequest req, HttpServletResponse res);

	protected abstract void fillComboAfterSearch(CRAdapter CR, HttpServletRequest req, HttpServletResponse res);

	@Override
	protected void processRequest(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		String cmd = getCmd(req);
		// The servlet's own URL, used as the default target after login or logout.
		String home = req.getContextPath() + req.getServletPath();
		if (cmd.equals("login")) {
			login(req, res, home);
			return;
		}
		if (cmd.equals("logout")) {
			logout(req, res, home);
			return;
		}
		// Only a GET keeps its query string in the return URL; a POST returns to the bare URI.
		if (getLoginUser(req) == null) {
			String query = "GET".equals(req.getMethod()) && req.getQueryString() != null ? "?" + req.getQueryString() : "";
			forwardToLogin(req, res, req.getRequestURI() + query);
			return;
		}
		switch (cmd) {
		case "":
		case "search":
			search(req, res);
			break;
		case "showBean":
			showBean(req, res);
			break;
		case "prepareNewRecord":
			prepareNewRecord(req, res);
			break;
		case "sqlActions":
			sqlActions(req, res);
			break;
		case "print":
			print(req, res);
			break;
		// Any other cmd tries a public instance _cmd method through findCommand; if there is none,
		// otherCommands runs, which subclasses may override.
		default:
			Method m = findCommand(cmd);
			if (m != null)
				invokeCommand(m, req, res);
			else
				otherCommands(req, res);
		}
	}

	// ----------------------------------------------------------------- comandi

	/**
	 * Elenco: CR dalla richiesta (act=back: quello in sessione), findByCR del bean, attributi
	 * "CR" e "list", pagina di elenco. Con flgReport tutte le righe.
	 */
	protected void search(HttpServletRequest req, HttpServletResponse res) {
		CRAdapter CR = getBeanCR(req);
		Object stored = req.getSession().getAttribute(getATTR_CRBEAN(req));
		// The stored CR is reused for act=back only if it is an instance of the class getBeanCR
		// returns now.
		if (getAct(req).equals("back") && CR != null && CR.getClass().isInstance(stored)) {
			CR = (CRAdapter) stored;
		} else {
			fillObject(req, CR);
			CR.setPageNumber(getPageNumber(req));
			CR.setPageRow(getPageRow(req));
		}
		req.getSession().setAttribute(getATTR_CRBEAN(req), CR);
		req.setAttribute("CR", CR);
		// A non-empty flgReport passes 0,0 to findByCR. Otherwise the page is at least 1, and a CR
		// with pageRow 0 uses the request's pageRow: with no parameters, page 1 and 20 rows.
		boolean all = !CR.getFlgReport().isEmpty();
		Vectumerator<?> vec = findByCR(getBean(req), CR, all ? 0 : Math.max(1, CR.getPageNumber()),
				all ? 0 : CR.getPageRow() > 0 ? CR.getPageRow() : getPageRow(req));
		req.setAttribute("list", vec);
		fillComboAfterSearch(CR, req, res);
		callJsp(req, res);
	}

	/**
	 * Dettaglio del bean di chiave "id" (o del parametro chiave, es. id_foto).
	 */
	protected void showBean(HttpServletRequest req, HttpServletResponse res) {
		DBAdapter bean = getBean(req);
		// An id of 0 skips the lookup, so whether the page is shown depends on the unloaded bean's
		// state.
		long id = getBeanId(req, bean);
		if (id > 0)
			bean.findByPrimaryKey(id);
		if (bean.getDBState() != 1) {
			sendMessage(req, "Record non trovato: " + id);
			search(req, res);
			return;
		}
		showDetail(bean, req, res);
	}

	protected void prepareNewRecord(HttpServletRequest req, HttpServletResponse res) {
		showDetail(getBean(req), req, res);
	}

	/**
	 * act=del cancella il bean e torna all'elenco; altrimenti carica il bean (se c'e' la
	 * chiave), lo riempie dalla richiesta, lo salva, chiama afterSave e mostra il dettaglio.
	 */
	protected void sqlActions(HttpServletRequest req, HttpServletResponse res) {
		DBAdapter bean = getBean(req);
		long id = getBeanId(req, bean);
		// With a key, the record must exist before it is deleted or updated; without one,
		// fillObject and save work on a new bean.
		if (id > 0) {
			bean.findByPrimaryKey(id);
			if (bean.getDBState() != 1) {
				sendMessage(req, "Record non trovato: " + id);
				search(req, res);
				return;
			}
		}
		if (getAct(req).equals("del")) {
			ResParm rp = id > 0 ? bean.delete() : new ResParm(false, "Nessun record da cancellare");
			sendMessage(req, rp.getStatus() ? rp.getMsg() : "Errore! " + rp.getErrMsg());
			if (rp.getStatus())
				search(req, res);
			else
				showDetail(bean, req, res);
			return;
		}
		// Cleared first so that a value left by an earlier fillObject in the same request does not
		// block the save.
		req.removeAttribute(ATTR_FILL_ERR);
		fillObject(req, bean);
		Object fillErr = req.getAttribute(ATTR_FILL_ERR);
		if (fillErr != null) {
			sendMessage(req, "Errore! " + fillErr);
			showDetail(bean, req, res);
			return;
		}
		ResParm rp = bean.save();
		// afterSave runs only after a successful save, and its result is appended to the same
		// ResParm.
		if (rp.getStatus())
			rp.append(afterSave(bean, req, res));
		sendMessage(req, rp.getStatus() ? rp.getMsg() : "Errore! " + rp.getErrMsg());
		// afterSave may already have written or redirected the response; in that case no page is
		// forwarded.
		if (res.isCommitted())
			return;
		Object shown = req.getAttribute("bean");
		// afterSave may place a different bean in the "bean" attribute, which is then shown
		// instead.
		showDetail(shown instanceof DBAdapter ? (DBAdapter) shown : bean, req, res);
	}

	protected ResParm afterSave(DBAdapter bean, HttpServletRequest req, HttpServletResponse res) {
		return new ResParm(true);
	}

	protected void print(HttpServletRequest req, HttpServletResponse res) {
		search(req, res);
	}

	protected void otherCommands(HttpServletRequest req, HttpServletResponse res) {
		sendMessage(req, "Comando non previsto: " + getCmd(req));
		search(req, res);
	}

	private void showDetail(DBAdapter bean, HttpServletRequest req, HttpServletResponse res) {
		req.setAttribute("bean", bean);
		fillComboAfterDetail(bean, req, res);
		callJsp(req, res);
	}

	/**
	 * Inoltra alla JSP: quella di setJspPage, altrimenti &lt;servlet path senza .abl&gt; +
	 * Detail.jsp se c'e' l'attributo "bean", List.jsp se no.
	 */
	protected void callJsp(HttpServletRequest req, HttpServletResponse res) {
		// Nothing is forwarded once the response is committed, for example after a redirect.
		if (res.isCommitted())
			return;
		String page = getJspPage(req);
		if (page.isEmpty()) {
			String base = req.getServletPath();
			// For example, /evento.abl with a bean gives /eventoDetail.jsp; a path without .abl is
			// kept whole.
			if (base.endsWith(".abl"))
				base = base.substring(0, base.length() - 4);
			page = base + (req.getAttribute("bean") != null ? "Detail.jsp" : "List.jsp");
		}
		try {
			req.getRequestDispatcher(page).forward(req, res);
		} catch (ServletException | IOException e) {
			handleDebug(e);
		}
	}

	// ----------------------------------------------------------------- richiesta

	protected int getPageNumber(HttpServletRequest req) {
		// A request attribute takes precedence over the parameter; a missing, non-numeric or
		// non-positive value gives 1 here and 20 in getPageRow.
		int n = (int) toLong(attrOrParm(req, "pageNumber"));
		return n > 0 ? n : 1;
	}

	protected int getPageRow(HttpServletRequest req) {
		int n = (int) toLong(attrOrParm(req, "pageRow"));
		return n > 0 ? n : 20;
	}

	/**
	 * Attributo di sessione del CR di questo servlet.
	 */
	protected String getATTR_CRBEAN(HttpServletRequest req) {
		// Keyed by the concrete class, so each servlet keeps its own saved search in the session.
		return getClass().getName() + "_CR";
	}

	private static long toLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Chiave del bean richiesto: parametro "id", poi attributo o parametro col nome della chiave
	 * del bean (es. id_foto).
	 */
	private long getBeanId(HttpServletRequest req, DBAdapter bean) {
		// For example, with id absent and id_foto=15 on a bean whose key name is id_foto, the
		// result is 15.
		long id = getRequestLongParameter(req, "id");
		if (id > 0)
			return id;
		return toLong(attrOrParm(req, bean.getKeyName()));
	}

	/**
	 * Copia i parametri della richiesta nelle proprieta' omonime (setX con un parametro String,
	 * long, int, double, float, java.sql.Date, Time o Timestamp); vuoto vale 0 o null.
	 */
	protected void fillObject(HttpServletRequest req, Object obj) {
		if (obj == null)
			return;
		// Only the first value of a multi-valued parameter is used. A failed conversion is logged
		// and recorded in ATTR_FILL_ERR, and the loop goes on; the last failure is the one kept.
		for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
			String name = e.getKey();
			if (name.isEmpty() || e.getValue() == null || e.getValue().length == 0)
				continue;
			// For example, the parameter pageRow looks for setPageRow.
			Method setter = findSetter(obj.getClass(), "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
			if (setter == null)
				continue;
			try {
				setter.invoke(obj, convert(e.getValue()[0], setter.getParameterTypes()[0]));
			} catch (RuntimeException | IllegalAccessException | InvocationTargetException ex) {
				handleDebug("fillObject " + name + "=" + e.getValue()[0] + ": " + ex, 1);
				req.setAttribute(ATTR_FILL_ERR, "Valore non valido per " + name);
			}
		}
	}

	/**
	 * Methods declared by DBAdapter itself are skipped. A numeric, date or time overload is
	 * returned at once; a String setter is used only when no such overload exists. Other parameter
	 * types, such as boolean, are ignored.
	 */
	private static Method findSetter(Class<?> cls, String name) {
		Method found = null;
		for (Method m : cls.getMethods()) {
			if (!m.getName().equals(name) || m.getParameterCount() != 1 || m.getDeclaringClass() == DBAdapter.class)
				continue;
			Class<?> t = m.getParameterTypes()[0];
			if (t == long.class || t == int.class || t == double.class || t == float.class || t == Date.class
					|| t == Time.class || t == Timestamp.class)
				return m;
			if (t == String.class)
				found = m;
		}
		return found;
	}

	/**
	 * Blank numbers become 0 and blank dates become null. A comma is read as the decimal mark only
	 * when no dot is present, so "3,5" gives 3.5, while "1.234,5" is kept as is and fails to
	 * parse. long and int values get no comma handling.
	 */
	private static Object convert(String value, Class<?> t) {
		if (t == String.class)
			return value;
		String s = value.trim();
		if (t == long.class)
			return s.isEmpty() ? 0L : Long.parseLong(s);
		if (t == int.class)
			return s.isEmpty() ? 0 : Integer.parseInt(s);
		if (s.indexOf(',') >= 0 && s.indexOf('.') < 0)
			s = s.replace(',', '.');
		if (t == double.class)
			return s.isEmpty() ? 0d : Double.parseDouble(s);
		if (t == float.class)
			return s.isEmpty() ? 0f : Float.parseFloat(s);
		if (s.isEmpty())
			return null;
		if (t == Date.class)
			return Date.valueOf(s.contains("/") ? LocalDate.parse(s, DATE_IT) : LocalDate.parse(s));
		if (t == Time.class)
			return Time.valueOf(LocalTime.parse(s));
		// A 'T' separator becomes a space, so datetime-local values parse with TS_ISO. A value
		// with no space is a date alone, taken at midnight. A '/' selects the day/month forms.
		s = s.replace('T', ' ');
		if (s.indexOf(' ') < 0)
			return Timestamp.valueOf((s.contains("/") ? LocalDate.parse(s, DATE_IT) : LocalDate.parse(s)).atStartOfDay());
		return Timestamp.valueOf(LocalDateTime.parse(s, s.contains("/") ? TS_IT : TS_ISO));
	}

	/**
	 * findByCR(CR, pageNumber, pageRows) del bean: ogni bean la dichiara col suo tipo di CR.
	 */
	private Vectumerator<?> findByCR(DBAdapter bean, CRAdapter CR, int pageNumber, int pageRows) {
		// Among findByCR(X,int,int) methods whose X accepts this CR and which return a
		// Vectumerator, a later candidate replaces best when best's X is a supertype of its X. For
		// example, given overloads for CRAdapter and EventoCR and an EventoCR argument, the
		// EventoCR overload wins.
		Method best = null;
		for (Method m : bean.getClass().getMethods()) {
			Class<?>[] p = m.getParameterTypes();
			if (m.getName().equals("findByCR") && p.length == 3 && p[0].isInstance(CR) && p[1] == int.class
					&& p[2] == int.class && Vectumerator.class.isAssignableFrom(m.getReturnType())
					&& (best == null || best.getParameterTypes()[0].isAssignableFrom(p[0])))
				best = m;
		}
		// A missing method or a failing call gives an empty list, so the page still renders and
		// the problem is only logged.
		if (best == null) {
			handleDebug("findByCR(" + CR.getClass().getName() + ",int,int) mancante in " + bean.getClass().getName(), 1);
			return new Vectumerator<Object>();
		}
		try {
			return (Vectumerator<?>) best.invoke(bean, CR, pageNumber, pageRows);
		} catch (IllegalAccessException | InvocationTargetException e) {
			handleDebug(e);
			return new Vectumerator<Object>();
		}
	}
}
