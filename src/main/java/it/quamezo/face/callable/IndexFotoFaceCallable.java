package it.quamezo.face.callable;

import it.quamezo.db.ResParm;
import it.quamezo.face.Foto;

import java.util.concurrent.Callable;

/**
 * Rileva i volti (e i pettorali se detectNumbers) di una foto (Foto.loadFacesByFaceRecognition).
 */
public class IndexFotoFaceCallable implements Callable<ResParm> {
	private final Foto foto;
	private final boolean detectNumbers;
	private final boolean force;

	public IndexFotoFaceCallable(Foto foto, boolean detectNumbers, boolean force) {
		this.foto = foto;
		this.detectNumbers = detectNumbers;
		this.force = force;
	}

	@Override
	public ResParm call() {
		return Foto.loadFacesByFaceRecognition(foto, detectNumbers, force);
	}
}
