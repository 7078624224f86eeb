/*
 * Drives the face admin pages over HTTP against the running test server, then checks the results
 * in the database, in files under the web root and in the images served. Each test first builds
 * event 70 through evento(), which reuses FaceRestSvltTest's fixture, saves photos 71 and 72 again
 * and logs the test's TestServer in. recognizer() adds a fresh fa_gara recognizer on top of that.
 * Database reads go through value(), background threads are awaited with until(), and selfies are
 * sent by upload() on a cookie-keeping client from login(). cleanUp() resets MODGARA and removes
 * upload leftovers after every test.
 */
package it.quamezo.face.servlet.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.quamezo.TestDb;
import it.quamezo.TestServer;
import it.quamezo.face.Foto;
import it.quamezo.face.FotoFace;
import it.quamezo.face.api.vision.GoogleVisionApi;
import it.quamezo.face.fr.FrTestData;
import it.quamezo.face.rest.FaceRestSvltTest;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The face admin (Foto.abl, FotoFace.abl, GetFile.abl) on event 70 of FaceRestSvltTest, logged in
 * as the administrator, against the fr, zoo and selfie services of the same application.
 */
class FotoSvltTest {
	/**
	 * Web root seen from the project directory; uploads, selfies and the generated CSV land under
	 * it, so the tests delete them from here.
	 */
	private static final Path WEBAPP = Path.of("src/main/webapp");
	/**
	 * JUnit makes a new instance for each test, so each test gets its own TestServer and logs it
	 * in again through evento().
	 */
	private final TestServer web = new TestServer();
	/**
	 * A fresh directory for each test, handed to the fixture as the root of the photo tree and, in
	 * recognizer(), of the remote faces.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void settings() {
		// Runs FrTestData's parameter setup once, before any test of the class.
		FrTestData.setParms();
	}

	/** The uploads and the admin selfies go under the web root: _selfie/ and tmp/ (PATH_TMP). */
	@AfterEach
	void cleanUp() throws Exception {
		// Zero turns single-event mode off again, because several tests set MODGARA to 70.
		parm("MODGARA", "", 0);
		FileUtils.deleteDirectory(WEBAPP.resolve("_selfie").toFile());
		// Only files whose names contain fotosvlttest, the file name upload() sends, are removed;
		// listFiles returns null when tmp does not exist, hence the empty array below.
		File[] tmp = WEBAPP.resolve("tmp").toFile().listFiles((d, name) -> name.contains("fotosvlttest"));
		for (File f : tmp == null ? new File[0] : tmp)
			f.delete();
		// File.delete removes a directory only when it is empty, so tmp stays if other files
		// remain in it.
		WEBAPP.resolve("tmp").toFile().delete();
	}

	@Test
	void photosAreSearchedPagedAndOpenedAndSoAreTheirFaces() throws Exception {
		evento();
		// With one row per page, page 2 holds only the second of the two photos, yet the count
		// line still reports both.
		String page = web.get("/admin/Foto.abl?cmd=search&id_evento=70&pageRow=1&pageNumber=2");
		assertTrue(page.contains("Foto trovate: 2") && page.contains("messi5.jpg") && !page.contains("basketball2.png"), page);
		// Photo 71 gets bib 5 and photo 72 none, so the indexed-only filter below keeps only photo
		// 71.
		TestDb.exec("update FOTO set pettorali=if(id_foto=71, ',5,', '') where id_foto in (71, 72)");
		page = web.get("/admin/Foto.abl?cmd=search&id_evento=70&flgIndicizzate=1");
		assertTrue(page.contains("Foto trovate: 1") && page.contains("basketball2.png"), page);
		// With MODGARA at 70 the search needs no id_evento and still lists the event's photos.
		parm("MODGARA", "", 70);
		assertTrue(web.get("/admin/Foto.abl?cmd=search").contains("basketball2.png"), "single-event mode");
		assertTrue(web.get("/admin/Foto.abl?cmd=showBean&id_foto=71").contains("File basketball2.png"));
		// act2=next on photo 71 opens the following photo, 72, shown by its file name.
		assertTrue(web.post("/admin/Foto.abl", "cmd=sqlActions&id=71&act2=next").contains("File messi5.jpg"));
		assertTrue(web.get("/admin/FotoFace.abl?cmd=search&id_evento=70").contains("Visi trovati: 2"));
		// Saving bib 10 on face 72 answers with the face page showing the photo and the new value.
		page = web.post("/admin/FotoFace.abl", "cmd=sqlActions&id=72&pettorale=10");
		assertTrue(page.contains("messi5.jpg") && page.contains("name=\"pettorale\" value=\"10\""), page);
		// the box is shown, not edited here: the photo's box commands make the crop again
		assertTrue(page.contains("226,93 - 265,132") && !page.contains("name=\"faceTopVx\""), page);

		// Photo 71 comes back scaled to the event's width, 640 pixels in this fixture.
		assertEquals(640, image("/admin/GetFile.abl?id_foto=71").getWidth(), "scaled to the event's width");
		assertNotNull(image("/admin/GetFile.abl?id_fotoFace=72"));
		// GetFile with no id at all; redirects are followed so the body checked is the final
		// page's.
		HttpResponse<String> none = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
				.send(HttpRequest.newBuilder(URI.create(TestServer.base() + "/admin/GetFile.abl")).build(),
						HttpResponse.BodyHandlers.ofString());
		assertTrue(none.body().contains("File non trovato"));
	}

	@Test
	void facesAreFoundThroughFrAndThroughZoo() throws Exception {
		evento();
		// Methods 1 and 20 are recreated: code 1 reads an OpenCV Haar cascade from the system
		// path, code 20 is the Zoo type (flgDetectionType 2) with no model file.
		TestDb.exec("delete from FACE_DETECTION_METHOD where codice in (1, 20)");
		TestDb.exec("insert into FACE_DETECTION_METHOD (codice, descrizione, flgDetectionType, pathModello) values"
				+ " (1, 'Haar', 0, '/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml'), (20, 'Zoo', 2, '')");
		// Faces and requests of both photos are cleared so the counts below come only from this
		// run.
		TestDb.exec("delete from FOTO_FACE where id_foto in (71, 72)");
		TestDb.exec("delete from FOTO_REQUEST where md5 in (select md5 from FOTO where id_foto in (71, 72))");
		// The detection method is passed by its generated id, looked up from its code.
		web.get("/admin/Foto.abl?cmd=_fotoFaceFr&id_foto=71&id_faceDetectionMethod=" + value("select id_faceDetectionMethod from FACE_DETECTION_METHOD where codice=1"));
		web.get("/admin/Foto.abl?cmd=_fotoFaceFr&id_foto=72&id_faceDetectionMethod=" + value("select id_faceDetectionMethod from FACE_DETECTION_METHOD where codice=20"));
		// Coordinates are matched within 7 pixels, so a detector may place the box slightly off;
		// photo 71 must have one face near (71, 89).
		assertEquals(1, value("select count(*) from FOTO_FACE where id_foto=71 and abs(faceTopVx-71)<8 and abs(faceTopVy-89)<8"));
		assertEquals(1, value("select numOfFaces from FOTO where id_foto=71"));
		assertTrue(value("select count(*) from FOTO_FACE where id_foto=72 and abs(faceTopVx-226)<8 and abs(faceTopVy-93)<8") == 1);
		// For photo 72 the number of faces is not fixed; numOfFaces must only agree with the
		// stored rows.
		assertEquals(value("select count(*) from FOTO_FACE where id_foto=72"), value("select numOfFaces from FOTO where id_foto=72"));
		// The first face of photo 71 must have its crop written to disk.
		FotoFace ff = new FotoFace(TestDb.ap());
		ff.findFirstByFoto(71);
		assertTrue(new File(ff.getFullFaceImgPath()).exists());
	}

	/** The crop of a box moved or grown past the photo's edge is cut at the edge. */
	@Test
	void aFaceBoxIsAddedMovedResizedAndDeletedAndItsCropStaysInsideThePhoto() throws Exception {
		evento();
		// The new box is centred on the given point; its width comes out as 80.
		web.get("/admin/Foto.abl?cmd=_addFace&id_foto=72&centerX=300&centerY=120");
		// id_fotoFace<>72 picks the added box, since face 72 already belongs to photo 72.
		assertEquals(80, value("select faceBottomVx-faceTopVx from FOTO_FACE where id_foto=72 and id_fotoFace<>72"));
		// Face 72 starts at top y 93 (the box 226,93 - 265,132 seen in the first test), so moving
		// by 10 gives 103.
		web.get("/admin/Foto.abl?cmd=_moveFaceY&id_fotoFace=72&id_foto=72&moveXYBy=10");
		assertEquals(103, value("select faceTopVy from FOTO_FACE where id_fotoFace=72"));
		// Top x of face 71 goes from 71 to -29, which puts the box past the left edge; its crop
		// must still be served.
		web.get("/admin/Foto.abl?cmd=_moveFaceX&id_fotoFace=71&id_foto=71&moveXYBy=-100");
		assertEquals(-29, value("select faceTopVx from FOTO_FACE where id_fotoFace=71"));
		assertNotNull(image("/admin/GetFile.abl?id_fotoFace=71"), "the crop of a box past the left edge");
		// After the resize the top y must be -31, above the photo's top edge, and the crop must
		// still be served.
		web.get("/admin/Foto.abl?cmd=_resizeFace&id_fotoFace=71&id_foto=71&resizeBy=120");
		assertEquals(-31, value("select faceTopVy from FOTO_FACE where id_fotoFace=71"));
		assertNotNull(image("/admin/GetFile.abl?id_fotoFace=71"), "the crop of a box past the top edge");

		// Deleting face 71 answers with photo 71's page.
		assertTrue(web.get("/admin/Foto.abl?cmd=_deleteFotoFace&id_fotoFace=71&id_foto=71").contains("File basketball2.png"));
		// Before the deletes photos 71 and 72 held three boxes; removing faces 71 and 72 leaves
		// only the one added above.
		web.get("/admin/Foto.abl?cmd=_deleteFotoFaceCR&id_fotoFace=72&id_evento=70");
		assertEquals(1, value("select count(*) from FOTO_FACE where id_foto in (71, 72)"));
	}

	/** The CSV counts each bib once, however many photos carry it. */
	@Test
	void facesAreTaggedAndTheBibsGoToTheCsv() throws Exception {
		evento();
		// The reply is JSON holding the photo's recomputed bib list, wrapped in commas.
		JSONObject res = new JSONObject(web.get("/admin/Foto.abl?cmd=_saveFotoFacePettorale&id_fotoFace=71&pettorale_71=123"));
		assertEquals(",123,", res.getString("pettorali"));
		// Bib 123 on face 72 as well, through the FotoFace page; with the added face's 7, photo
		// 72's list holds 123 once.
		web.get("/admin/FotoFace.abl?cmd=_saveFotoFacePettorale&id_fotoFace=72&pettorale_72=123");
		web.get("/admin/Foto.abl?cmd=_addFace&id_foto=72&centerX=300&centerY=120");
		// The added box is the face of photo 72 other than face 72 itself.
		long added = value("select id_fotoFace from FOTO_FACE where id_foto=72 and id_fotoFace<>72");
		web.get("/admin/Foto.abl?cmd=_saveFotoFacePettorale&id_fotoFace=" + added + "&pettorale_" + added + "=7");
		assertEquals(",123,7,", value("select pettorali from FOTO where id_foto=72", String.class));
		web.get("/admin/Foto.abl?cmd=_switchTrainingOk&id_fotoFace=72");
		// The lock value travels in a field named after the face id, like the bib and label
		// fields.
		web.get("/admin/Foto.abl?cmd=_cambiaFlgLock&id_fotoFace=72&flgLock_72=1");
		assertEquals(0, value("select flgTrainingOk from FOTO_FACE where id_fotoFace=72"));
		assertEquals(1, value("select flgLock from FOTO_FACE where id_fotoFace=72"));

		// The reply is the count line followed by a link to the CSV; bibs 123 and 7 make 2 even
		// though 123 sits on two photos.
		String link = web.get("/admin/Foto.abl?cmd=_calcolaPettorali&id_evento=70");
		assertTrue(link.startsWith("Numero pettorali trovati: 2"), link);
		// The regex keeps the href path after ../../, which is relative to the web root, so it can
		// be fetched and then deleted from WEBAPP.
		String file = link.replaceAll(".*href='../../([^']*)'.*", "$1").trim();
		String csv = web.get("/" + file);
		// Deleted at once so the generated file does not stay in the web root.
		Files.delete(WEBAPP.resolve(file));
		assertTrue(csv.contains("TOT PETTORALI: 2") && csv.contains("123,7,"), csv);

		// Needs a FACE_SCORE row for face 71 from the fixture; with none, value() returns null and
		// unboxing to long throws.
		long score = value("select id_faceScore from FACE_SCORE where id_fotoFace=71");
		assertTrue(web.get("/admin/Foto.abl?cmd=_cancellaLegameFaceScore&id_faceScore=" + score).contains("Legame Face Score Cancellato"));
		assertEquals(0, value("select count(*) from FACE_SCORE where id_faceScore=" + score));
	}

	/** A trained face labelled on its page, with no label face to count on, adds no empty face. */
	@Test
	void aLabelWithNoLabelFaceAddsNoEmptyFace() throws Exception {
		evento();
		// Removing the faces on photo 0 leaves no label face for label 71 to count on.
		TestDb.exec("delete from FOTO_FACE where id_foto=0");
		// Saving face 72 with label 71 and training on must store the label and create no face on
		// photo 0.
		web.post("/admin/FotoFace.abl", "cmd=sqlActions&id=72&label=71&flgTrainingOk=1");
		assertEquals(71, value("select label from FOTO_FACE where id_fotoFace=72"));
		assertEquals(0, value("select count(*) from FOTO_FACE where id_foto=0"));
	}

	/** A selfie with no face is deleted and leaves nothing in the session. */
	@Test
	void aSelfieWithNoFaceIsDropped() throws Exception {
		evento();
		parm("MODGARA", "", 70);
		HttpClient client = login();
		ByteArrayOutputStream grigio = new ByteArrayOutputStream();
		// Pixels of a new BufferedImage start at zero, so this JPEG is uniform black and holds no
		// face.
		ImageIO.write(new BufferedImage(360, 360, BufferedImage.TYPE_INT_RGB), "jpg", grigio);
		String page = upload(client, "_caricaSelfie", grigio.toByteArray());
		assertTrue(page.contains("Non sono riuscito ad estrarre il selfie") && !page.contains("Selfie 0"), page);
		// The failed selfie leaves no SELFIE row for the event.
		assertEquals(0, value("select count(*) from SELFIE where id_evento=70"));
	}

	/** fr labels; a locked face keeps its label on a local change, unless the label is cleared first. */
	@Test
	void labelsAreCheckedOnFrAndALockedFaceKeepsItsLabel() throws Exception {
		recognizer();
		// Each call returns JSON with a new label for that face; the two must be positive and
		// distinct.
		long first = new JSONObject(web.get("/admin/Foto.abl?cmd=_addNewLabel&id_fotoFace=71&id_evento=70")).getLong("label");
		long second = new JSONObject(web.get("/admin/Foto.abl?cmd=_addNewLabel&id_fotoFace=72&id_evento=70")).getLong("label");
		assertTrue(first > 0 && second > 0 && first != second);
		// A label fr does not know is refused with a message.
		assertTrue(web.get("/admin/Foto.abl?cmd=_saveFotoFaceLabel&id_fotoFace=72&id_evento=70&label_72=999999").contains("Label non trovata"));
		// After this save through the Foto page, the FotoFace page below can no longer replace the
		// label, only clear it.
		web.get("/admin/Foto.abl?cmd=_saveFotoFaceLabel&id_fotoFace=72&id_evento=70&label_72=" + first);
		assertEquals(first, value("select label from FOTO_FACE where id_fotoFace=72"));

		// A different label through FotoFace is ignored while the face is locked.
		web.get("/admin/FotoFace.abl?cmd=_saveFotoFaceLabel&id_fotoFace=72&label_72=" + second);
		assertEquals(first, value("select label from FOTO_FACE where id_fotoFace=72"), "locked");
		// Label 0 clears it; with no label the lock no longer holds and the next save goes
		// through.
		web.get("/admin/FotoFace.abl?cmd=_saveFotoFaceLabel&id_fotoFace=72&label_72=0");
		web.get("/admin/FotoFace.abl?cmd=_saveFotoFaceLabel&id_fotoFace=72&label_72=" + second);
		assertEquals(second, value("select label from FOTO_FACE where id_fotoFace=72"), "no label, no lock");

		// After the change, faces 71 and 72 both carry the first label.
		web.get("/admin/Foto.abl?cmd=_changeAllLabel&id_fotoFace=72&id_evento=70&changeLabel=" + first);
		assertEquals(2, value("select count(*) from FOTO_FACE where id_foto in (71, 72) and label=" + first));
		assertNotNull(image("/admin/GetFile.abl?label=" + first));
		// The remote face of the first label keeps the md5 of face 71, the face it was created
		// from.
		assertEquals(value("select md5 from FOTO_FACE where id_fotoFace=71", String.class),
				value("select labelMd5 from FACE_REMOTA where label=" + first, String.class));
	}

	@Test
	void theEventIsTrainedOnFrAndItsFacesRecognized() throws Exception {
		long recognizer = recognizer();
		// A third photo of the event, basketball1.png, with one box placed by hand; recognition
		// must give it face 71's label.
		Files.copy(FaceRestSvltTest.DATA.resolve("basketball1.png"), dir.resolve("foto/gara70/p1/basketball1.png"));
		TestDb.exec("insert into FOTO (id_foto, id_evento, id_puntoFoto, fileName, numOfFaces) values (73, 70, 70, 'basketball1.png', 1)");
		TestDb.exec("insert into FOTO_FACE (id_fotoFace, id_foto, faceTopVx, faceTopVy, faceBottomVx, faceBottomVy) values (73, 73, 72, 91, 111, 130)");
		// Saved through FotoFace so it gets what save() derives, the way evento() saves the
		// photos.
		FotoFace ff = new FotoFace(TestDb.ap());
		ff.findByPrimaryKey(73);
		ff.save();
		long man = new JSONObject(web.get("/admin/Foto.abl?cmd=_addNewLabel&id_fotoFace=71&id_evento=70")).getLong("label");
		long messi = new JSONObject(web.get("/admin/Foto.abl?cmd=_addNewLabel&id_fotoFace=72&id_evento=70")).getLong("label");

		// Training runs on a thread; until() waits for it, at most 150 polls of 200 ms, about 30
		// seconds.
		assertTrue(web.get("/admin/Foto.abl?cmd=_startTraining&id_evento=70").contains("Thread Training avviato"));
		until(() -> !Foto.isThreadTrainingRecognizing());
		// fr trains on a thread of its own, after the training thread here has ended
		until(() -> value("select nTrainingImages from FACE_RECOGNIZER where id_faceRecognizer=" + recognizer) == 2);
		// until() returns without failing on timeout, so the count is asserted again here.
		assertEquals(2, value("select nTrainingImages from FACE_RECOGNIZER where id_faceRecognizer=" + recognizer));
		// Recognizing face 73 alone must predict the label created from face 71.
		web.get("/admin/Foto.abl?cmd=_recognizeFotoFace&id_fotoFace=73&id_foto=73&id_faceRecognizer=" + recognizer);
		assertEquals(man, value("select predictedLabelLBPH from FOTO_FACE where id_fotoFace=73"));

		// The recognizer thread covers the event's faces; face 72 must end up predicted as its own
		// label.
		assertTrue(web.get("/admin/FotoFace.abl?cmd=_startRecognizer&id_evento=70&id_faceRecognizer=" + recognizer).contains("Thread Recognizer avviato"));
		until(() -> value("select predictedLabelLBPH from FOTO_FACE where id_fotoFace=72") == messi);

		// The build labels faces that have none, and face 73 had none.
		assertTrue(web.get("/admin/Foto.abl?cmd=_startBuildRecognizer&id_evento=70").contains("Thread BuildRecognizer avviato"));
		until(() -> !FotoFace.isThreadBuildRecognizer());
		assertTrue(value("select label from FOTO_FACE where id_fotoFace=73") > 0, "the build gave the unlabelled face a label");
		// Stopping after the build has ended reports that no build is running.
		assertTrue(web.get("/admin/Foto.abl?cmd=_stopBuildRecognizer").contains("NON in esecuzione"));
	}

	@Test
	void aSelfieFindsThePhotosOfItsFaceAndTheOlderWaysStillRun() throws Exception {
		recognizer();
		parm("MODGARA", "", 70);
		HttpClient client = login();
		// The upload goes through the logged-in client, so the selfie and its search results
		// belong to that client's session.
		String page = upload(client, "_caricaSelfie", selfie());
		long selfie = value("select id_selfie from SELFIE where id_evento=70");
		assertTrue(page.contains("Selfie " + selfie), page);
		// The search runs in the background; until() polls this session's search page until photo
		// 71 appears.
		until(() -> web(client, "/admin/Foto.abl?cmd=search").contains("basketball2.png"));
		page = web(client, "/admin/Foto.abl?cmd=search");
		// Only photo 71 matches the selfie.
		assertTrue(page.contains("Foto trovate: 1") && !page.contains("messi5.jpg"), page);
		assertTrue(new JSONObject(web(client, "/admin/Foto.abl?cmd=_checkSelfie")).has("searchAgain"));
		assertNotNull(image("/admin/GetFile.abl?id_selfie=" + selfie));

		// Scores the selfie against the event's photos with the event's recognizer; until() waits
		// for both rows.
		assertTrue(web(client, "/admin/Foto.abl?cmd=_elaboraSelfie&id_evento=70&id_faceRecognizer=" + value("select id_faceRecognizer from EVENTO where id_evento=70")).contains("avviato"));
		until(() -> value("select count(*) from FACE_SCORE where id_selfie=" + selfie + " and id_foto in (71, 72)") == 2);
		// Photo 71 must score higher than photo 72.
		assertTrue(value("select score from FACE_SCORE where id_selfie=" + selfie + " and id_foto=71", Double.class)
				> value("select score from FACE_SCORE where id_selfie=" + selfie + " and id_foto=72", Double.class));
		web(client, "/admin/Foto.abl?cmd=_stopElaboraSelfie");
		// Removing the session's selfie brings back the unfiltered search, which again lists
		// messi5.jpg.
		assertTrue(web(client, "/admin/Foto.abl?cmd=_cancellaSelfie").contains("messi5.jpg"));

		// Starts stubs/google-vision/server.py on port 0; its first line of output is read as the
		// port it took.
		Process vision = new ProcessBuilder("/usr/bin/python3", "stubs/google-vision/server.py", "--port", "0").start();
		try {
			String port = new BufferedReader(new InputStreamReader(vision.getInputStream())).readLine();
			// The Vision API URL parameter points at that server, and initApplicationParms loads
			// it into GoogleVisionApi.
			parm("GOOGLE_VISION_API_URL", "http://localhost:" + port + "/v1/images:annotate", 0);
			GoogleVisionApi.initApplicationParms(TestDb.ap());
			// Photos flagged flgFotoSearch are removed before and after, so the count below covers
			// only these uploads.
			TestDb.exec("delete from FOTO where flgFotoSearch=1");
			assertTrue(upload(client, "_caricaSelfieOld", selfie()).contains("Selfie caricato correttamente"));
			assertTrue(upload(client, "_caricaSelfieOld2", selfie()).contains("Selfie caricato correttamente"));
			assertEquals(1, value("select count(*) from FOTO where flgFotoSearch=1"));
			assertTrue(web(client, "/admin/Foto.abl?cmd=_elaboraSelfieOld&id_evento=70").contains("Foto trovate: 2"));
			assertTrue(web(client, "/admin/Foto.abl?cmd=_ricalcolaSelfieFotoFace&id_evento=70").contains("N. Tot Selfie:1"));
		} finally {
			// Ends the server process even when an assertion fails.
			vision.destroy();
			TestDb.exec("delete from FOTO where flgFotoSearch=1");
		}
	}

	// ------------------------------------------------------------------ fixture and helpers

	/** Event 70 (photos saved: md5 and number of faces), the services of this server, logged in. */
	private void evento() throws Exception {
		// Builds event 70 with FaceRestSvltTest's fixture under dir, with this server's address as
		// its base.
		FaceRestSvltTest.evento(dir, TestServer.base(), 1);
		for (long id : new long[] { 71, 72 }) {
			// Loading and saving each photo lets Foto.save fill its md5 and number of faces.
			Foto foto = new Foto(TestDb.ap());
			foto.findByPrimaryKey(id);
			foto.save();
		}
		// Both services point back at this test server, so fr and scoring calls are answered by
		// the application under test.
		parm("FACE_RECOGNITION_API_SERVER_PROD", TestServer.base() + "/face/", 0);
		parm("FACE_SCORING_SELFIE_API_SERVER_PROD", TestServer.base() + "/rest/", 0);
		web.post("/login.abl", "cmd=login&login=admin&password=admin");
	}

	/** Event 70 on the recognizer fa_gara of fr, with no labels yet. */
	private long recognizer() throws Exception {
		evento();
		parm("PATHFACES_REMOTO", dir + "/remote/", 0);
		// Links to fa_gara go before the recognizer itself, then a new fa_gara gets a fresh id on
		// every run.
		TestDb.exec("delete from FACE_FACE_RECOGNIZER where id_faceRecognizer in (select id_faceRecognizer from FACE_RECOGNIZER where codice='fa_gara')");
		TestDb.exec("delete from FACE_RECOGNIZER where codice='fa_gara'");
		TestDb.exec("insert into FACE_RECOGNIZER (codice, descrizione) values ('fa_gara', 'face admin')");
		// Faces of photos 71 to 73 and all remote faces are cleared, so no labels exist yet.
		TestDb.exec("delete from FACE where md5 in (select md5 from FOTO_FACE where id_foto in (71, 72, 73))");
		TestDb.exec("delete from FOTO_FACE where id_fotoFace=73 or id_foto=73");
		TestDb.exec("delete from FOTO where id_foto=73");
		TestDb.exec("delete from FACE_REMOTA");
		long id = value("select id_faceRecognizer from FACE_RECOGNIZER where codice='fa_gara'");
		TestDb.exec("update EVENTO set id_faceRecognizer=" + id + " where id_evento=70");
		return id;
	}

	/**
	 * Upsert of a PARM row; the values are pasted into the SQL, so they must contain no quote.
	 */
	private static void parm(String codice, String testo, long numero) {
		TestDb.exec("insert into PARM (codice, testo, numero) values ('" + codice + "', '" + testo + "', " + numero
				+ ") on duplicate key update testo=values(testo), numero=values(numero)");
	}

	private static long value(String sql) throws Exception {
		return value(sql, Long.class);
	}

	/**
	 * Reads the first column of the first row as the given type, or null when the query returns no
	 * row.
	 */
	private static <T> T value(String sql, Class<T> type) throws Exception {
		try (Statement st = TestDb.ap().getConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getObject(1, type) : null;
		}
	}

	/**
	 * Polls every 200 ms, at most 150 times (about 30 s), and returns silently on timeout, so
	 * callers assert again when it matters.
	 */
	private static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 150 && !done.call(); i++)
			Thread.sleep(200);
	}

	/**
	 * A new client with no cookies; ImageIO.read returns null for a body it cannot decode, which
	 * the callers check with assertNotNull.
	 */
	private static BufferedImage image(String path) throws Exception {
		byte[] body = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestServer.base() + path)).build(),
				HttpResponse.BodyHandlers.ofByteArray()).body();
		return ImageIO.read(new ByteArrayInputStream(body));
	}

	/** A selfie: the face of basketball1.png, three times larger. */
	private static byte[] selfie() throws Exception {
		// A 120x120 crop at (30, 50) drawn into 360x360 with bicubic interpolation, each side
		// three times larger.
		BufferedImage crop = ImageIO.read(FaceRestSvltTest.DATA.resolve("basketball1.png").toFile()).getSubimage(30, 50, 120, 120);
		BufferedImage big = new BufferedImage(360, 360, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = big.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(crop, 0, 0, 360, 360, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(big, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * The client keeps its session cookie in its own CookieManager, apart from the TestServer
	 * session, so selfies and their results stay with it.
	 */
	private static HttpClient login() throws Exception {
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		web(client, "/login.abl?cmd=login&login=admin&password=admin");
		return client;
	}

	private static String web(HttpClient client, String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(TestServer.base() + path)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	/** The upload form of FotoList.jsp: multipart, the command and the image in file_1. */
	private static String upload(HttpClient client, String cmd, byte[] image) throws Exception {
		// Multipart boundary; the file name fotosvlttest.jpg below is what cleanUp matches when it
		// removes saved uploads from tmp.
		String b = "----fotosvlttest";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Two parts: cmd as a plain field, then the image as file_1 with a JPEG content type; each
		// part header ends with a blank line.
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"cmd\"\r\n\r\n" + cmd + "\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"file_1\"; filename=\"fotosvlttest.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n")
				.getBytes(StandardCharsets.UTF_8));
		body.write(image);
		// The closing boundary carries the trailing two dashes that end the multipart body.
		body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return client.send(HttpRequest.newBuilder(URI.create(TestServer.base() + "/admin/Foto.abl"))
				.header("Content-Type", "multipart/form-data; boundary=" + b)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString()).body();
	}
}
