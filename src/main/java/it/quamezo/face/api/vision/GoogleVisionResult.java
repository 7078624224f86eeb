package it.quamezo.face.api.vision;

/**
 * Esito di una chiamata a Google Cloud Vision fatta da {@link GoogleVisionApi}.
 * <p>
 * Con isOk() true, getResult() e' l'intera risposta JSON di images:annotate come
 * org.json.JSONObject (<code>{"responses":[{"faceAnnotations":[...]}]}</code>); i chiamanti
 * (FotoFace, FotoVision, FaceRecognition) la convertono a JSONObject e leggono "responses".
 * Con isOk() false getMsg() spiega l'errore (HTTP, I/O o "error" della risposta) e getResult()
 * e' la risposta JSON se ce n'era una, altrimenti null.
 */
public class GoogleVisionResult {

	private final boolean ok;
	private final String msg;
	private final Object result;

	GoogleVisionResult(boolean ok, String msg, Object result) {
		this.ok = ok;
		this.msg = msg;
		this.result = result;
	}

	public boolean isOk() {
		return ok;
	}

	/**
	 * Messaggio dell'esito; mai null, senza spazi iniziali e finali.
	 */
	public String getMsg() {
		return msg == null ? "" : msg.trim();
	}

	/**
	 * La risposta JSON (org.json.JSONObject) di images:annotate, o null se non c'e'.
	 */
	public Object getResult() {
		return result;
	}
}
