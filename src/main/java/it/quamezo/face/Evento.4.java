package it.quamezo.face;
import it.quamezo.common.StatusMsg;
import it.quamezo.db.AddImgInterface;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.face.callable.Scoring1PuntoFotoCallableOld;
import it.quamezo.log.Log;
import it.quamezo.util.Timer;
import it.quamezo.util.Vectumerator;
import java.io.File;
import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Scoring state is held in static flags, so it is shared by every Evento in the JVM:
 * threadEventoScoring marks a running job and threadEventoScoringSTOP requests a manual stop.
 */
public class Evento extends _FaceAdapter implements Serializable, AddImgInterface {
	public static boolean threadEventoScoring = false;
	public static boolean threadEventoScoringSTOP = false;
	
	class ThreadEventoScoring extends Thread {
		private Evento evento;

		/**
		 * Sequential scoring: for each face of each target photo, following photos of the same
		 * photo point are searched for a matching face.
		 */
		public void runPfxPf(){
			boolean debug = false;
			String TAG_THREAD_MSG = "EVENTO SCORING ID: "+evento.getId_evento();
			Timer timer = new Timer();
	    	timer.start();
			ResParm rp = new ResParm(true);
			Foto foto = new Foto(Evento.this.getApFull());
			FotoCR fCR = new FotoCR(Evento.this.getApFull());
			// Cerco solo le foto target
			fCR.setFlgWithFaces(1);
			fCR.setFlgFotoOrFace(0);
			FotoCR fCRquery = new FotoCR(Evento.this.getApFull());
			// Cerco solo le foto target
			fCRquery.setFlgWithFaces(1);
			fCRquery.setFlgFotoOrFace(0);
			FotoFace currentFaceTarget = new FotoFace(Evento.this.getApFull());
			FotoFaceCR fFcrTarget = new FotoFaceCR(Evento.this.getApFull());
			FotoFace currentFaceQuery = new FotoFace(Evento.this.getApFull());
			FotoFaceCR fFcrQuery = new FotoFaceCR(Evento.this.getApFull());
			FaceScore fs = new FaceScore(Evento.this.getApFull());
			boolean scoringDone = false;
			long fotoCount = 0;
			long faceCount = 0;
			long faceTrovataCount = 0;
			StringBuffer errMsg = new StringBuffer();
			String targetDir = Evento.this.getParm("PATHFOTO_FACE").getTesto()+Evento.this.getPathTmp();
			File targetDirFile = new File(targetDir);
			if (!targetDirFile.exists()) {
				targetDirFile.mkdirs();
			}
			
			// Narrowed to int; this value is both the miss limit and part of the query window
			// size.
			int numFotoNoScore = (int) evento.getNumFotoNoScore();
    		
			Vectumerator<PuntoFoto> vecPf = evento.getPuntiFoto(0,0);	
			
			// threadEventoScoringSTOP is checked at the photo-point and photo level only; the face
			// loops run to completion before a stop takes effect.
			while (vecPf.hasMoreElements() && !threadEventoScoringSTOP) {
				PuntoFoto puntofoto = (PuntoFoto) vecPf.nextElement();
				// Skippo i punti foto già processati
				if (puntofoto.getFlgStatoScoring() == 1) continue;
	    		
	    		if (debug) System.out.println("THREADSCORING1: PUNTO FOTO:"+puntofoto.getDescrizione());
	    		fotoCount = 0;
	    		fCR.setId_puntoFoto(puntofoto.getId_puntoFoto());
	    		fCRquery.setId_puntoFoto(puntofoto.getId_puntoFoto());
				Vectumerator<Foto> vecFoto = foto.findByCR(fCR,0,0);			
			
				while (vecFoto.hasMoreElements() && !threadEventoScoringSTOP) {
					Foto currentFoto =(Foto) vecFoto.nextElement();
					fotoCount++;
		    		StatusMsg.updateMsgByTag(getApFull(),TAG_THREAD_MSG,"Punto foto "+puntofoto.getDescrizione()+" foto "+currentFoto.getFileName()+" foto "+fotoCount+"/"+vecFoto.getTotNumberOfRecords()+" face n. "+faceCount+" face trovate n. "+faceTrovataCount+" "+timer.getEta(vecFoto.getTotNumberOfRecords(), fotoCount));
		    		if (debug) System.out.println("THREADSCORING2: Punto foto ciclo currentfoto pf "+puntofoto.getDescrizione()+" target foto "+currentFoto.getFileName()+" n. foto target "+fotoCount+"/"+vecFoto.getTotNumberOfRecords()+" n. face "+faceCount+" face trovate n. "+faceTrovataCount+" "+timer.getEta(vecFoto.getTotNumberOfRecords(), fotoCount));
		    		Vectumerator<FotoFace> vecFotoFace = currentFoto.getFotoFaces();
		    		while (vecFotoFace.hasMoreElements()) {
		    			currentFaceTarget = (FotoFace) vecFotoFace.nextElement();
		    			// Skippo tutte le facce su cui ho già fatto scoring
		    			if (fs.hasFaceLegami(currentFaceTarget.getId_fotoFace())) continue;
		    			faceCount++;
		    			if (debug) System.out.println("THREADSCORING3: Punto foto ciclo currenttargetface pf "+puntofoto.getDescrizione()+" target foto "+currentFoto.getFileName()+" foto "+fotoCount+"/"+vecFoto.getTotNumberOfRecords()+" face n. "+faceCount+" face trovate n. "+faceTrovataCount+" "+timer.getEta(vecFoto.getTotNumberOfRecords(), fotoCount));

		    			fCRquery.setFileNameFrom(currentFoto.getFileName());
		    			// With numFotoNoScore at 0 the query loop could never run, so the face is
		    			// counted and skipped without any scoring.
		    			if (numFotoNoScore == 0) {
			    			foto.findByCR(fCRquery,0,0);
			    			
			    			if (debug) System.out.println("THREADSCORING3.1: Punto foto ciclo currenttargetface pf "+puntofoto.getDescrizione()+" target ffoto "+currentFoto.getFileName()+" foto "+fotoCount+"/"+vecFoto.getTotNumberOfRecords()+" face n. "+faceCount+" face trovate n. "+faceTrovataCount+" "+timer.getEta(vecFoto.getTotNumberOfRecords(), fotoCount));
			    			continue;
		    			}
		    			if (debug) System.out.println("THREADSCORING3.2: Punto foto ciclo currenttargetface pf "+puntofoto.getDescrizione()+" foto "+currentFoto.getFileName()+" foto "+fotoCount+"/"+vecFoto.getTotNumberOfRecords()+" face n. "+faceCount+" face trovate n. "+faceTrovataCount+" "+timer.getEta(vecFoto.getTotNumberOfRecords(), fotoCount));
		    			// The query window is 20 + numFotoNoScore photos after the target file
		    			// name, so with numFotoNoScore = 5 at most 25 candidates are scanned per
		    			// target face.
		    			Vectumerator<Foto> vecFotoQuery = foto.findByCR(fCRquery,1,20+numFotoNoScore);
		    			long fotoSenzaFacciaTrovata = 0;
		    			// The inner search stops once numFotoNoScore query photos in a row yield
		    			// no matched face; a match resets the run. With numFotoNoScore = 3, the
		    			// sequence miss, hit, miss, miss, miss stops after the fifth photo.
		    			while (vecFotoQuery.hasMoreElements() && fotoSenzaFacciaTrovata < numFotoNoScore) {
		    				Foto currentFotoQuery =(Foto) vecFotoQuery.nextElement();
				    		StatusMsg.updateMsgByTag(getApFull(),TAG_THREAD_MSG,"Punto foto "+puntofoto.getDescrizione()+" target foto "+currentFoto.getFileName()+" query foto "+currentFotoQuery.getFileName()+" n. foto target "+fotoCount+"/"+vecFoto.getTotNumberOfRecords()+" n. face  "+faceCount+" n. face trovate "+faceTrovataCount+" "+timer.getEta(vecFoto.getTotNumberOfRecords(), fotoCount));		    				
			    			if (debug) System.out.println("THREADSCORING4: Punto foto ciclo \ncurrentFotoQuery"+currentFotoQuery.getFileName()+"\npf "+puntofoto.getDescrizione()+" target ffoto "+currentFoto.getFileName()+" foto "+fotoCount+"/"+vecFoto.getTotNumberOfRecords()+" face n. "+faceCount+" face trovate n. "+faceTrovataCount+" fotoSenzaFacciaTrovata:"+fotoSenzaFacciaTrovata+" "+timer.getEta(vecFoto.getTotNumberOfRecords(), fotoCount));

			    			// Ciclo su tutte le face della foto query per cercare lo scoring
			    			boolean facciaTrovata = false;
			    			Vectumerator<FotoFace> vecFotoFaceQuery = currentFotoQuery.getFotoFaces();
			    			while (vecFotoFaceQuery.hasMoreElements() && !facciaTrovata) {
			    				currentFaceQuery = (FotoFace) vecFotoFaceQuery.nextElement();

			    				// Eseguo scoring
			    				scoringDone = false;
			    				// Query faces that already have links are passed over, so each
			    				// face is linked at most once by this loop.
			    				if (fs.hasFaceLegami(currentFaceQuery.getId_fotoFace())) continue;
					    		if (debug) System.out.println("THREADSCORING5: Punto foto ciclo currentFotoQuery + facescoring \ncurrentFaceTarget"+currentFaceTarget.getFileName()+" \ncurrentFaceQuery "+currentFaceQuery.getFileName()+"\npf "+puntofoto.getDescrizione()+" foto "+currentFoto.getFileName()+" target foto "+fotoCount+"/"+vecFoto.getTotNumberOfRecords()+" face n. "+faceCount+" face trovate n. "+faceTrovataCount+" fotoSenzaFacciaTrovata:"+fotoSenzaFacciaTrovata+" "+timer.getEta(vecFoto.getTotNumberOfRecords(), fotoCount));

			    				float scoring = currentFaceTarget.getFaceScoring(currentFaceQuery,true);
				    			if (debug) System.out.println("THREADSCORING6: Punto foto ciclo currentFotoQuery + FACESCORING FATTO \ncurrentFaceTarget"+currentFaceTarget.getFileName()+" \ncurrentFaceQuery "+currentFaceQuery.getFileName()+"\npf "+puntofoto.getDescrizione()+" target foto "+currentFoto.getFileName()+" foto "+fotoCount+"/"+vecFoto.getTotNumberOfRecords()+" face n. "+faceCount+" face trovate n. "+faceTrovataCount+" fotoSenzaFacciaTrovata:"+fotoSenzaFacciaTrovata+" "+timer.getEta(vecFoto.getTotNumberOfRecords(), fotoCount));

			    				// Any positive score counts as a match and ends the scan of this
			    				// query photo's remaining faces.
			    				if (scoring > 0) {
			    					facciaTrovata = true;
			    					scoringDone = true;
			    					faceTrovataCount++;
			    					if (debug) System.out.println("THREADSCORING7: Punto foto ciclo currentFotoQuery + FACESCORING TROVATO\ncurrentFaceTarget"+currentFaceTarget.getFileName()+" \ncurrentFaceQuery "+currentFaceQuery.getFileName()+"\n"+puntofoto.getDescrizione()+" target foto "+currentFoto.getFileName()+" foto "+fotoCount+"/"+vecFoto.getTotNumberOfRecords()+" face n. "+faceCount+" face trovate n. "+faceTrovataCount+" fotoSenzaFacciaTrovata:"+fotoSenzaFacciaTrovata+" "+timer.getEta(vecFoto.getTotNumberOfRecords(), fotoCount));
			    				}
			    			} // end while for facce query
			    			if (facciaTrovata) {
			    				fotoSenzaFacciaTrovata = 0;
			    			} else {
			    				fotoSenzaFacciaTrovata++;
			    			}
			    			
		    			} // end while for foto query
		    		} // end while for facce target
		    		// Metto foto come scored solo se ho eseguito uno score
		    		if (scoringDone) {
		    			foto.setFlgFaceScoringDone(1);
		    			foto.save();
		    		}
		    		
				} // end while for foto target
			} // end while for punti foto
			if (threadEventoScoringSTOP) {
				rp.setMsg("Evento Scoring STOP MANUALE!.<br>Numero foto:"+fotoCount+" facce: "+faceCount+" facce trovate: "+faceTrovataCount+"<br> - Errori rilevati: "+errMsg.toString());
			} else {
				rp.setMsg("Evento Scoring completato.<br>Numero foto: "+fotoCount+" facce: "+faceCount+" facce trovate: "+faceTrovataCount+"<br> - Errori rilevati: "+errMsg.toString());
			}
			rp.setStatus(true);
			timer.stop();
    		System.out.println(TAG_THREAD_MSG+" DURATA: "+timer.getDurata()+" "+rp.getMsg());
 		   	StatusMsg.updateMsgByTag(getApFull(),TAG_THREAD_MSG,"Concluso: DURATA: "+timer.getDurata()+"\nRisultato: "+rp.getMsg());
 		   	try {
 		   		// The pause keeps the final status readable before the tag is deleted.
 		   		this.sleep(4000); // per dare il tempo al browser di scaricare l'ultimo messaggio.
 		   	} catch (Exception ex) {}
			StatusMsg.deleteMsgByTag(getApFull(),TAG_THREAD_MSG);
			// Cleared only on normal exit; an exception before this line leaves the flag set.
			threadEventoScoring = false;
		} // end runPfxPf
		
			

		/**
		 * Parallel phase 1: submits one callable per unprocessed photo point to a fixed pool and
		 * waits for all of them, recording each point's final state.
		 */
		private ResParm fase1ScoringPuntifoto(String TAG_THREAD_MSG){
			boolean debug = true;
			Timer timer = new Timer();
	    	timer.start();
			ResParm rp = new ResParm(true);
			long fotoCount = 0;
			long faceCount = 0;
			long faceTrovataCount = 0;
			
			StringBuffer errMsg = new StringBuffer();
			String targetDir = Evento.this.getParm("PATHFOTO_FACE").getTesto()+Evento.this.getPathTmp();
			File targetDirFile = new File(targetDir);
			if (!targetDirFile.exists()) {
				targetDirFile.mkdirs();
			}
			FaceScore fs = new FaceScore(Evento.this.getApFull());
			
			Vectumerator<PuntoFoto> vecPf = evento.getPuntiFoto(0,0);	
			// Verifico il numero di thread max da utilizzare per il pool
			int maxNumberOfThreadPf = Evento.this.getParm("MAX_NUMBER_OF_THREAD_PF_SCORING_LVL_1").getNumeroInt();
			// A parameter below 1 means one thread per photo point.
			if (maxNumberOfThreadPf < 1) maxNumberOfThreadPf = vecPf.getTotNumberOfRecords();
			// Il pool richiede almeno un thread
			if (maxNumberOfThreadPf < 1) maxNumberOfThreadPf = 1;
			ExecutorService pool = Executors.newFixedThreadPool(maxNumberOfThreadPf);
			
			Vectumerator<Future<ResParm>> vecF = new Vectumerator<Future<ResParm>>();
			while (vecPf.hasMoreElements() && !threadEventoScoringSTOP) {
				PuntoFoto puntofoto = (PuntoFoto) vecPf.nextElement();
				// Skippo i punti foto già processati
				if (puntofoto.getFlgStatoScoring() != 0) continue;
				if (debug) DBAdapter.printDebug(TAG_THREAD_MSG+" PF:"+puntofoto.getDescrizione()+" evento id: "+evento.getId_evento());
				fotoCount = 0;
				// creo un esecutor per ogni pf
		    	Scoring1PuntoFotoCallableOld ifc = new Scoring1PuntoFotoCallableOld(evento,puntofoto,TAG_THREAD_MSG+" pf: "+puntofoto.getId_puntoFoto());
		    	vecF.add(pool.submit(ifc));
		    	// flag inizio fase scoring
		    	puntofoto.setFlgStatoScoring(11);
				puntofoto.save();
			}
			
	 		// Recupero i Future dal vecF e controllo lo stato
			try {
			   	// Futures are read in submission order; get() blocks, so one slow point delays the
			   	// reporting of later ones.
			   	for (int j=0;j<vecF.getTotNumberOfRecords();j++) {
					Future<ResParm> currentFuture = (Future<ResParm>) vecF.nextElement();
					rp = (ResParm) currentFuture.get();
					// Accumulo errori
					if (!rp.getStatus()) {
						errMsg.append(rp.getErrMsg()+"\n");
					}
	 			   	DBAdapter.printDebug(currentFuture.get().getMsg()+" ended");
	 			   	// The shown total is count + 1, so the last step reads n/(n+1).
	 			   	StatusMsg.updateMsgByTag(getApFull(),TAG_THREAD_MSG,"max thread: "+maxNumberOfThreadPf+" reading future..... "+(j+1)+"/"+(vecF.getTotNumberOfRecords()+1));
	 			   	PuntoFoto pfFinito = (PuntoFoto) currentFuture.get().getReturnObj();
	 			   	// On a stop request a finished point is set back to 0 so it is submitted again
	 			   	// on the next run.
	 			   	if (!threadEventoScoringSTOP) {
		 			   	// flag fine fase scoring
		 			   	pfFinito.setFlgStatoScoring(1);
	 			   	} else {
		 			   	pfFinito.setFlgStatoScoring(0);
	 			   	}
	 				pfFinito.save();
	 			} // end for
			} catch (Exception e) {
				e.printStackTrace();
				rp.setStatus(false);
				rp.setMsg("Eccezione vecfuture: "+e.getMessage());
			}
		   	
			// Ricerco il totale delle face score generate
			if (rp.getStatus()) {
				// The found count is read from stored face scores for the event, since the
				// callables do not report per-face totals.
				faceTrovataCount = fs.getTotoFaceScoreByEvento(evento.getId_evento());
				if (threadEventoScoringSTOP) {
					rp.setMsg("Evento Scoring STOP MANUALE!.<br>Numero foto:"+fotoCount+" facce: "+faceCount+" facce trovate: "+faceTrovataCount+"<br> - Errori rilevati: "+errMsg.toString());
				} else {
					rp.setMsg("Evento Scoring completato.<br>Numero foto: "+fotoCount+" facce: "+faceCount+" facce trovate: "+faceTrovataCount+"<br> - Errori rilevati: "+errMsg.toString());
				}
				rp.setStatus(true);
			}
			// Mando in shutdown il thread container
			pool.shutdown();

			timer.stop();
    		DBAdapter.printDebug(true,TAG_THREAD_MSG+" DURATA: "+timer.getDurata()+" "+rp.getMsg());
 		   	StatusMsg.updateMsgByTag(getApFull(),TAG_THREAD_MSG,"Concluso fase 1: DURATA: "+timer.getDurata()+"\nRisultato: "+rp.getMsg());
 		   	try {
 		   		Thread.sleep(3000); // per dare il tempo al browser di scaricare l'ultimo messaggio.
 		   	} catch (Exception ex) {}
			StatusMsg.deleteMsgByTag(getApFull(),TAG_THREAD_MSG);
			Log.addAltro(getApFull(), "127.0.0.1", 1, " fase1ScoringPuntifoto: FINE!!! :\n"+timer.getDurata()+"\nRisultato: "+rp.getMsg());

			return rp;
		} // end fase1ScoringPuntifoto
		
		
	
	} // end class ThreadEventoScoring
}
