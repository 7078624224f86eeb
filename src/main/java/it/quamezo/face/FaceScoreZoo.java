/*
 * Stores and looks up a score between two items identified by md5 strings, one row per unordered
 * pair in FACE_SCORE_ZOO. Pairs are normalized so the lexically smaller md5 sits in md51: save()
 * swaps the two before delegating to the DBAdapter save, and findByMd512 orders its arguments the
 * same way, so a lookup finds the row whichever order the caller passes. saveScoreResponse walks a
 * JSON batch of responses for one target, reusing a single instance to look up each pair and
 * saving only pairs that are new or whose score changed. The other finders return paged
 * Vectumerator results and fall back to an empty one after an SQLException.
 */
package it.quamezo.face;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.db.WcString;
import it.quamezo.util.StringTokenizer;
import it.quamezo.util.Vectumerator;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceScoreZoo extends DBAdapter implements Serializable{
	
	private static final long serialVersionUID = 1733318804428L;

	/**
	 * Passed to printDebug only by the org.json variant of the batch save.
	 */
	private static boolean debug	= true;
	
	private long id_faceScoreZoo;
	private String md51;
	private String md52;
	private float score;
	
	public FaceScoreZoo(ApplParmFull newApplParmFull) {
		super(newApplParmFull);
	}
	
	public FaceScoreZoo() {
		super();
	}

	public void setId_faceScoreZoo(long newId_faceScoreZoo) {
		this.id_faceScoreZoo = newId_faceScoreZoo;
	}

	public void setMd51(String newMd51) {
		this.md51 = newMd51;
	}

	public void setMd52(String newMd52) {
		this.md52 = newMd52;
	}

	public void setScore(float newScore) {
		this.score = newScore;
	}

	public long getId_faceScoreZoo() {
		return id_faceScoreZoo;
	}

	public String getMd51() {
		return md51==null? "": md51.trim();
	}

	public String getMd52() {
		return md52==null? "": md52.trim();
	}

	public float getScore() {
		return score;
	}

	/**
	 * Always allows deletion; no dependent records are checked.
	 */
	protected ResParm checkDeleteCascade() {
		ResParm rp	= new ResParm(true);
		return rp;
	}

	protected void deleteCascade() {
	}
	
	/**
	 * Loads the row for the pair into this instance through findFirstRecord, whatever order the
	 * two md5 values come in. Both arguments must be non-null, since compareTo is called on them,
	 * and they are not trimmed, unlike the values that save() orders.
	 */
	public void findByMd512(String l_md51, String l_md52){
		
		String s_Sql_Find		= "select A.* from FACE_SCORE_ZOO AS A";
		String s_Sql_Order		= "";
		
		WcString wc				= new WcString();
		// the pair is stored with the smaller md5 first
		String md1 = l_md51.compareTo(l_md52)<0? l_md51: l_md52;
		// Example: ("b7", "a3") gives md1 = "a3" and md2 = "b7"; equal values put the same string
		// in both.
		String md2 = l_md51.compareTo(l_md52)<0? l_md52: l_md51;
		wc.addWc("md51 = ?");
		wc.addWc("md52 = ?");
		PreparedStatement stmt;
		try {
			stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
			stmt.setString(1, md1);
			stmt.setString(2, md2);
			// On SQLException, removeCPConnection is called and the error is passed to
			// handleDebug, so the caller gets no exception.
			findFirstRecord(stmt);
		} catch (SQLException e) {
			removeCPConnection();handleDebug(e);
		}
		
	}
	
	@Override
	public ResParm save() {
		// Comparing the trimmed getters puts the smaller md5 in md51, matching the order
		// findByMd512 queries with; for example md51 "f0" and md52 "0a" are swapped to "0a" and
		// "f0".
		if(getMd51().compareTo(getMd52()) > 0){
			String temp	= getMd51();
			setMd51(getMd52());
			setMd52(temp);
		}
		
		return super.save();
	}


	public Vectumerator<FaceScoreZoo> findByCR(FaceScoreZooCR CR, int pageNumber, int pageRows){
		
		String s_Sql_Find		= "select A.* from FACE_SCORE_ZOO AS A";
		String s_Sql_Order		= "";
		
		WcString wc 	= new WcString();
		List<String> params	= new ArrayList<String>();
		
		
		// Only the free-text search of the criteria is applied; with blank text no condition is
		// added and every row is returned, paged.
		if(!CR.getSearchTxt().trim().isEmpty()){
			
			StringTokenizer st	= new StringTokenizer(CR.getSearchTxt().trim(), " ");
			StringBuffer txt 	= new StringBuffer("(");
			
			String token;
			while(st.hasMoreTokens()){
				token	= st.nextToken();
				// Every token must match Cognome or Nome, since the groups are joined with and;
				// "Rossi Mario" yields two groups bound to %Rossi%, %Rossi%, %Mario%, %Mario%.
				txt.append("(A.Cognome like ? or A.Nome like ?)");
				params.add("%" + token + "%");
				params.add("%" + token + "%");
				if(st.hasMoreTokens())
					txt.append(" and ");
			}
			
			txt.append(")");
			
			wc.addWc(txt.toString());
		}

		
		
		PreparedStatement stmt;
		try {
			stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
			for(int i=0; i<params.size(); i++){
				// Parameters are bound in the order they were added, with JDBC indexes starting at
				// 1.
				stmt.setString(i + 1, params.get(i));
			}
			return findRows(stmt, pageNumber, pageRows);
		} catch (SQLException e) {
			removeCPConnection();handleDebug(e);
		}
		
		// Reached only after an SQLException.
		return AB_EMPTY_VECTUMERATOR;
		
	}
	
	public Vectumerator<FaceScoreZoo> findByMd5(String l_md5, int pageNumber, int pageRows){
		
		String s_Sql_Find		= "select A.* from FACE_SCORE_ZOO AS A";
		String s_Sql_Order		= "";
		
		WcString wc 	= new WcString();
		
		// Because the pair order is normalized, a given md5 may sit in either column, so both
		// columns are tested.
		wc.addWc("(A.md51=? or A.md52=?)");
		
		PreparedStatement stmt;
		try {
			stmt = getConn().prepareStatement(s_Sql_Find + wc.toString() + s_Sql_Order);
			stmt.setString(1, l_md5);
			stmt.setString(2, l_md5);
			return findRows(stmt, pageNumber, pageRows);
		} catch (SQLException e) {
			removeCPConnection();handleDebug(e);
		}
		
		return AB_EMPTY_VECTUMERATOR;
		
	}
	
	/**
	 * Saves each response score against the target md5 from a Gson payload shaped as
	 * {target:{md5}, responses:[{md5, score, db?}]}. The returned ResParm is the one from the last
	 * save, or a fresh one if nothing was saved. If any save failed, its status is set false and
	 * its message holds every failure message, one per line. Its return object is the input
	 * responses array.
	 */
	public ResParm saveScoreResponse(JsonObject jsonObject){
		
		ResParm rp		= new ResParm();
		
		// The tag prefixes every debug line of this call.
		String tag		= getTimeNameForFileUpload();
		try {
			
			JsonArray jResponses	= new JsonArray();
			
			JsonObject target		= jsonObject.getAsJsonObject("target");
			
			 
			String targetMd5 	= target.get("md5").getAsString();
			
			// One instance is reused for every response, and each iteration starts with a
			// findByMd512 lookup on it.
			FaceScoreZoo fsz 	= new FaceScoreZoo(getApFull());
			
			JsonObject jRow;
			
			StringBuilder sbMsg	= new StringBuilder();
			
			JsonArray responses	= jsonObject.getAsJsonArray("responses");
			
			printDebug(tag+ " inizio ciclo SAVESCORE response size: " + responses.size());

			
			for(int i=0; i<responses.size(); i++){
				
				JsonObject response	= responses.get(i).getAsJsonObject();
				
				String responseMd5	= response.get("md5").getAsString();
				
				// db is optional and defaults to false; it only decides whether a debug line is
				// printed.
				boolean isDb				= response.has("db")? response.get("db").getAsBoolean(): false;
				// A response without md5 or score makes get return null and throws, which ends the
				// whole batch in the catch below.
				float score			= response.get("score").getAsFloat();
				
				if(isDb) {
					
					printDebug(tag+ " findByMd512: isdb: " + isDb + " " + targetMd5 + " - " + responseMd5);
				}
				
				fsz.findByMd512(targetMd5, responseMd5);
				
				// skip pairs already stored with the same score
				if(fsz.getId_faceScoreZoo() != 0
					&& fsz.getScore() == score){
					continue;
				}
				
				// The pair may be given in either order here because save() reorders it.
				fsz.setMd51(targetMd5);
				fsz.setMd52(responseMd5);
				fsz.setScore(score);
				
				rp				= fsz.save();
				
				// A failed save does not stop the loop: its message is collected and the next
				// response is processed.
				if(!rp.getStatus()){
					sbMsg.append(rp.getMsg());
					sbMsg.append("\n");
				}else{
					jRow		= new JsonObject();
					jRow.addProperty("md5", responseMd5);
					jRow.addProperty("score", fsz.getScore());
					jResponses.add(jRow);
				}
				
				
			
			}
			
			printDebug(tag+ " ciclo response finito: " + sbMsg.toString());
			
			if(sbMsg.length()>0){
				rp.setStatus(false);
				rp.setMsg(sbMsg.toString());
			}
			
			rp.setReturnObj(responses);
			
			
			
		} catch (Exception e) {
			// Any exception, such as a missing field, is logged with the whole payload, and rp is
			// returned with no status change made here.
			printDebug(tag + " EXC saveScoreResponse jo:\n" + gsonToString(jsonObject));
		}
		return rp;
	}
	
	/**
	 * Follows the same flow as saveScoreResponse for org.json input, without the optional db flag
	 * or the tagged debug lines; missing keys make getString or getFloat throw, which ends in the
	 * catch.
	 */
	@Deprecated
	public ResParm saveScoreResponseJSON(JSONObject jsonObject){
		
		ResParm rp		= new ResParm();
		
		try {
			
			JSONArray jResponses	= new JSONArray();
			
			JSONObject target		= jsonObject.getJSONObject("target");
			
			 
			String targetMd5 	= target.getString("md5");
			
			FaceScoreZoo fsz 	= new FaceScoreZoo(getApFull());
			
			JSONObject jRow;
			
			StringBuilder sbMsg	= new StringBuilder();
			
			JSONArray responses	= jsonObject.getJSONArray("responses");

			
			for(int i=0; i<responses.length(); i++){
				
				JSONObject response	= responses.getJSONObject(i);
				
				String responseMd5	= response.getString("md5");
				float score			= response.getFloat("score");
				
				fsz.findByMd512(targetMd5, responseMd5);
				
				if(fsz.getId_faceScoreZoo() != 0
					&& fsz.getScore() == score){
					continue;
				}
				
				fsz.setMd51(targetMd5);
				fsz.setMd52(responseMd5);
				fsz.setScore(score);
				
				rp				= fsz.save();
				
				if(!rp.getStatus()){
					sbMsg.append(rp.getMsg());
					sbMsg.append("\n");
				}else{
					jRow		= new JSONObject();
					jRow.put("md5", responseMd5);
					jRow.put("score", fsz.getScore());
					jResponses.put(jRow);
				}
			}
			
			if(sbMsg.length()>0){
				rp.setStatus(false);
				rp.setMsg(sbMsg);
			}
			
			rp.setReturnObj(responses);
			
			
			
		} catch (Exception e) {
			printDebug(debug, "EXC savescoreresponse jo:\n" + jsonObject.toString(4));
		}
		return rp;
	}
	
	public final ResParm addScoringResponse(JSONObject jo){
		ResParm rp		= new ResParm();
		return rp;
	}
}
