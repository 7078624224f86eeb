/*
 * Runs one face-scoring request as a Callable so it can be handed to an executor. The constructor
 * captures the event, the request JSON, a target directory and a save flag, and call() passes them
 * to the static scoring method. That method writes the JSON to a file under targetDir, calls the
 * scoring API with that file and a result file name, and hands a good response to FaceScore. An
 * Exception escaping scoring becomes a false ResParm carrying the exception, so call() returns it
 * instead of throwing.
 */
package it.quamezo.face.callable;

import com.google.gson.JsonObject;

import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.face.Evento;
import it.quamezo.face.FaceScore;
import it.quamezo.face.api.FaceRecognitionApi;
import it.quamezo.face.api.FaceRecognitionApiResult;
import it.quamezo.util.FileWr;

import java.util.concurrent.Callable;

public class ScoringFaceCallableGson  implements Callable<ResParm> {


    private JsonObject jsonData;
    private String targetDir;
    private Evento evento;
    private boolean saveFaceScore;
    /**
     * Timestamp string taken at construction and used to tag the debug line in call(); setIdx can
     * replace it.
     */
    private String idx;

    public ScoringFaceCallableGson(Evento evento, JsonObject jsonData, String targetDir, boolean saveFaceScore) {
        this.evento = evento;
        this.jsonData = jsonData;
        this.targetDir = targetDir;
        this.saveFaceScore = saveFaceScore;
        this.idx = DBAdapter.getNowTs().toString();
    }

    @Override
    public ResParm call() throws Exception {

        // Debug output for call() is switched on by this local constant, not by a setting.
        boolean debug = true;
        // Replaced by the scoring result on success; if scoring throws, this fresh ResParm is
        // marked failed instead.
        ResParm rp = new ResParm();

        try {

            DBAdapter.printDebug(debug, "call scoring idx: " + getIdx());
            rp = scoring(evento, targetDir, jsonData, saveFaceScore);

        } catch (Exception e) {

            rp.setStatus(false);
            rp.setException(e);
        }


        return rp;
    }

    /**
     * Writes the request JSON to a file, calls the scoring API with that file, and hands a
     * successful response to FaceScore. Starts as a true ResParm, so an API failure still returns
     * status true; a caught exception returns status false with the exception set.
     */
    public static ResParm scoring(Evento evento, String targetDir, JsonObject jsonData, boolean saveFaceScore) {

        boolean debug = false;
        ResParm rp = new ResParm(true);

        // The tag is used only to prefix the debug dump below.
        String tag = DBAdapter.getTimeNameForFileUpload();

        FaceRecognitionApi frApi = new FaceRecognitionApi(evento.getApFull());
        FaceScore fs = new FaceScore(evento.getApFull());


        if (debug) {
            DBAdapter.printDebug(tag + " ********************************  ScoringFaceCallable:scoring jsondata: " + DBAdapter.gsonToString(jsonData));
        }

        // Each name takes its own timestamp, so the request and result names may differ in their
        // time part. targetDir is joined without a separator, so it needs its own trailing one.
        String jsonDataFileName = targetDir + "jsonDataScoring_" + DBAdapter.getTimeNameForFileUpload() + ".json";
        String jsonResFileName = targetDir + "jsonDataScoring_" + DBAdapter.getTimeNameForFileUpload() + "_res.json";

        // This mutates the caller's JsonObject, so the caller also sees the added property
        // afterwards.
        jsonData.addProperty("debug", "ScoringFaceCallable.scoring");

        FileWr fw = new FileWr(jsonDataFileName, false);
        try {
            fw.writeLine(DBAdapter.gsonToString(jsonData));
            // The file is closed before the API call so the API reads the complete request.
            fw.closeFile();

            FaceRecognitionApiResult frar = frApi.__scoring(jsonDataFileName, jsonResFileName);

            if (frar.isOk()) {

                DBAdapter.printDebug(debug, " ********************************  ScoringFaceCallable:scoring json reponse: " + DBAdapter.gsonToString(frar.getJsonObjectResult()));

                rp = fs.elaboraScoringResultGson(frar.getJsonObjectResult(), evento, saveFaceScore);
            } else {
                DBAdapter.printDebug(debug, " ********************************  ScoringFaceCallable:scoring KO: " + frar.getMsg());

            }


        } catch (Exception e) {
            DBAdapter.printDebug(debug, " ********************************  ScoringFaceCallable:scoring ex: " + e.getMessage());
            e.printStackTrace();
            rp.setStatus(false);
            rp.setException(e);
        }

        return rp;
    }

    public String getIdx() {
        // Null-safe: returns an empty string when idx was set to null.
        return (idx==null) ? "" : idx.trim();
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }
}
