/*
 * Holds search criteria for photo points: an event id with its linked Evento, a relative photo
 * path, second range and shift values, two flags and a type string. Setting the event id drops the
 * held Evento so getEvento fetches it afresh through getSecondaryObject.
 */
package it.quamezo.face;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.CRAdapter;

public class PuntoFotoCR extends CRAdapter {
	// campi
	private long id_puntoFoto;
	private long id_evento;
	private String pathRelativoFoto;
	private long secRange;
	private long secShift;
	private Evento evento;
	/**
	 * Both flags start at -1, not 0 like the numeric fields above, so an unset flag stays
	 * distinguishable from a zero.
	 */
	private long flgIndexOk = -1;
	private long flgPreviewFoto = -1;
	private String tipoPuntoFoto;

	public PuntoFotoCR(ApplParmFull newApplParmFull) {
	
		super(newApplParmFull);
	}

	public PuntoFotoCR() {
		super();
	}

	public void setId_puntoFoto(long newId_puntoFoto) {
	
	    id_puntoFoto = newId_puntoFoto;
	}
	
	public void setId_evento(long newId_evento) {
	
	    id_evento = newId_evento;
	
	    setEvento(null);
	
	}


	public void setPathRelativoFoto(String newPathRelativoFoto) {
	
	    pathRelativoFoto = newPathRelativoFoto;
	}
	

	public void setSecRange(long newSecRange) {
	
	    secRange = newSecRange;
	}
	

	public void setSecShift(long newSecShift) {
	
	    secShift = newSecShift;
	}

	public long getId_puntoFoto() {
	
	    return id_puntoFoto;
	}

	public long getId_evento() {
	
	    return id_evento;
	}

	public String getPathRelativoFoto() {
	
	    // Null becomes an empty string, but unlike getTipoPuntoFoto the value is not trimmed, so
	    // surrounding spaces in a path are kept.
	    return pathRelativoFoto==null?"":pathRelativoFoto;
	}

	public long getSecRange() {
	
	    return secRange;
	}

	public long getSecShift() {
	
	    return secShift;
	}


	public void setEvento(Evento newEvento) {
	
	    evento = newEvento;
	}

	public Evento getEvento() {
	
	    evento = (Evento) getSecondaryObject(evento,Evento.class,getId_evento());
	    return evento;
	}

	public long getFlgIndexOk() {
		return flgIndexOk;
	}

	public void setFlgIndexOk(long flgIndexOk) {
		this.flgIndexOk = flgIndexOk;
	}

	public long getFlgPreviewFoto() {
		return flgPreviewFoto;
	}

	public void setFlgPreviewFoto(long flgPreviewFoto) {
		this.flgPreviewFoto = flgPreviewFoto;
	}

	public String getTipoPuntoFoto() {
		return tipoPuntoFoto==null?AB_EMPTY_STRING:tipoPuntoFoto.trim();
	}

	public void setTipoPuntoFoto(String tipoPuntoFoto) {
		this.tipoPuntoFoto = tipoPuntoFoto;
	}
}
