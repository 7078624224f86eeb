/*
 * Tests the facezoo REST commands detectFaces and scoring, with the PARM script paths pointing at
 * the Python scripts of stubs/zoo or at a failing shell script, on OpenCV sample images. BeforeAll
 * points path_img_tmp and PATHFOTO_FACE into one temporary folder shared by all tests of the
 * class, and each test sets the script paths it needs through parm.
 */
package it.quamezo.face.fr.zoo.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.quamezo.TestDb;
import it.quamezo.TestServer;
import it.quamezo.face.fr.FotoRequest;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The zoo service with the stand-in scripts of stubs/zoo, on Debian's opencv-doc sample images:
 * messi5.jpg, and basketball1/2.png, two frames of one man.
 */
class FaceZooRestSvltTest {
	static final String DATA = "/usr/share/doc/opencv-doc/examples/data/";
	static final String DETECTION = Paths.get("stubs/zoo/detection.py").toAbsolutePath().toString();
	static final String RECOGNIZER = Paths.get("stubs/zoo/recognizer.py").toAbsolutePath().toString();

	/**
	 * Static so it lasts across all tests, matching the static BeforeAll that writes it into PARM.
	 */
	@TempDir
	static Path tmp;

	@BeforeAll
	static void start() throws Exception {
		TestServer.base();
		parm("path_img_tmp", tmp + "/");
		parm("PATHFOTO_FACE", tmp + "/foto/");
		Files.createDirectories(tmp.resolve("foto"));
		// zoo- requests kept from earlier runs are removed so nRichieste counts from 1.
		TestDb.exec("delete from FOTO_REQUEST where md5 like 'zoo-%'");
	}

	/**
	 * An UPDATE only, so a code missing from PARM stays unset without any error.
	 */
	static void parm(String codice, String testo) {
		TestDb.exec("update PARM set testo='" + testo + "' where codice='" + codice + "'");
	}

	/**
	 * A new TestServer client per call; the body is the assertion message, so a non-200 status
	 * shows the server's answer.
	 */
	static JsonObject post(String cmd, String body) throws Exception {
		HttpResponse<String> res = new TestServer().json("POST", "/facezoo/" + cmd + "/", "admin", "admin", body);
		assertEquals(200, res.statusCode(), res.body());
		return JsonParser.parseString(res.body()).getAsJsonObject();
	}

	/** The one face of the response to request i, as "x,y-x,y" of its top left and bottom right. */
	static String face(JsonObject jo, int i) {
		JsonArray faces = jo.getAsJsonArray("responses").get(i).getAsJsonObject().getAsJsonObject("response").getAsJsonArray("faceAnnotations");
		// Exactly one face is required for request i.
		assertEquals(1, faces.size(), jo.toString());
		JsonArray v = faces.get(0).getAsJsonObject().getAsJsonObject("fdBoundingPoly").getAsJsonArray("vertices");
		// Vertex 0 is taken as top left and vertex 2 as bottom right, giving for example
		// 226,93-265,132 for messi5.jpg.
		JsonObject tl = v.get(0).getAsJsonObject(), br = v.get(2).getAsJsonObject();
		return tl.get("x") + "," + tl.get("y") + "-" + br.get("x") + "," + br.get("y");
	}

	@Test
	void detectFacesFindsTheFacesAndServesARepeatFromFotoRequest() throws Exception {
		parm("PATH_ZOO_FACE_DETECTION_SCRIPT", DETECTION);
		// The first request names a file by path and the second sends basketball1.png inline as
		// Base64, so both input forms are covered.
		String body = "{\"conf_threshold\":0.85,\"requests\":[{\"path\":\"" + DATA + "messi5.jpg\",\"md5\":\"zoo-messi\"},"
				+ "{\"image\":{\"content\":\"" + Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(DATA + "basketball1.png")))
				+ "\"},\"md5\":\"zoo-basket\"}]}";
		JsonObject jo = post("detectFaces", body);
		assertEquals("true", jo.get("success").getAsString(), jo.toString());
		assertEquals("226,93-265,132", face(jo, 0));
		assertEquals("71,90-113,132", face(jo, 1));
		// The inline image must not be left in path_img_tmp under its md5.
		assertFalse(Files.exists(tmp.resolve("zoo-basket.jpg")));
		FotoRequest fr = new FotoRequest(TestDb.ap());
		// FOTO_REQUEST keeps one row per user, md5, detection method and request type; after the
		// first call nRichieste is 1.
		fr.findByUserMd5DetectionmethodRequesttype(1, "zoo-messi", 185, 1);
		assertEquals(1, fr.getNRichieste());

		// the repeat is answered from FOTO_REQUEST: the script is not run
		parm("PATH_ZOO_FACE_DETECTION_SCRIPT", "/nonexistent/detection.py");
		// The same body must come back with equal responses and the FaceCached?true marker, while
		// nRichieste rises to 2.
		JsonObject again = post("detectFaces", body);
		assertEquals("true", again.get("success").getAsString(), again.toString());
		assertTrue(again.get("msg").getAsString().contains("FaceCached?true"));
		assertEquals(jo.get("responses"), again.get("responses"));
		fr.findByUserMd5DetectionmethodRequesttype(1, "zoo-basket", 185, 1);
		assertEquals(2, fr.getNRichieste());
	}

	@Test
	void scoringScoresTheTargetAgainstEachQueryFace() throws Exception {
		parm("PATH_ZOO_FACE_RECOGNITION_SCRIPT", RECOGNIZER);
		// The same JSON goes under foto/, which is PATHFOTO_FACE, and directly in tmp, outside it.
		Path data = tmp.resolve("foto/jsonDataScoring.json"), outside = tmp.resolve("jsonDataScoring.json");
		String json = "{\"dis_type\":0,\"conf_threshold\":0.85,"
				+ "\"target\":{\"id\":1,\"path\":\"" + DATA + "basketball1.png\",\"md5\":\"t1\",\"type\":\"selfie\"},\"query\":["
				+ "{\"id\":2,\"path\":\"" + DATA + "basketball2.png\",\"md5\":\"q-same\",\"type\":\"face\"},"
				+ "{\"id\":3,\"path\":\"" + DATA + "messi5.jpg\",\"md5\":\"q-other\",\"type\":\"face\"}]}";
		Files.writeString(data, json);
		Files.writeString(outside, json);
		// a data file outside PATHFOTO_FACE is not read
		JsonObject jo = post("scoring", "{\"json_data_path\":\"" + outside + "\",\"json_res_path\":\"" + tmp.resolve("foto/res.json") + "\"}");
		assertEquals("false", jo.get("success").getAsString());
		// The refused file is left on disk, whereas the accepted one is gone after scoring, as the
		// last assertion checks.
		assertTrue(jo.get("msg").getAsString().contains("path non valido") && Files.exists(outside), jo.toString());
		jo = post("scoring", "{\"json_data_path\":\"" + data + "\",\"json_res_path\":\"" + tmp.resolve("foto/res.json") + "\"}");
		assertTrue(jo.get("success").getAsBoolean(), jo.toString());
		assertEquals("t1", jo.getAsJsonObject("target").get("md5").getAsString());
		JsonArray r = jo.getAsJsonArray("responses");
		// Responses keep query order: basketball2.png, a frame of the target's man, must score
		// above 0.9, messi5.jpg below 0.7.
		assertEquals("q-same", r.get(0).getAsJsonObject().get("md5").getAsString());
		assertTrue(r.get(0).getAsJsonObject().get("score").getAsFloat() > 0.9, jo.toString());
		assertTrue(r.get(1).getAsJsonObject().get("score").getAsFloat() < 0.7, jo.toString());
		assertFalse(Files.exists(data));
	}

	@Test
	void aFailingScriptIsTriedThreeTimesForDetectionAndGivesAnErrorAnswer() throws Exception {
		Path calls = tmp.resolve("calls");
		Path script = tmp.resolve("fails.sh");
		// Each run appends one line to calls and exits 1 after printing Traceback, so the line
		// count of calls is the number of runs.
		Files.writeString(script, "#!/bin/sh\necho x >> " + calls + "\necho Traceback\nexit 1\n");
		script.toFile().setExecutable(true);
		parm("PATH_ZOO_FACE_DETECTION_SCRIPT", script.toString());
		parm("PATH_ZOO_FACE_RECOGNITION_SCRIPT", script.toString());

		JsonObject jo = post("detectFaces", "{\"conf_threshold\":0.85,\"requests\":[{\"path\":\"" + DATA + "messi5.jpg\",\"md5\":\"zoo-fail\"}]}");
		assertEquals("false", jo.get("success").getAsString());
		assertTrue(jo.get("msg").getAsString().contains("3 tentativi"), jo.toString());
		// Detection tries the script 3 times, hence 3 lines, and the error names the 3 attempts.
		assertEquals(3, Files.readAllLines(calls).size());

		// x.json is never written, yet scoring still runs the script, once only, 4 lines in all,
		// and its message begins with the script's output.
		jo = post("scoring", "{\"json_data_path\":\"" + tmp.resolve("foto/x.json") + "\",\"json_res_path\":\"" + tmp.resolve("foto/x_res.json") + "\"}");
		assertEquals("false", jo.get("success").getAsString());
		assertTrue(jo.get("msg").getAsString().startsWith("Ritorno: Traceback"), jo.toString());
		assertEquals(4, Files.readAllLines(calls).size());
	}
}
