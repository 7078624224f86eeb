/*
 * Admin servlet for FotoFace records, the faces found in a Foto. search builds a FotoFaceCR from
 * the request, stores it in the session, lists the matches and fills the combo lists before
 * calling the JSP. The single-face actions load a record by id_fotoFace and change its training
 * flag, label or pettorale, then answer with JSON so the page can update one row. The batch
 * actions fill a FotoCR from the request, start or stop training, recognition or recognizer
 * building through Foto or FotoFace, post the result message and run search again, so every one of
 * them ends on the list page.
 */
package it.quamezo.face.servlet.admin;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.face.Evento;
import it.quamezo.face.EventoCR;
import it.quamezo.face.FaceRecognizer;
import it.quamezo.face.Foto;
import it.quamezo.face.FotoCR;
import it.quamezo.face.FotoFace;
import it.quamezo.face.FotoFaceCR;
import it.quamezo.face.PuntoFoto;
import it.quamezo.face.PuntoFotoCR;
import it.quamezo.servlet.AblServletSvlt;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class FotoFaceSvlt extends AblServletSvlt {
	private static final long serialVersionUID = -3103317957544235586L;

	/**
	 * Any command the base class does not handle falls back to the list, so an unknown act shows
	 * the search page.
	 */
	protected void otherCommands(HttpServletRequest req, HttpServletResponse res) {
		search(req, res);
	}

	/**
	 * Exposes every face of the parent Foto as listFotoFace, reached through the FotoFace being
	 * shown.
	 */
	protected void fillComboAfterDetail(DBAdapter beanA, HttpServletRequest req,
			HttpServletResponse res) {
		Foto bean = ((FotoFace) beanA).getFoto();
		req.setAttribute("listFotoFace", bean.findFotoFace());
		
	}
	/**
	 * When getId_eventoLte is 0, the points filter takes id_evento from the request and the event
	 * list stays unfiltered. Otherwise both filters are locked to that event: with MODGARA 7,
	 * listaEvento is searched with event 7 and the points with event 7.
	 */
	protected void fillComboAfterSearch(CRAdapter CRA, HttpServletRequest req,
			HttpServletResponse res) {
		EventoCR CREvento = new EventoCR();
		PuntoFotoCR CRpf = new PuntoFotoCR();
		if (this.getId_eventoLte( req)==0){
			CRpf.setId_evento(getRequestLongParameter(req, "id_evento"));
		}else{
			CREvento.setId_evento(this.getId_eventoLte(req));
			CRpf.setId_evento(this.getId_eventoLte(req));
		}
		req.setAttribute("listaEvento", new Evento(getApFull()).findByCR(CREvento, 0, 0));

		req.setAttribute("listaFaceRecognizer", new FaceRecognizer(getApFull()).findAll());
		CRpf.setTipoPuntoFoto(getRequestParameter(req, "tipoPuntoFoto"));
		// Points are only loaded once an event is known, so with id_evento 0 the listaPuntiFoto
		// attribute is not set at all.
		if(CRpf.getId_evento()>0) {
			req.setAttribute("listaPuntiFoto", new PuntoFoto(getApFull()).findByCR(CRpf, 0, 0));
		}
	}
	/**
	 * Factories the base class calls to get an empty record and criteria bound to the current
	 * ApplParmFull.
	 */
	protected DBAdapter getBean(HttpServletRequest req) {
		return new FotoFace(getApFull());
	}
	protected CRAdapter getBeanCR(HttpServletRequest req) {
		return new FotoFaceCR(getApFull());
	}	
	/**
	 * Both overrides only delegate to the base class, so new-record and SQL handling are inherited
	 * unchanged.
	 */
	protected void prepareNewRecord(HttpServletRequest req,
			HttpServletResponse res) {
		super.prepareNewRecord(req, res);
	}
	protected void sqlActions(HttpServletRequest req, HttpServletResponse res){
		super.sqlActions(req,res);	
	}
	
	/**
	 * Empty body, so the print command produces no output for this entity.
	 */
	@Override
	protected void print(HttpServletRequest req, HttpServletResponse res) {
		
	}
	/**
	 * Builds the criteria, lists the matches, then fills the combos and renders the JSP; every
	 * action below that ends in search shares this path.
	 */
	protected void search(HttpServletRequest req, HttpServletResponse res) {
		FotoFaceCR CR= new FotoFaceCR(getApFull());
		if(getAct(req).equals("_searchSelfie")) {
			Foto fSelfie = (Foto)req.getSession().getAttribute("_SELFIE_FOTO");
		}
		
		if(!this.getAct(req).equals("del") || !this.getAct(req).equals("back")) {
			this.fillObject(req, CR);
		}
		// On back, the criteria saved by the previous search replace the ones built from the
		// request, and their event id is exposed to the page.
		if (getAct(req).equals("back") && req.getSession().getAttribute(getATTR_CRBEAN(req))!=null ) {
			CR= (FotoFaceCR)req.getSession().getAttribute(getATTR_CRBEAN(req));
			req.setAttribute("id_evento", CR.getId_evento());
		}
		// The event id is set even after a back restore: with MODGARA 0 it comes from the request
		// parameter, otherwise it is fixed to MODGARA's value.
		if (this.getId_eventoLte( req)==0){
			CR.setId_evento(getRequestLongParameter(req, "id_evento"));
		}else{
			CR.setId_evento(this.getId_eventoLte(req));
		}
		req.setAttribute("CR", CR);
		// The criteria are saved in the session so that a later back can restore them.
		req.getSession().setAttribute(getATTR_CRBEAN(req),CR);				

		// With an event or id_fotoFaceS set, a non-empty flgReport loads every match (page 0, size
		// 0) instead of one page; without a filter the list is always paged.
		if (CR.getId_evento() >0 || CR.getId_fotoFaceS() >0) {
			if(CR.getFlgReport().equals("")) {
				req.setAttribute("list", (new FotoFace(getApFull())).findByCR(CR, this.getPageNumber(req), this.getPageRow( req)));
			}else {
				req.setAttribute("list", (new FotoFace(getApFull())).findByCR(CR, 0,0));
			}
		}
		else {
			req.setAttribute("list", (new FotoFace(getApFull())).findByCR(CR, this.getPageNumber(req), this.getPageRow( req)));
		}
		fillComboAfterSearch(CR, req, res);
		callJsp(req, res);
	}
	/**
	 * When act2 is set after a save, moves the detail page to the next or previous Foto, following
	 * the criteria stored in the session, or to a new FotoCR when none is stored. Any other act2
	 * value keeps l_id, so the same Foto is just reloaded.
	 */
	protected ResParm afterSave(DBAdapter beanA, HttpServletRequest req,
			HttpServletResponse res) {
		Foto bean = ((FotoFace) beanA).getFoto();
		long l_id=bean.getId_foto();
		if(!getAct2(req).isEmpty()){
			//Ritorno dall'avanti o indietro di detail
			FotoCR CR=new FotoCR(getApFull());
			CR= (it.quamezo.face.FotoCR)req.getSession().getAttribute(getATTR_CRBEAN(req));
			if(CR==null){
				CR=new FotoCR(getApFull());
			}
			if (getAct2(req).equals("next")){
				l_id=bean.getNextId_foto(CR);
			}else if (getAct2(req).equals("prev")){
				l_id=bean.getPrevId_foto(CR);
			}
			bean.findByPrimaryKey(l_id);
			req.setAttribute("id_foto", l_id);
			req.setAttribute("bean", bean);
		}

		return super.afterSave(beanA, req, res);
	}

	/**
	 * Numeric value of the MODGARA application parameter; 0 means no event is fixed and the
	 * request's id_evento is used instead.
	 */
	protected long getId_eventoLte( HttpServletRequest req){
		return getParm("MODGARA").getNumeroLong();
	}
	/**
	 * Flips flgTrainingOk between 0 and 1 and saves the record. The JSON carries the save message,
	 * the id and the icon HTML for the new state. A DB state other than 1 is treated as not found
	 * and answered with an error message only.
	 */
	public void _switchTrainingOk( HttpServletRequest req, HttpServletResponse res){
		ApplParmFull apFull=getApFull(req);
		FotoFace ff=new FotoFace(apFull);
		
		long l_id=getRequestLongParameter(req, "id_fotoFace");
		ResParm rp=new ResParm();
		ff.findByPrimaryKey(l_id);
		String icon;
		if(ff.getDBState()==1){
			getRequestParameter(req, "label_"+l_id);
			if(ff.getFlgTrainingOk()==0 ) {
				ff.setFlgTrainingOk(1);
				icon="<i class=\"fa fa-check-circle-o fa-2x\"  style=\"color:darkgreen\" title=\"Training OK. PREMI PER ANNULLARE TRAINING\">";
			}else {
				ff.setFlgTrainingOk(0);
				icon="<i class=\"fa fa-ban fa-2x\" style=\"color:darkred\" title=\"NO TRAINING. PREMI PER ATTIVARE TRAINING\"></i>";
			}
			rp=ff.save();
			JSONObject jo=new JSONObject();
			jo.put("msg", rp.getMsg());
			jo.put("id_fotoFace", l_id);
			jo.put("icon",icon);
			sendHtmlMsgResponse(req, res, jo.toString());
		}else{
			JSONObject jo=new JSONObject();
			jo.put("msg", "Errore! FotoFace non trovato: "+l_id);
			sendHtmlMsgResponse(req, res, jo.toString());
		}
	}
	/**
	 * Runs recognition on one face with the recognizer chosen in the request's FotoCR, then shows
	 * the list again through search.
	 */
	public void _recognizeFotoFaceCR( HttpServletRequest req, HttpServletResponse res){
		ApplParmFull apFull=getApFull(req);
		FotoCR CR=new FotoCR(apFull);
		this.fillObject(req, CR);
		
		FotoFace ff=new FotoFace(apFull);
		long l_id=getRequestLongParameter(req, "id_fotoFace");
		ResParm rp=new ResParm();
		ff.findByPrimaryKey(l_id);
		if(ff.getDBState()==1){
			rp=ff.recognize(CR.getFaceRecognizer());
		}
		search(req, res);
		
	}	
	/**
	 * Recomputes the feature vectors of the selfies held in the session and reports the result
	 * message before showing the list.
	 */
	public void _ricalcolaSelfieFotoFace( HttpServletRequest req, HttpServletResponse res){
			ApplParmFull apFull=getApFull(req);
			Foto bean= (Foto) new Foto(apFull);
			ResParm rp = bean._ricalcolaFotoFacesSelfie();
			sendMessage(req, "Ricalcolati feature vector dei selfie caricati in sessione..."+rp.getMsg());
			search(req, res);				
	}
	/**
	 * Saves the label read from the field label_<id>; for id 42 that is label_42. The label MD5 is
	 * cleared and computed later. Label 0 also clears the pettorale and disables training, while
	 * any other label enables it; the JSON returns the matching icon.
	 */
	public void _saveFotoFaceLabel( HttpServletRequest req, HttpServletResponse res){
		ApplParmFull apFull=getApFull(req);
		FotoFace ff=new FotoFace(apFull);
		
		long l_id=getRequestLongParameter(req, "id_fotoFace");
		ResParm rp=new ResParm();
		ff.findByPrimaryKey(l_id);
		String icon;
		if(ff.getDBState()==1){
			long l_label=getRequestLongParameter(req, "label_"+l_id);
			ff.setLabel(l_label);
			ff.setLabelMd5(null);// Lasciamo in sospeso il calcolo della md5
			if(l_label==0L) {
				ff.setPettorale("");
				ff.setFlgTrainingOk(0L);
				icon="<i class=\"fa fa-ban fa-2x\" style=\"color:darkred\" title=\"NO TRAINING. PREMI PER ATTIVARE TRAINING\"></i>";
			}else {
				ff.setFlgTrainingOk(1L);
				icon="<i class=\"fa fa-check-circle-o fa-2x\"  style=\"color:darkgreen\" title=\"Training OK. PREMI PER ANNULLARE TRAINING\">";
			}
			rp=ff.save();
			JSONObject jo=new JSONObject();
			jo.put("msg", rp.getMsg());
			jo.put("id_fotoFace", l_id);
			jo.put("icon",icon);
			sendHtmlMsgResponse(req, res, jo.toString());
		}else{
			JSONObject jo=new JSONObject();
			jo.put("msg", "Errore! FotoFace non trovato: "+l_id);
			sendHtmlMsgResponse(req, res, jo.toString());
		}
	}
	/**
	 * Saves the pettorale read from pettorale_<id>. An empty value disables training and a
	 * non-empty one enables it. The reply also carries the parent Foto's pettorali and the face's
	 * label, so the page can refresh them.
	 */
	public void _saveFotoFacePettorale( HttpServletRequest req, HttpServletResponse res){
		ApplParmFull apFull=getApFull(req);
		FotoFace ff=new FotoFace(apFull);
		
		long l_id=getRequestLongParameter(req, "id_fotoFace");
		ResParm rp=new ResParm();
		ff.findByPrimaryKey(l_id);
		String icon;
		if(ff.getDBState()==1){
			String l_pettorale=getRequestParameter(req, "pettorale_"+l_id);
			ff.setPettorale(l_pettorale);
			if(l_pettorale.isEmpty()) {
				ff.setPettorale("");
				ff.setFlgTrainingOk(0);
				icon="<i class=\"fa fa-ban fa-2x\" style=\"color:darkred\" title=\"NO TRAINING. PREMI PER ATTIVARE TRAINING\"></i>";
			}else {
				ff.setFlgTrainingOk(1);
				icon="<i class=\"fa fa-check-circle-o fa-2x\"  style=\"color:darkgreen\" title=\"Training OK. PREMI PER ANNULLARE TRAINING\">";
			}
			rp=ff.save();
			JSONObject jo=new JSONObject();
			jo.put("msg", rp.getMsg());
			jo.put("pettorali",ff.getFoto().getPettorali());
			jo.put("label", ff.getLabel());
			jo.put("id_fotoFace", l_id);
			jo.put("icon",icon);
			sendHtmlMsgResponse(req, res, jo.toString());
		}else{
			JSONObject jo=new JSONObject();
			jo.put("msg", "Errore! FotoFace non trovato: "+l_id);
			jo.put("pettorali",ff.getFoto().getPettorali());
			sendHtmlMsgResponse(req, res, jo.toString());
		}
	}
	/**
	 * Marks the request with act _searchSelfie before running the normal search.
	 */
	public void _searchSelfie(HttpServletRequest req, HttpServletResponse res){
		req.setAttribute("act"	,"_searchSelfie");
		search(req, res);
	}
	/**
	 * Starts building the recognizer with criteria taken from the request and the current page
	 * size, then posts the message and shows the list.
	 */
	public void _startBuildRecognizer( HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull=getApFull(req);
		FotoCR CR=new FotoCR(apFull);
		this.fillObject(req, CR);
		CR.setPageRow(getPageRow(req));
		

		FotoFace bean= new FotoFace(apFull);
		ResParm rp = bean.startBuildRecognizer(CR);
		sendMessage(req, rp.getMsg());
		search(req, res);		
	}
	/**
	 * Starts recognition over the Foto records matching the request criteria, using the current
	 * page size, then posts the message and shows the list.
	 */
	public void _startRecognizer( HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull=getApFull(req);
		FotoCR CR=new FotoCR(apFull);
		this.fillObject(req, CR);
		CR.setPageRow(getPageRow(req));
		

		Foto bean= (Foto) new Foto(apFull);
		ResParm rp = bean.startRecognizer(CR);
		sendMessage(req, rp.getMsg());
		search(req, res);		
	}
	/**
	 * Starts training over the Foto records matching the request criteria, then posts the message
	 * and shows the list.
	 */
	public void _startTraining( HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull=getApFull(req);
		FotoCR CR=new FotoCR(apFull);
		this.fillObject(req, CR);
		CR.setPageRow(getPageRow(req));
		
		Foto bean= (Foto) new Foto(apFull);
		ResParm rp = bean.startTraining(CR);
		sendMessage(req, rp.getMsg());
		search(req, res);		
	}
	/**
	 * Deletes one face by id. A missing record is turned into a failed ResParm, so both outcomes
	 * go through the same message step before the list is shown.
	 */
	public void _deleteFotoFaceCR( HttpServletRequest req, HttpServletResponse res){
		ApplParmFull apFull=getApFull(req);
		FotoFace ff=new FotoFace(apFull);
		
		long l_id=getRequestLongParameter(req, "id_fotoFace");
		ResParm rp=new ResParm();
		ff.findByPrimaryKey(l_id);
		if(ff.getDBState()==1){
			rp=ff.delete();
		}else{
			rp.setStatus(false);
			rp.setMsg("Errore! FotoFace non trovato: "+l_id);
		}
		if (rp.getStatus()){			
			sendMessage(req,"Cancellazione foto face effettuata");
		}else{
			sendMessage(req,"Errore! "+rp.getMsg());
		}		
		
		search(req, res);
	}
	/**
	 * Stops the recognizer build and reports its message before showing the list.
	 */
	public void _stopBuildRecognizer(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull apFull=getApFull(req);
		FotoFace bean= (FotoFace) new FotoFace(apFull);
		ResParm rp = bean.stopBuildRecognizer();
		sendMessage(req, rp.getMsg());
		search(req, res);				
	}
}
