/*
 * Extends the base users class with two jobs: registering three admin parameters of type
 * "FACE-FR-ZOO" when application parameters are supplied, and a paged user search driven by a
 * criteria object. initApplicationParms runs the parent setup first, then loads, fills and saves
 * each parameter in turn through one reused Parm bean. findByCR adds conditions to a WcString,
 * appends it to a fixed select and passes the prepared statement to findRows.
 */
package it.quamezo.face.fr.zoo;

import it.quamezo.common.Parm;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.WcString;
import it.quamezo.util.StringTokenizer;
import it.quamezo.util.Vectumerator;

import java.sql.PreparedStatement;

public class Users extends it.quamezo.anag.Users {
    public Users() {
        super();
    }

	public Users(ApplParmFull newApplParmFull) {
		super(newApplParmFull);
	}

	@Override
	public void initApplicationParms(ApplParmFull ap) {
		// With a null argument nothing runs, not even the parent initialisation.
		if (ap!=null){
		super.initApplicationParms(ap);
		String l_tipoParm="";
		Parm bean;
		bean = new Parm(ap);
		l_tipoParm = "FACE-FR-ZOO";
		
		// --backend_target BACKEND, -bt BACKEND_TARGET
		bean.findByCodice("PATH_ZOO_BACKEND_TARGET");
		bean.setFlgAdmin(1);
		bean.setTipoParm(l_tipoParm);
		bean.setCodice("PATH_ZOO_BACKEND_TARGET");
		bean.setDescrizione("PATH_ZOO_BACKEND_TARGET");
		// No default Testo is set for this parameter, so whatever findByCodice loaded stays
		// unchanged.
		bean.setFlgTipo(1);
		bean.setNota("  Choose one of the backend-target pair:<br>" +
		"0: (default) OpenCV implementation + CPU, <br>" +
		"1: CUDA + GPU (CUDA), <br>" +
		"2: CUDA + GPU (CUDA FP16), <br>" +
		"3: TIM-VX + NPU, <br>" +
		"4: CANN + NPU");
		bean.save();
		
		bean.findByCodice("PATH_ZOO_FACE_DETECTION_SCRIPT");
		bean.setFlgAdmin(1);
		bean.setTipoParm(l_tipoParm);
		bean.setCodice("PATH_ZOO_FACE_DETECTION_SCRIPT");
		bean.setDescrizione("PATH_ZOO_FACE_DETECTION_SCRIPT");
		bean.setFlgTipo(0);
		// A default path is written only when the stored text is empty, so a path edited later is
		// not overwritten on the next run.
		if (bean.getTesto().isEmpty()) {
			bean.setTesto("/home/sites/fr/admin/_shell/detection.sh");
		}
		bean.setNota("Script completo per recognizer: <br>" +
		"/home/sites/zoo/admin/_shell/detection.sh<br>"+
		"I parametri sono<br>" + 
		" --input_json INPUT_JSON"+
		"<br>Path del file JSON di input.\n"+
		"  --output_json OUTPUT_JSON"+
		"<br>Path del file JSON di output.\n"+
		"  --backend_target BACKEND_TARGET, -bt BACKEND_TARGET"+
		"<br> -d DELETE Cancella file json input_json alla fine"
		);
		bean.save();

		bean.findByCodice("PATH_ZOO_FACE_RECOGNITION_SCRIPT");
		bean.setFlgAdmin(1);
		bean.setTipoParm(l_tipoParm);
		bean.setCodice("PATH_ZOO_FACE_RECOGNITION_SCRIPT");
		bean.setDescrizione("PATH_ZOO_FACE_RECOGNITION_SCRIPT");
		bean.setFlgTipo(0);
		if (bean.getTesto().isEmpty()) {
			bean.setTesto("/home/sites/fr/admin/_shell/recognizer.sh");
		}
		bean.setNota("Script completo per recognizer: <br>" +
		"/home/sites/zoo/admin/_shell/recognizer.sh<br>"+
		"I parametri sono<br>" + 
		" --input_json INPUT_JSON"+
		"<br>Path del file JSON di input.\n"+
		"  --output_json OUTPUT_JSON"+
		"<br>Path del file JSON di output.\n"+
		"  --backend_target BACKEND_TARGET, -bt BACKEND_TARGET"+
		"<br> -d DELETE Cancella file json input_json alla fine"
		);
		bean.save();
	}}

    public Vectumerator<Users> findByCR(UsersCR CR, int pageNumber, int pageRows) {
        final String s_Sql_Find = "select A.* from USERS  AS A";
        WcString wc = new WcString();
        wc.addWc("dataFineVld is null");
        wc = managePolicyFind(CR, wc);
        // With this package's UsersCR, isCode1 is always false, so the user with id 1 is always
        // left out.
        if (!CR.isCode1()) {
            wc.addWc("A.id_users <>1");
        }
        if (!CR.getFlgValido().isEmpty()) {
            wc.addWc("A.flgValido='" + prepareSqlString(CR.getFlgValido()) + "'");
        }
        if (!CR.getSearchTxt().trim().isEmpty()) {
            // Example: "mar* ros" gives tokens "mar%" and "ros". The second becomes "%ros", and
            // each token must match at least one of the five columns, joined by and.
            String temp = CR.getSearchTxt().trim().replace("*", "%");
            StringTokenizer st = new StringTokenizer(temp, " ");
            StringBuffer txt = new StringBuffer("(");
            int countToken=0;
            while (st.hasMoreTokens()) {
                String token = prepareSqlString(st.nextToken());                 
                if (++countToken > 1) token="%" + token;
                txt.append("(A.nome like'%" + token + "%' or A.cognome like'%" + token + "%' or A.eMail like'%" + token + "%' or A.codFisc like'%" + token + "%' or A.login like'%" + token + "%')");
                if(st.hasMoreTokens()) txt.append(" and ");
                
            }
            txt.append(")");
            wc.addWc(txt.toString());
        }
        
        
        if (!CR.getEMail().isEmpty()) {
            wc.addWc("A.eMail like'%" + prepareSqlString(CR.getEMail()) + "%'");
        }
        // Zero matches null or 0, a positive value matches exactly, and a negative value adds no
        // filter.
        if (CR.getFlgMl() == 0) {
            wc.addWc("(A.flgMl is null or A.flgMl=0)");
        } else if (CR.getFlgMl() > 0) {
            wc.addWc("A.flgMl =" + CR.getFlgMl());
        }
        // Preparazione comando SQL
        PreparedStatement stmt;
        try {
            stmt = getConn().prepareStatement(s_Sql_Find + wc);
            return findRows(stmt, pageNumber, pageRows);
        } catch (Exception e) {
            handleDebug(e);
            return AB_EMPTY_VECTUMERATOR;
        }

    }

}
