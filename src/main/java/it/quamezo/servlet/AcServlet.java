/*
 * Base class for the framework's servlets. It sends GET and POST to processRequest after setting
 * UTF-8 as the default request encoding; for multipart forms it first saves the uploaded files and
 * exposes their names as parameters. It builds one ApplParmFull per servlet context on first use,
 * from context init parameters, and shares it as a context attribute. It also provides parameter
 * helpers, a message list for pages, text and JSON writers, debug logging, session login and
 * logout, and lookup and invocation of _cmd methods by reflection.
 */
package it.quamezo.servlet;

import it.quamezo.anag.Users;
import it.quamezo.common.Parm;
import it.quamezo.db.ApplParm;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

/**
 * Radice dei servlet del framework. Un solo ApplParmFull per applicazione web, costruito dai
 * parametri di contesto db.type, db.url, db.catalog, db.user, db.password, db.maxCons e tenuto
 * come attributo di contesto; parametri della richiesta, messaggi per la pagina, risposte AJAX,
 * utente collegato (attributo di sessione "loginUser").
 */
public abstract class AcServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Names of the context, session and request attributes shared with JSPs and subclasses.
	 */
	static final String ATTR_APFULL = "it.quamezo.apFull";
	static final String ATTR_LOGIN_USER = "loginUser";
	static final String ATTR_MESSAGES = "messages";
	static final String ATTR_LOGIN_REDIRECT = "loginRedirect";
	static final String ATTR_JSP_PAGE = "jspPage";
	static final String LOGIN_PAGE = "/login.jsp";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// Set before any parameter is read, because the servlet API ignores the encoding once
		// parameters have been parsed.
		if (req.getCharacterEncoding() == null)
			req.setCharacterEncoding("UTF-8");
		processRequest(withUploads(req), res);
	}

	/**
	 * Richiesta multipart (il servlet ha il multipart-config in web.xml): ogni file caricato va
	 * nella cartella temporanea (getPathTmpFull) e il suo nome e' il parametro fileNameOnServer_1,
	 * fileNameOnServer_2... nell'ordine dei file.
	 */
	private HttpServletRequest withUploads(HttpServletRequest req) throws ServletException, IOException {
		String type = req.getContentType();
		if (type == null || !type.toLowerCase().startsWith("multipart/form-data"))
			return req;
		// An ordered copy of the existing parameters, to which the file-name entries are added;
		// the wrapper serves parameters only from this map.
		Map<String, String[]> parms = new LinkedHashMap<String, String[]>(req.getParameterMap());
		int n = 0;
		for (Part part : req.getParts()) {
			// Parts with no submitted file name are plain form fields and are skipped.
			String name = part.getSubmittedFileName();
			if (name == null || name.isEmpty())
				continue;
			// For example, "my photo(1).jpg" is stored as "<time name>_my_photo_1_.jpg": every
			// character other than a letter, digit, dot, underscore or hyphen becomes '_'.
			String fileName = getTimeNameForFileUpload() + "_" + new File(name).getName().replaceAll("[^A-Za-z0-9._-]", "_");
			// A name ending in one of these server-page or script extensions, optionally followed
			// by dots, gets ".txt" appended, so "x.jsp" becomes "x.jsp.txt".
			if (fileName.toLowerCase().matches(".*\\.(jsp|jspx|jspf|jsw|jsv|xsp|php\\d?|phtml|asp|aspx|shtml|cgi)\\.*$"))
				fileName += ".txt";
			try (InputStream in = part.getInputStream()) {
				// Files.copy without options throws FileAlreadyExistsException if the target file
				// already exists.
				Files.copy(in, Paths.get(getPathTmpFull() + fileName));
			}
			// Numbering starts at 1 and counts only file parts.
			parms.put("fileNameOnServer_" + ++n, new String[] { fileName });
		}
		return new HttpServletRequestWrapper(req) {
			public String getParameter(String name) {
				String[] v = parms.get(name);
				return v == null ? null : v[0];
			}

			public String[] getParameterValues(String name) {
				return parms.get(name);
			}

			public Map<String, String[]> getParameterMap() {
				return parms;
			}

			public Enumeration<String> getParameterNames() {
				return Collections.enumeration(parms.keySet());
			}
		};
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}

	/**
	 * Gestione della richiesta, per GET e POST.
	 */
	protected abstract void processRequest(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException;

	// ----------------------------------------------------------------- contesto

	protected ApplParmFull getApFull() {
		return contextApFull(getServletContext());
	}

	protected ApplParmFull getApFull(HttpServletRequest req) {
		return contextApFull(req.getServletContext());
	}

	protected ApplParmFull getApFullSc(ServletConfig config) {
		return contextApFull(config.getServletContext());
	}

	/**
	 * Double-checked: the unlocked read covers the usual case, and the second read under the lock
	 * stops two first requests from each building an instance.
	 */
	private static ApplParmFull contextApFull(ServletContext ctx) {
		ApplParmFull apFull = (ApplParmFull) ctx.getAttribute(ATTR_APFULL);
		if (apFull != null)
			return apFull;
		synchronized (AcServlet.class) {
			apFull = (ApplParmFull) ctx.getAttribute(ATTR_APFULL);
			if (apFull == null) {
				String url = ctxParm(ctx, "db.url", "");
				// Without db.url every call throws IllegalStateException and nothing is cached, so
				// later calls try again.
				if (url.isEmpty())
					throw new IllegalStateException("Parametro di contesto db.url mancante");
				String catalog = ctxParm(ctx, "db.catalog", "");
				// db.type defaults to 17 and db.maxCons to 10, and a non-numeric value throws
				// NumberFormatException; an empty catalog is passed as null.
				apFull = new ApplParmFull(new ApplParm(Integer.parseInt(ctxParm(ctx, "db.type", "17")), url,
						catalog.isEmpty() ? null : catalog, ctxParm(ctx, "db.user", ""), ctxParm(ctx, "db.password", ""),
						1, Integer.parseInt(ctxParm(ctx, "db.maxCons", "10")), 300));
				// getRealPath returns null when the container cannot map the path to the file
				// system; in that case no doc base is set.
				String root = ctx.getRealPath("/");
				if (root != null)
					apFull.setDocBase(root);
				ctx.setAttribute(ATTR_APFULL, apFull);
			}
			return apFull;
		}
	}

	private static String ctxParm(ServletContext ctx, String name, String def) {
		String v = ctx.getInitParameter(name);
		// Blank values count as missing; other values are trimmed.
		return v == null || v.trim().isEmpty() ? def : v.trim();
	}

	protected Parm getParm(String codice) {
		return getApFull().getParm(codice);
	}

	protected String getDocBase() {
		return getApFull().getDocBase();
	}

	/**
	 * Cartella temporanea relativa alla document root (ApplParmFull.getPathTmp).
	 */
	protected String getPathTmp() {
		return getApFull().getPathTmp();
	}

	/**
	 * Cartella temporanea completa (document root + PATH_TMP), creata se manca.
	 */
	protected String getPathTmpFull() {
		// mkdirs runs on every call and its result is ignored, so a folder that already exists is
		// accepted.
		String dir = getDocBase() + getPathTmp();
		new File(dir).mkdirs();
		return dir;
	}

	protected String getTimeNameForFileUpload() {
		return DBAdapter.getTimeNameForFileUpload();
	}

	// ----------------------------------------------------------------- richiesta

	/**
	 * Parametro della richiesta, "" se manca.
	 */
	protected String getRequestParameter(HttpServletRequest req, String name) {
		String v = req.getParameter(name);
		return v == null ? "" : v;
	}

	/**
	 * Parametro della richiesta come long, 0 se manca o non e' un numero.
	 */
	protected long getRequestLongParameter(HttpServletRequest req, String name) {
		try {
			// For example, " 42 " gives 42, while "4.2" or "" gives 0.
			return Long.parseLong(getRequestParameter(req, name).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	protected String getCmd(HttpServletRequest req) {
		return getRequestParameter(req, "cmd");
	}

	/**
	 * Sotto-azione: l'attributo di richiesta "act" prevale sul parametro.
	 */
	protected String getAct(HttpServletRequest req) {
		return attrOrParm(req, "act");
	}

	protected String getAct2(HttpServletRequest req) {
		return attrOrParm(req, "act2");
	}

	String attrOrParm(HttpServletRequest req, String name) {
		Object v = req.getAttribute(name);
		// A request attribute set by code overrides the client's parameter of the same name; a
		// non-String attribute is converted with toString.
		return v != null ? v.toString() : getRequestParameter(req, name);
	}

	// ----------------------------------------------------------------- risposte

	/**
	 * Accoda un messaggio per la pagina (attributo di richiesta "messages", List di String).
	 */
	protected void sendMessage(HttpServletRequest req, String text) {
		// Null or empty messages are dropped; the list is created on first use and stays on the
		// request for the page.
		if (text == null || text.isEmpty())
			return;
		@SuppressWarnings("unchecked")
		List<String> list = (List<String>) req.getAttribute(ATTR_MESSAGES);
		if (list == null) {
			list = new ArrayList<String>();
			req.setAttribute(ATTR_MESSAGES, list);
		}
		list.add(text);
	}

	protected void sendHtmlMsgResponse(HttpServletRequest req, HttpServletResponse res, String text) {
		write(res, "text/html; charset=UTF-8", text);
	}

	protected void sendJsonMsgResponse(HttpServletRequest req, HttpServletResponse res, String json) {
		write(res, "application/json; charset=UTF-8", json);
	}

	/**
	 * Failures are only logged; getWriter throws IllegalStateException if the output stream is
	 * already in use.
	 */
	private void write(HttpServletResponse res, String contentType, String text) {
		try {
			res.setContentType(contentType);
			PrintWriter out = res.getWriter();
			out.write(text == null ? "" : text);
			out.flush();
		} catch (IOException | IllegalStateException e) {
			handleDebug(e, 0);
		}
	}

	/**
	 * Pagina JSP scelta per questa richiesta, "" se non impostata.
	 */
	protected String getJspPage(HttpServletRequest req) {
		Object p = req.getAttribute(ATTR_JSP_PAGE);
		return p == null ? "" : p.toString();
	}

	/**
	 * When set, callJsp forwards to this page instead of the one derived from the servlet path.
	 */
	protected void setJspPage(String page, HttpServletRequest req) {
		req.setAttribute(ATTR_JSP_PAGE, page);
	}

	// ----------------------------------------------------------------- debug

	protected void handleDebug(Exception e) {
		System.err.println(getClass().getName() + ": " + e);
		e.printStackTrace();
	}

	/**
	 * A level above 0, or debug mode, prints the stack trace; otherwise only the one-line text is
	 * printed.
	 */
	protected void handleDebug(Exception e, int level) {
		if (level > 0 || isDebug())
			handleDebug(e);
		else
			handleDebug(String.valueOf(e));
	}

	protected void handleDebug(String msg) {
		System.err.println(getClass().getName() + ": " + msg);
	}

	/**
	 * Level-0 messages are printed only in debug mode.
	 */
	protected void handleDebug(String msg, int level) {
		if (level > 0 || isDebug())
			handleDebug(msg);
	}

	/**
	 * A runtime failure while building ApplParmFull, such as a missing db.url, is treated as debug
	 * off, so logging does not fail on it.
	 */
	private boolean isDebug() {
		try {
			return getApFull().isDebug();
		} catch (RuntimeException e) {
			return false;
		}
	}

	// ----------------------------------------------------------------- login

	/**
	 * Utente collegato (messo in sessione dal login), null se nessuno.
	 */
	protected Users getLoginUser(HttpServletRequest req) {
		// getSession(false) avoids creating a session just to check the login.
		HttpSession s = req.getSession(false);
		Object u = s == null ? null : s.getAttribute(ATTR_LOGIN_USER);
		return u instanceof Users ? (Users) u : null;
	}

	/**
	 * cmd=login: parametri login e password; riuscito, utente in sessione e redirect alla pagina
	 * del parametro redirect (o a defaultPage); altrimenti di nuovo la pagina di login.
	 */
	void login(HttpServletRequest req, HttpServletResponse res, String defaultPage)
			throws ServletException, IOException {
		String redirect = getRequestParameter(req, "redirect");
		String login = getRequestParameter(req, "login");
		// With no login value the lookup is skipped, and the new bean's state decides the outcome.
		Users user = new Users(getApFull(req));
		if (!login.isEmpty())
			user.findLogonUtente(login, getRequestParameter(req, "password"), req.getRemoteAddr());
		if (user.getDBState() != 1) {
			sendMessage(req, "Login o password non validi");
			forwardToLogin(req, res, redirect);
			return;
		}
		// The previous session is invalidated and a new one is created before the user is stored,
		// so the session id used before login does not carry over.
		HttpSession old = req.getSession(false);
		if (old != null)
			old.invalidate();
		req.getSession(true).setAttribute(ATTR_LOGIN_USER, user);
		// Only a path that starts with a single '/' (not "//" or "/\") is followed; an empty value
		// or a full URL with a scheme goes to defaultPage.
		boolean local = redirect.startsWith("/") && !redirect.startsWith("//") && !redirect.startsWith("/\\");
		res.sendRedirect(local ? redirect : defaultPage);
	}

	void logout(HttpServletRequest req, HttpServletResponse res, String redirect)
			throws ServletException, IOException {
		// Invalidating the session drops loginUser; the message is queued on the request and
		// reaches the login page through the forward.
		HttpSession s = req.getSession(false);
		if (s != null)
			s.invalidate();
		sendMessage(req, "Logout effettuato");
		forwardToLogin(req, res, redirect);
	}

	/**
	 * Alla pagina di login; redirect (attributo "loginRedirect") e' la pagina da aprire dopo.
	 */
	void forwardToLogin(HttpServletRequest req, HttpServletResponse res, String redirect)
			throws ServletException, IOException {
		// A forward, not a redirect, so the request's messages attribute reaches the login page.
		req.setAttribute(ATTR_LOGIN_REDIRECT, redirect);
		req.getRequestDispatcher(LOGIN_PAGE).forward(req, res);
	}

	// ----------------------------------------------------------------- comandi per riflessione

	/**
	 * Metodo pubblico _nome(HttpServletRequest, HttpServletResponse) del servlet per cmd "nome" o
	 * "_nome"; null se non c'e'.
	 */
	protected Method findCommand(String cmd) {
		try {
			// For example, cmd "stopScoring" and "_stopScoring" both find _stopScoring; getMethod
			// also sees inherited public methods.
			Method m = getClass().getMethod(cmd.startsWith("_") ? cmd : "_" + cmd, HttpServletRequest.class,
					HttpServletResponse.class);
			return Modifier.isStatic(m.getModifiers()) ? null : m;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	void invokeCommand(Method m, HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// The handler's exception is unwrapped, so runtime exceptions, Errors and IOExceptions
		// reach the container as thrown; any other checked exception is wrapped in a
		// ServletException.
		try {
			m.invoke(this, req, res);
		} catch (IllegalAccessException e) {
			throw new ServletException(e);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			if (t instanceof Error)
				throw (Error) t;
			if (t instanceof IOException)
				throw (IOException) t;
			throw new ServletException(t);
		}
	}
}
