/*
 * Tests the selfie scoring endpoint end to end. evento writes PARM rows, an event with two photos
 * and one face box each, and self-scores. The zoo calls are routed back into the same embedded
 * server. Site notifications go to a small JDK HttpServer run by the test, which records each
 * query string. Scoring is asynchronous: the first call carrying an image starts the work,
 * repeated calls report it in progress, and status 99 marks the end. A second test checks that a
 * race code matching no event is refused with its message.
 */
package it.quamezo.face.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.quamezo.TestDb;
import it.quamezo.TestServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * The selfie scoring API: POST /rest/scoringSelfie/ against the faces of an event, scored by the
 * zoo service of the same application with its stand-in scripts.
 */
public class FaceRestSvltTest {
	/**
	 * Sample images from the OpenCV documentation package; they must be installed at this path for
	 * the test to run.
	 */
	public static final Path DATA = Paths.get("/usr/share/doc/opencv-doc/examples/data");

	/**
	 * Event 70 (codeGara 700, client code 77) with two photos: basketball2.png (the man of
	 * basketball1.png) and messi5.jpg; one target face on each.
	 */
	public static void evento(Path dir, String base, int wwwPort) throws Exception {
		// Photos sit below PATHFOTO_FACE at foto/gara70/p1, built from the event's pathEvento
		// gara70 and the photo point's /p1.
		Files.createDirectories(dir.resolve("foto/gara70/p1"));
		Files.copy(DATA.resolve("basketball2.png"), dir.resolve("foto/gara70/p1/basketball2.png"));
		Files.copy(DATA.resolve("messi5.jpg"), dir.resolve("foto/gara70/p1/messi5.jpg"));
		Files.createDirectories(dir.resolve("selfie"));
		// The zoo server is this same application under /facezoo/, the two script paths are
		// resolved against the working directory, and notifications go to the local recorder on
		// wwwPort.
		String[][] parms = { { "PATHFOTO_FACE", dir + "/foto/" }, { "PATHFACES", dir + "/faces/" },
				{ "FULL_PATH_SELFIE", dir + "/selfie/" }, { "FACE_RECOGNITION_DEV", "" },
				{ "FACE_RECOGNITION_API_USER", "admin" }, { "FACE_RECOGNITION_API_PWD", "admin" },
				{ "FACE_RECOGNITION_API_SERVER_ZOO_PROD", base + "/facezoo/" },
				{ "PATH_ZOO_FACE_DETECTION_SCRIPT", Paths.get("stubs/zoo/detection.py").toAbsolutePath().toString() },
				{ "PATH_ZOO_FACE_RECOGNITION_SCRIPT", Paths.get("stubs/zoo/recognizer.py").toAbsolutePath().toString() },
				{ "SERVER_CHIAMETE_REMOTO_WWW", "http://localhost:" + wwwPort + "/RemoteCmd.abl" } };
		// An upsert, so reruns overwrite the values left by an earlier run.
		for (String[] p : parms)
			TestDb.exec("insert into PARM (codice, testo) values ('" + p[0] + "', '" + p[1]
					+ "') on duplicate key update testo=values(testo)");
		// Deleted by either key, so a leftover row with id 70 or codeGara 700 cannot clash with
		// the insert.
		TestDb.exec("delete from EVENTO where id_evento=70 or codeGara=700");
		// The client code 77 is what the notification must carry as id_gara, while requests name
		// the event by codeGara 700.
		TestDb.exec("insert into EVENTO (id_evento, codeGara, codiceEventoCliente, pathEvento, frImageWidth,"
				+ " scoreThresoldSelfieSearch2, detectFaceConfidentThresold) values (70, 700, '77', 'gara70', 640, 0.85, 0.5)");
		TestDb.exec("delete from PUNTO_FOTO where id_puntoFoto=70");
		TestDb.exec("insert into PUNTO_FOTO (id_puntoFoto, id_evento, pathRelativoFoto) values (70, 70, '/p1')");
		TestDb.exec("delete from FOTO where id_evento=70");
		TestDb.exec("insert into FOTO (id_foto, id_evento, id_puntoFoto, fileName) values (71, 70, 70, 'basketball2.png'),"
				+ " (72, 70, 70, 'messi5.jpg')");
		TestDb.exec("delete from FOTO_FACE where id_foto in (71, 72)");
		// Box corners in pixels: face 71 spans 71 to 114 by 89 to 132, a 43 by 43 square; face 72
		// is a 39 by 39 square.
		TestDb.exec("insert into FOTO_FACE (id_fotoFace, id_foto, faceTopVx, faceTopVy, faceBottomVx, faceBottomVy)"
				+ " values (71, 71, 71, 89, 114, 132), (72, 72, 226, 93, 265, 132)");
		// Each face row is loaded and saved again through FotoFace, and every save must report
		// success.
		for (long id : new long[] { 71, 72 }) {
			it.quamezo.face.FotoFace ff = new it.quamezo.face.FotoFace(TestDb.ap());
			ff.findByPrimaryKey(id);
			assertTrue(ff.save().getStatus());
		}
		// Each face scores 1 against itself only; FACE_SCORE and SELFIE are emptied so that no
		// rows from an earlier run remain.
		TestDb.exec("delete from FACE_SCORE");
		TestDb.exec("insert into FACE_SCORE (id_fotoFace, id_fotoFace2, score) values (71, 71, 1), (72, 72, 1)");
		TestDb.exec("delete from SELFIE");
	}

	@Test
	void aSelfieComesBackWithThePhotosOfItsFaceAndTheSiteIsNotified(@TempDir Path dir) throws Exception {
		// A thread-safe list, because the server's handler adds to it from its own thread while
		// the test reads it.
		List<String> notifiche = new CopyOnWriteArrayList<>();
		// Port 0 lets the system choose a free port, which is read back for the notification URL.
		HttpServer www = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		www.createContext("/", x -> {
			notifiche.add(x.getRequestURI().getQuery());
			// The length of 2 matches the OK body written next.
			x.sendResponseHeaders(200, 2);
			x.getResponseBody().write("OK".getBytes());
			x.close();
		});
		www.start();
		try {
			evento(dir, TestServer.base(), www.getAddress().getPort());
			TestServer web = new TestServer();
			String selfie = Base64.getEncoder().encodeToString(Files.readAllBytes(DATA.resolve("basketball1.png")));
			JSONObject req = new JSONObject().put("id_gara", 700).put("md5", "selfie-b1").put("sendNotifiche", true);

			// Empty credentials: the scoring endpoint is called without any login.
			JSONObject res = new JSONObject(web.json("POST", "/rest/scoringSelfie/", "", "", req.toString()).body());
			// Without image content the call fails and echoes the md5 under noImg.
			assertFalse(res.getBoolean("success"), "no image yet: " + res);
			assertEquals("selfie-b1", res.getJSONObject("noImg").getString("md5"));

			req.put("image", new JSONObject().put("content", selfie));
			res = new JSONObject(web.json("POST", "/rest/scoringSelfie/", "", "", req.toString()).body());
			assertEquals("Avvio Elaborazione", res.getString("msg"), res.toString());
			// The same md5 sent again finds the work under way and starts nothing more.
			res = new JSONObject(web.json("POST", "/rest/scoringSelfie/", "", "", req.toString()).body());
			assertEquals("In Elaborazione", res.getString("msg"), "a repeat call starts nothing: " + res);
			// Polls up to 60 times, 500 ms apart (about 30 s), until status 99 appears.
			for (int i = 0; i < 60 && res.getLong("status") != 99; i++) {
				Thread.sleep(500);
				res = new JSONObject(web.json("POST", "/rest/scoringSelfie/", "", "", req.toString()).body());
			}
			assertEquals(99, res.getLong("status"), res.toString());
			JSONArray labels = res.getJSONObject("response").getJSONArray("labels");
			// The first label must be face 71, and every label must come from basketball2.png,
			// none from the other photo.
			assertEquals(71, labels.getJSONObject(0).getLong("id"), res.toString());
			for (int i = 0; i < labels.length(); i++)
				assertEquals("basketball2.png", labels.getJSONObject(i).getString("fileName"), res.toString());
			// the notification is sent after status 99 is written
			for (int i = 0; i < 100 && notifiche.isEmpty(); i++)
				Thread.sleep(100);
			// Exactly one notification is expected, carrying cmd=notificaApp and the client code
			// 77, not the codeGara 700, as id_gara.
			assertEquals(1, notifiche.size(), notifiche.toString());
			assertTrue(notifiche.get(0).contains("cmd=notificaApp") && notifiche.get(0).contains("id_gara=77"));
		} finally {
			// Stopped in finally with no delay, so the port is released even when an assertion
			// fails.
			www.stop(0);
		}
	}

	@Test
	void anUnknownGaraIsRefused() throws Exception {
		// 999999 matches no codeGara, so the call is refused with the event message even though
		// the request carries no image.
		JSONObject req = new JSONObject().put("id_gara", 999999).put("md5", "x").put("sendNotifiche", false);
		JSONObject res = new JSONObject(new TestServer().json("POST", "/rest/scoringSelfie/", "", "", req.toString()).body());
		assertFalse(res.getBoolean("success"));
		assertEquals("Codice gara non corrisponde a nessun evento!!!", res.getString("msg"));
	}
}
