/*
 * Extends the base user bean for the face-recognition module in two ways: it seeds the module's
 * configuration parameters and working folders, and it narrows user searches. initApplicationParms
 * runs the base setup first. It then reuses one Parm bean to look up each of eight codes in turn,
 * fill in missing path defaults, save, and create folders from the saved paths before moving on to
 * the next code. It ends with GoogleVisionApi's own parameter setup. findByCR builds a WHERE
 * clause piece by piece in a WcString and passes the finished prepared statement to the inherited
 * paged finder.
 */
package it.quamezo.face.fr;

import it.quamezo.common.Parm;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.WcString;
import it.quamezo.face.api.vision.GoogleVisionApi;
import it.quamezo.util.StringTokenizer;
import it.quamezo.util.Vectumerator;

import java.io.File;
import java.sql.PreparedStatement;

public class Users extends it.quamezo.anag.Users {


	public Users() {
		super();
	}
    public Users(ApplParmFull newApplParmFull) {
        super( newApplParmFull);
    }
	@Override
	public void initApplicationParms(ApplParmFull ap) {
		if (ap!=null) {
			super.initApplicationParms(ap);
			String l_tipoParm="";
			// One Parm instance serves all eight codes, so each block must finish reading
			// getTesto() before the next findByCodice replaces the bean's contents.
			Parm bean=new Parm(ap);
			l_tipoParm="FACE-FR";
			 bean.findByCodice("path_opencv_lib");
			 	bean.setFlgAdmin(1);
            	bean.setTipoParm(l_tipoParm);
	            bean.setCodice("path_opencv_lib");
	            bean.setDescrizione("path_opencv_lib");
	            bean.setFlgTipo(0);
	            if (bean.getTesto().isEmpty()) {
	            	bean.setTesto("/usr/local/Cellar/opencv/4.8.1_1/share/java/opencv4/libopencv_java481.dylib");
	            }
            	bean.setNota("PERCORSO LIBRERIA NATIVA OPENCV<BR>"
            			+ "MAC: /usr/local/Cellar/opencv/4.8.1_1/share/java/opencv4/libopencv_java481.dylib<br>"
            			+ "ubuntu: /home/ocv/build/lib/libopencv_java480.so");
	            bean.save();
	            
	            bean.findByCodice("path_img_base");
			 	bean.setFlgAdmin(1);
	            bean.setTipoParm(l_tipoParm);
	            bean.setCodice("path_img_base");
	            bean.setDescrizione("path_img_base");
	            bean.setFlgTipo(0);
	            if (bean.getTesto().isEmpty()) {
	            	bean.setTesto("/Users/jdoe/Downloads/_ocv/img/");
	            }
            	bean.setNota("PERCORSO MEMORIZZAZIONI IMMAGINI CHE ARRIVANO<br>/Users/jdoe/Downloads/_ocv/img/");
            	bean.save();
            	
            	// Folders are built by appending to the saved text, so the base path needs a
            	// trailing slash: "/data/img/" gives "/data/img/_face/" and
            	// "/data/img/_faceRecognition/". mkdirs also creates any missing parent folders.
            	File dirFace = new File(bean.getTesto()+"_face/");
        		if (!dirFace.exists()) {
        			dirFace.mkdirs();
        		}
        		File dirFaceRecognition = new File(bean.getTesto()+"_faceRecognition/");
        		if (!dirFaceRecognition.exists()) {
        			dirFaceRecognition.mkdirs();
        		}
	            
	            bean.findByCodice("path_img_tmp");
			 	bean.setFlgAdmin(1);
	            bean.setTipoParm(l_tipoParm);
	            bean.setCodice("path_img_tmp");
	            bean.setDescrizione("path_img_tmp");
	            bean.setFlgTipo(0);
	            if (bean.getTesto().isEmpty()) {
	            	bean.setTesto("/Users/jdoe/Downloads/_ocv/_tmp/");
	            }
            	bean.setNota("PERCORSO MEMORIZZAZIONI TEMPORANEO IMMAGINI<br>/Users/jdoe/Downloads/_ocv/_tmp/ "
            			+ "/mnt/foto/_ocv/_tmp/");
            	bean.save();
	            
	            
            	// This runs right after save because bean still holds path_img_tmp; moving it
            	// below the next lookup would create the wrong folder.
            	File dirTmp = new File(bean.getTesto());
        		if (!dirTmp.exists()) {
        			dirTmp.mkdirs();
        		}
        		
        		bean.findByCodice("PATH_FACE_TRAINING_MODELS");				 	
			 	bean.setFlgAdmin(1);
	            bean.setTipoParm(l_tipoParm);
	            bean.setCodice("PATH_FACE_TRAINING_MODELS");
	            bean.setDescrizione("PATH_FACE_TRAINING_MODELS");
	            bean.setFlgTipo(0);
	            if (bean.getTesto().isEmpty()) {
	            	bean.setTesto("/Users/jdoe/Downloads/_ocv/models/training/");
	            }
            	bean.setNota("PERCORSO DOVE MEMORIZZO I TRAINIG MODELS<br>/Users/jdoe/Downloads/_ocv/models/training/");
            	bean.save();
            	
            	File dirTM = new File(bean.getTesto());
        		if (!dirTM.exists()) {
        			dirTM.mkdirs();
        		}


	            bean.findByCodice("NUMBER_BOX_DECT_CONFIG");
			 	bean.setFlgAdmin(1);
	            bean.setTipoParm(l_tipoParm);
	            bean.setCodice("NUMBER_BOX_DECT_CONFIG");
	            bean.setDescrizione("NUMBER_BOX_DECT_CONFIG");
	            bean.setFlgTipo(0);
	            if (bean.getTesto().isEmpty()) {
	            	bean.setTesto("/Users/jdoe/Downloads/_ocv/models/detection.cfg");
	            }
            	bean.setNota("DETECTION CONFIG PER BOX PETTORALI<br>/Users/jdoe/Downloads/_ocv/models/detection.cfg");
	            bean.save();
	            

	            bean.findByCodice("NUMBER_BOX_DECT_MODEL");
			 	bean.setFlgAdmin(1);
	            bean.setTipoParm(l_tipoParm);
	            bean.setCodice("NUMBER_BOX_DECT_MODEL");
	            bean.setDescrizione("NUMBER_BOX_DECT_MODEL");
	            bean.setFlgTipo(0);
	            if (bean.getTesto().isEmpty()) {
	            	bean.setTesto("/Users/jdoe/Downloads/_ocv/models/detection.weights");
	            }
            	bean.setNota("DETECTION MODEL PER BOX PETTORALI<br>/Users/jdoe/Downloads/_ocv/models/detection.weights");
	            bean.save();
	            
	            
	            bean.findByCodice("NUMBER_RECOG_CONFIG");
			 	bean.setFlgAdmin(1);
	            bean.setTipoParm(l_tipoParm);
	            bean.setCodice("NUMBER_RECOG_CONFIG");
	            bean.setDescrizione("NUMBER_RECOG_CONFIG");
	            bean.setFlgTipo(0);
	            if (bean.getTesto().isEmpty()) {
	            	bean.setTesto("/Users/jdoe/Downloads/_ocv/models/recognition.cfg");
	            }
            	bean.setNota("RECOGNITION CONFIG PER IMMAGINE CON SOLO NUMERI<br>/Users/jdoe/Downloads/_ocv/models/recognition.cfg");
	            bean.save();

	            bean.findByCodice("NUMBER_RECOG_MODEL");
			 	bean.setFlgAdmin(1);
	            bean.setTipoParm(l_tipoParm);
	            bean.setCodice("NUMBER_RECOG_MODEL");
	            bean.setDescrizione("NUMBER_RECOG_MODEL");
	            bean.setFlgTipo(0);
	            if (bean.getTesto().isEmpty()) {
	            	bean.setTesto("/Users/jdoe/Downloads/_ocv/models/recognition.weights");
	            }
            	bean.setNota("RECOGNITION MODEL PER IMMAGINE CON SOLO NUMERI<br>/Users/jdoe/Downloads/_ocv/models/recognition.weights");
	            bean.save();
	            
	            
			 // Runs last, so Google Vision's parameters are set up with the same ApplParmFull
			 // after this module's own.
			 GoogleVisionApi.initApplicationParms(ap);
		}
	}

	/**
	 * Returns one page of users whose dataFineVld is null and who match the criteria. If preparing
	 * or running the query throws, it returns AB_EMPTY_VECTUMERATOR after handleDebug.
	 */
	public Vectumerator<Users> findByCR(UsersCR CR,int pageNumber, int pageRows) {
        String s_Sql_Find="select A.* from USERS  AS A";
        WcString wc = new WcString(); // wc=whereCondition
        wc.addWc("dataFineVld is null");
        wc = managePolicyFind(CR, wc);

        // The UsersCR of this package always answers false, so with it the user with id_users 1 is
        // never listed.
        if (CR.isCode1() == false) wc.addWc("A.id_users <>1");
        if (!CR.getFlgValido().isEmpty()) wc.addWc("A.flgValido='" + prepareSqlString(CR.getFlgValido()) + "'");
        
		// In the free text, '*' becomes the SQL wildcard and words are split on spaces. Every word
		// must match at least one of nome, cognome, eMail, codFisc or login. Example: "mar* ros"
		// yields the tokens "mar%" and "%ros", giving (... like '%mar%%' ...) and (... like
		// '%%ros%' ...). Blank text adds no condition.
		if (!CR.getSearchTxt().trim().isEmpty()) {
			String temp=CR.getSearchTxt().trim();
			temp=temp.replace("*","%");
			StringTokenizer st = new StringTokenizer(temp," ");
			StringBuffer txt = new StringBuffer("(");
			int countToken = 0;
			while(st.hasMoreTokens()) {
				String token = prepareSqlString(st.nextToken());
				countToken++;
				// Words after the first get one more leading %, on top of the % the pattern
				// already starts with.
				if (countToken > 1) {
					token = "%" + token;
				}
				txt.append("(A.nome like'%" + token + "%' or A.cognome like'%" + token + "%' or " +
                        "A.eMail like'%" + token + "%' or A.codFisc like'%" + token + "%' or " +
                        "A.login like'%" + token + "%')");
				
				if (st.hasMoreTokens()) {
	  				txt.append(" and ");
				}
			}
			txt.append(")");
			wc.addWc(txt.toString());
		}

		if (!CR.getEMail().isEmpty()) {
			wc.addWc("A.eMail like'%" + prepareSqlString(CR.getEMail()) + "%'");
		}

		// A flgMl of 0 also matches rows where the column is null, a positive value must match
		// exactly, and a negative value adds no filter.
		if (CR.getFlgMl()==0) {
			wc.addWc("(A.flgMl is null or A.flgMl=0)");
		}else if (CR.getFlgMl() > 0) {
				wc.addWc("A.flgMl =" + CR.getFlgMl());
		}
        
        try {
            PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find+wc);
            return findRows(stmt,pageNumber,pageRows);
        } catch (Exception e) {
            handleDebug(e);
            return AB_EMPTY_VECTUMERATOR;
        }
	}
}
