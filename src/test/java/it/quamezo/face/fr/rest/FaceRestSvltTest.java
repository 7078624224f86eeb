/*
 * Drives the fr REST service over HTTP through TestServer as admin: listing detection methods,
 * face detection on drawn faces with reuse of FOTO_REQUEST rows, path checks on uploads and on
 * photos given by path, detection through a vision HTTP service, number reading, and the train,
 * recognize, check-label and reset cycle of a recognizer. PARM settings are written once in
 * BeforeAll, while detection methods are rewritten per test through method; requests are raw JSON
 * strings built by detect and byPath and sent by post, which also requires status 200.
 */
package it.quamezo.face.fr.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.quamezo.TestDb;
import it.quamezo.TestServer;
import it.quamezo.face.api.vision.GoogleVisionApi;
import it.quamezo.face.fr.FaceFaceRecognizer;
import it.quamezo.face.fr.FaceRecognizer;
import it.quamezo.face.fr.FotoRequest;
import it.quamezo.face.fr.FrTestData;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST dispatch of the fr service.
 */
class FaceRestSvltTest {
	/**
	 * One client serves every call made through post; the first test builds a local one, which
	 * shadows this field.
	 */
	private final TestServer web = new TestServer();

	@BeforeAll
	static void settings() {
		FrTestData.setParms();
	}

	@Test
	void syncFaceDetectionMethodsAnswersTheTableAndRefusesAWrongPassword() throws Exception {
		TestDb.exec("delete from FACE_DETECTION_METHOD");
		// The table holds exactly these two methods, so the answer's length and order can be
		// checked, with YuNet expected at index 1.
		TestDb.exec("insert into FACE_DETECTION_METHOD (codice, descrizione, flgDetectionType) values (4, 'LBP', 0), (20, 'YuNet', 2)");
		TestServer web = new TestServer();
		HttpResponse<String> res = web.json("GET", "/face/syncFaceDetectionMethods/", "admin", "admin", null);
		assertEquals(200, res.statusCode());
		JSONArray methods = new JSONObject(res.body()).getJSONArray("faceDetectionMethods");
		assertEquals(2, methods.length());
		assertEquals("YuNet", methods.getJSONObject(1).getString("descrizione"));

		// A wrong password is refused with 401.
		assertEquals(401, web.json("GET", "/face/syncFaceDetectionMethods/", "admin", "x", null).statusCode());
	}

	@Test
	void detectFacesFindsTheDrawnFaceAndServesARepeatFromFotoRequest() throws Exception {
		// Code 1 is registered with an OpenCV Haar cascade file as its model; detect asks for it
		// by that code.
		method(1, 0, "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml");
		// In SQL 'fr\_%' escapes the underscore, so only md5s starting with fr_ are removed and
		// the request counters start from this test.
		TestDb.exec("delete from FOTO_REQUEST where md5 like 'fr\\_%'");
		JSONObject res = detect(FrTestData.face(0, 150), "fr_face", 1, false);
		JSONObject face = res.getJSONArray("responses").getJSONObject(0);
		assertEquals(1, face.getInt("numOfFaces"));
		JSONObject topLeft = face.getJSONObject("response").getJSONArray("faceAnnotations").getJSONObject(0)
				.getJSONObject("fdBoundingPoly").getJSONArray("vertices").getJSONObject(0);
		// The drawn face oval starts at x 116 in a 400-pixel image, so the detected top-left x is
		// expected between 60 and 150.
		assertTrue(topLeft.getInt("x") > 60 && topLeft.getInt("x") < 150, topLeft.toString());

		// the same user and md5 again, with content that holds no image: the kept answer
		res = detect("AAAA", "fr_face", 1, false);
		assertEquals(1, res.getJSONArray("responses").getJSONObject(0).getInt("numOfFaces"));
		FotoRequest kept = new FotoRequest(TestDb.ap());
		kept.findByUserMd5DetectionmethodRequesttype(1, "fr_face", 1, FotoRequest.REQUEST_TYPE_DETECT_FACE);
		// The repeat raises nRichieste on the kept row to 2 rather than adding a row.
		assertEquals(2, kept.getNRichieste());

		// an md5 that would put the upload outside path_img_tmp
		res = detect(FrTestData.face(0, 150), "../fr_escape", 1, false);
		assertEquals("false", res.getString("success"));
		// path_img_tmp is BASE + tmp/, so the md5 ../fr_escape would have landed at BASE +
		// fr_escape.jpg, the file that must not exist.
		assertFalse(new File(FrTestData.BASE + "fr_escape.jpg").exists());

		// a photo given by path is read only under PATHFOTO_FACE
		Path inside = foto("foto/fr_path.jpg", FrTestData.face(0, 150)), outside = foto("fr_path.jpg", FrTestData.face(0, 150));
		// inside lies under PATHFOTO_FACE, BASE + foto/, and outside directly in BASE, so only the
		// first is read and the second is refused with path non valido.
		assertEquals(1, byPath(inside, "fr_in").getJSONArray("responses").getJSONObject(0).getInt("numOfFaces"));
		res = byPath(outside, "fr_out");
		assertEquals("false", res.getString("success"));
		assertTrue(res.getString("msg").contains("path non valido"), res.toString());
	}

	/**
	 * Sends a photo by file path instead of content, with detection method 1 and no number
	 * reading.
	 */
	private JSONObject byPath(Path path, String md5) throws Exception {
		return post("detectFacesAndNumbers", "{\"requests\":[{\"path\":\"" + path + "\",\"md5\":\"" + md5
				+ "\",\"faceDetectionType\":1,\"numbers\":false}]}");
	}

	/**
	 * Decodes the Base64 image and writes it below BASE, creating its folders, and returns the
	 * path to put in a request.
	 */
	private static Path foto(String name, String content) throws Exception {
		Path path = Path.of(FrTestData.BASE, name);
		Files.createDirectories(path.getParent());
		return Files.write(path, Base64.getDecoder().decode(content));
	}

	@Test
	void aGoogleVisionMethodAsksTheStandIn() throws Exception {
		// The vision server script is started with port 0 and its first output line is read as the
		// port it listens on, which then goes into GOOGLE_VISION_API_URL.
		Process vision = new ProcessBuilder("/usr/bin/python3", "stubs/google-vision/server.py", "--port", "0").start();
		try {
			String port = new BufferedReader(new InputStreamReader(vision.getInputStream())).readLine();
			TestDb.exec("insert into PARM (codice, testo) values ('GOOGLE_VISION_API_URL', 'http://localhost:" + port
					+ "/v1/images:annotate') on duplicate key update testo=values(testo)");
			// initApplicationParms runs after the PARM row is written so the API takes the new
			// URL.
			GoogleVisionApi.initApplicationParms(TestDb.ap());
			method(99, 1, "fr-key");
			JSONObject face = detect(FrTestData.face(0, 150), "fr_vision", 99, false).getJSONArray("responses").getJSONObject(0);
			assertEquals(1, face.getInt("numOfFaces"));
			JSONArray landmarks = face.getJSONObject("response").getJSONArray("faceAnnotations").getJSONObject(0)
					.getJSONArray("landmarks");
			assertEquals("LEFT_EYE", landmarks.getJSONObject(0).getString("type"));
			// An x above 200 puts the LEFT_EYE landmark right of the 400-pixel image's centre
			// line.
			assertTrue(landmarks.getJSONObject(0).getJSONObject("position").getInt("x") > 200);
		} finally {
			// destroy in finally stops the server process even when an assertion fails.
			vision.destroy();
		}
	}

	@Test
	void numbersGoThroughTheDarknetModelsAndTheRequestTypeFollowsTheMethodSign() throws Exception {
		// stubs/numbers: a box network that finds one box in the middle, a digit network that reads 4 and 2 in it
		TestDb.exec("delete from FOTO_REQUEST where md5 like 'fr\\_%'");
		// Method -1 with numbers on runs only the NUMBER_* models: no faces, one number read as 42
		// centred at x 200, and the kept row has request type REQUEST_TYPE_DETECT_NUMBERS.
		JSONObject res = detect(FrTestData.face(0, 150), "fr_numbers", -1, true).getJSONArray("responses").getJSONObject(0);
		assertEquals(0, res.getInt("numOfFaces"));
		JSONObject number = res.getJSONObject("response").getJSONArray("numbers").getJSONObject(0);
		assertEquals("42", number.getString("value"));
		assertEquals(200, number.getInt("xCenter"));
		FotoRequest kept = new FotoRequest(TestDb.ap());
		kept.findByUserMd5DetectionmethodRequesttype(1, "fr_numbers", -1, FotoRequest.REQUEST_TYPE_DETECT_NUMBERS);
		assertEquals(1, kept.getNRichieste());

		// With method -1 and numbers off nothing is asked, and the request is refused.
		res = detect(FrTestData.face(0, 150), "fr_nothing", -1, false);
		assertEquals("false", res.getString("success"));
	}

	@Test
	void trainRecognizeCheckAndResetLabels() throws Exception {
		// The image folder and every fr_ row of FACE, FACER and the fr_gara recognizer are removed
		// and fr_gara is created again, so labels and training counts start from zero.
		FileUtils.deleteDirectory(new File(FrTestData.BASE + "img"));
		TestDb.exec("delete from FACE where md5 like 'fr\\_%'");
		TestDb.exec("delete from FACER where md5 like 'fr\\_%'");
		TestDb.exec("delete from FACE_FACE_RECOGNIZER where id_faceRecognizer in (select id_faceRecognizer from FACE_RECOGNIZER where codice='fr_gara')");
		TestDb.exec("delete from FACE_RECOGNIZER where codice='fr_gara'");
		TestDb.exec("insert into FACE_RECOGNIZER (codice, descrizione, flgDisabilita) values ('fr_gara', 'test', 1)");
		String a = FrTestData.face(0, 150);
		// checkLabel with addLabel true and label 0 returns a new label; faces drawn with variants
		// 0 and 3 are expected to get different labels, A and B.
		long labelA = post("checkLabel", "{\"code\":\"fr_gara\",\"md5\":\"fr_a1\",\"label\":0,\"reqImage\":false,\"addLabel\":true,"
				+ "\"image\":{\"content\":\"" + a + "\"}}").getLong("label");
		long labelB = post("checkLabel", "{\"code\":\"fr_gara\",\"md5\":\"fr_b1\",\"label\":0,\"reqImage\":false,\"addLabel\":true,"
				+ "\"image\":{\"content\":\"" + FrTestData.face(3, 150) + "\"}}").getLong("label");
		// Two more images for labels A and B plus fr_none, which has no image:
		// numberTrainingImages is 4, these two and the two sent by checkLabel, and fr_none is
		// listed under noImg.
		JSONObject res = post("trainingSendImages", "{\"code\":\"fr_gara\",\"requests\":[{\"md5\":\"fr_a2\",\"label\":" + labelA
				+ ",\"image\":{\"content\":\"" + FrTestData.face(0, 140) + "\"}},{\"md5\":\"fr_b2\",\"label\":" + labelB
				+ ",\"image\":{\"content\":\"" + FrTestData.face(3, 140) + "\"}},{\"md5\":\"fr_none\",\"label\":0}]}");
		assertEquals(4, res.getInt("numberTrainingImages"));
		assertEquals("fr_none", res.getJSONArray("noImg").getJSONObject(0).getString("md5"));

		assertEquals("true", post("trainingRun", "{\"code\":\"fr_gara\"}").getString("success"));
		FaceRecognizer gara = new FaceRecognizer(TestDb.ap());
		// trainingRun answers at once and training goes on in the service's threads, so the test
		// polls through FrTestData.until, up to 30 s, until the recognizer reports 4 training
		// images.
		FrTestData.until(() -> {
			gara.findByCode("fr_gara");
			return gara.getNTrainingImages() == 4;
		});
		assertTrue(Files.exists(Path.of(gara.getFullFileName(0))));
		// The query is variant 3 with a lighter shade, 165, and must be recognized as label B,
		// whose first image is fr_b1.
		JSONObject label = post("recognize", "{\"code\":\"fr_gara\",\"requests\":[{\"md5\":\"fr_query\",\"image\":{\"content\":\""
				+ FrTestData.face(3, 165) + "\"}}]}").getJSONArray("responses").getJSONObject(0).getJSONArray("labels").getJSONObject(0);
		assertEquals(labelB, label.getLong("label"));
		assertEquals("fr_b1", label.getString("labelMd5"));
		// by path: a face under PATHFOTO_FACE is read, one elsewhere is asked for as an image
		String b = FrTestData.face(3, 165);
		// fr_in is read from under PATHFOTO_FACE and recognized as B, while fr_out, outside it, is
		// not read and comes back under noImg.
		res = post("recognize", "{\"code\":\"fr_gara\",\"requests\":[{\"md5\":\"fr_in\",\"originalPath\":\"" + foto("foto/fr_b.jpg", b)
				+ "\"},{\"md5\":\"fr_out\",\"originalPath\":\"" + foto("fr_b.jpg", b) + "\"}]}");
		assertEquals(labelB, res.getJSONArray("responses").getJSONObject(0).getJSONArray("labels").getJSONObject(0).getLong("label"));
		assertEquals("fr_out", res.getJSONArray("noImg").getJSONObject(0).getString("md5"));

		// reqImage true with addLabel false looks up the label of fr_a1 and returns its stored
		// image, expected equal to the Base64 first sent.
		res = post("checkLabel", "{\"code\":\"fr_gara\",\"md5\":\"fr_a1\",\"label\":0,\"reqImage\":true,\"addLabel\":false}");
		assertEquals(labelA, res.getLong("label"));
		assertTrue(a.equals(res.getJSONObject("image").getString("content")), "the image of the label");

		assertEquals("true", post("resetTraining", "{\"code\":\"fr_gara\"}").getString("success"));
		// After resetTraining no FACE_FACE_RECOGNIZER link is left for fr_gara.
		assertEquals(0, new FaceFaceRecognizer(TestDb.ap()).getTotFaceByFaceRecognizer(gara.getId_faceRecognizer()));

		// An unknown recognizer code is answered with success false and a message naming it.
		res = post("trainingRun", "{\"code\":\"fr_nope\"}");
		assertEquals("false", res.getString("success"));
		assertTrue(res.getString("msg").contains("fr_nope non trovato"));
	}

	/**
	 * One detectFacesAndNumbers request with inline Base64 content, an md5, a detection method
	 * code and the numbers flag.
	 */
	private JSONObject detect(String content, String md5, long method, boolean numbers) throws Exception {
		return post("detectFacesAndNumbers", "{\"requests\":[{\"image\":{\"content\":\"" + content + "\"},\"md5\":\"" + md5
				+ "\",\"faceDetectionType\":" + method + ",\"numbers\":" + numbers + "}]}");
	}

	/**
	 * Every command is a POST to /face/<cmd>/ as admin; any status other than 200 fails the test
	 * before the body is parsed.
	 */
	private JSONObject post(String cmd, String body) throws Exception {
		HttpResponse<String> res = web.json("POST", "/face/" + cmd + "/", "admin", "admin", body);
		assertEquals(200, res.statusCode());
		return new JSONObject(res.body());
	}

	/**
	 * Replaces any detection method with this codice by one with the given type and pathModello.
	 */
	private static void method(long codice, long type, String model) {
		TestDb.exec("delete from FACE_DETECTION_METHOD where codice=" + codice);
		TestDb.exec("insert into FACE_DETECTION_METHOD (codice, descrizione, flgDetectionType, pathModello) values (" + codice
				+ ", 'test', " + type + ", '" + model + "')");
	}
}
