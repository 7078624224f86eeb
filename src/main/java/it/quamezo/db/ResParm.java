package it.quamezo.db;

import java.io.Serializable;

/**
 * Esito di un'operazione: stato (true = ok), messaggio, messaggio d'errore,
 * eccezione e un oggetto di ritorno.
 */
public class ResParm implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean status = true;
	private String msg = "";
	private String errMsg = "";
	private Exception exception;
	private Object returnObj;

	public ResParm() {
	}

	public ResParm(boolean newStatus) {
		status = newStatus;
	}

	public ResParm(boolean newStatus, String newMsg) {
		status = newStatus;
		setMsg(newMsg);
	}

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean newStatus) {
		status = newStatus;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String newMsg) {
		msg = newMsg == null ? "" : newMsg;
		if (!status)
			errMsg = msg;
	}

	public void setMsg(StringBuilder newMsg) {
		setMsg(newMsg == null ? "" : newMsg.toString());
	}

	public void setMsg(Exception e) {
		setMsg(String.valueOf(e));
	}

	public void appendMsg(String newMsg) {
		msg = msg + (newMsg == null ? "" : newMsg);
	}

	/**
	 * Testo dell'errore: quello registrato, o il messaggio quando lo stato e' false.
	 */
	public String getErrMsg() {
		if (errMsg.isEmpty() && !status)
			return msg;
		return errMsg;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception e) {
		exception = e;
		errMsg = errMsg + (errMsg.isEmpty() ? "" : " ") + String.valueOf(e);
	}

	public Object getReturnObj() {
		return returnObj;
	}

	public void setReturnObj(Object newReturnObj) {
		returnObj = newReturnObj;
	}

	/**
	 * Unisce un altro esito: lo stato resta true solo se lo sono entrambi, i messaggi si accodano.
	 */
	public void append(ResParm rp) {
		if (rp == null)
			return;
		status = status && rp.getStatus();
		if (!rp.getMsg().isEmpty())
			msg = msg.isEmpty() ? rp.getMsg() : msg + " " + rp.getMsg();
		if (!rp.getErrMsg().isEmpty())
			errMsg = errMsg.isEmpty() ? rp.getErrMsg() : errMsg + " " + rp.getErrMsg();
		if (rp.getException() != null)
			exception = rp.getException();
	}
}
