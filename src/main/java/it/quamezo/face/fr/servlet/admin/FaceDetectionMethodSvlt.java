/*
 * Admin servlet for face detection methods that relies on the inherited AblServletSvlt flow. It
 * only supplies the FaceDetectionMethod bean and its criteria object, both built from the
 * request's ApplParmFull.
 */
package it.quamezo.face.fr.servlet.admin;

import it.quamezo.db.CRAdapter;
import it.quamezo.db.DBAdapter;
import it.quamezo.dm.FaceDetectionMethod;
import it.quamezo.dm.FaceDetectionMethodCR;
import it.quamezo.servlet.AblServletSvlt;
import it.quamezo.servlet.AddImgSvlt;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FaceDetectionMethodSvlt extends AblServletSvlt implements AddImgSvlt{
	private static final long serialVersionUID = 5676887616087638826L;

	/**
	 * No combo lists need filling after detail or search, so both hooks are left empty.
	 */
	protected void fillComboAfterDetail(DBAdapter beanA, HttpServletRequest req, HttpServletResponse res) {
	}

	protected void fillComboAfterSearch(CRAdapter CRA, HttpServletRequest req, HttpServletResponse res) {
	}
	
	protected DBAdapter getBean(HttpServletRequest req) {
		return new FaceDetectionMethod(getApFull(req));
	}
	protected CRAdapter getBeanCR(HttpServletRequest req) {
		return new FaceDetectionMethodCR(getApFull(req));
	}

	@Override
	protected void search(HttpServletRequest req, HttpServletResponse res) {
		super.search(req,res);
	}
}
