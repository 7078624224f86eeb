/*
 * Holds one PARM row, looked up by its code through findByCodice; ApplParmFull.getParm and
 * DBAdapter.getParm build a new one on each call. Text getters trim and turn null into "". numero
 * is read as double, int, long or boolean, depending on how the caller treats the parameter. A
 * miss leaves id_parm 0, which Users.initApplicationParms tests before it creates the row.
 */
package it.quamezo.common;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Parametro applicativo (tabella PARM) identificato dal codice. flgTipo: 0 testo, 1 numero,
 * 5 booleano (numero diverso da 0 = vero).
 */
public class Parm extends DBAdapter implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id_parm;
	private String codice;
	private String descrizione;
	private String testo;
	private double numero;
	private long flgTipo;
	private long flgAdmin;
	private String tipoParm;
	private String nota;

	public Parm(ApplParmFull newApplParmFull) {
		super(newApplParmFull);
	}

	public Parm() {
		super();
	}

	/**
	 * Carica il parametro con quel codice; se manca il bean resta vuoto (id 0) col codice dato.
	 */
	public void findByCodice(String l_codice) {
		try {
			PreparedStatement stmt = getConn().prepareStatement("select A.* from PARM AS A where A.codice=?");
			stmt.setString(1, l_codice);
			// findFirstRecord closes the statement. When no row matches, it resets the column
			// fields and sets state 0.
			findFirstRecord(stmt);
		} catch (SQLException e) {
			removeCPConnection();
			handleDebug(e);
		}
	}

	@Override
	protected ResParm checkDeleteCascade() {
		return new ResParm(true);
	}

	@Override
	protected void deleteCascade() {
	}

	public long getId_parm() {
		return id_parm;
	}

	public void setId_parm(long newId_parm) {
		id_parm = newId_parm;
	}

	public String getCodice() {
		return codice == null ? "" : codice.trim();
	}

	public void setCodice(String newCodice) {
		codice = newCodice;
	}

	public String getDescrizione() {
		return descrizione == null ? "" : descrizione.trim();
	}

	public void setDescrizione(String newDescrizione) {
		descrizione = newDescrizione;
	}

	public String getTesto() {
		return testo == null ? "" : testo.trim();
	}

	public void setTesto(String newTesto) {
		testo = newTesto;
	}

	public double getNumero() {
		return numero;
	}

	public int getNumeroInt() {
		// The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
		return (int) numero;
	}

	public long getNumeroLong() {
		return (long) numero;
	}

	public void setNumero(double newNumero) {
		numero = newNumero;
	}

	public boolean isTrue() {
		// Counts as true when numero is non-zero or when the text is "true" in any case, so a text
		// parameter can also serve as a flag.
		return numero != 0 || getTesto().equalsIgnoreCase("true");
	}

	public long getFlgTipo() {
		return flgTipo;
	}

	public void setFlgTipo(long newFlgTipo) {
		flgTipo = newFlgTipo;
	}

	public long getFlgAdmin() {
		return flgAdmin;
	}

	public void setFlgAdmin(long newFlgAdmin) {
		flgAdmin = newFlgAdmin;
	}

	public String getTipoParm() {
		return tipoParm == null ? "" : tipoParm.trim();
	}

	public void setTipoParm(String newTipoParm) {
		tipoParm = newTipoParm;
	}

	public String getNota() {
		return nota == null ? "" : nota;
	}

	public void setNota(String newNota) {
		nota = newNota;
	}
}
