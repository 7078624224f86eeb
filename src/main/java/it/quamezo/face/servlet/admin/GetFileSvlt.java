/*
 * Streams one image to the client, chosen by the first request selector set, in this order:
 * id_selfie, labelMd5, label, id_fotoFace, id_foto. For a Foto it resolves the file, or a video
 * frame, and by flgPV serves a GIF, a copy scaled to the event's width, with a watermark for
 * videos, or a pre-scaled path. The file is then read whole into memory and written with a GIF or
 * JPEG content type; if no file exists, nothing is written.
 */
package it.quamezo.face.servlet.admin;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.face.FaceRemota;
import it.quamezo.face.Foto;
import it.quamezo.face.FotoFace;
import it.quamezo.face.Selfie;
import it.quamezo.servlet.AcStndSvlt;
import it.quamezo.util.ScaleImage;

import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class GetFileSvlt extends AcStndSvlt {
	private static final long serialVersionUID = -3037980260742696647L;

	/**
	 * Returns true for every request, so no login profile check applies to this servlet.
	 */
	protected boolean checkLoginProfile(HttpServletRequest req) {
		return true;
	}
	protected String getLoginPage( HttpServletRequest req, HttpServletResponse res){
		return "/documentoCR.jsp";
	}
	/**
	 * List, detail and SQL hooks are empty; all work happens in chiamaJsp, reached through
	 * otherCommands.
	 */
	protected void mostraDettaglio(HttpServletRequest req, HttpServletResponse res) {
		
	}
	protected void search(HttpServletRequest req, HttpServletResponse res) {
		
	}
	protected void otherCommands(HttpServletRequest req,
			HttpServletResponse res) {
		chiamaJsp( req,  res);
	}
	protected void accessiSql(HttpServletRequest req, HttpServletResponse res) {
		
	}
	/**
	 * Resolves fileName from the request, then writes that file if it exists. fileName starts
	 * empty, so a selector that finds no record ends with no output.
	 */
	protected void chiamaJsp(HttpServletRequest req, HttpServletResponse res) {
		ApplParmFull appFull = this.getApFull(req);
		try {
			String fileName = "";
			
			long l_id_selfie	= this.getRequestLongParameter(req, "id_selfie");
			long l_id_foto	= this.getRequestLongParameter(req, "id_foto");
			long l_id_fotoFace	= this.getRequestLongParameter(req, "id_fotoFace");
			long l_label		= this.getRequestLongParameter(req, "label");
			String l_labelMd5		= this.getRequestParameter(req, "labelMd5");
			
			// The first selector that is set wins: with id_selfie=5 and id_foto=9 both present,
			// the selfie is served.
			if(l_id_selfie>0) {
				Selfie selfie = new Selfie(appFull);
				selfie.findByPrimaryKey(l_id_selfie);
				if(selfie.getId_selfie()>0) {
					fileName = selfie.getRealSelfieImgPath();
				}
			}else if (!l_labelMd5.isEmpty()) {
				FotoFace ff= new FotoFace(appFull);
				ff.findByMd5(l_labelMd5);
				if (ff.getDBState()==1) {
					fileName= ff.getFullFaceImgPath();
				}else {
					FaceRemota fr = new FaceRemota(appFull);
					fr.findByMd5(l_labelMd5);
					if (fr.getDBState()==1) {
						fileName= fr.getFullFaceImgPath();
					}
				}
			}else if ( l_label > 0) {
				FaceRemota fr = new FaceRemota(appFull);
				fr.findByLabel(l_label);
				if (fr.getDBState()==1) {
					fileName= fr.getFullFaceImgPath();
				}
			}else if ( l_id_fotoFace > 0) {
				FotoFace ff= new FotoFace(appFull);
				ff.findByPrimaryKey(l_id_fotoFace);
				if (ff.getDBState()==1) {
					fileName= ff.getFullFaceImgPath();
				}
			}else if (l_id_foto==0 ) {
				this.setJspPage("fileNonTrovato.jsp", req);
				res.sendRedirect(this.getJspPage(req));
			}else {
				Foto bean = new Foto(appFull);
				bean.findByPrimaryKey(l_id_foto);
				if (bean.getDBState()==1) {
					//prendo il path e restituisco un file
					long flgPV= this.getRequestLongParameter(req, "flgPV");
					if(bean.getFlgVideo()==0) {
						fileName = bean.getFileNameFullPath();
					}else {
						// For a video, frame n is a separate JPEG next to the base name, for
						// example <path>_3.jpg for n=3.
						long numFoto= this.getRequestLongParameter(req, "n");
						fileName = bean.getFileNameFullPath()+"_"+numFoto+".jpg" ;
					}
					// Target width comes from the event; 0 or less falls back to 1280.
					int scaledWidth = (int) bean.getPuntoFoto().getEvento().getFrImageWidth();
					int scaledHeigth= 0;
					if(scaledWidth<=0) scaledWidth=1280;
					
					// A GIF request for a plain photo is turned into flgPV 0, so a scaled JPEG is
					// served instead.
					if (flgPV==9){ //GIF del video
						if(bean.getFlgVideo()==0) {
							flgPV= 0;
						}else {
							fileName =  bean.getPuntoFoto().getPathCompletoFoto() + "/"  + bean.getFileNameReale()+".gif";
						}
					}else if(flgPV==0){
						ScaleImage si;
						 
						if(bean.getFlgVideo()==0) {
							// With scaledHeigth at 0 the width branch runs, writing into a folder
							// suffixed _1280W/ for a width of 1280.
							if (scaledHeigth==0) {	//ridimensiona in larghezza
								si = new ScaleImage(fileName,"_"+scaledWidth+"W/", 0, scaledWidth, 0, false,false);
							}else { //ridimensiona in altezza
								si = new ScaleImage(fileName,"_"+scaledHeigth+"H/", 0, 0, scaledHeigth, false,false);
							}
							this.handleDebug("*** Scaling "+l_id_foto, 1);
							si.setAutoRotate(true);
							ResParm rp = si.scaleIt();
							this.handleDebug("###SCALED "+l_id_foto, 1);
							// If scaling fails, fileName keeps the unscaled original, so the
							// full-size file is served.
							if(rp.getStatus() ) { 
								fileName = si.getTheScaledImageName();
							}
						}else {
							if (scaledHeigth==0) {	//ridimensiona in larghezza
								si = new ScaleImage(fileName,"_"+scaledWidth+"/", 0, scaledWidth, 0, false,false);
							}else { //ridimensiona in altezza
								si = new ScaleImage(fileName,"_"+scaledWidth+"/", 0, 0, scaledHeigth, false,false);
							}
							// The watermark is scaled once to the target width and kept as a file;
							// if that copy still does not exist, the original watermark is used.
							String targetBrandFile = ScaleImage.getFullScaledImagename(bean.getEvento().getImgWmSlomoFilename(),scaledWidth+"/");
							File brandFile= new File(targetBrandFile);
							if(!brandFile.exists()) {
								//scala il watermark alla larghezza richiesta
								ScaleImage.scalePngImageToFile(bean.getEvento().getImgWmSlomoFilename(), targetBrandFile, scaledWidth);
							}
							brandFile= new File(targetBrandFile);
							if(!brandFile.exists()) { //L'immagine ancora non existe. gli passo l'immagine originale
								targetBrandFile=bean.getEvento().getImgWmSlomoFilename();
							}
							 
							si.setBrandFileName(targetBrandFile);
							this.handleDebug("*** Scaling "+l_id_foto, 1);
							ResParm rp = si.scaleIt();
							this.handleDebug("###SCALED "+l_id_foto, 1);
							if(rp.getStatus() ) { 
								fileName = si.getTheScaledImageName();
							}
							
						}
					}
					// The path is built as the point's full photo path plus the width and the real
					// file name, for example <path>1280/<name>; no scaling is done here.
					if(flgPV==2){
						fileName =  bean.getPuntoFoto().getPathCompletoFoto() + scaledWidth+"/"+bean.getFileNameReale();
					}
				}
 
			} 
			File theFile = new File(fileName);
			if (theFile.exists()){
				// The extension check ignores case; anything not ending in gif is sent as
				// image/jpg with its full length set.
				if (fileName.toLowerCase().endsWith("gif")){

					System.out.println("Getfile www gifs-->>>>");
					res.setContentType("image/gif" );
					ByteArrayOutputStream ba = it.quamezo.db.DBAdapter.getByteArrayFromFile(fileName);

					res.setContentLength(ba.size());
					try{
						ServletOutputStream out= res.getOutputStream();
						ba.writeTo(out);		
						out.flush();
					} catch (Exception e){
						this.handleDebug(e, 0);
					}
				}else{
					theFile = new File(fileName);
					if (theFile.exists()){
						res.setContentType("image/jpg" );
						ByteArrayOutputStream ba = it.quamezo.db.DBAdapter.getByteArrayFromFile(fileName);
						res.setContentLength(ba.size());
						try{
							ServletOutputStream out= res.getOutputStream();
							ba.writeTo(out);		
							out.flush();
						} catch (Exception e){
							this.handleDebug(e, 0);
						}
					}
				}
			}
		} catch (Exception  e){
			e.printStackTrace();
		}
	}

}
