/*
 * Maps /admin/config/Users.abl to the shared users servlet, using this project's Users record and
 * criteria limited to the caller's policy.
 */
package it.quamezo.face.servlet.admin;

import it.quamezo.db.CRAdapter;
import it.quamezo.db.DBAdapter;
import it.quamezo.face.Users;
import it.quamezo.face.UsersCR;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
@WebServlet( urlPatterns={"/admin/config/Users.abl"})
public class UsersSvlt extends it.quamezo.anag.servlet.UsersSvlt {

	
	// Both combo hooks, and prepareNewRecord below, only delegate to the parent servlet.
	protected void fillComboAfterDetail(DBAdapter bean, HttpServletRequest req,
			HttpServletResponse res) {
		super.fillComboAfterDetail(bean, req, res);
	}
	
	protected void fillComboAfterSearch(CRAdapter CR, HttpServletRequest req, HttpServletResponse res) {
		super.fillComboAfterSearch(CR, req, res);
	}
	
	protected DBAdapter getBean(HttpServletRequest req) {
		return new Users(getApFull(req));
	}
	// Criteria carry the logged-in user's profile policy, so a search is bound to that policy;
	// this needs a logged-in user with a profile.
	protected CRAdapter getBeanCR(HttpServletRequest req) {
		UsersCR CR = new UsersCR();
		CR.setPolicy(getLoginUser(req).getUserProfile().getPolicy());
		return CR;
	}
	
	protected void prepareNewRecord(HttpServletRequest req,
			HttpServletResponse res) {
		super.prepareNewRecord(req, res);
	}
}
