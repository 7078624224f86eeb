/*
 * Admin servlet for event photos. It lists photos through a FotoCR filter, shows one photo with
 * its detected faces, edits face boxes, labels, bib numbers and training flags, starts and stops
 * training, recognition and recognizer-build jobs, and uploads a selfie to match against an
 * event's photos. The event comes from the "MODGARA" parameter via getId_eventoLte when that is
 * nonzero, otherwise from the request's id_evento. search is the hub: when the session "selfie"
 * belongs to that event it hands over to searchSelfie, otherwise it renders the filtered list.
 * Session attributes "selfie", "CR" and the getATTR_CRBEAN key carry the selfie and the last
 * filter between requests. Handlers re-render with search or showBean, or reply with a JSON string
 * through sendHtmlMsgResponse.
 */
package it.quamezo.face.servlet.admin;

import com.google.gson.JsonObject;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.dm.FaceDetectionMethod;
import it.quamezo.face.Evento;
import it.quamezo.face.EventoCR;
import it.quamezo.face.FaceRecognizer;
import it.quamezo.face.FaceScore;
import it.quamezo.face.Foto;
import it.quamezo.face.FotoCR;
import it.quamezo.face.FotoFace;
import it.quamezo.face.PuntoFoto;
import it.quamezo.face.PuntoFotoCR;
import it.quamezo.face.Selfie;
import it.quamezo.servlet.AblServletSvlt;
import it.quamezo.util.ImageDimension;
import it.quamezo.util.Vectumerator;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Supplies Foto and FotoCR beans to AblServletSvlt and adds the photo, face and selfie handlers
 * that read request parameters and session state.
 */
public class FotoSvlt extends AblServletSvlt {
	private static final long serialVersionUID = -3103317969344235586L;

	/**
	 * Logs the command to stdout. "searchSelfie" goes through _searchSelfiex, which marks the
	 * request before searching; every other command falls through to the plain search.
	 */
	protected void otherCommands(HttpServletRequest req, HttpServletResponse res) {
		System.out.println(getCmd(req));
		if (getCmd(req).equals("searchSelfie"))
			_searchSelfiex(req, res);
		else
			search(req, res);
	}

	/**
	 * The cast assumes beanA came from getBean, which always builds a Foto. Besides the photo's
	 * faces, the detail page gets every recognizer and detection method, plus the findByBtn subset
	 * of methods as listFDM.
	 */
	protected void fillComboAfterDetail(DBAdapter beanA, HttpServletRequest req, HttpServletResponse res) {
		Foto bean = (Foto) beanA;

		req.setAttribute("listFotoFace", bean.findFotoFace());
		req.setAttribute("listaFaceRecognizer", new FaceRecognizer(getApFull()).findAll());
		req.setAttribute("listaFaceDetectionMethod", new FaceDetectionMethod(getApFull()).findAll());
		Vectumerator<FaceDetectionMethod> vecFDM = new FaceDetectionMethod(getApFull()).findByBtn();
		req.setAttribute("listFDM", vecFDM);
	}

	/**
	 * When MODGARA is 0, the event criteria stays unset, so listaEvento holds whatever findByCR
	 * returns for an empty filter, and the points filter uses the request's id_evento. Otherwise
	 * both lists are pinned to the fixed event. Example: MODGARA 0 and id_evento=12 gives points
	 * of event 12. MODGARA 7 restricts both lists to event 7 whatever the request says.
	 */
	protected void fillComboAfterSearch(CRAdapter CRA, HttpServletRequest req, HttpServletResponse res) {
		EventoCR CREvento = new EventoCR();
		PuntoFotoCR CRpf = new PuntoFotoCR();
		if (getId_eventoLte(req) == 0) {
			CRpf.setId_evento(getRequestLongParameter(req, "id_evento"));
		} else {
			CREvento.setId_evento(getId_eventoLte(req));
			CRpf.setId_evento(getId_eventoLte(req));
		}

		req.setAttribute("listaEvento", new Evento(getApFull()).findByCR(CREvento, 0, 0));
		req.setAttribute("listaFaceRecognizer", new FaceRecognizer(getApFull()).findAll());
		req.setAttribute("listaFaceDetectionMethod", new FaceDetectionMethod(getApFull()).findAll());
		CRpf.setTipoPuntoFoto(getRequestParameter(req, "tipoPuntoFoto"));
		// Photo points depend on an event, so with an event id of 0 or less listaPuntiFoto is not
		// set at all and the page must handle its absence.
		if (CRpf.getId_evento() > 0) {
			req.setAttribute("listaPuntiFoto", new PuntoFoto(getApFull()).findByCR(CRpf, 0, 0));
		}
	}

	protected DBAdapter getBean(HttpServletRequest req) {
		return new Foto(getApFull());
	}

	protected CRAdapter getBeanCR(HttpServletRequest req) {
		return new FotoCR(getApFull());
	}

	@Override
	protected void prepareNewRecord(HttpServletRequest req, HttpServletResponse res) {
		super.prepareNewRecord(req, res);
	}

	@Override
	protected void sqlActions(HttpServletRequest req, HttpServletResponse res) {
		super.sqlActions(req, res);
	}

	protected void print(HttpServletRequest req, HttpServletResponse res) {
	}

	@Override
	protected void search(HttpServletRequest req, HttpServletResponse res) {
		FotoCR CR = new FotoCR(getApFull());

		boolean debug = false;
		// A nonzero MODGARA overrides the request. With MODGARA 0 the filter takes id_evento from
		// the request, and a missing value leaves the request-derived default.
		if (getId_eventoLte(req) == 0) {
			CR.setId_evento(getRequestLongParameter(req, "id_evento"));
		} else {
			CR.setId_evento(getId_eventoLte(req));
		}

		Selfie selfie = (Selfie) req.getSession().getAttribute("selfie");
		// The selfie path is taken only when the session selfie was uploaded for the same event as
		// this filter. searchSelfie then builds and stores its own FotoCR rather than using this
		// one.
		if (selfie != null && selfie.getId_evento() == CR.getId_evento()) {
			CR.setId_selfie(selfie.getId_selfie());
			CR.setSelfie(selfie);
			searchSelfie(req, res);
		} else {
			// A selfie from another event is dropped from the session, so later searches for this
			// event no longer divert to searchSelfie.
			if (selfie != null)
				req.getSession().removeAttribute("selfie");

			if (!getAct(req).equals("del") || !getAct(req).equals("back"))
				fillObject(req, CR);
			// On "back" the filter saved in the session replaces the one just filled, so returning
			// from a detail page restores the previous criteria, and its event id is exposed for
			// the page.
			if (getAct(req).equals("back") && req.getSession().getAttribute(getATTR_CRBEAN(req)) != null) {
				CR = (FotoCR) req.getSession().getAttribute(getATTR_CRBEAN(req));
				req.setAttribute("id_evento", CR.getId_evento());
			}
			req.setAttribute("CR", CR);
			// Saving the filter under getATTR_CRBEAN lets afterSave walk next and previous photos
			// and lets "back" restore it.
			req.getSession().setAttribute(getATTR_CRBEAN(req), CR);

			if (CR.getId_evento() <= 0 && CR.getId_fotoS() <= 0)
				req.setAttribute("list", new Foto(getApFull()).findByCR(CR, getPageNumber(req), getPageRow(req)));
			else {
				// An empty flgReport keeps the page number and row count from the request. Any
				// report flag requests the list with 0, 0 instead, the same pair used for the
				// combo lists in fillComboAfterSearch.
				if (CR.getFlgReport().equals("")) {
					req.setAttribute("list", new Foto(getApFull()).findByCR(CR, getPageNumber(req), getPageRow(req)));
				} else {
					req.setAttribute("list", new Foto(getApFull()).findByCR(CR, 0, 0));
				}
			}

			fillComboAfterSearch(CR, req, res);
			callJsp(req, res);
		}

	}

	/**
	 * After the base save, a non-empty act2 turns the response into navigation. "next" and "prev"
	 * ask the saved photo for its neighbour within the filter stored in the session. Any other
	 * act2 value keeps the saved photo's own id.
	 */
	@Override
	protected ResParm afterSave(DBAdapter bean, HttpServletRequest req, HttpServletResponse res) {
		Foto fts = (Foto) bean;
		long l_id = fts.getId_foto();
		if (!getAct2(req).isEmpty()) {
			FotoCR CR = new FotoCR(getApFull());
			CR = (FotoCR) req.getSession().getAttribute(getATTR_CRBEAN(req));
			// Without a session filter, navigation uses an empty FotoCR, so neighbours are
			// computed over the unfiltered criteria.
			if (CR == null)
				CR = new FotoCR(getApFull());

			if (getAct2(req).equals("next")) {
				l_id = fts.getNextId_foto(CR);
			} else if (getAct2(req).equals("prev")) {
				l_id = fts.getPrevId_foto(CR);
			}
			// fts and bean are the same object, so reloading it by the target id also changes what
			// super.afterSave receives. The request attributes point the detail page at the target
			// photo.
			fts.findByPrimaryKey(l_id);
			req.setAttribute("id_foto", l_id);
			req.setAttribute("bean", fts);

		}
		return super.afterSave(bean, req, res);
	}

	/**
	 * Starts scoring the session selfie against photos matching the request filter. Without a
	 * selfie, rp stays a fresh ResParm and its message is still sent before the list is
	 * re-rendered.
	 */
	public void _elaboraSelfie(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		Selfie selfie = (Selfie) req.getSession().getAttribute("selfie");
		ResParm rp = new ResParm();
		FotoCR CR = new FotoCR(apFull);
		fillObject(req, CR);
		if (selfie != null) {
			Foto foto = new Foto(apFull);
			rp = foto.startSelfieScoring(selfie, CR);
		}
		sendMessage(req, rp.getMsg());
		search(req, res);
	}

	public void _searchSelfiex(HttpServletRequest req, HttpServletResponse res) {
		req.setAttribute("act", "_searchSelfie");
		search(req, res);
	}

	/**
	 * Older upload path. The file named by fileNameOnServer_1 is accepted only if isInPathTmp
	 * confirms it lies inside the temp folder. It is then renamed with the session id as prefix,
	 * and Google Vision checks it for a face. Only on success are the relative and original names
	 * kept in the session.
	 */
	public void _caricaSelfieOld(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		ResParm rp = new ResParm();
		String fileName = getRequestParameter(req, "fileNameOnServer_1");
		if (!fileName.isEmpty() && isInPathTmp(fileName)) {
			// Example: session id "ABC" and file "me.jpg" give getPathTmp() + "ABC_me.jpg". The
			// relative form goes into the session, and getDocBase() is prepended only for the
			// file-system move.
			String targetFileName = getPathTmp() + req.getSession().getId() + "_" + fileName;
			String targetFile = getDocBase() + targetFileName;
			String sourceFile = getPathTmpFull() + fileName;
			new File(sourceFile).renameTo(new File(targetFile));
			FotoFace ff = new FotoFace(apFull);
			rp = ff.loadSelfieByGoogleVision(targetFile);
			if (rp.getStatus()) {
				req.getSession().setAttribute("_SELFIE_FACE_FILENAME", targetFileName);
				req.getSession().setAttribute("_SELFIE_FACE_ORIG_FILENAME", fileName);
				sendMessage(req, "Selfie caricato correttamente!!");
			} else {
				req.getSession().removeAttribute("_SELFIE_FACE_FILENAME");
				sendMessage(req, rp.getErrMsg());
			}
		}

		search(req, res);
	}

	/**
	 * Both paths are made canonical, so ".." segments and symbolic links are resolved before
	 * comparing. Path.startsWith matches whole name elements, so "tmp2/x" does not pass for base
	 * "tmp". The base folder itself is refused. Example: "../x.jpg" resolves outside the base and
	 * returns false, as does any IOException.
	 */
	private boolean isInPathTmp(String fileName) {
		try {
			File base = new File(getPathTmpFull()).getCanonicalFile();
			File file = new File(getPathTmpFull() + fileName).getCanonicalFile();
			return !file.equals(base) && file.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * With no session selfie, the next search takes the ordinary list path.
	 */
	public void _cancellaSelfie(HttpServletRequest req, HttpServletResponse res) {
		req.getSession().removeAttribute("selfie");
		req.setAttribute("label", "-1");
		search(req, res);
	}

	/**
	 * Recomputes feature vectors for the selfies through the Foto bean and appends the bean's
	 * message to a fixed notice.
	 */
	public void _ricalcolaSelfieFotoFace(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		Foto bean = new Foto(apFull);
		ResParm rp = bean._ricalcolaFotoFacesSelfie();
		sendMessage(req, "Ricalcolati feature vector dei selfie caricati in sessione..." + rp.getMsg());
		search(req, res);
	}

	/**
	 * Session key for an event id stored as a Long. getId_eventoSess reads 0 when the attribute is
	 * absent.
	 */
	public static final String _ID_EVENTO_S = "_id_evento_s";

	private long getId_eventoSess(HttpServletRequest req) {
		Long id_eventoSess = (Long) req.getSession().getAttribute(_ID_EVENTO_S);
		if (id_eventoSess != null)
			return id_eventoSess.longValue();
		return 0;
	}

	private void setId_eventoSess(HttpServletRequest req, long value) {
		if (value == 0)
			req.getSession().removeAttribute(_ID_EVENTO_S);
		req.getSession().setAttribute(_ID_EVENTO_S, Long.valueOf(value));
	}

	/**
	 * MODGARA pins the admin to one event. A value of 0 means no fixed event, and callers then
	 * read id_evento from the request.
	 */
	protected long getId_eventoLte(HttpServletRequest req) {
		return getParm("MODGARA").getNumeroLong();
	}

	/**
	 * A DBState of 1 is what every handler here treats as "record found". Otherwise a failed
	 * ResParm is built by hand, so one message path covers both outcomes. This variant goes back
	 * to the list, while _deleteFotoFace goes back to the photo detail.
	 */
	public void _deleteFotoFaceCR(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		FotoFace ff = new FotoFace(apFull);
		long l_id = getRequestLongParameter(req, "id_fotoFace");
		ResParm rp = new ResParm();
		ff.findByPrimaryKey(l_id);
		if (ff.getDBState() == 1) {
			rp = ff.delete();
		} else {
			rp.setStatus(false);
			rp.setMsg("Errore! FotoFace non trovato: " + l_id);
		}
		if (rp.getStatus()) {
			sendMessage(req, "Cancellazione foto face effettuata");
		} else {
			sendMessage(req, "Errore! " + rp.getMsg());
		}
		search(req, res);
	}

	public void _deleteFotoFace(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		FotoFace ff = new FotoFace(apFull);
		long l_id = getRequestLongParameter(req, "id_fotoFace");
		ResParm rp = new ResParm();
		ff.findByPrimaryKey(l_id);
		if (ff.getDBState() == 1) {
			rp = ff.delete();
		} else {
			rp.setStatus(false);
			rp.setMsg("Errore! FotoFace non trovato: " + l_id);
		}
		if (rp.getStatus()) {
			sendMessage(req, "Cancellazione foto face effettuata");
		} else {
			sendMessage(req, "Errore! " + rp.getMsg());
		}
		showBean(req, res);
	}

	/**
	 * Loads the photo, overlays the request fields and saves it. Only if the save succeeds does it
	 * rerun face loading with both flags true. An id that finds nothing (getId_foto of 0) skips
	 * all work and shows the list.
	 */
	public void _fotoFaceFr(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		Foto bean = new Foto(apFull);
		long l_id = getRequestLongParameter(req, "id_foto");
		bean.findByPrimaryKey(l_id);
		if (bean.getId_foto() > 0) {
			fillObject(req, bean);
			ResParm rp = bean.save();
			if (rp.getStatus())
				rp = Foto.loadFacesByFaceRecognition(bean, true, true);
			if (rp.getStatus())
				sendMessage(req, rp.getMsg());
			else
				sendMessage(req, rp.getErrMsg());
			showBean(req, res);
		} else
			search(req, res);
	}

	/**
	 * The filter chooses which photos are counted for the event. On success rp.getReturnObj()
	 * holds the name of a file written under the temp path, and the reply is an HTML fragment with
	 * a download link to it. On failure the reply is an error string.
	 */
	public void _calcolaPettorali(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		Evento bean = new Evento(apFull);
		long l_id = getRequestLongParameter(req, "id_evento");
		FotoCR CR = new FotoCR(getApFull());
		fillObject(req, CR);
		bean.findByPrimaryKey(l_id);
		getPathTmpFull(); // crea la cartella PATH_TMP del file, se manca
		ResParm rp = bean.calcolaQuantitaPettorali(CR);
		sendMessage(req, rp.getMsg());
		if (rp.getStatus()) {
			StringBuilder sb = new StringBuilder();
			String temp = (String) rp.getReturnObj();
			sb.append(
					rp.getMsg() + " <a href='../../" + getPathTmp() + temp + "' download>File " + temp + "</a><br>");
			sendHtmlMsgResponse(req, res, sb.toString());
		} else {
			sendHtmlMsgResponse(req, res, "ERRORE! " + rp.getMsg());
		}
	}

	/**
	 * The flag value comes from a parameter whose name carries the face id. Example: face 57 reads
	 * "flgLock_57". The reply is JSON with the save message and the id, so the caller can update
	 * one row without reloading.
	 */
	public void _cambiaFlgLock(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		FotoFace ff = new FotoFace(apFull);
		long l_id = getRequestLongParameter(req, "id_fotoFace");
		ResParm rp = new ResParm();
		ff.findByPrimaryKey(l_id);
		if (ff.getDBState() == 1) {
			long l_flgLock = getRequestLongParameter(req, "flgLock_" + l_id);
			ff.setFlgLock(l_flgLock);
			rp = ff.save();
			JSONObject jo = new JSONObject();
			jo.put("msg", rp.getMsg());
			jo.put("id_fotoFace", l_id);
			sendHtmlMsgResponse(req, res, jo.toString());
		} else {
			JSONObject jo = new JSONObject();
			jo.put("msg", "Errore! FotoFace non trovato: " + l_id);
			sendHtmlMsgResponse(req, res, jo.toString());
		}
	}

	/**
	 * Flips flgTrainingOk. 0 becomes 1, and any other value becomes 0. The JSON carries the
	 * matching Font Awesome icon markup so the client can swap the button in place.
	 */
	public void _switchTrainingOk(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		FotoFace ff = new FotoFace(apFull);
		long l_id = getRequestLongParameter(req, "id_fotoFace");
		ResParm rp = new ResParm();
		ff.findByPrimaryKey(l_id);
		if (ff.getDBState() == 1) {
			getRequestParameter(req, "label_" + l_id);
			String icon = "";
			if (ff.getFlgTrainingOk() == 0) {
				ff.setFlgTrainingOk(1);
				icon = "<i class=\"fa fa-check-circle-o fa-2x\"  style=\"color:darkgreen\" title=\"Training OK. PREMI PER ANNULLARE TRAINING\">";
			} else {
				ff.setFlgTrainingOk(0);
				icon = "<i class=\"fa fa-ban fa-2x\" style=\"color:darkred\" title=\"NO TRAINING. PREMI PER ATTIVARE TRAINING\"></i>";
			}
			rp = ff.save();
			JSONObject jo = new JSONObject();
			jo.put("msg", rp.getMsg());
			jo.put("id_fotoFace", l_id);
			jo.put("icon", icon);
			sendHtmlMsgResponse(req, res, jo.toString());
		} else {
			JSONObject jo = new JSONObject();
			jo.put("msg", "Errore! FotoFace non trovato: " + l_id);
			sendHtmlMsgResponse(req, res, jo.toString());
		}
	}

	/**
	 * The job receives the request filter plus the current page size, then the list is re-rendered
	 * with the job's message. _startRecognizer and _startBuildRecognizer follow the same shape.
	 */
	public void _startTraining(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		FotoCR CR = new FotoCR(apFull);
		fillObject(req, CR);
		CR.setPageRow(getPageRow(req));
		Foto bean = new Foto(apFull);
		ResParm rp = bean.startTraining(CR);
		sendMessage(req, rp.getMsg());
		search(req, res);
	}

	public void _startRecognizer(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		FotoCR CR = new FotoCR(apFull);
		fillObject(req, CR);
		CR.setPageRow(getPageRow(req));
		Foto bean = new Foto(apFull);
		ResParm rp = bean.startRecognizer(CR);
		sendMessage(req, rp.getMsg());
		search(req, res);
	}

	public void _startBuildRecognizer(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		FotoCR CR = new FotoCR(apFull);
		fillObject(req, CR);
		CR.setPageRow(getPageRow(req));
		FotoFace bean = new FotoFace(apFull);
		ResParm rp = bean.startBuildRecognizer(CR);
		sendMessage(req, rp.getMsg());
		search(req, res);
	}

	/**
	 * Removes one FaceScore link, with separate messages for a failed delete and an id that finds
	 * nothing.
	 */
	public void _cancellaLegameFaceScore(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		FaceScore fs = new FaceScore(apFull);
		long l_id = getRequestLongParameter(req, "id_faceScore");
		ResParm rp = new ResParm();
		fs.findByPrimaryKey(l_id);
		if (fs.getDBState() == 1) {
			rp = fs.delete();
			if (rp.getStatus()) {
				sendMessage(req, "Legame Face Score Cancellato");
			} else {
				sendMessage(req, "ERRORE! " + rp.getMsg());
			}
		} else {
			sendMessage(req, "ERRORE! Face Score id " + l_id + " NON trovato!");
		}
		search(req, res);

	}

	/**
	 * The bib comes from "pettorale_<id>". An empty value clears the bib and turns training off,
	 * and a non-empty one turns training on. After saving, the JSON also returns the photo's bib
	 * list and the face label so the client can refresh them.
	 */
	public void _saveFotoFacePettorale(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		FotoFace ff = new FotoFace(apFull);
		long l_id = getRequestLongParameter(req, "id_fotoFace");
		ResParm rp = new ResParm();
		ff.findByPrimaryKey(l_id);
		if (ff.getDBState() == 1) {
			String l_pettorale = getRequestParameter(req, "pettorale_" + l_id);
			ff.setPettorale(l_pettorale);
			String icon = "";
			if (l_pettorale.isEmpty()) {
				ff.setPettorale("");
				ff.setFlgTrainingOk(0);
				icon = "<i class=\"fa fa-ban fa-2x\" style=\"color:darkred\" title=\"NO TRAINING. PREMI PER ATTIVARE TRAINING\"></i>";
			} else {
				ff.setFlgTrainingOk(1);
				icon = "<i class=\"fa fa-check-circle-o fa-2x\"  style=\"color:darkgreen\" title=\"Training OK. PREMI PER ANNULLARE TRAINING\">";
			}
			rp = ff.save();
			JSONObject jo = new JSONObject();
			jo.put("msg", rp.getMsg());
			jo.put("pettorali", ff.getFoto().getPettorali());
			jo.put("label", ff.getLabel());
			jo.put("id_fotoFace", l_id);
			jo.put("icon", icon);
			sendHtmlMsgResponse(req, res, jo.toString());
		} else {
			JSONObject jo = new JSONObject();
			jo.put("msg", "Errore! FotoFace non trovato: " + l_id);
			jo.put("pettorali", ff.getFoto().getPettorali());
			sendHtmlMsgResponse(req, res, jo.toString());
		}
	}

	/**
	 * Runs recognition with the recognizer chosen in the request filter, then shows the photo
	 * detail whatever the outcome. _recognizeFotoFaceCR does the same but returns to the list.
	 */
	public void _recognizeFotoFace(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		FotoCR CR = new FotoCR(apFull);
		fillObject(req, CR);
		FotoFace ff = new FotoFace(apFull);
		long l_id = getRequestLongParameter(req, "id_fotoFace");
		ResParm rp = new ResParm();
		ff.findByPrimaryKey(l_id);
		if (ff.getDBState() == 1) {
			rp = ff.recognize(CR.getFaceRecognizer());
		}
		showBean(req, res);
	}

	/**
	 * Needs both a found face and an event with a recognizer id above 0. The new label is created
	 * under that recognizer's code. On success the JSON adds the label and both icons, taken from
	 * the face's lock and training flags after the call.
	 */
	public void _addNewLabel(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		FotoFace ff = new FotoFace(apFull);
		long l_id = getRequestLongParameter(req, "id_fotoFace");
		long l_id_evento = getRequestLongParameter(req, "id_evento");
		Evento evento = new Evento(apFull);
		evento.findByPrimaryKey(l_id_evento);

		ResParm rp = new ResParm();
		ff.findByPrimaryKey(l_id);
		if (ff.getDBState() == 1 && evento.getId_faceRecognizer() > 0) {
			rp = ff.addNewLabelFr(evento.getFaceRecognizer().getCodice());
			JSONObject jo = new JSONObject();
			jo.put("msg", rp.getMsg());
			jo.put("id_fotoFace", l_id);
			if (rp.getStatus()) {
				jo.put("label", ff.getLabel());
				String iconLock = "";
				String icon = "";
				if (ff.getFlgTrainingLock() == 0) {
					iconLock = "<i class=\"fa fa-unlock fa-2x\" style=\"color:darkred\" title=\"NO TRAINING LOCK. METTI LABEL >0 PER ATTIVARE IL LOCK\"></i>";
				} else {
					iconLock = "<i class=\"fa fa-lock fa-2x\"  style=\"color:darkgreen\" title=\"Training LOCK. METTI LABEL =0 PER ANNULLARE IL LOCK\">";
				}
				if (ff.getFlgTrainingOk() == 0) {
					icon = "<i class=\"fa fa-ban fa-2x\" style=\"color:darkred\" title=\"NO TRAINING. PREMI PER ATTIVARE TRAINING\"></i>";
				} else {
					icon = "<i class=\"fa fa-check-circle-o fa-2x\"  style=\"color:darkgreen\" title=\"Training OK. PREMI PER ANNULLARE TRAINING\">";
				}
				jo.put("icon", icon);
				jo.put("iconLock", iconLock);

			}
			sendHtmlMsgResponse(req, res, jo.toString());
		} else {
			JSONObject jo = new JSONObject();
			jo.put("msg", "Errore! FotoFace o Recognizer legato all'evento non trovato: " + l_id);
			sendHtmlMsgResponse(req, res, jo.toString());
		}
	}

	// add new face
	public void _addFace(HttpServletRequest req, HttpServletResponse res) {
		// The face named by id_fotoFace is loaded, attached to the photo from id_foto, and passed
		// the click point centerX, centerY for addFace to build the box.
		ApplParmFull apFull = getApFull(req);
		FotoFace ff = new FotoFace(apFull);
		long l_id = getRequestLongParameter(req, "id_foto");
		long l_id_fotoFace = getRequestLongParameter(req, "id_fotoFace");
		long l_centerX = getRequestLongParameter(req, "centerX");
		long l_centerY = getRequestLongParameter(req, "centerY");

		ResParm rp = new ResParm();
		ff.findByPrimaryKey(l_id_fotoFace);
		ff.setId_foto(l_id);
		rp = ff.addFace(l_centerX, l_centerY);
		if (rp.getStatus()) {
			sendMessage(req, "Aggiunto nuovo viso");
		} else {
			sendMessage(req, "Errore! " + rp.getMsg());
		}
		showBean(req, res);
	}

	/**
	 * Shifts the face box by moveXYBy on X only. _moveFaceY passes the same amount as the second
	 * argument instead.
	 */
	public void _moveFaceX(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		FotoFace ff = new FotoFace(apFull);
		long l_id_fotoFace = getRequestLongParameter(req, "id_fotoFace");
		long l_moveXYBy = getRequestLongParameter(req, "moveXYBy");

		ResParm rp = new ResParm();
		ff.findByPrimaryKey(l_id_fotoFace);
		if (ff.getDBState() == 1) {
			rp = ff.moveFace(l_moveXYBy, 0);

			if (rp.getStatus()) {
				sendMessage(req, "Viso spostato su X correttamente");
			} else {
				sendMessage(req, "Errore! " + rp.getMsg());
			}
		} else {
			sendMessage(req, "Errore! Foto Face non trovata");
		}
		showBean(req, res);
	}

	/**
	 * Passes resizeBy unchanged to resizeFace and shows the photo detail afterwards.
	 */
	public void _resizeFace(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		FotoFace ff = new FotoFace(apFull);
		long l_id_fotoFace = getRequestLongParameter(req, "id_fotoFace");
		long l_resizeBy = getRequestLongParameter(req, "resizeBy");

		ResParm rp = new ResParm();
		ff.findByPrimaryKey(l_id_fotoFace);
		if (ff.getDBState() == 1) {
			rp = ff.resizeFace(l_resizeBy);

			if (rp.getStatus()) {
				sendMessage(req, "Viso ridimensionato correttamente");
			} else {
				sendMessage(req, "Errore! " + rp.getMsg());
			}
		} else {
			sendMessage(req, "Errore! Foto Face non trovata");
		}
		showBean(req, res);
	}

	public void _moveFaceY(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		FotoFace ff = new FotoFace(apFull);
		long l_id_fotoFace = getRequestLongParameter(req, "id_fotoFace");
		long l_moveXYBy = getRequestLongParameter(req, "moveXYBy");

		ResParm rp = new ResParm();
		ff.findByPrimaryKey(l_id_fotoFace);
		if (ff.getDBState() == 1) {
			rp = ff.moveFace(0, l_moveXYBy);

			if (rp.getStatus()) {
				sendMessage(req, "Viso spostato su Y correttamente");
			} else {
				sendMessage(req, "Errore! " + rp.getMsg());
			}
		} else {
			sendMessage(req, "Errore! Foto Face non trovata");
		}
		showBean(req, res);
	}

	/**
	 * Like the label save, this needs the event's recognizer. changeAllLabel gets the new label
	 * and the recognizer code, and the list is re-rendered with the result.
	 */
	public void _changeAllLabel(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		FotoFace ff = new FotoFace(apFull);
		long l_id = getRequestLongParameter(req, "id_fotoFace");
		long l_changeLabel = getRequestLongParameter(req, "changeLabel");
		long l_id_evento = getRequestLongParameter(req, "id_evento");
		Evento evento = new Evento(apFull);
		evento.findByPrimaryKey(l_id_evento);

		ResParm rp = new ResParm();
		ff.findByPrimaryKey(l_id);
		if (ff.getDBState() == 1 && evento.getId_faceRecognizer() > 0) {
			rp = ff.changeAllLabel(l_changeLabel, evento.getFaceRecognizer().getCodice());
		} else {
			rp.setStatus(false);
			rp.setMsg("Errore! FotoFace non trovato: " + l_id);
		}
		if (rp.getStatus()) {
			sendMessage(req, "Label foto face aggiornata");
		} else {
			sendMessage(req, "Errore! " + rp.getMsg());
		}
		search(req, res);

	}

	/**
	 * The new label comes from "label_<id>". The icons are computed after updateLabel, so they
	 * reflect any lock or training change it made. The JSON has the same shape as _addNewLabel's,
	 * minus the label.
	 */
	public void _saveFotoFaceLabel(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		FotoFace ff = new FotoFace(apFull);
		long l_id = getRequestLongParameter(req, "id_fotoFace");
		long l_id_evento = getRequestLongParameter(req, "id_evento");
		Evento evento = new Evento(apFull);
		evento.findByPrimaryKey(l_id_evento);

		ResParm rp = new ResParm();
		ff.findByPrimaryKey(l_id);
		if (ff.getDBState() == 1 && evento.getId_faceRecognizer() > 0) {
			long l_newLabel = getRequestLongParameter(req, "label_" + l_id);
			rp = ff.updateLabel(l_newLabel, evento.getFaceRecognizer().getCodice());
			JSONObject jo = new JSONObject();
			jo.put("msg", rp.getMsg());
			jo.put("id_fotoFace", l_id);
			if (rp.getStatus()) {
				String iconLock = "";
				String icon = "";
				if (ff.getFlgTrainingLock() == 0) {
					iconLock = "<i class=\"fa fa-unlock fa-2x\" style=\"color:darkred\" title=\"NO TRAINING LOCK. METTI LABEL >0 PER ATTIVARE IL LOCK\"></i>";
				} else {
					iconLock = "<i class=\"fa fa-lock fa-2x\"  style=\"color:darkgreen\" title=\"Training LOCK. METTI LABEL =0 PER ANNULLARE IL LOCK\">";
				}
				if (ff.getFlgTrainingOk() == 0) {
					icon = "<i class=\"fa fa-ban fa-2x\" style=\"color:darkred\" title=\"NO TRAINING. PREMI PER ATTIVARE TRAINING\"></i>";
				} else {
					icon = "<i class=\"fa fa-check-circle-o fa-2x\"  style=\"color:darkgreen\" title=\"Training OK. PREMI PER ANNULLARE TRAINING\">";
				}
				jo.put("icon", icon);
				jo.put("iconLock", iconLock);

			}
			sendHtmlMsgResponse(req, res, jo.toString());
		} else {
			JSONObject jo = new JSONObject();
			jo.put("msg", "Errore! FotoFace non trovato: " + l_id);
			sendHtmlMsgResponse(req, res, jo.toString());
		}
	}

	public void _stopElaboraSelfie(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		Foto bean = new Foto(apFull);
		ResParm rp = bean.stopSelfieScoring();
		sendMessage(req, rp.getMsg());
		search(req, res);
	}

	/**
	 * Older upload path into docBase/_selfie/. The MD5 of the moved file looks for an existing
	 * Foto. A new one must pass Google Vision before being saved as a search photo (flgFotoSearch
	 * 1), and a failed check deletes the moved file. Whenever a Foto id exists afterwards, its
	 * paths and the Foto go into the session for _elaboraSelfieOld.
	 */
	public void _caricaSelfieOld2(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		ResParm rp = new ResParm();
		String fileName = getRequestParameter(req, "fileNameOnServer_1");
		if (!fileName.isEmpty() && isInPathTmp(fileName)) {
			String sourceFile = getPathTmpFull() + fileName;
			String targetFileName = req.getSession().getId() + "_" + fileName;

			String targetDir = getDocBase() + "_selfie/";
			File targetDirFile = new File(targetDir);
			if (!targetDirFile.exists())
				targetDirFile.mkdirs();

			String targetFile = targetDir + targetFileName;
			new File(sourceFile).renameTo(new File(targetFile));

			String fotoMd5 = DBAdapter.getFileMd5(targetFile);
			Foto foto = new Foto(apFull);
			foto.findByMd5(fotoMd5);
			if (foto.getId_foto() == 0) {
				FotoFace ff = new FotoFace(apFull);
				rp = ff.loadSelfieByGoogleVision(targetFile);
				if (rp.getStatus()) {
					foto.setMd5(fotoMd5);
					foto.setFileName(targetFileName);
					foto.setFlgFotoSearch(1);
					rp = foto.save();
					if (rp.getStatus()) {

					}
					if (rp.getStatus())
						sendMessage(req, "Selfie caricato correttamente!!");
				} else {
					new File(targetFile).delete();
					req.getSession().removeAttribute("_SELFIE_FACE_FILENAME");
					sendMessage(req, rp.getErrMsg());
				}
			}
			if (foto.getId_foto() > 0) {
				req.getSession().setAttribute("_SELFIE_FACE_FILENAME", "_selfie/" + targetFileName);
				req.getSession().setAttribute("_SELFIE_FACE_ORIG_FILENAME", fileName);
				req.getSession().setAttribute("_SELFIE_FOTO", foto);
			}
			search(req, res);
		} else {
			sendMessage(req, "File name non trovato!!");
			sendMessage(req, rp.getErrMsg());

		}
	}

	/**
	 * Compares the session selfie photo with every photo matching the request filter; 0, 0 asks
	 * findByCR for the whole result.
	 */
	public void _elaboraSelfieOld(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		Foto fotoSelfie = (Foto) req.getSession().getAttribute("_SELFIE_FOTO");
		ResParm rp = new ResParm();
		FotoCR CR = new FotoCR(apFull);
		fillObject(req, CR);
		if (fotoSelfie != null) {
			Foto foto = new Foto(apFull);
			Vectumerator<Foto> vec = foto.findByCR(CR, 0, 0);
			rp = fotoSelfie.elaboraFaceRecog(vec);
		}
		sendMessage(req, rp.getMsg());
		search(req, res);
	}

	public void _stopBuildRecognizer(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		FotoFace bean = new FotoFace(apFull);
		ResParm rp = bean.stopBuildRecognizer();
		sendMessage(req, rp.getMsg());
		search(req, res);
	}

	public void _recognizeFotoFaceCR(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		FotoCR CR = new FotoCR(apFull);
		fillObject(req, CR);
		FotoFace ff = new FotoFace(apFull);
		long l_id = getRequestLongParameter(req, "id_fotoFace");
		ResParm rp = new ResParm();
		ff.findByPrimaryKey(l_id);
		if (ff.getDBState() == 1) {
			rp = ff.recognize(CR.getFaceRecognizer());
		}
		search(req, res);
	}

	/**
	 * Deduplicates by the upload's MD5 against stored selfies. A new selfie is saved first, and
	 * the target folder and file name are then taken from the saved record before the temp file is
	 * moved. A selfie with the same MD5 is reused without moving anything.
	 */
	public void _caricaSelfieXxx(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		ResParm rp = new ResParm();

		String fileName = getRequestParameter(req, "fileNameOnServer_1");
		if (!fileName.isEmpty() && isInPathTmp(fileName)) {
			String sourceFile = getPathTmpFull() + fileName;
			String md5 = DBAdapter.getFileMd5(sourceFile);
			Selfie selfie = new Selfie(apFull);

			selfie.findByMd5(md5);
			if (selfie.getId_selfie() == 0) {
				selfie.setMd5(md5);
				rp = selfie.save();
				if (rp.getStatus()) {
					String targetDir = selfie.getPathCompletoSelfie();
					File targetDirFile = new File(targetDir);
					if (!targetDirFile.exists())
						targetDirFile.mkdirs();

					String targetFile = selfie.getFullFileNameSelfie();
					System.out.println("###############################" + " _caricaSelfie ###################\n"
							+ sourceFile + " -->\n" + targetFile);
					DBAdapter.moveFile(sourceFile, targetFile);
				}
			}
			if (selfie.getId_selfie() > 0) {
				req.getSession().setAttribute("selfie", selfie);

			} else {
				sendMessage(req, "Impossibile salvare il selfie: " + rp.getMsg());
			}
			search(req, res);
		} else {
			sendMessage(req, "File name non trovato!!");
			sendMessage(req, rp.getErrMsg());

		}
	}

	/**
	 * Renders selfie matches. The event comes only from MODGARA, the filter from the request or,
	 * on "back", from the session. The list appears only when the session selfie, reloaded from
	 * the database, belongs to that event and already has found photos. Otherwise the page is
	 * drawn without a list, possibly after starting the scoring thread.
	 */
	protected void searchSelfie(HttpServletRequest req, HttpServletResponse res) {
		try {
			ApplParmFull apFull = getApFull(req);

			boolean doSearch = false;
			boolean debug = true;
			DBAdapter.printDebug(true, "searchSelfie doSearch: " + doSearch);
			long l_id_evento = getId_eventoLte(req);
			FotoCR CR = new FotoCR(apFull);
			if (getAct(req).equals("back")) {
				// The filter saved by an earlier searchSelfie is reused, and its page number is
				// pushed back as a request attribute so the page reopens where it was.
				CR = (FotoCR) req.getSession().getAttribute("CR");
				if (CR.getPageNumber() > 0) {
					req.setAttribute("pageNumber", String.valueOf(CR.getPageNumber()));
				}
			} else
				fillObject(req, CR);
			CR.setId_evento(l_id_evento);
			Selfie selfie = new Selfie(apFull);
			if (req.getSession().getAttribute("selfie") != null) {
				selfie = (Selfie) req.getSession().getAttribute("selfie");
				// The session copy is refreshed from the database before checks, so its status and
				// photo list are the stored values rather than those from the earlier request.
				selfie.findByPrimaryKey(selfie.getId_selfie());
				long resetSelfie = getRequestLongParameter(req, "resetSelfie");
				// resetSelfie=1 resets the selfie before any status check, so the status read
				// below is the value after the reset.
				if (resetSelfie == 1)
					selfie.resetSelfie();
				DBAdapter.printDebug(debug, "searchSelfie selfie: " + selfie.getId_selfie());
				if (selfie.getId_selfie() > 0) {
					selfie.setApFull(apFull);
					selfie.findByPrimaryKey(selfie.getId_selfie());
					DBAdapter.printDebug(debug, "searchSelfie selfie.getCodGara(): " + selfie.getCodGara()
							+ " l_id_evento: " + l_id_evento);
					if (selfie.getId_evento() == l_id_evento) {

						doSearch = true;
					}
				}
			}
			DBAdapter.printDebug(debug, "searchSelfie doSearch: " + doSearch);

			if (doSearch) {
				req.getSession().setAttribute("selfie", selfie);
				req.getSession().setAttribute("CR", CR);
				// With no photos found yet, status 0 (to process) and 99 (finished) both start the
				// update thread. Any other status starts nothing and just renders the page.
				if (selfie.getElencoFoto().isEmpty()) {
					if (selfie.getFlgStatus() == 0L) {
						DBAdapter.printDebug(debug, "searchSelfie STATUS_DA_ELABORARE_0");
						selfie.startThreadUpdateElencoFotoScoring();

					} else if (selfie.getFlgStatus() == 99L) {
						DBAdapter.printDebug(debug, "searchSelfie STATUS_ELABORAZIONE_CONCLUSA");

						selfie.startThreadUpdateElencoFotoScoring();
						sendMessage(req, "Elaborazione conclusa. Recupero risultati");

					}

				} else {
					DBAdapter.printDebug(debug, "searchSelfie CR.getId_evento(): " + CR.getId_evento()
							+ " selfie.getElencoFoto(): " + selfie.getElencoFotoExt());
					int l_pageRow = CR.getPageRow();
					// Photos are fetched by the selfie's extended list with flgOrderBy 99, paged
					// by the request page number and the filter's own page size. The same list is
					// stored on the session filter, so _checkSelfie can compare it later.
					if (CR.getId_evento() != 0 && !selfie.getElencoFotoExt().isEmpty()) {

						req.getSession().setAttribute("id_evento", String.valueOf(CR.getId_evento()));

						// impostiamo l'elenco delle foto trovate finora
						CR.setElencoFoto(selfie.getElencoFotoExt());

						req.getSession().setAttribute("CR", CR);
						req.setAttribute("CR", CR);

						FotoCR CREvento = new FotoCR();
						CREvento.setId_evento(CR.getId_evento());
						CREvento.setElencoFoto(selfie.getElencoFotoExt());
						CREvento.setFlgOrderBy(99);
						DBAdapter.printDebug(debug, "searchSelfie lista: " + doSearch);

						Vectumerator<Foto> vec = new Foto(apFull).findByCR(CREvento, getPageNumber(req), l_pageRow);
						req.setAttribute("list", vec);
					}

				}

			} else {
				req.getSession().setAttribute("CR", CR);
				req.setAttribute("CR", CR);
			}
			callJsp(req, res);
		} catch (Exception e) {
			handleDebug(e);
		}
	}

	/**
	 * Current upload path. An existing selfie with the same MD5 and status 99 is reset to 0 so
	 * scoring restarts. A new selfie is created only when MODGARA fixes an event. It takes that
	 * event's race code, moves the file into its www folder and must pass detectFaceWww. On
	 * failure both the file and the record are deleted.
	 */
	public void _caricaSelfie(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull = getApFull(req);
		ResParm rp = new ResParm();

		String fileName = getRequestParameter(req, "fileNameOnServer_1");
		if (!fileName.isEmpty() && isInPathTmp(fileName)) {
			String sourceFile = getPathTmpFull() + fileName;

			String md5 = DBAdapter.getFileMd5(sourceFile);
			Selfie selfie = new Selfie(apFull);

			selfie.findByMd5(md5);
			if (selfie.getId_selfie() > 0 && selfie.getFlgStatus() == 99L) {
				selfie.updateFlgStatus(0L);
				DBAdapter.printDebug(" _caricaSelfie STATUS SELFIE IMPOSTATO A 0 ####00000000000000000000000");
			}
			long l_id_gara = getId_eventoLte(req);
			if (selfie.getId_selfie() == 0 && l_id_gara > 0) {
				selfie.setMd5(md5);
				selfie.setId_evento(l_id_gara);
				selfie.setCodGara(selfie.getEvento().getCodeGara());

				rp = selfie.save();
				if (rp.getStatus()) {
					String targetDir = selfie.getPathCompletoSelfieWww();
					DBAdapter.checkAndMakeDir(targetDir);

					String targetFile = selfie.getFullFileNameSelfieWww();
					DBAdapter.printDebug("###############################" + " _caricaSelfie ###################\n"
							+ sourceFile + " -->\n" + targetFile);

					// The image size is only logged. It is read before the move because it uses
					// the source path.
					ImageDimension dim = ImageDimension.getImageDimensions(sourceFile);
					DBAdapter.printDebug(dim.getWidth() + " x " + dim.getHeight());

					DBAdapter.moveFile(sourceFile, targetFile);
					rp = selfie.detectFaceWww(true);
					if (!rp.getStatus()) {
						new File(targetFile).delete();
						selfie.delete();
						sendMessage(req, "Non sono riuscito ad estrarre il selfie. Prova con una foto nuova!");
					}
				}
			}
			if (selfie.getId_selfie() > 0) {
				req.getSession().setAttribute("selfie", selfie);
			} else {
				// An id of 0 here means either no event was fixed or saving or face detection
				// failed. The event check comes first, so the more specific message wins.
				if (l_id_gara == 0)
					sendMessage(req, "Il selfie deve essere associato ad un solo evento. Evento non selezionato. ");
				else
					sendMessage(req, "Impossibile salvare il selfie: " + rp.getMsg());
			}
			search(req, res);
		} else {
			sendMessage(req, "File name non trovato!!");
			sendMessage(req, rp.getErrMsg());

		}
	}

	/**
	 * Polling endpoint that replies with JSON. It expects the "CR" session filter stored by
	 * searchSelfie, whose photo list is what the page last displayed. Status 0, or any value other
	 * than 99, restarts the update thread, while 99 means finished.
	 */
	public void _checkSelfie(HttpServletRequest req, HttpServletResponse res) {
		boolean debug = true;

		ApplParmFull apFull = getApFull(req);
		JsonObject response = new JsonObject();
		FotoCR CR = new FotoCR(apFull);

		CR = (FotoCR) req.getSession().getAttribute("CR");
		DBAdapter.printDebug(debug, "CR elenco len:" + CR.getElencoFoto().length());

		if (req.getSession().getAttribute("selfie") != null) {

			Selfie selfie = (Selfie) req.getSession().getAttribute("selfie");
			selfie.findByPrimaryKey(selfie.getId_selfie());
			String currentSelfieElencoFoto = selfie.getElencoFotoExt();// lo copio in una variabile cosi non gli faccio
																		// perdere tempo inutilmente

			DBAdapter.printDebug(true, "selfie " + selfie.getId_selfie() + " stato:" + selfie.getStatus()
					+ " ELENCOext LEN: " + selfie.getElencoFotoExt().length());

			if (selfie.getFlgStatus() == 0L) {
				DBAdapter.printDebug(debug, "start STATUS_DA_ELABORARE_0:");
				selfie.startThreadUpdateElencoFotoScoring();

			} else if (selfie.getFlgStatus() != 99L) {
				DBAdapter.printDebug(debug, "CHECK STATUS_ IN ELABORAZIONE");
				selfie.startThreadUpdateElencoFotoScoring();

			} else { // elaborazione conclusa (99)
				DBAdapter.printDebug(debug, "CHECK STATUS_ ===================> STATUS_ELABORAZIONE_CONCLUSA");
			}
			DBAdapter.printDebug(debug,
					"currentSelfieElencoFoto len: " + currentSelfieElencoFoto.length() + " CR.getElencoFoto() len: "
							+ CR.getElencoFoto().length());
			// searchAgain is true only when the selfie now has photos and its list differs from
			// the displayed one. Example: if the page showed list L and scoring has since added a
			// photo, the strings differ and the client reloads. With equal lists, the message
			// depends on whether status is 99.
			if (!currentSelfieElencoFoto.isEmpty() && !CR.getElencoFoto().equals(currentSelfieElencoFoto)) {
				response.addProperty("searchAgain", true);
				response.addProperty("msg", "Ricerca in corso.... Refresh.");

			} else {// i risultati sono = il precedente elenco foto..
					// potrebbe essere in corso o essere concluso
				response.addProperty("searchAgain", false);
				if (selfie.getFlgStatus() == 99L) {
					response.addProperty("msg", "Ricerca Conclusa!");
				} else {
					response.addProperty("msg", "Ricerca in corso.... nessuna nuova foto.");
				}

			}
			response.addProperty("status", selfie.getFlgStatus());
			response.addProperty("statusMsg", selfie.getStatus());
		} else {
			// With no session selfie, the reply still asks for a new search and reports status 0
			// with "no selfie".
			response.addProperty("searchAgain", true);
			response.addProperty("msg", "Attenzione! selfie non trovato!");
			response.addProperty("status", 0);
			response.addProperty("statusMsg", "no selfie");
		}
		sendHtmlMsgResponse(req, res, response.toString());
	}
}
