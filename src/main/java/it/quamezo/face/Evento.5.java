package it.quamezo.face;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import it.quamezo.common.StatusMsg;
import it.quamezo.db.AddImgInterface;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.face.api.FaceRecognitionApi;
import it.quamezo.face.api.FaceRecognitionApiResult;
import it.quamezo.face.pc.SaveScoreProcessor;
import it.quamezo.util.FileWr;
import it.quamezo.util.Timer;
import it.quamezo.util.Vectumerator;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Face-matching event; the nested scoring thread reads the event's parameters through Evento.this
 * and its own evento field.
 */
public class Evento extends _FaceAdapter implements Serializable, AddImgInterface{
	/**
	 * Shared stop flag checked by every scoring loop; setting it to true ends the current phase at
	 * its next check, and because it is static it stops scoring for all events at once.
	 */
	public static boolean threadEventoScoringSTOP=false;
	
	class ThreadEventoScoring extends Thread
	{
		private Evento evento;
		@Deprecated
		private  ResParm fase5ScoringDirettoSuFotoFace(String TAG_THREAD_MSG)
		{
			boolean debug=false;
			
			ResParm rp = new ResParm(true);
			
			
			TAG_THREAD_MSG+=" GLOBALE 5";
			int STEP_STATUS_MSG=100;
			
			Timer timer = new Timer();
			timer.start();
			
			
			String targetDir=Evento.this.getParm("PATHFOTO_FACE").getTesto()+Evento.this.getPathTmp();
			File targetDirFile=new File(targetDir);
			if(!targetDirFile.exists())targetDirFile.mkdirs();

			double confDetectLevel=evento.getDetectFaceConfidentThresold();
			long dysType = Evento.this.getParm("ZOO_YUNET_SCORING_DYS_TYPE").getNumeroLong();
			
			FaceRecognitionApi frApi = new FaceRecognitionApi(Evento.this.getApFull());
			FaceScore fs = new FaceScore(Evento.this.getApFull());
			
			int totScores=0;
			//devo prendere l'elenco di tutte le fotoface 
			
			int j=0;
			FotoFace ff = new FotoFace(Evento.this.getApFull());
			
			//una sola riga, serve solo per il numero totale di record
			Vectumerator<FotoFace> vecFf = ff.findByEvento(evento.getId_evento(),1,1);
			// The one-row query above is only used to size both maps from the total record count,
			// so they do not rehash while the pages are loaded.
			LinkedHashMap<Long,FotoFace> lhpFfTarget = new LinkedHashMap<>(vecFf.getTotNumberOfRecords());
			LinkedHashMap<Long,JSONObject> lhpFfQuery = new LinkedHashMap<>(vecFf.getTotNumberOfRecords());
			
			Timer timerHt = new Timer();
			timerHt.start();

			int pageRows=20000;
			int pagenumber=1;
			StatusMsg.updateMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG, " query page "+pagenumber+" foto-face in corso  ....." );
			// Pages of 20000 rows are read until a page comes back empty; if the stop flag is
			// raised mid-page the rest of that page is skipped but paging still continues.
			while((vecFf=ff.findByEvento(evento.getId_evento(),pagenumber,pageRows)).hasMoreElements()) {
				int totFf = vecFf.getTotNumberOfRecords();
				while(vecFf.hasMoreElements() && !threadEventoScoringSTOP)
				{
					j++;
					FotoFace rowFf = vecFf.nextElement();
					if(j%STEP_STATUS_MSG==0)StatusMsg.updateMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG, " preparazione hash table target e query "+j+"/"+totFf+" ....."+timerHt.getEta(totFf, j));					
					lhpFfTarget.put(rowFf.getId_fotoFace(),rowFf);
					JSONObject jsonQueryRow = new JSONObject();
					// The face path is used both as id and as path, so the API result refers to
					// query faces by path.
					jsonQueryRow.put("id", rowFf.getFacePath() );
					jsonQueryRow.put("path", rowFf.getFacePath()  );
					jsonQueryRow.put("md5", rowFf.getMd5() );
					jsonQueryRow.put("type", "face" );
					lhpFfQuery.put(rowFf.getId_fotoFace(),jsonQueryRow);

				}
				pagenumber++;
				StatusMsg.updateMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG, " query page "+pagenumber+" foto-face in corso  ....." );

			
			}
			timerHt.stop();
			
			// Linked maps keep the database order, so targets and query rows are processed in the
			// same order as findByEvento returns them.
			JSONArray jsonQuery = new JSONArray();
			boolean nuovoJsonQuery=true;
			
			int i=0;
			
			int totFftarget=lhpFfTarget.size();
			// Iterates over a copy of the values because matched faces are removed from
			// lhpFfTarget inside the loop, which would break a live iterator.
			for(FotoFace ffTarget:new ArrayList<>(lhpFfTarget.values()))  	
			{
				if(threadEventoScoringSTOP)break;
				
				i++;
				
				//saltato se gia' rimosso perche' trovato come coppia di un target precedente
				if(!lhpFfTarget.containsKey(ffTarget.getId_fotoFace()))continue;
				
				//rimuovo il target in modo che sia escluso da quelli su cui si cercano scores
				lhpFfQuery.remove(ffTarget.getId_fotoFace());
				
				JSONObject jsonData = new JSONObject();
				JSONObject jsonTarget = new JSONObject();
				jsonTarget.put("path", ffTarget.getFacePath());
				jsonTarget.put("md5", ffTarget.getMd5());
				String targetType;
				jsonTarget.put("type", targetType="face");
				jsonData.put("dis_type", dysType);
				jsonData.put("conf_threshold", confDetectLevel);
				jsonData.put("target", jsonTarget);
				
				// The query array is rebuilt only when the query map has changed; otherwise the
				// previous array is reused, which is the costly part with thousands of faces.
				if( nuovoJsonQuery ) 
				{
					jsonQuery = new JSONArray();
					int totFfQuery=lhpFfQuery.size();
					// j is reused as the progress counter for building the query, so the paging
					// count above no longer applies.
					j=0;
					for(JSONObject jsonQueryRow : lhpFfQuery.values())
					{
						j++;
						if(j%STEP_STATUS_MSG==0)StatusMsg.updateMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG, " scores trovati: "+totScores+" preparazione tramite hashmap del json query per scoring "+j+"/"+totFfQuery+" ...."+timer.getEta(totFfQuery, j)+" totale: "+timer.getEta(totFftarget, i));
						jsonQuery.put(jsonQueryRow);						
					}	
					nuovoJsonQuery=false;
				}
				
				jsonData.put("query", jsonQuery);

				if(threadEventoScoringSTOP)break;
				
				// Request and result names share one timestamp helper called twice; each call
				// builds its own name.
				String jsonDataFileName=targetDir+"jsonDataScoring_"+DBAdapter.getTimeNameForFileUpload() + ".json";
				String jsonResFileName=targetDir+"jsonDataScoring_"+DBAdapter.getTimeNameForFileUpload() + "_res.json";
				
				jsonData.put("debug", "fase5ScoringDirettoSuFotoFace");
				FileWr fw = new FileWr(jsonDataFileName,false);
				
				
				try {
					fw.writeLine(jsonData.toString(4));
					fw.closeFile();

					StatusMsg.updateMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG, " scores trovati: "+totScores+" tot query face "+jsonQuery.length()+" della foto "+ffTarget.getFoto().getFileName()+" chiamata API "+i+"/"+totFftarget+" .... totale: "+timer.getEta(totFftarget, i));
					FaceRecognitionApiResult frar= frApi.__scoring(jsonDataFileName,jsonResFileName);
					
					if(frar.isOk())
					{
						if(debug)System.out.println("********************************  fase5ScoringDirettoSuFotoFace: json reponse: ");
						
						
						StatusMsg.updateMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG, " scores trovati: "+totScores+" tot query face "+jsonQuery.length()+" della foto "+ffTarget.getFoto().getFileName()+" elaborazione scoring "+i+"/"+totFftarget+" .... totale: "+timer.getEta(totFftarget, i));
						
						// The third argument passed as true lets the result be saved; the returned
						// set holds one score per face matched to this target.
						rp = fs.elaboraScoringResult(frar.getJSONObjectResult(),evento,true);	
						if(rp.getStatus())
						{
							HashSet<FaceScore> hsFs = (HashSet<FaceScore>)rp.getReturnObj();
							for(FaceScore fsTargetSul2:hsFs)
							{
								totScores++;
								if(debug)System.out.println("********************************  fase5ScoringDirettoSuFotoFace: RITORNO DA API.... LI TOLGO DA HASHMAP: CURRENT LSHTARGET SIZE: "+lhpFfTarget.size()+" CURRENT LHPFQUERY SIZE: "+lhpFfQuery.size());
								// A face matched to this target is dropped both as a future target
								// and from the query, so it is grouped only once and never
								// rescored.
								lhpFfTarget.remove(fsTargetSul2.getId_fotoFace2()); //quelli trovati vanno rimossi da target
								lhpFfQuery.remove(fsTargetSul2.getId_fotoFace2()); //quelli trovati vanno rimossi dalla query
								
								StatusMsg.updateMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG, " scores trovati: "+totScores+" tot query face "+jsonQuery.length()+" della foto "+ffTarget.getFoto().getFileName()+" PULIZIA LHPF CON SCORING TROVATO "+i+"/"+totFftarget+" .... totale: "+timer.getEta(totFftarget, i));
								
								
								if(debug)System.out.println("********************************  fase5ScoringDirettoSuFotoFace: RITORNO DA API.... LI TOLGO DA HASHMAP: NUOVA LSHTARGET SIZE: "+lhpFfTarget.size()+" NUOVA LHPFQUERY SIZE: "+lhpFfQuery.size());								
								//la query e' cambiata: va ricostruita per il prossimo target
								nuovoJsonQuery=true;
								
							}
							
						}
						

					}
				}
				catch (Exception e) {
					// A failed call for one target is logged and skipped; the loop goes on with
					// the next target, and rp keeps the last status returned.
					if(debug)System.out.println("********************************  fase5ScoringDirettoSuFotoFace: ex: "+e.getMessage());
					e.printStackTrace();
					Evento.this.handleDebug(e);
				} 
				

				
			}
			
			// Shutting down the save processor after the loop flushes the scores queued during
			// elaboration; getInstance with 10 returns the shared processor.
			SaveScoreProcessor ssProcessor =SaveScoreProcessor.getInstance( Evento.this.getApFull(), 10);
			ssProcessor.shutdown();

			timer.stop();
			
			if(debug)System.out.println("********************************  fase5ScoringDirettoSuFotoFace: FINE!!!: "+timer.getDurata());
			
			// The progress message is removed only on a normal return; an exception escaping
			// outside the per-target try would leave it in place.
			StatusMsg.deleteMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG);
			return rp;
			
		}

		
		/**
		 * For each photo point, compares each target face with faces of the same point taken from
		 * a limited set of other photos, and merges the targets that match.
		 */
		private  ResParm fase6ScoringDirettoSuFotoFaceNfoto(String TAG_THREAD_MSG)
		{
			boolean debug=false;

			ResParm rp = new ResParm(true);
			// This local value is not read; the window of photos is the literal 3 passed to
			// findTargetByPuntofotoNFace.
			long nFotoDopo=3;

			TAG_THREAD_MSG+=" G6 >3 foto";
			int STEP_STATUS_MSG=100;

			Timer timer = new Timer();
			timer.start();

			evento.getScoreThresold();
			String targetDir=Evento.this.getParm("PATHFOTO_FACE").getTesto()+Evento.this.getPathTmp();
			File targetDirFile=new File(targetDir);
			if(!targetDirFile.exists())targetDirFile.mkdirs();

			double confDetectLevel=evento.getDetectFaceConfidentThresold();
			long dysType = Evento.this.getParm("ZOO_YUNET_SCORING_DYS_TYPE").getNumeroLong();


			FaceRecognitionApi frApi = new FaceRecognitionApi(Evento.this.getApFull());
            FaceScore fs = new FaceScore(Evento.this.getApFull());

			int totTargetUniti=0;
			
			int iPf=0;
			int iFacesTarget=0;
			// Passing 0,0 reads all photo points of the event in one result, without paging.
			Vectumerator<PuntoFoto> vecPf=evento.getPuntiFoto(0,0);
			
			Timer timerPf = new Timer();
			int numPf=0;
			
			numPf=vecPf.getTotNumberOfRecords();

			while(vecPf.hasMoreElements() && !threadEventoScoringSTOP)
			{
				iPf++;
				// The per-point timer is restarted for every photo point, so its ETA covers only
				// the current point.
				timerPf.start();
				PuntoFoto puntofoto = vecPf.nextElement();
				iFacesTarget=0;
				
				StatusMsg.updateMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG, "punto foto:"+puntofoto.getId_puntoFoto()+" ("+iPf+"/"+vecPf.getTotNumberOfRecords()+") target uniti: "+totTargetUniti+" QUERY TARGET PUNTOFOTO ...... "+" totale: "+timer.getEta(vecPf.getTotNumberOfRecords(), iPf));

				Vectumerator<FaceScore> vecFsTarget = fs.findTargetByPuntofoto(puntofoto.getId_puntoFoto());
				while(vecFsTarget.hasMoreElements() && !threadEventoScoringSTOP)
				{
					iFacesTarget++;
					FaceScore fsTarget = vecFsTarget.nextElement();
					// The query holds faces of the same photo point near the target's photo file
					// name, as chosen by findTargetByPuntofotoNFace with 3.
					Vectumerator<FaceScore> vecFsQuery=fs.findTargetByPuntofotoNFace(puntofoto.getId_puntoFoto(),fsTarget.getFoto().getFileName(),3);
										
					JsonArray jsonQueryA = new JsonArray();
					
					int j=0;
					while(vecFsQuery.hasMoreElements() && !threadEventoScoringSTOP)
					{
						j++;
						FaceScore fsQuery = vecFsQuery.nextElement();

						JsonObject jsonQueryRow = new JsonObject();						

						jsonQueryRow.addProperty("path", fsQuery.getFotoFace().getFacePath()  );
						jsonQueryRow.addProperty("md5", fsQuery.getFotoFace().getMd5() );
						jsonQueryRow.addProperty("type", "face" );

						jsonQueryA.add(jsonQueryRow);		
						
						if(j%50==0)StatusMsg.updateMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG, "punto foto:"+puntofoto.getId_puntoFoto()+" ("+iPf+"/"+vecPf.getTotNumberOfRecords()+") target uniti: "+totTargetUniti+" QUERY TARGET PUNTOFOTO ...... "+j+"/"+ vecFsQuery.getTotNumberOfRecords()+" totale: "+timer.getEta(vecPf.getTotNumberOfRecords(), iPf));
					}
							

					JsonObject jsonData = new JsonObject();
					JsonObject jsonTarget = new JsonObject();
					jsonTarget.addProperty("path", fsTarget.getFotoFace().getFacePath());
					jsonTarget.addProperty("md5", fsTarget.getFotoFace().getMd5());
					String targetType;
					jsonTarget.addProperty("type", targetType="face");
					jsonData.addProperty("dis_type", dysType);
					jsonData.addProperty("conf_threshold", confDetectLevel);
					jsonData.add("target", jsonTarget);

					jsonData.add("query", jsonQueryA);

					// Checked after the query has been built, so a stop request does not start
					// another API call.
					if(threadEventoScoringSTOP)break;


					String jsonDataFileName=targetDir+"jsonDataScoring_"+DBAdapter.getTimeNameForFileUpload() + ".json";
					String jsonResFileName=targetDir+"jsonDataScoring_"+DBAdapter.getTimeNameForFileUpload() + "_res.json";

					jsonData.addProperty("debug", "fase6ScoringDirettoSuFotoFaceNfoto");
					FileWr fw = new FileWr(jsonDataFileName,false);


					try {
						// Gson objects are written through DBAdapter.gsonToString instead of the
						// org.json toString used in phase 5.
						fw.writeLine(DBAdapter.gsonToString(jsonData));
						fw.closeFile();

						StatusMsg.updateMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG, "punto foto:"+puntofoto.getId_puntoFoto()+" ("+iPf+"/"+vecPf.getTotNumberOfRecords()+") target uniti: "+totTargetUniti+" tot query face "+jsonQueryA.size()+" chiamata API "+iFacesTarget+"/"+vecFsTarget.getTotNumberOfRecords()+" .... current PF: "+timerPf.getEta(vecFsTarget.getTotNumberOfRecords(), iFacesTarget)+" totale: "+timer.getEta(vecPf.getTotNumberOfRecords(), iPf));
						FaceRecognitionApiResult frar= frApi.__scoring(jsonDataFileName,jsonResFileName);

						if(frar.isOk())
						{
							if(debug)System.out.println("********************************  fase6ScoringDirettoSuFotoFaceNfoto: json reponse: ");
							
							StatusMsg.updateMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG, "punto foto:"+puntofoto.getId_puntoFoto()+" ("+iPf+"/"+vecPf.getTotNumberOfRecords()+") target uniti: "+totTargetUniti+" tot query face "+jsonQueryA.size()+" ELABORO SCORING "+iFacesTarget+"/"+vecFsTarget.getTotNumberOfRecords()+" .... current PF: "+timerPf.getEta(vecFsTarget.getTotNumberOfRecords(), iFacesTarget)+" totale: "+timer.getEta(vecPf.getTotNumberOfRecords(), iPf));

							// The Gson variant of the result parser is needed because this phase
							// reads the API result as a Gson JsonObject.
							rp = fs.elaboraScoringResultGson(frar.getJsonObjectResult(),evento,true);	
							
							if(rp.getStatus())
							{
								HashSet<FaceScore> hsFs = (HashSet<FaceScore>)rp.getReturnObj();
								for(FaceScore fsTargetSul2:hsFs)
								{
									totTargetUniti++;
									// Each matched face's target is merged into the current
									// target; rp is overwritten by every merge, so only the last
									// merge's status is returned.
									rp=fs.unisciTarget(fsTarget.getId_fotoFace(),fsTargetSul2.getId_fotoFace2());
									if(debug)System.out.println("********************************  fase6ScoringDirettoSuFotoFaceNfoto: RITORNO DA API....faccio l'unione dei target...");
									
								}
							}

						}
					}
					catch (Exception e) {
						if(debug)System.out.println("********************************  fase6ScoringDirettoSuFotoFaceNfoto: ex: "+e.getMessage());
						e.printStackTrace();
						Evento.this.handleDebug(e);
					} 
				}

			}
			
			// Same flush of queued scores as in phase 5, done once after all photo points.
			SaveScoreProcessor ssProcessor =SaveScoreProcessor.getInstance( Evento.this.getApFull(), 10);
			ssProcessor.shutdown();



			timer.stop();

			if(debug)System.out.println("********************************  fase6ScoringDirettoSuFotoFaceNfoto: FINE!!!: "+timer.getDurata());

			StatusMsg.deleteMsgByTag(Evento.this.getApFull(),TAG_THREAD_MSG);
			return rp;

		}

		
		
		
	}
	

}
