/*
 * Handles /login.abl by the cmd parameter: login goes to the inherited login step with the context
 * root as target, logout to logout, and any other value, empty included, forwards to the login
 * page with the redirect parameter.
 */
package it.quamezo.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Login e logout: cmd=login (parametri login, password, redirect), cmd=logout; senza cmd la
 * pagina di login.
 */
@WebServlet("/login.abl")
public class LoginSvlt extends AcServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void processRequest(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		String cmd = getCmd(req);
		if (cmd.equals("login"))
			login(req, res, req.getContextPath() + "/");
		else if (cmd.equals("logout"))
			logout(req, res, "");
		else
			forwardToLogin(req, res, getRequestParameter(req, "redirect"));
	}
}
