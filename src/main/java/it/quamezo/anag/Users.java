/*
 * Reads and writes USERS rows through DBAdapter. findLogonUtente fills the bean from the first
 * valid user with that login and password, then logs the outcome. initApplicationParms creates two
 * PARM rows when they are missing, and managePolicyFind narrows a search by the searcher's policy.
 * Text getters turn null into "", so callers need no null checks. getUserProfile wraps the loaded
 * policy in a small immutable value, which UsersSvlt copies into the search criteria.
 */
package it.quamezo.anag;

import it.quamezo.common.Parm;
import it.quamezo.common.UsersCR;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.db.WcString;

import java.io.Serializable;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Utente dell'applicazione (tabella USERS). L'utente 1 e' l'amministratore.
 */
public class Users extends DBAdapter implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id_users;
	private String login;
	private String password;
	private String nome;
	private String cognome;
	private String eMail;
	private String codFisc;
	private String flgValido;
	private long flgMl;
	private long policy;
	private Date dataFineVld;

	public Users() {
		super();
	}

	public Users(ApplParmFull newApplParmFull) {
		super(newApplParmFull);
	}

	/**
	 * Carica l'utente valido con quel login e quella password; se non c'e' lo stato resta 0.
	 */
	public void findLogonUtente(String l_login, String l_password, String remoteAddr) {
		// Only rows with flgValido 'S' and no dataFineVld match. findFirstRecord closes the
		// statement and sets the state to 1 on a match, 0 otherwise.
		try {
			PreparedStatement stmt = getConn().prepareStatement("select A.* from USERS AS A where A.login=? and A.password=?"
					+ " and A.flgValido='S' and A.dataFineVld is null");
			stmt.setString(1, l_login);
			stmt.setString(2, l_password);
			findFirstRecord(stmt);
		} catch (SQLException e) {
			// This catch covers only failures in preparing or binding the statement. In that case
			// the state keeps the value it had before the call.
			removeCPConnection();
			handleDebug(e);
		}
		// At level 0 the line prints only when the context has debug on. The outcome is read from
		// the state just set, so state 1 logs "riuscito".
		handleDebug("login " + l_login + " da " + remoteAddr + (getDBState() == 1 ? " riuscito" : " rifiutato"), 0);
	}

	/**
	 * Crea i parametri del framework; le sottoclassi aggiungono i loro.
	 */
	public void initApplicationParms(ApplParmFull ap) {
		// One Parm bean serves both lookups. On a miss, findFirstRecord resets the column fields
		// and sets state 0, so the second lookup does not inherit the id of the row saved by the
		// first, and save inserts a new row.
		Parm bean = new Parm(ap);
		bean.findByCodice("PATH_TMP");
		if (bean.getId_parm() == 0) {
			bean.setCodice("PATH_TMP");
			bean.setDescrizione("PATH_TMP");
			bean.setTipoParm("SISTEMA");
			bean.setFlgAdmin(1);
			bean.setFlgTipo(0);
			// PATH_TMP is a text parameter (flgTipo 0). "tmp/" is the same fallback that
			// ApplParmFull.getPathTmp uses for an empty value.
			bean.setTesto("tmp/");
			bean.setNota("Cartella dei file temporanei, relativa alla document root");
			bean.save();
		}
		bean.findByCodice("PATH_ID_STEP");
		if (bean.getId_parm() == 0) {
			bean.setCodice("PATH_ID_STEP");
			bean.setDescrizione("PATH_ID_STEP");
			bean.setTipoParm("SISTEMA");
			bean.setFlgAdmin(1);
			// PATH_ID_STEP is numeric (flgTipo 1). getPathIdStepDir reads 0 as "no subfolder".
			bean.setFlgTipo(1);
			bean.setNumero(0);
			bean.setNota("Numero di record per sottocartella delle immagini (0 = nessuna sottocartella)");
			bean.save();
		}
	}

	/**
	 * Aggiunge le condizioni della policy di chi cerca: vede gli utenti di policy non superiore.
	 */
	protected WcString managePolicyFind(UsersCR CR, WcString wc) {
		// Only a positive searcher policy adds the filter, so policy 0 sees everyone. Example:
		// policy 3 adds "(A.policy is null or A.policy<=3)", and users with a null policy stay
		// visible.
		if (CR.getPolicy() > 0)
			wc.addWc("(A.policy is null or A.policy<=" + CR.getPolicy() + ")");
		return wc;
	}

	@Override
	protected ResParm checkDeleteCascade() {
		return new ResParm(true);
	}

	@Override
	protected void deleteCascade() {
	}

	public long getId_users() {
		return id_users;
	}

	/**
	 * Profilo dell'utente collegato: la sua policy.
	 */
	public UserProfile getUserProfile() {
		// The profile takes the policy held in the bean at this moment, so a bean that is not
		// loaded gives policy 0.
		return new UserProfile(policy);
	}

	public static class UserProfile implements Serializable {
		private static final long serialVersionUID = 1L;
		private final long policy;

		public UserProfile(long newPolicy) {
			policy = newPolicy;
		}

		public long getPolicy() {
			return policy;
		}
	}

	public String getLogin() {
		return login == null ? "" : login;
	}

	public void setLogin(String newLogin) {
		login = newLogin;
	}

	/**
	 * Vuota lascia la password attuale (il modulo di dettaglio non la mostra).
	 */
	public void setPassword(String newPassword) {
		// A null or empty value keeps the stored password. A save from a form that leaves the
		// field empty therefore writes back the previous value.
		if (newPassword != null && !newPassword.isEmpty())
			password = newPassword;
	}

	public String getNome() {
		return nome == null ? "" : nome;
	}

	public void setNome(String newNome) {
		nome = newNome;
	}

	public String getCognome() {
		return cognome == null ? "" : cognome;
	}

	public void setCognome(String newCognome) {
		cognome = newCognome;
	}

	public String getEMail() {
		return eMail == null ? "" : eMail;
	}

	public void setEMail(String newEMail) {
		eMail = newEMail;
	}

	public String getCodFisc() {
		return codFisc == null ? "" : codFisc;
	}

	public void setCodFisc(String newCodFisc) {
		codFisc = newCodFisc;
	}

	public String getFlgValido() {
		return flgValido == null ? "" : flgValido;
	}

	public void setFlgValido(String newFlgValido) {
		flgValido = newFlgValido;
	}

	public long getFlgMl() {
		return flgMl;
	}

	public void setFlgMl(long newFlgMl) {
		flgMl = newFlgMl;
	}

	public long getPolicy() {
		return policy;
	}

	public void setPolicy(long newPolicy) {
		policy = newPolicy;
	}

	public Date getDataFineVld() {
		return dataFineVld;
	}

	public void setDataFineVld(Date newDataFineVld) {
		dataFineVld = newDataFineVld;
	}
}
