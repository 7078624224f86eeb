package it.quamezo.face.callable;

import it.quamezo.db.ResParm;
import it.quamezo.face.FaceRecognizer;
import it.quamezo.face.FotoFace;

import java.util.concurrent.Callable;

/**
 * Riconosce un volto col modello addestrato del riconoscitore e ne salva l'etichetta
 * (FotoFace.recognize).
 */
public class FotoFaceRecognizerByModelCallable implements Callable<ResParm> {
	private final FotoFace fotoFace;
	private final FaceRecognizer faceRecognizer;

	public FotoFaceRecognizerByModelCallable(FotoFace fotoFace, FaceRecognizer faceRecognizer) {
		this.fotoFace = fotoFace;
		this.faceRecognizer = faceRecognizer;
	}

	@Override
	public ResParm call() {
		return fotoFace.recognize(faceRecognizer, true);
	}
}
