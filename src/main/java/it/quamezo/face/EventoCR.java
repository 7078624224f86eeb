/*
 * Holds the values of one Evento row for CRAdapter-based data access: event id, owning clifor id,
 * description, event date, customer event code, year and a from/to date pair. The linked Clifor is
 * loaded lazily from id_clifor through the inherited getSecondaryObject. setId_clifor drops the
 * cached object so that the next getClifor resolves the new id. The string getters return "" for
 * null and a trimmed value otherwise.
 */
package it.quamezo.face;

import it.quamezo.anag.Clifor;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;

import java.sql.Date;

/**
 * <p>
 * <code>EventoCR</code> represents the CR object representing the field Evento table.
 * </p>
 * 
 */
public class EventoCR extends CRAdapter {
	
	private static final long serialVersionUID = -1740315027120006003L;
	private long id_evento;
	private long id_clifor;
	private String descrizione;
	private Date dataEvento;
	private String codiceEventoCliente;
	private Clifor clifor;
	private long anno;
	private Date dataA;
	private Date dataDa;
	
	/**
	 * contructor for the EventoCR
	 */
	public EventoCR(ApplParmFull newApplParmFull) {
		super(newApplParmFull);
	}
	
	/**
	 * contructor for the EventoCR
	 */
	public EventoCR() {
		super();
	}
	
	public void setId_evento(long newId_evento) {
		this.id_evento = newId_evento;
	}
	
	public void setId_clifor(long newId_clifor) {
		this.id_clifor = newId_clifor;
		// Without this reset, getClifor could keep handing back the object loaded for the previous
		// id.
		setClifor(null);
	}
	
	public void setDescrizione(String newDescrizione) {
		this.descrizione = newDescrizione;
	}
	
	public void setDataEvento(Date newDataGara) {
		this.dataEvento = newDataGara;
	}
	
	public void setCodiceEventoCliente(String newCodiceEventoCliente) {
		this.codiceEventoCliente = newCodiceEventoCliente;
	}

	public long getId_evento() {
		return id_evento;
	}

	public long getId_clifor() {
		return id_clifor;
	}

	public String getDescrizione() {
		// Callers never get null here, so a missing description compares equal to "".
		return descrizione == null ? "" : descrizione.trim();
	}

	public Date getDataEvento() {
		return dataEvento;
	}

	public String getCodiceEventoCliente() {
		return codiceEventoCliente == null ? "" : codiceEventoCliente.trim();
	}

	public void setClifor(Clifor newClifor) {
		clifor = newClifor;
	}
	
	public Clifor getClifor() {
		// Passes the current cached object and the id to getSecondaryObject and stores whatever
		// comes back, so the field always holds the last object returned for this event.
		clifor = (Clifor) this.getSecondaryObject(clifor, Clifor.class, getId_clifor());
		return clifor;
	}

	public long getAnno() {
		return anno;
	}

	public void setAnno(long anno) {
		this.anno = anno;
	}

	public Date getDataA() {
		return dataA;
	}

	public void setDataA(Date dataA) {
		this.dataA = dataA;
	}

	public Date getDataDa() {
		return dataDa;
	}

	public void setDataDa(Date dataDa) {
		this.dataDa = dataDa;
	}

}
