/*
 * Runs one scoring request through FaceRecognitionApi by file exchange, as a Callable for a thread
 * pool. call() delegates to the static scoring method and turns any exception it throws into a
 * ResParm with status false. scoring writes the request file, calls __scoring with the request and
 * result file names, and passes the parsed result to FaceScore.elaboraScoringResult.
 */
package it.quamezo.face.callable;

import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.face.Evento;
import it.quamezo.face.FaceScore;
import it.quamezo.face.api.FaceRecognitionApi;
import it.quamezo.face.api.FaceRecognitionApiResult;
import it.quamezo.util.FileWr;

import java.util.concurrent.Callable;

import org.json.JSONObject;

@Deprecated
public class ScoringFaceCallable implements Callable<ResParm> {
	private JSONObject jsonData;
	private String targetDir;
	private Evento evento;
	private boolean saveFaceScore;

	public ScoringFaceCallable(Evento evento, JSONObject jsonData, String targetDir, boolean saveFaceScore) {
		this.evento = evento;
		this.jsonData = jsonData;
		this.targetDir = targetDir;
		this.saveFaceScore = saveFaceScore;
	}

	@Override
	public ResParm call() throws Exception {

		// This default is replaced by whatever scoring returns; it is only kept with the exception
		// set when scoring throws.
		ResParm rp = new ResParm();

		try {
			rp = scoring(evento, targetDir, jsonData, saveFaceScore);
		} catch (Exception e) {
			rp.setStatus(false);
			rp.setException(e);
		}
		return rp;
	}

	/**
	 * Writes the request JSON to a file in targetDir, runs the scoring on it, and turns the result
	 * file into FaceScore data. If the API reports failure, the initial ResParm is returned with
	 * status true and no result object. If an exception is thrown, status is false with the exception set.
	 */
	public static ResParm scoring(Evento evento, String targetDir, JSONObject jsonData, boolean saveFaceScore) {
		boolean debug = false;
		ResParm rp = new ResParm(true);

		FileWr fw;
		FaceRecognitionApi frApi = new FaceRecognitionApi(evento.getApFull());
		FaceScore fs = new FaceScore(evento.getApFull());

		DBAdapter.printDebug(debug,
				" ********************************  ScoringFaceCallable:scoring jsondata: " + jsonData.toString(4));

		// Both names come from separate getTimeNameForFileUpload calls, and the result file
		// carries the "_res" suffix.
		String jsonDataFileName = targetDir + "jsonDataScoring_" + DBAdapter.getTimeNameForFileUpload() + ".json";
		String jsonResFileName = targetDir + "jsonDataScoring_" + DBAdapter.getTimeNameForFileUpload() + "_res.json";

		// put changes the caller's JSONObject, and the key is written into the request file.
		jsonData.put("debug", "ScoringFaceCallable.scoring");
		fw = new FileWr(jsonDataFileName);
		try {
			fw.writeLine(jsonData.toString(4));
			fw.closeFile();

			FaceRecognitionApiResult frar = frApi.__scoring(jsonDataFileName, jsonResFileName);
			// Only a successful API result is parsed into FaceScore data, with saveFaceScore
			// passed on to elaboraScoringResult.
			if (frar.isOk()) {
				if (debug) {
					System.out.println(DBAdapter.getNowTs()
							+ " ********************************  ScoringFaceCallable:scoring json reponse: "
							+ frar.getJsonObjectResult().toString());
				}
				rp = fs.elaboraScoringResult(frar.getJSONObjectResult(), evento, saveFaceScore);
			} else {
				DBAdapter.printDebug(debug,
						" ********************************  ScoringFaceCallable:scoring KO: " + frar.getMsg());
			}

		} catch (Exception e) {
			DBAdapter.printDebug(debug,
					" ********************************  ScoringFaceCallable:scoring ex: " + e.getMessage());
			e.printStackTrace();
			rp.setStatus(false);
			rp.setException(e);
		}

		return rp;

	}

}
