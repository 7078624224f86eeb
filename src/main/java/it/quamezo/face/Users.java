/*
 * Extends the base user class with two jobs: seeding the face-related application parameters and
 * searching users by filters. initApplicationParms reuses one Parm bean for every entry. For each
 * one it loads by code, rewrites the admin flag, group, code, description, type flag and note,
 * fills a default only when the stored value is empty or out of range, then saves. A status
 * message tagged INIT names the group being written and is deleted once this class's entries are
 * saved, before the superclass and FaceRecognitionApi add theirs. findByCR builds a where clause
 * from the UsersCR fields and returns one page of matching rows, or an empty result on any error.
 */
package it.quamezo.face;

import it.quamezo.common.Parm;
import it.quamezo.common.StatusMsg;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.WcString;
import it.quamezo.face.api.FaceRecognitionApi;
import it.quamezo.util.StringTokenizer;
import it.quamezo.util.Vectumerator;

import java.sql.PreparedStatement;

/**
 * Subclass with the same simple name as the base user class; it adds the face parameter set and
 * its own search on top of it.
 */
public class Users extends it.quamezo.anag.Users {
	/**
	 * Costruttore
	 */
	public Users() {
		super();
	}

	public Users(ApplParmFull newApplParmFull) {
		super(newApplParmFull);
	}

	/**
	 * Inizializzazione Application Parms di Faces
	 */
	public void initApplicationParms(ApplParmFull ap) {
		// A null parameter set makes the whole method do nothing: no entry is written and neither
		// the superclass nor FaceRecognitionApi is initialised.
		if (ap != null) {
			String l_tipoParm = "";
			// One bean serves every entry below, and each block starts with findByCodice so that
			// the setters and save act on the entry named by that code.
			Parm bean = new Parm(ap);

			// ******* FACE *******
			l_tipoParm = "FACE";
			// The INIT message names the group in progress; it is updated at each group change and
			// deleted after the last entry of this class.
			StatusMsg.updateMsgByTag(ap, "INIT", l_tipoParm);

			// This code is looked up and deleted instead of saved, so it is removed from the
			// stored set on every run.
			bean.findByCodice("MAX_CONCURRENT_THREAD");
			bean.delete();

			bean.findByCodice("PATHFOTO_FACE");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			// The code is set again after the lookup, so the saved entry carries it whatever
			// findByCodice left in the bean.
			bean.setCodice("PATHFOTO_FACE");
			bean.setDescrizione("PATHFOTO_FACE");
			bean.setFlgTipo(0);
			// Text defaults apply only when the stored text is empty, so a path an operator has
			// changed survives later runs, while note, description and flags are rewritten every
			// time.
			if (bean.getTesto().isEmpty()) {
				bean.setTesto("/Users/utente/Downloads/_RUS/");
			}
			bean.setNota("PER FACE:Percorso dove risiedono tutte le foto sorgenti<br>" +
					"PER FOTOEVENTI: PERCORSO DOVE RISIEDONO I SORGENTI DI FACE (NFS)<BR>" + 
					"ATTENZIONE!! Percorso ASSOLUTO.<BR>TUTTI I PERCORSI DEVONO FINIRE PER /<BR>" + 
					"Produzione: /home/sites/sitoesempio/RUS/<br>" +
					"Test: /Users/utente/Downloads/_RUS/");
			bean.save();

			bean.findByCodice("PATHFACES");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("PATHFACES");
			bean.setDescrizione("PATHFACES");
			bean.setFlgTipo(0);
			if (bean.getTesto().isEmpty()) {
				bean.setTesto("/Users/utente/Downloads/_RUS/");
			}
			bean.setNota("Percorso dove risiedono tutti i visi delle foto<br>ATTENZIONE!! Percorso ASSOLUTO.<BR>TUTTI I PERCORSI DEVONO FINIRE PER /<BR>" +
					"Produzione: tbd/<br>Test: /Users/utente/Downloads/_RUS/");
			bean.save();

			bean.findByCodice("PATHFACES_REMOTO");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("PATHFACES_REMOTO");
			bean.setDescrizione("PATHFACES_REMOTO");
			bean.setFlgTipo(0);
			if (bean.getTesto().isEmpty()) {
				bean.setTesto("/Users/utente/Downloads/_RUS/_REMOTOFACES/");
			}
			bean.setNota("Percorso dove risiedono tutti i visi delle foto che mi prendo da fr remoto, per evitare tutte le volte di fare la chiamata al servizio<br>" +
					"ATTENZIONE!! Percorso ASSOLUTO.<BR>TUTTI I PERCORSI DEVONO FINIRE PER /<BR>" + 
					"Produzione: tbd/<br>Test: /Users/utente/Downloads/_RUS/_REMOTOFACES/");
			bean.save();

			bean.findByCodice("SERVER_CHIAMETE_REMOTO_WWW");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("SERVER_CHIAMETE_REMOTO_WWW");
			bean.setDescrizione("SERVER_CHIAMETE_REMOTO_WWW");
			bean.setFlgTipo(0);
			if (bean.getTesto().isEmpty()) {
				bean.setTesto("https://www.remote.example/RemoteCmd.abl");
			}
			bean.setNota("Server remoto www. Serve per inviare i comandi da ovunque a chiunque. In pratica per le notifiche su ricerca per selfie....");
			bean.save();

			bean.findByCodice("PREVIEW_W");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("PREVIEW_W");
			bean.setDescrizione("PREVIEW_W");
			// No default number is set for PREVIEW_W, so its stored value is kept as is; the note
			// says PREVIEW_H wins whenever it is above zero.
			bean.setFlgTipo(1);
			bean.setNota("Larghezza preview su ricerca e indicizza. L'altezza ha la precedenza, ovvero se altezza>0, questo parametro viene ignorato.");
			bean.save();

			bean.findByCodice("PREVIEW_H");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("PREVIEW_H");
			bean.setDescrizione("PREVIEW_H");
			bean.setFlgTipo(1);

			// Numeric defaults follow the same rule as text: a zero or negative PREVIEW_H becomes
			// 400, and any positive value is kept.
			if (bean.getNumero() <= 0)
				bean.setNumero(400);

			bean.setNota("Altezza preview su ricerca e indicizza. Ha la precedenza sulla larghezza.");
			bean.save();

			bean.findByCodice("MAX_NUMBER_OF_THREAD_PF_SCORING_LVL_1");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("MAX_NUMBER_OF_THREAD_PF_SCORING_LVL_1");
			bean.setDescrizione("MAX_NUMBER_OF_THREAD_PF_SCORING_LVL_1");
			bean.setFlgTipo(1);

			// Only negative values are reset here, to 1; a stored 0 is kept, and the note defines
			// 0 as one thread per photo point.
			if (bean.getNumero() < 0)
				bean.setNumero(1);

			bean.setNota("Numero thread (punti foto) contemporanei per il processo di scoring lvl1. Se==0 -->  numero di punti foto");
			bean.save();

			bean.findByCodice("MAX_NUMBER_OF_THREAD_SCORING_LVL_1");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("MAX_NUMBER_OF_THREAD_SCORING_LVL_1");
			bean.setDescrizione("MAX_NUMBER_OF_THREAD_SCORING_LVL_1");
			bean.setFlgTipo(1);

			// A value of zero or below becomes 300; this check reads getNumeroInt, while others
			// read getNumero, and both set the default through setNumero.
			if (bean.getNumeroInt() <= 0)
				bean.setNumero(300);

			bean.setNota("Numero di thread per fase di scoring livello1. Non dipende dalla potenza della macchina ma da quanto i servizi di scoring riescono a assorbire. Per 2 macchine scoring con rtx proviamo con 20. Fare qualche test");

			bean.save();



			bean.findByCodice("NUM_QUERY_CALLABLE_LVL_1");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("NUM_QUERY_CALLABLE_LVL_1");
			bean.setDescrizione("NUM_QUERY_CALLABLE_LVL_1");
			bean.setFlgTipo(1);

			if (bean.getNumeroInt() <= 0)
				bean.setNumero(98);

			bean.setNota("Numero di query face da inviare a zoo per fase di scoring livello 1. In genere da 80 a 95 con 5 servizi. Utile se Num. Foto No Score ==0 (confronto tutte le face dell'evento...)");

			bean.save();


			bean.findByCodice("STEP_STATUS_MSG_SCORING");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("STEP_STATUS_MSG_SCORING");
			bean.setDescrizione("STEP_STATUS_MSG_SCORING");
			bean.setFlgTipo(1);

			// The default is 300 cycles between status messages; per the note, a low value slows
			// scoring noticeably.
			if (bean.getNumeroInt() <= 0)
				bean.setNumero(300);

			bean.setNota("Numero di cicli senza status msg durante lo scoring. NUmero basso rallenta parecchio. In genere 300");
			bean.save();




			bean.findByCodice("MAX_NUMBER_OF_THREAD_SCORING_LVL_2");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("MAX_NUMBER_OF_THREAD_SCORING_LVL_2");
			bean.setDescrizione("MAX_NUMBER_OF_THREAD_SCORING_LVL_2");
			bean.setFlgTipo(1);

			if (bean.getNumeroInt() <= 0)
				bean.setNumero(300);

			bean.setNota("Numero di thread per fase di scoring livello 2 o 7(face to face). Non dipende dalla potenza della macchina ma da quanto i servizi di scoring riescono a assorbire. Per 2 macchine scoring con rtx proviamo con 20");
			bean.save();


			bean.findByCodice("NUM_QUERY_CALLABLE_LVL_2");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("NUM_QUERY_CALLABLE_LVL_2");
			bean.setDescrizione("NUM_QUERY_CALLABLE_LVL_2");
			bean.setFlgTipo(1);

			if (bean.getNumeroInt() <= 0)
				bean.setNumero(98);

			bean.setNota("Numero di query face da inviare a zoo per fase di scoring livello 2 (face to face). In genere da 80 a 95 con 5 servizi, dipende da NUM_QUERY_CALLABLE_LVL_2 e dal numero di servizi disponibili. Su scoring 7 è dinamico");

			bean.save();


			bean.findByCodice("MAX_NUMBER_OF_THREAD_INDEXING_SCALING");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("MAX_NUMBER_OF_THREAD_INDEXING_SCALING");
			bean.setDescrizione("MAX_NUMBER_OF_THREAD_INDEXING_SCALING");
			bean.setFlgTipo(1);

			if (bean.getNumeroInt() <= 0)
				bean.setNumero(30);

			bean.setNota("Numero Tthread per la fase di indexing e scaling. Di solito 30 con un servizio...");
			bean.save();

			// ************** SCORING **************

			l_tipoParm = "FACE SCORING";
			// From here on, entries are stored under the FACE SCORING group, and the status
			// message is updated to match.
			StatusMsg.updateMsgByTag(ap, "INIT", l_tipoParm);
			
			bean.findByCodice("NUM_PROCESSORI_CUDA_EFFETTIVI");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("NUM_PROCESSORI_CUDA_EFFETTIVI");
			bean.setDescrizione("NUM_PROCESSORI_CUDA_EFFETTIVI");
			bean.setFlgTipo(1);

			// The default is 4 processors; per the note the thread ceiling is this value times
			// NUM_THREAD_X_PROCESSORE_CUDA, e.g. 4 × 3 = 12.
			if (bean.getNumero() <= 0)
				bean.setNumero(4);

			bean.setNota("NUMERO PROCESSORI CUDA DI PARTENZA. VEDI P_NUM_THREAD_X_PROCESSORE_CUDA X NUMERO THREAD MASSIMO PER SCORING CENTRALIZZATO ");
			bean.save();

			bean.findByCodice("NUM_THREAD_X_PROCESSORE_CUDA");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("NUM_THREAD_X_PROCESSORE_CUDA");
			bean.setDescrizione("NUM_THREAD_X_PROCESSORE_CUDA");
			bean.setFlgTipo(1);

			// Negative becomes 0 and zero is kept, which leaves the override off; the note says a
			// nonzero value is used once and then zeroed by whatever reads it.
			if (bean.getNumero() < 0)
				bean.setNumero(0);

			bean.setNota("NUMERO THREAD PER SCORING CENTRALIZZATO. IN PRATICA DETERMINO QUANTI THREAD MASSIMO PER PROCESSORI CUDA.<BR>" +
					"QUESTO DETERMINA IL NUMERO DEI THREAD MASSIMO, OVVERO NUM_PROCESSORI_CUDA_EFFETTIVI * NUM_THREAD_X_PROCESSORE_CUDA<br>" +
					"VIENE UTILIZZATO SE VOGLIO FORZARE IL VALORE NONOSTANTE LA TABELLA SCORING_VELOX. VIENE AZZERATO UNA VOLTA LETTO.");
			bean.save();

			// Lookups are by exact code, so this spelling decides which stored record is found and
			// rewritten.
			bean.findByCodice("NUM_QYERY_CALLABLE");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("NUM_QYERY_CALLABLE");
			bean.setDescrizione("NUM_QYERY_CALLABLE");
			bean.setFlgTipo(1);

			if (bean.getNumero() < 0)
				bean.setNumero(0);
			
			bean.setNota("NUMERO ELEMENTI NELLA QUERY CALLABLE (PACCHETTO DA INVIARE AI PROCESSORI CUDA).<BR>" +
					"VIENE UTILIZZATO SE VOGLIO FORZARE IL VALORE NONOSTANTE LA TABELLA SCORING_VELOX. VIENE AZZERATO UNA VOLTA LETTO.");
			bean.save();

			bean.findByCodice("NUM_QUERY_CALLABLE_MIN");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("NUM_QUERY_CALLABLE_MIN");
			bean.setDescrizione("NUM_QUERY_CALLABLE_MIN");
			bean.setFlgTipo(1);

			// The default is a minimum of 150 per callable; per the note, dynamic sizing never
			// goes below it.
			if (bean.getNumero() <= 0)
				bean.setNumero(150);
			
			bean.setNota("VALORE MINIMO PER SINGOLA CALLABLE. VALORI TROPPO BASSI O TROPPO ALTI SONO INEFFICIENTI.<BR>" +
					"IL VALORE EFFETTIVO DEL NUMERO QUERY CALLABLE VIENE MODIFICATO DINAMICAMENTE MA MAI SOTTO QUESTO VALORE");
			bean.save();


			// ************** BUILDER **************
			l_tipoParm = "FACE BUILDER";
			// The group switches to FACE BUILDER, and l_tipoParm is not changed again, so the
			// selfie path, detection flag and distance type entries below are stored under this
			// group too.
			StatusMsg.updateMsgByTag(ap, "INIT", l_tipoParm);
			
			bean.findByCodice("CONFIDENCE_FOTO_FACE_SEC_DISTANCE_MAX");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("CONFIDENCE_FOTO_FACE_SEC_DISTANCE_MAX");
			bean.setDescrizione("CONFIDENCE_FOTO_FACE_SEC_DISTANCE_MAX");
			bean.setFlgTipo(1);

			if (bean.getNumero() <= 0)
				bean.setNumero(1);

			bean.setNota("VALORE SECONDI TRA FOTO PER CONFIDENCE NEAR (1)");
			bean.save();

			bean.findByCodice("CONFIDENCE_NO_LEVEL_1");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("CONFIDENCE_NO_LEVEL_1");
			bean.setDescrizione("CONFIDENCE_NO_LEVEL_1");
			bean.setFlgTipo(1);

			// The defaults 40, 65 and 75 keep the order the notes describe: the no-match threshold
			// below level 1, and level 1 below level 2.
			if (bean.getNumero() <= 0)
				bean.setNumero(40);

			bean.setNota("CONFIDENCE SOTTO LA QUALE CONSIDERE LE FOTO SICURAMENTE NON APPARTENTENENTI ALLA STESSA CLASSE");
			bean.save();

			bean.findByCodice("CONFIDENCE_OK_LEVEL_1");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("CONFIDENCE_OK_LEVEL_1");
			bean.setDescrizione("CONFIDENCE_OK_LEVEL_1");
			bean.setFlgTipo(1);

			// Each confidence level is defaulted on its own, and nothing here compares the two
			// levels with each other.
			if (bean.getNumero() <= 0)
				bean.setNumero(65);

			bean.setNota("VALORE CONFIDENCE 1 (65) < DI CONFIDENCE 2");
			bean.save();

			bean.findByCodice("CONFIDENCE_OK_LEVEL_2");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("CONFIDENCE_OK_LEVEL_2");
			bean.setDescrizione("CONFIDENCE_OK_LEVEL_2");
			bean.setFlgTipo(1);

			if (bean.getNumero() <= 0)
				bean.setNumero(75);

			bean.setNota("VALORE CONFIDENCE 2 (75) > DI CONFIDENCE 1");
			bean.save();

			bean.findByCodice("CONFIDENCE_OK_NEAR");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("CONFIDENCE_OK_NEAR");
			bean.setDescrizione("CONFIDENCE_OK_NEAR");
			bean.setFlgTipo(1);

			// The near confidence of 60 applies to photos taken within the
			// CONFIDENCE_FOTO_FACE_SEC_DISTANCE_MAX seconds set above.
			if (bean.getNumero() <= 0)
				bean.setNumero(60);

			bean.setNota("VALORE CONFIDENCE (60) CHE UTILIZZO SE LE FOTO SONO VICINE TRA LORO");
			bean.save();

			bean.findByCodice("CONFIDENCE_MAX_LABEL_X_EVENTO");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("CONFIDENCE_MAX_LABEL_X_EVENTO");
			bean.setDescrizione("CONFIDENCE_MAX_LABEL_X_EVENTO");
			bean.setFlgTipo(1);

			if (bean.getNumero() <= 0)
				bean.setNumero(50);

			bean.setNota("NUMERO MASSIMO LABEL PER EVENTO (50)");
			bean.save();

			// ********************************

			bean.findByCodice("FULL_PATH_SELFIE");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("FULL_PATH_SELFIE");
			bean.setDescrizione("FULL_PATH_SELFIE");
			bean.setFlgTipo(0);
			if (bean.getTesto().isEmpty()) {
				bean.setTesto("/Users/utente/Downloads/_FE/_selfie/");
			}
			bean.setNota("Percorso completo dove vengono memorizzati i selfie<br>/Users/utente/Downloads/_FE/_selfie/"); 
			bean.save();

			// FACE_DETECTION_USE_PATH
			bean.findByCodice("FACE_DETECTION_USE_PATH");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("FACE_DETECTION_USE_PATH");
			bean.setDescrizione("FACE_DETECTION_USE_PATH"); 
			// Type flag 5 is used only by this entry, and no default is written, so the stored
			// value is left as it is.
			bean.setFlgTipo(5);
			bean.setNota("Se true su richeieste face detection YUNET ZOO mando il path.<br>" +
					"I percorsi devono essere condivisi tra i container.<br>" +
					"Dovrei attivarlo anche per gli altri");		 
			bean.save();

			// ZOO_YUNET_SCORING_DYS_TYPE - Distance type. 0: cosine, 1: norm_l1. Defaults to 0
			bean.findByCodice("ZOO_YUNET_SCORING_DYS_TYPE");
			bean.setFlgAdmin(1);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice("ZOO_YUNET_SCORING_DYS_TYPE");
			bean.setDescrizione("ZOO_YUNET_SCORING_DYS_TYPE"); 
			bean.setFlgTipo(1);
			bean.setNota("Distance type. <br>0: cosine<br>1: norm_l1.<br>Defaults to 0");		 
			bean.save();
			
			// The INIT message is removed before the superclass and then FaceRecognitionApi run,
			// in that order, as the last two steps.
			StatusMsg.deleteMsgByTag(ap, "INIT");
			// ********************************

			// ANAG SUPER
			super.initApplicationParms(ap);
			
			// INIT INTERNI
			FaceRecognitionApi.initApplicationParms(ap);
		}
	}

	 
	/**
	 * Returns one page of users matching the UsersCR filters; pageNumber and pageRows are passed
	 * unchanged to findRows.
	 */
	public Vectumerator<Users> findByCR(UsersCR CR, int pageNumber, int pageRows) {
		String s_Sql_Find = "select A.* " + "from USERS  AS A";
		WcString wc = new WcString();
		// Rows that have a dataFineVld are excluded on every search, whatever filters follow.
		wc.addWc("dataFineVld is null");

		// managePolicyFind may hand back a different WcString, so its result replaces wc before
		// more conditions are added.
		wc = managePolicyFind(CR,wc);

		// With this package's UsersCR, isCode1 returns false, so the row with id_users 1 is left
		// out unless a subclass overrides isCode1.
		if (!CR.isCode1())
			wc.addWc("A.id_users <>1");
		// An empty flgValido adds no filter; otherwise the value must match exactly.
		if (!CR.getFlgValido().isEmpty())
			wc.addWc("A.flgValido='" + prepareSqlString(CR.getFlgValido()) + "'");

		// Search text made only of spaces adds no condition.
		if (CR.getSearchTxt().trim().length() > 0) {
			// ogni parola deve comparire in almeno uno dei campi; * vale come jolly
			String temp = CR.getSearchTxt().trim().replace("*", "%");
			// Each space-separated token becomes one bracketed group of five like tests, and the
			// groups are joined with and, so every token must appear in at least one of the
			// columns.
			StringTokenizer st = new StringTokenizer(temp, " ");
			StringBuffer txt = new StringBuffer("(");
			int countToken = 0;
			while (st.hasMoreTokens()) {
				String token = prepareSqlString(st.nextToken());
				countToken++;
				// Tokens after the first get one more leading %, which does not change the match:
				// for "anna rossi" the second pattern becomes '%%rossi%', still a contains test.
				if (countToken > 1) {
					token = "%" + token;
				}
				txt.append(	"(A.nome like'%"+token+"%' or A.cognome like'%"+token+"%' or A.eMail like'%"+token+"%'"+
						" or A.codFisc like'%"+token+"%'"+
						" or A.login like'%"+token+"%')"
						);
				
				// The word and is added only between groups, so the last group is followed
				// directly by the closing parenthesis.
				if (st.hasMoreTokens()) {
					txt.append(" and ");
				}
			}
			txt.append(")");

			wc.addWc(txt.toString());
		}

		// The e-mail filter is a contains match, not an exact one.
		if (!CR.getEMail().isEmpty())
			wc.addWc("A.eMail like'%" + prepareSqlString(CR.getEMail()) + "%'");
		// A flgMl of 0 matches null or 0, a positive value matches exactly, and a negative value
		// adds no condition.
		if (CR.getFlgMl() == 0)
			wc.addWc("(A.flgMl is null or A.flgMl=0)");
		else if (CR.getFlgMl() > 0)
			wc.addWc("A.flgMl =" + CR.getFlgMl());
		 
		// Any failure while preparing or reading is passed to handleDebug and turned into the
		// shared empty result, so callers cannot tell an error from no match.
		try {
			PreparedStatement stmt = getConn().prepareStatement(s_Sql_Find + wc);
			return findRows(stmt, pageNumber, pageRows);
		} catch (Exception e) {
			this.handleDebug(e);
			return AB_EMPTY_VECTUMERATOR;
		}
	}
}
