/*
 * Connects Evento and EventoCR to the generic CRUD servlet and adds command methods that the base
 * class reaches by reflection from cmd. Each command reloads the event from id_evento, runs one
 * Evento operation and passes the returned ResParm to esito. esito queues the message and
 * redisplays the detail page. processRequest first checks that the event exists before any such
 * command runs.
 */
package it.quamezo.face.servlet.admin;

import it.quamezo.db.CRAdapter;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.dm.FaceDetectionMethod;
import it.quamezo.face.Evento;
import it.quamezo.face.EventoCR;
import it.quamezo.face.FaceRecognizer;
import it.quamezo.servlet.AblServletSvlt;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventoSvlt extends AblServletSvlt {
	private static final long serialVersionUID = 5772140963061480419L;

	/**
	 * The cast assumes the detail bean is an Evento, which is what getBean returns. The three
	 * lists become request attributes for the detail page.
	 */
	protected void fillComboAfterDetail(DBAdapter beanA, HttpServletRequest req, HttpServletResponse res) {
		req.setAttribute("listaFaceRecognizer", new FaceRecognizer(getApFull()).findAll());
		req.setAttribute("listaFaceDetectionMethod", new FaceDetectionMethod(getApFull()).findAll());
		req.setAttribute("listaPuntiFoto", ((Evento) beanA).getPuntiFoto(0, 0));
	}

	/**
	 * Left empty because the list page needs no extra attributes.
	 */
	protected void fillComboAfterSearch(CRAdapter CRA, HttpServletRequest req, HttpServletResponse res) {
	}

	protected DBAdapter getBean(HttpServletRequest req) {
		return new Evento(getApFull());
	}

	protected CRAdapter getBeanCR(HttpServletRequest req) {
		return new EventoCR(getApFull());
	}

	/** I comandi dell'evento partono solo su un evento che c'e'. */
	@Override
	protected void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		// The guard applies only to a logged-in user whose cmd matches a public _cmd method;
		// built-in commands such as search have no _search method and pass through. An id_evento
		// that loads no record (state not 1) produces a message and the list instead of running
		// the command. The event is loaded here and again inside the command.
		if (getLoginUser(req) != null && findCommand(getCmd(req)) != null && getEvento(req).getDBState() != 1) {
			sendMessage(req, "Record non trovato: " + getRequestLongParameter(req, "id_evento"));
			search(req, res);
		} else
			super.processRequest(req, res);
	}

	/**
	 * Reads id_evento, not the base class's "id" parameter.
	 */
	private Evento getEvento(HttpServletRequest req) {
		Evento bean = new Evento(getApFull(req));
		bean.findByPrimaryKey(getRequestLongParameter(req, "id_evento"));
		return bean;
	}

	/**
	 * Every command ends here. showBean looks for "id" or the bean's key-name parameter, so the
	 * detail page reappears only if the request carries one of them.
	 */
	private void esito(ResParm rp, HttpServletRequest req, HttpServletResponse res) {
		sendMessage(req, rp.getMsg());
		showBean(req, res);
	}

	public void _startCreaPuntiFoto(HttpServletRequest req, HttpServletResponse res) {
		Evento bean = getEvento(req);
		// getLoginUser is not null here, because the base processRequest sends requests without a
		// logged-in user to the login page before any command runs.
		esito(bean.startCreaPuntiFoto(bean, true, getLoginUser(req).getId_users()), req, res);
	}

	public void _startIndicizzaPuntiFoto(HttpServletRequest req, HttpServletResponse res) {
		Evento bean = getEvento(req);
		esito(bean.startIndicizzaPuntiFoto(bean, getLoginUser(req).getId_users()), req, res);
	}

	public void _startDetectFaceFoto(HttpServletRequest req, HttpServletResponse res) {
		esito(getEvento(req).startDetectFaceFoto(), req, res);
	}

	public void _startEventoScoring(HttpServletRequest req, HttpServletResponse res) {
		Evento bean = getEvento(req);
		// fase is narrowed from long to int; a missing or non-numeric value arrives as 0.
		esito(bean.startEventoScoring(bean, (int) getRequestLongParameter(req, "fase")), req, res);
	}

	public void _stopScoring(HttpServletRequest req, HttpServletResponse res) {
		esito(getEvento(req).stopScoring(), req, res);
	}

	public void _startProcessing(HttpServletRequest req, HttpServletResponse res) {
		esito(getEvento(req).startProcessing(), req, res);
	}

	public void _stopProcessing(HttpServletRequest req, HttpServletResponse res) {
		esito(getEvento(req).stopProcessing(), req, res);
	}

	public void _startBuildModel(HttpServletRequest req, HttpServletResponse res) {
		Evento bean = getEvento(req);
		esito(bean.startBuildModel(bean, (int) getRequestLongParameter(req, "fase")), req, res);
	}

	public void _stopBuildModel(HttpServletRequest req, HttpServletResponse res) {
		esito(getEvento(req).stopBuildModel(), req, res);
	}

	public void _startBuildIndicizzaConModello(HttpServletRequest req, HttpServletResponse res) {
		Evento bean = getEvento(req);
		esito(bean.startBuildIndicizzaConModello(bean), req, res);
	}

	public void _stopIndicizzaConModello(HttpServletRequest req, HttpServletResponse res) {
		esito(getEvento(req).stopIndicizzaConModello(), req, res);
	}

	/**
	 * Pettorali da CSV: il file caricato (fileNameOnServer_1, nella cartella temporanea) o quello
	 * dell'evento (getImpCsvFileName).
	 */
	public void _indexFotoByCsv(HttpServletRequest req, HttpServletResponse res) {
		Evento bean = getEvento(req);
		// getName() drops any directory part of the uploaded name. An absent parameter becomes "",
		// which selects the event's own CSV file.
		String fileName = new File(getRequestParameter(req, "fileNameOnServer_1")).getName();
		esito(bean.indexFotoByCsv(fileName.isEmpty() ? bean.getImpCsvFileName() : getPathTmpFull() + fileName,
				"INDEX CSV " + bean.getId_evento()), req, res);
	}

	public void _exportFileIdx(HttpServletRequest req, HttpServletResponse res) {
		Evento bean = getEvento(req);
		// For example, event 12 gives idx_12_<time name>.csv in the temporary folder.
		String fileName = "idx_" + bean.getId_evento() + "_" + getTimeNameForFileUpload() + ".csv";
		ResParm rp = bean.exportFileIdx(getPathTmpFull() + fileName);
		// The link uses the relative temporary folder under the context path, which is the URL
		// form of the file written under the document root.
		if (rp.getStatus())
			rp.appendMsg(" <a href='" + req.getContextPath() + "/" + getPathTmp() + fileName + "' download>" + fileName + "</a>");
		esito(rp, req, res);
	}
}
