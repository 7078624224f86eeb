/*
 * Drives the fr admin pages and the recognize service through the shared embedded server, logging
 * in as an administrator in each test. Rows are prepared directly in the test database.
 * labelledFace is the common setup step: it saves a FACE row, writes the drawn image to the path
 * the bean reports, and can link the face to a recognizer as its own label. Training, cache
 * emptying and model loading run on the service's own threads. The tests therefore poll the
 * database, or the static threadCaricaModelli flag, through FrTestData.until instead of asserting
 * right after a command.
 */
package it.quamezo.face.fr.servlet.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.quamezo.TestDb;
import it.quamezo.TestServer;
import it.quamezo.face.fr.Face;
import it.quamezo.face.fr.FaceFaceRecognizer;
import it.quamezo.face.fr.FaceRecognizer;
import it.quamezo.face.fr.FrTestData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The fr admin: recognizers and their commands, detection methods, faces and their images.
 */
class FaceRecognizerSvltTest {
	/**
	 * Command URL prefix; the command name follows, e.g. search or _rebuildModel.
	 */
	private static final String RECOGNIZERS = "/admin/fr/FaceRecognizer.abl?cmd=";

	@BeforeAll
	static void settings() {
		// Rewrites the fr PARM rows with the same upsert TestDb runs before startup.
		FrTestData.setParms();
	}

	@Test
	void theModelIsRebuiltThenReloadedFromItsFileAfterTheCacheIsEmptiedAndTheTrainingReset() throws Exception {
		// The link rows go first because they select the recognizer by its code; after this the
		// recognizer row itself is removed.
		TestDb.exec("delete from FACE_FACE_RECOGNIZER where id_faceRecognizer in (select id_faceRecognizer from FACE_RECOGNIZER where codice='fr_admin')");
		TestDb.exec("delete from FACE_RECOGNIZER where codice='fr_admin'");
		// Created disabled, so the preloading of enabled recognizers leaves it alone and only the
		// explicit commands below train it.
		TestDb.exec("insert into FACE_RECOGNIZER (codice, descrizione, flgDisabilita) values ('fr_admin', 'test', 1)");
		FaceRecognizer admin = new FaceRecognizer(TestDb.ap());
		admin.findByCode("fr_admin");
		long id = admin.getId_faceRecognizer();
		Face b = null;
		// Two different drawn faces, variants 0 and 3; b keeps the last one, variant 3, which is
		// the answer expected at the end.
		for (int variant : new int[] { 0, 3 })
			b = labelledFace("fr_adm" + variant, FrTestData.face(variant, 150), id);
		TestServer web = new TestServer();
		web.post("/login.abl", "cmd=login&login=admin&password=admin");
		assertTrue(web.get(RECOGNIZERS + "search").contains(">fr_admin</a>"));

		// The rebuild runs in the background; until gives up silently after 30 s, so the count of
		// 2, one per labelled face, is checked by the wait and the assertion that follows.
		assertTrue(web.get(RECOGNIZERS + "_rebuildModel&id_faceRecognizer=" + id).contains("lanciato"));
		FrTestData.until(() -> {
			admin.findByCode("fr_admin");
			return admin.getNTrainingImages() == 2;
		});
		// The model file must exist, because the recognition at the end depends on it alone.
		assertTrue(Files.exists(Path.of(admin.getFullFileName(0))));
		// a model loader still at work (the one started with the application) stops on an emptied cache
		FrTestData.until(() -> !FaceRecognizer.threadCaricaModelli);
		assertTrue(web.get(RECOGNIZERS + "_removeAllModelFromCache").contains("Rimossi i modelli dalla cache"));
		assertTrue(web.get(RECOGNIZERS + "_resetTraining&id_faceRecognizer=" + id).contains("Reset training ok"));
		// No FACE_FACE_RECOGNIZER rows may remain for this recognizer after the reset.
		assertEquals(0, new FaceFaceRecognizer(TestDb.ap()).getTotFaceByFaceRecognizer(id));

		// with no labels left, only the model file can answer the recognition below
		assertTrue(web.get(RECOGNIZERS + "_precaricaModelliFile").contains("avviato"));
		FrTestData.until(() -> !FaceRecognizer.threadCaricaModelli);
		// A lighter shade, 165 instead of 150, of variant 3 must still come back as face b in the
		// first label of the first response.
		JSONObject label = new JSONObject(web.json("POST", "/face/recognize/", "admin", "admin", "{\"code\":\"fr_admin\","
				+ "\"requests\":[{\"md5\":\"fr_admq\",\"image\":{\"content\":\"" + FrTestData.face(3, 165) + "\"}}]}").body())
				.getJSONArray("responses").getJSONObject(0).getJSONArray("labels").getJSONObject(0);
		assertEquals(b.getId_face(), label.getLong("label"));
	}

	/** What InitRecognizerSvlt does at start: the enabled recognizers are trained and cached. */
	@Test
	void preloadingTrainsTheEnabledRecognizersOnly() throws Exception {
		TestDb.exec("delete from FACE_RECOGNIZER where codice in ('fr_on', 'fr_off')");
		// One disabled and one enabled recognizer, each with one labelled face, so preloading can
		// only be told apart by their training counts.
		TestDb.exec("insert into FACE_RECOGNIZER (codice, descrizione, flgDisabilita) values ('fr_off', 'a', 1), ('fr_on', 'b', 0)");
		FaceRecognizer on = new FaceRecognizer(TestDb.ap()), off = new FaceRecognizer(TestDb.ap());
		on.findByCode("fr_on");
		off.findByCode("fr_off");
		labelledFace("fr_adm_on", FrTestData.face(0, 150), on.getId_faceRecognizer());
		labelledFace("fr_adm_off", FrTestData.face(3, 150), off.getId_faceRecognizer());
		TestServer web = new TestServer();
		web.post("/login.abl", "cmd=login&login=admin&password=admin");
		try {
			// The request itself is repeated until the page reports the loader started, waiting
			// 200 ms between tries.
			FrTestData.until(() -> web.get(RECOGNIZERS + "_precaricaModelli").contains("avviato"));
			FrTestData.until(() -> {
				on.findByCode("fr_on");
				return on.getNTrainingImages() == 1;
			});
			// off is read only after on has finished training, so its count of 0 shows it was
			// skipped.
			off.findByCode("fr_off");
			assertEquals(1, on.getNTrainingImages());
			assertEquals(0, off.getNTrainingImages());
		} finally {
			// Disabled again in finally, so later preloads on this shared database skip fr_on even
			// if an assertion failed.
			TestDb.exec("update FACE_RECOGNIZER set flgDisabilita=1 where codice='fr_on'");
		}
	}

	@Test
	void detectionMethodsAndFacesAreEditedAndTheFaceImageServed() throws Exception {
		// Removes method 98 so that the save below creates it afresh.
		TestDb.exec("delete from FACE_DETECTION_METHOD where codice=98");
		TestServer web = new TestServer();
		web.post("/login.abl", "cmd=login&login=admin&password=admin");
		String page = web.post("/admin/fr/FaceDetectionMethod.abl", "cmd=sqlActions&id=0&codice=98&descrizione=Haar+alt"
				+ "&flgDetectionType=0&pathModello=/usr/share/opencv4/haarcascades/haarcascade_frontalface_alt.xml&flgBtn=1");
		assertTrue(page.contains("Record salvato"));
		assertTrue(web.get("/admin/fr/FaceDetectionMethod.abl?cmd=search").contains(">98</a>"));

		// Recognizer 0 skips the link: this face is only served, never trained.
		Face face = labelledFace("fr_adm_img", FrTestData.face(0, 150), 0);
		assertTrue(web.get("/admin/fr/Face.abl?cmd=search&md5=fr_adm_img").contains("GetFile.abl?id_face=" + face.getId_face()));
		// Both sides go through the same UTF-8 decoding, so equal bytes give equal strings.
		String image = new String(Files.readAllBytes(Path.of(face.getFullFileName())), StandardCharsets.UTF_8);
		assertEquals(image, web.get("/admin/fr/GetFile.abl?id_face=" + face.getId_face()));
		// The same image must come back when it is looked up by the label md5 instead of the id.
		assertEquals(image, web.get("/admin/fr/GetFile.abl?labelMd5=fr_adm_img"));
	}

	/** A FACE row with its image, linked as its own label to the recognizer (if any). */
	private static Face labelledFace(String md5, String image, long recognizer) throws Exception {
		// Removes any earlier row with this md5, so reruns leave exactly one.
		TestDb.exec("delete from FACE where md5='" + md5 + "'");
		Face face = new Face(TestDb.ap());
		face.setMd5(md5);
		// Saved before the image path is taken and before the link below uses getId_face.
		face.save();
		Files.createDirectories(Path.of(face.getPathFaceImg()));
		Files.write(Path.of(face.getFullFileName()), Base64.getDecoder().decode(image));
		if (recognizer > 0) {
			FaceFaceRecognizer link = new FaceFaceRecognizer(TestDb.ap());
			link.setId_faceRecognizer(recognizer);
			link.setId_face(face.getId_face());
			// The face is its own label: id_faceLabel equals id_face, so a recognition answers
			// with the face's own id.
			link.setId_faceLabel(face.getId_face());
			link.save();
		}
		return face;
	}
}
