/*
 * Carries the outcome of a recognition API call as a message, a success flag and an untyped
 * payload, which callers read back raw or cast to one of two JSON object types.
 */
package it.quamezo.face.api;

import com.google.gson.JsonObject;

import org.json.JSONObject;

public class FaceRecognitionApiResult {
	private String msg;
	
	public FaceRecognitionApiResult(String msg,boolean status,Object result){
		this.msg=msg;
		this.ok=status;
		this.result=result;
		
	}
	private boolean ok=true;
	private Object result;
	
	public FaceRecognitionApiResult(){
		
	}
	public String getMsg() {
		// A null message reads as "", so callers can print or compare it without a null check.
		return msg==null?"":msg.trim();
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public boolean isOk() {
		return ok;
	}

	public void setOk(boolean status) {
		this.ok = status;
	}

	public Object getResult() {
		return result;
	}

	public JsonObject getJsonObjectResult() {
		return (JsonObject)this.getResult();
	}
	@Deprecated
	public JSONObject getJSONObjectResult() {
		return (JSONObject)this.getResult();
	}

	public void setResult(Object result) {
		this.result = result;
	}
	
}
