package it.quamezo.face.fr.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.quamezo.TestDb;
import it.quamezo.TestServer;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The REST dispatch of the fr service.
 */
class FaceRestSvltTest {

	@Test
	void syncFaceDetectionMethodsAnswersTheTableAndRefusesAWrongPassword() throws Exception {
		TestDb.exec("delete from FACE_DETECTION_METHOD");
		TestDb.exec("insert into FACE_DETECTION_METHOD (codice, descrizione, flgDetectionType) values (4, 'LBP', 0), (20, 'YuNet', 2)");
		TestServer web = new TestServer();
		HttpResponse<String> res = web.json("GET", "/face/syncFaceDetectionMethods/", "admin", "admin", null);
		assertEquals(200, res.statusCode());
		JSONArray methods = new JSONObject(res.body()).getJSONArray("faceDetectionMethods");
		assertEquals(2, methods.length());
		assertEquals("YuNet", methods.getJSONObject(1).getString("descrizione"));

		assertEquals(401, web.json("GET", "/face/syncFaceDetectionMethods/", "admin", "x", null).statusCode());
	}
}
