/*
 * Dispatches REST calls to public handler methods found by reflection, after a Basic
 * authentication check against Users. processRequest splits the path, reads the whole body once
 * and stores both in a per-thread ApiCall, which the getters read while the handler runs. The Gson
 * parse happens before dispatch; the org.json parse happens only when a handler asks for it. The
 * finally block clears the thread state so a pooled thread carries nothing into its next request.
 */
package it.quamezo.rest;

import it.quamezo.anag.Users;
import it.quamezo.db.CRAdapter;
import it.quamezo.db.DBAdapter;
import it.quamezo.servlet.AblServletSvlt;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Servlet REST: la richiesta METODO &lt;mapping&gt;/&lt;cmd&gt;/&lt;resto&gt; chiama il metodo
 * pubblico _&lt;cmd&gt;_&lt;METODO&gt;(req,res) (cercato su getConcreteApiClass() o sulla classe
 * del servlet) dopo checkBasicAuth (falso: 401). Il corpo JSON e' in getApiJSONObject() /
 * getApiJsonObject(), il resto del percorso in getApiParms(), per il thread della richiesta.
 * Errori in JSON {"success":false,"msg":...}: 401, 404 comando sconosciuto, 400 corpo non JSON,
 * 500 eccezione del metodo.
 */
public abstract class _AblRestAdapter extends AblServletSvlt {
	private static final long serialVersionUID = 1L;

	/**
	 * Holds one ApiCall per request thread; it is set before the authentication check and removed
	 * in processRequest's finally block.
	 */
	private static final ThreadLocal<ApiCall> CALL = new ThreadLocal<ApiCall>();

	/**
	 * parms and body are filled by processRequest. jsonGson is filled by the pre-dispatch parse or
	 * on first use, and jsonOrg on first use.
	 */
	private static class ApiCall {
		private String parms;
		private String body;
		private JSONObject jsonOrg;
		private JsonObject jsonGson;
	}

	@Override
	protected void processRequest(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// For example, path info "//items/42/7//" becomes "items/42/7//", giving cmd "items" and
		// parms "42/7".
		String path = req.getPathInfo() == null ? "" : req.getPathInfo();
		while (path.startsWith("/"))
			path = path.substring(1);
		int i = path.indexOf('/');
		ApiCall call = new ApiCall();
		String cmd = i < 0 ? path : path.substring(0, i);
		call.parms = i < 0 ? "" : path.substring(i + 1);
		while (call.parms.endsWith("/"))
			call.parms = call.parms.substring(0, call.parms.length() - 1);
		String enc = req.getCharacterEncoding();
		// The body is read in full before authentication, so the stream is consumed even for a
		// request that is refused; with no declared encoding, UTF-8 is used.
		call.body = new String(req.getInputStream().readAllBytes(),
				enc == null ? StandardCharsets.UTF_8 : Charset.forName(enc));
		CALL.set(call);
		try {
			// Authentication comes before the command lookup, so an unauthenticated call to an
			// unknown command gets 401, not 404.
			if (!checkBasicAuth(req, res)) {
				res.setHeader("WWW-Authenticate", "Basic realm=\"api\"");
				sendJsonError(req, res, HttpServletResponse.SC_UNAUTHORIZED, "Autenticazione non valida");
				return;
			}
			// For example, GET items looks up _items_GET(HttpServletRequest, HttpServletResponse);
			// an empty cmd never matches.
			Method m = cmd.isEmpty() ? null : findHandler("_" + cmd + "_" + req.getMethod());
			if (m == null) {
				sendJsonError(req, res, HttpServletResponse.SC_NOT_FOUND,
						"Comando sconosciuto: " + req.getMethod() + " " + cmd);
				return;
			}
			// A blank body skips parsing and leaves jsonGson null. Only a JSON object is accepted,
			// so an array or a scalar body also gets 400.
			if (!call.body.trim().isEmpty()) {
				try {
					JsonElement je = JsonParser.parseString(call.body);
					if (!je.isJsonObject())
						throw new JsonParseException("non e' un oggetto JSON");
					call.jsonGson = je.getAsJsonObject();
				} catch (JsonParseException e) {
					sendJsonError(req, res, HttpServletResponse.SC_BAD_REQUEST, "Corpo non valido: " + e.getMessage());
					return;
				}
			}
			try {
				// Handler exceptions arrive wrapped; the cause is logged and becomes a 500 JSON
				// error only if nothing has been sent yet; otherwise it is only logged.
				m.invoke(this, req, res);
			} catch (IllegalAccessException | InvocationTargetException e) {
				Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
				handleDebug(t instanceof Exception ? (Exception) t : new ServletException(t));
				if (!res.isCommitted())
					sendJsonError(req, res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Errore: " + t);
			}
		} finally {
			CALL.remove();
		}
	}

	/**
	 * getConcreteApiClass is used only when this servlet is an instance of it; otherwise the
	 * runtime class is searched. getMethod sees inherited public methods, and a static match is
	 * treated as missing.
	 */
	private Method findHandler(String name) {
		Class<?> cls = getConcreteApiClass();
		if (cls == null || !cls.isInstance(this))
			cls = getClass();
		try {
			Method m = cls.getMethod(name, HttpServletRequest.class, HttpServletResponse.class);
			return Modifier.isStatic(m.getModifiers()) ? null : m;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	private void sendJsonError(HttpServletRequest req, HttpServletResponse res, int status, String msg) {
		JsonObject jo = new JsonObject();
		jo.addProperty("success", false);
		jo.addProperty("msg", msg);
		res.setStatus(status);
		sendJsonMsgResponse(req, res, jo.toString());
	}

	/**
	 * Corpo della richiesta come org.json.JSONObject (vuoto se non c'e' corpo).
	 */
	protected JSONObject getApiJSONObject() {
		// Without an ApiCall on this thread, a new empty object is returned on every call.
		// Otherwise the body is parsed on the first call and the result is cached for the rest of
		// the request.
		ApiCall call = CALL.get();
		if (call == null)
			return new JSONObject();
		if (call.jsonOrg == null)
			call.jsonOrg = call.body.trim().isEmpty() ? new JSONObject() : new JSONObject(call.body);
		return call.jsonOrg;
	}

	/**
	 * Corpo della richiesta come Gson JsonObject (vuoto se non c'e' corpo).
	 */
	protected JsonObject getApiJsonObject() {
		// For a blank body, an empty object is created and kept, so any changes the handler makes
		// to it last for the whole request.
		ApiCall call = CALL.get();
		if (call == null)
			return new JsonObject();
		if (call.jsonGson == null)
			call.jsonGson = new JsonObject();
		return call.jsonGson;
	}

	/**
	 * Percorso dopo il comando, senza "/" finale ("" se non c'e').
	 */
	protected String getApiParms() {
		ApiCall call = CALL.get();
		return call == null ? "" : call.parms;
	}

	/**
	 * Credenziali Basic della richiesta: {utente, password}, null se mancano.
	 */
	protected String[] getBasicAuthorizationHeaders(HttpServletRequest req, HttpServletResponse res) {
		// The "Basic " prefix is matched regardless of case. The decoded text is split at its
		// first colon, so "u:p:q" gives {"u", "p:q"}. Invalid Base64, or text with no colon, gives
		// null.
		String h = req.getHeader("Authorization");
		if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6))
			return null;
		try {
			String dec = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
			int i = dec.indexOf(':');
			return i < 0 ? null : new String[] { dec.substring(0, i), dec.substring(i + 1) };
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Utente delle credenziali Basic (stato 1 se trovato).
	 */
	protected Users getUsersByBasicAuth(HttpServletRequest req, HttpServletResponse res) {
		// Returns a Users bean in every case; without credentials no lookup runs, and the bean
		// keeps its state as constructed.
		String[] auth = getBasicAuthorizationHeaders(req, res);
		Users bean = new Users(getApFull());
		if (auth != null)
			bean.findLogonUtente(auth[0], auth[1], req.getRemoteAddr());
		return bean;
	}

	protected boolean checkBasicAuth(HttpServletRequest req, HttpServletResponse res) {
		// The header is decoded twice, here and in getUsersByBasicAuth; success needs well-formed
		// credentials and a found user.
		return getBasicAuthorizationHeaders(req, res) != null && getUsersByBasicAuth(req, res).getDBState() == 1;
	}

	/**
	 * Classe su cui cercare i metodi _cmd_METODO; null = la classe del servlet.
	 */
	protected Class<? extends _AblRestAdapter> getConcreteApiClass() {
		return null;
	}

	protected String getApiBaseUrl() {
		return "";
	}

	/**
	 * Left empty because REST responses use no JSP attributes.
	 */
	protected void fillComboAfterDetail(DBAdapter bean, HttpServletRequest req, HttpServletResponse res) {
	}

	protected void fillComboAfterSearch(CRAdapter CR, HttpServletRequest req, HttpServletResponse res) {
	}
}
