/*
 * Supplies the framework with a Users bean and with UsersCR criteria, both bound to the request's
 * context. The criteria carry the logged-in user's policy, which Users.managePolicyFind uses to
 * limit results. prepareNewRecord shows a new bean already marked valid.
 */
package it.quamezo.anag.servlet;

import it.quamezo.anag.Users;
import it.quamezo.common.UsersCR;
import it.quamezo.db.CRAdapter;
import it.quamezo.db.DBAdapter;
import it.quamezo.servlet.AblServletSvlt;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Gestione degli utenti (tabella USERS). Chi cerca vede gli utenti di policy non superiore
 * alla sua; un nuovo utente nasce valido (flgValido S).
 */
public class UsersSvlt extends AblServletSvlt {
	private static final long serialVersionUID = 1L;

	protected DBAdapter getBean(HttpServletRequest req) {
		return new Users(getApFull(req));
	}

	protected CRAdapter getBeanCR(HttpServletRequest req) {
		UsersCR CR = new UsersCR(getApFull(req));
		Users user = getLoginUser(req);
		// With no logged-in user the criteria policy stays 0, and Users.managePolicyFind then adds
		// no filter.
		if (user != null)
			CR.setPolicy(user.getUserProfile().getPolicy());
		return CR;
	}

	protected void fillComboAfterDetail(DBAdapter bean, HttpServletRequest req, HttpServletResponse res) {
	}

	protected void fillComboAfterSearch(CRAdapter CR, HttpServletRequest req, HttpServletResponse res) {
	}

	protected void prepareNewRecord(HttpServletRequest req, HttpServletResponse res) {
		DBAdapter bean = getBean(req);
		if (bean instanceof Users)
			((Users) bean).setFlgValido("S");
		// The JSP reads the bean from the "bean" attribute, so it must be set before callJsp.
		req.setAttribute("bean", bean);
		fillComboAfterDetail(bean, req, res);
		callJsp(req, res);
	}
}
