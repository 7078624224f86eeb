/*
 * Sends one batch of training images to a face recognizer through the API, then resends any images
 * the API reports as missing. After each send, a good result that carries a labels entry is passed
 * to FotoFace.updateLabels. For the resend, each md5 in the noImg array is looked up as a
 * FotoFace. When it is found, it is rebuilt into a TrainingImage from its stored path, label and
 * md5, and md5s with no record are dropped.
 */
package it.quamezo.face.callable;

import it.quamezo.face.FotoFace;
import it.quamezo.face.api.FaceRecognitionApi;
import it.quamezo.face.api.FaceRecognitionApiResult;
import it.quamezo.face.api.TrainingImage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrainingSendTask implements Callable<FaceRecognitionApiResult> {
    private final FaceRecognitionApi frApi;
    private final long faceRecognizerId;
    private final List<TrainingImage> imageFilenames;

    public TrainingSendTask(FaceRecognitionApi frApi,
                            long faceRecognizerId,
                            List<TrainingImage> imageFilenames) {
        this.frApi = frApi;
        this.faceRecognizerId = faceRecognizerId;
        this.imageFilenames = imageFilenames;
    }

    @Override
    public FaceRecognitionApiResult call() throws Exception {
        // The first send passes false as the last flag; the resend passes true.
        FaceRecognitionApiResult resF =frApi.__trainingSendImages(faceRecognizerId, imageFilenames, false);
        handleApiResponse(resF);
        if (resF.isOk() && (resF.getResult() != null)) {
            // The result is cast to an org.json JSONObject, so the API must return that type here.
            JSONObject jres  = (JSONObject) resF.getResult();

            if (jres.has("noImg")) {
                List<TrainingImage> missingImages = new ArrayList<>();
                JSONArray jNoimgA =jres.getJSONArray("noImg");
                for (int k = 0; k < jNoimgA.length(); k++) {
                    JSONObject jNoImgRow = jNoimgA.getJSONObject(k);
                    FotoFace ff = new FotoFace(frApi.getApFull());
                    ff.findByMd5(jNoImgRow.getString("md5"));
                    // An id of 0 or less means findByMd5 found no record for that md5.
                    if (ff.getId_fotoFace() > 0) {
                        missingImages.add(new TrainingImage(ff.getFullFaceImgPath(),ff.getLabel(), ff.getMd5()));
                    }
                }

                // Skips the second call when no reported md5 matched a record.
                if (!missingImages.isEmpty()) {
                   FaceRecognitionApiResult missingResF =  frApi.__trainingSendImages(faceRecognizerId, missingImages, true);
                    handleApiResponse(missingResF);
                }
            }
        }
        // Returns the first send's result; the resend result is used only for label updates.
        return resF;
    }

    private void handleApiResponse(FaceRecognitionApiResult resF) {
        if (resF.isOk() && resF.getResult() != null) {
            JSONObject jres = (JSONObject) resF.getResult();
            if (jres.has("labels")) {
                FotoFace.updateLabels(frApi.getApFull(), jres);
            }
        }
    }
}
