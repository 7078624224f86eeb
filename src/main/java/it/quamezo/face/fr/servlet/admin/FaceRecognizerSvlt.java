/*
 * Admin servlet for face recognizers. Besides the inherited search and detail handling, it adds
 * actions that reset a recognizer's training, rebuild its model, and load or drop cached models.
 * The actions on a single recognizer read id_faceRecognizer, load that FaceRecognizer and show it
 * again with showBean. The cache actions build criteria from the request, delegate to
 * FaceRecognizer, post the returned message and rerun search.
 */
package it.quamezo.face.fr.servlet.admin;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.face.fr.FaceRecognizer;
import it.quamezo.face.fr.FaceRecognizerCR;
import it.quamezo.servlet.AblServletSvlt;
import it.quamezo.servlet.AddImgSvlt;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FaceRecognizerSvlt extends AblServletSvlt implements AddImgSvlt{
	private static final long serialVersionUID = 5676887616087638826L;
	/**
	 * This field is static and always true here, so the completion line in _rebuildModel is
	 * printed through printDebug.
	 */
	private static boolean debug=true;

	protected void fillComboAfterDetail(DBAdapter beanA, HttpServletRequest req, HttpServletResponse res) {
	}

	protected void fillComboAfterSearch(CRAdapter CRA, HttpServletRequest req, HttpServletResponse res) {
	}
	
	protected DBAdapter getBean(HttpServletRequest req) {
		return new FaceRecognizer(getApFull(req));
	}
	protected CRAdapter getBeanCR(HttpServletRequest req) {
		return new FaceRecognizerCR(getApFull(req));
	}

	@Override
	protected void search(HttpServletRequest req, HttpServletResponse res) {
		super.search(req,res);
	}

	public void _resetTraining(HttpServletRequest req, HttpServletResponse res) {
        ApplParmFull apFull=this.getApFull(req);
        FaceRecognizer bean= new FaceRecognizer(apFull);
        long l_id=this.getRequestLongParameter(req, "id_faceRecognizer");
        
        ResParm rp=new ResParm();
        bean.findByPrimaryKey(l_id);
        // The message shown depends on rp.getStatus(), and the bean is displayed again either way.
        rp=bean.resetTraining();
        if (rp.getStatus()) {
        	sendMessage(req,"Reset training ok");
        }else {
        	sendMessage(req,"Errore! " +rp.getMsg());
        }
        
        
        this.showBean(req, res);
    }
	
	public void _rebuildModel(HttpServletRequest req, HttpServletResponse res) {
        ApplParmFull apFull=this.getApFull(req);
        FaceRecognizer bean= new FaceRecognizer(apFull);
        long l_id=this.getRequestLongParameter(req, "id_faceRecognizer");
        FaceRecognizerCR CR=new FaceRecognizerCR(apFull);
        CR.setId_faceRecognizer(l_id);
        bean.findByPrimaryKey(l_id);
        
        // Esegui training e creazione dei files
        Thread thread = new Thread(() -> {
            try {
            	ResParm rp=new ResParm();
                bean.trainingAndCreateModel(true);
                DBAdapter.printDebug(debug, " trainingAndCreateModel. Operazione completata: "+rp.getMsg() );
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Avvia il thread
        thread.start();
        sendMessage(req,"trainingAndCreateModel lanciato in un thread separato....");
        this.showBean(req, res);
    }



	public void _precaricaModelliFile(HttpServletRequest req, HttpServletResponse res) {
        ApplParmFull apFull=this.getApFull(req);
        FaceRecognizerCR CR=new FaceRecognizerCR(apFull);
        this.fillObject(req, CR);
        CR.setPageRow(this.getPageRow(req));
        FaceRecognizer bean= new FaceRecognizer(apFull);
        // This does the same as _precaricaModelli except that startCaricaModelli gets true instead
        // of false; the filters and page size come from the request.
        ResParm rp= bean.startCaricaModelli(CR,true);
        sendMessage(req,rp.getMsg());
        	
        this.search(req, res);
    }

	public void _removeAllModelFromCache(HttpServletRequest req, HttpServletResponse res) {
        ApplParmFull apFull=this.getApFull(req);
        FaceRecognizer bean= new FaceRecognizer(apFull);
        // Clears the models cached by FaceRecognizer, then shows the search list again.
        bean.removeAllOcvFaceRecognizerWithLoadedModel();
           sendMessage(req,"Rimossi i modelli dalla cache");
        	
        this.search(req, res);
    }
	

	
	public void _precaricaModelli(HttpServletRequest req, HttpServletResponse res) {
        ApplParmFull apFull=this.getApFull(req);
        FaceRecognizerCR CR=new FaceRecognizerCR(apFull);
        this.fillObject(req, CR);
        CR.setPageRow(this.getPageRow(req));
        FaceRecognizer bean= new FaceRecognizer(apFull);
        ResParm rp= bean.startCaricaModelli(CR,false);
        sendMessage(req,rp.getMsg());
        this.search(req, res);
    }

}
