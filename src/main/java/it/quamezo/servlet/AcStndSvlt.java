package it.quamezo.servlet;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet "standard" della versione precedente, con i nomi italiani. Se checkLoginProfile e'
 * falso si va alla pagina di getLoginPage. Comandi (parametro cmd): search (anche senza cmd),
 * mostraDettaglio (o showBean), accessiSql (o sqlActions), ognuno seguito da chiamaJsp; un altro
 * cmd chiama il metodo pubblico _cmd(req,res) se c'e', altrimenti otherCommands.
 */
public abstract class AcStndSvlt extends AcServlet {
	private static final long serialVersionUID = 1L;

	protected abstract boolean checkLoginProfile(HttpServletRequest req);

	protected abstract String getLoginPage(HttpServletRequest req, HttpServletResponse res);

	protected abstract void search(HttpServletRequest req, HttpServletResponse res);

	protected abstract void mostraDettaglio(HttpServletRequest req, HttpServletResponse res);

	protected abstract void accessiSql(HttpServletRequest req, HttpServletResponse res);

	protected abstract void chiamaJsp(HttpServletRequest req, HttpServletResponse res);

	protected abstract void otherCommands(HttpServletRequest req, HttpServletResponse res);

	@Override
	protected void processRequest(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		// The login check runs before any command, so without a valid profile nothing executes and
		// the request is only forwarded to the login page.
		if (!checkLoginProfile(req)) {
			req.getRequestDispatcher(getLoginPage(req, res)).forward(req, res);
			return;
		}
		String cmd = getCmd(req);
		// The listed commands are always followed by chiamaJsp. The reflective commands and
		// otherCommands are not, so they must write or forward the response themselves.
		switch (cmd) {
		case "":
		case "search":
			search(req, res);
			chiamaJsp(req, res);
			break;
		case "mostraDettaglio":
		case "showBean":
			mostraDettaglio(req, res);
			chiamaJsp(req, res);
			break;
		case "accessiSql":
		case "sqlActions":
			accessiSql(req, res);
			chiamaJsp(req, res);
			break;
		default:
			// A cmd outside the list is tried as a public method before falling back to
			// otherCommands.
			Method m = findCommand(cmd);
			if (m != null)
				invokeCommand(m, req, res);
			else
				otherCommands(req, res);
		}
	}
}
