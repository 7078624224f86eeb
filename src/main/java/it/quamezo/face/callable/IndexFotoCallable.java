package it.quamezo.face.callable;

import it.quamezo.db.ResParm;
import it.quamezo.face.Foto;
import it.quamezo.face.PuntoFoto;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Indicizza in FOTO un file immagine di un punto foto (Foto.indexFoto). Ogni task lavora su una
 * copia propria della foto modello, che il chiamante passa uguale a tutti i task.
 */
public class IndexFotoCallable implements Callable<ResParm> {
	private final Foto foto;
	private final PuntoFoto puntoFoto;
	private final File theFoto;
	private final long id_user;

	public IndexFotoCallable(Foto foto, PuntoFoto puntoFoto, File theFoto, long id_user) {
		this.foto = foto;
		this.puntoFoto = puntoFoto;
		this.theFoto = theFoto;
		this.id_user = id_user;
	}

	@Override
	public ResParm call() {
		return ((Foto) foto.clone()).indexFoto(puntoFoto, theFoto, id_user);
	}
}
