/*
 * Checks the FACE_SCORE_ZOO cache in the _cache database: with caching switched on in PARM, a
 * first __scoring call scores the face through the zoo script and stores the score, and a second
 * call, with the script path broken, must be answered from the stored row. The cache flag is set
 * back to 0 in finally so other tests run without it.
 */
package it.quamezo.face.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.quamezo.TestDb;
import it.quamezo.TestServer;
import it.quamezo.face.FotoFace;
import it.quamezo.face.rest.FaceRestSvltTest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;

/**
 * The zoo scores kept in FACE_SCORE_ZOO of the _cache database and served from there.
 */
class FaceRecognitionApiTest {

	@Test
	void aCachedScoreIsServedWithoutTheZoo(@TempDir Path dir) throws Exception {
		FaceRestSvltTest.evento(dir, TestServer.base(), 1);
		TestDb.exec("update PARM set numero=1 where codice='FACE_SCORING_USE_FACE_SCORE_ZOO_CACHE'");
		// The cache table is emptied so the first call cannot find a stored score and must go to
		// the script.
		TestDb.exec("delete from " + TestDb.NAME + "_cache.FACE_SCORE_ZOO");
		FotoFace face = new FotoFace(TestDb.ap());
		face.findByPrimaryKey(71);
		String data = "{\"dis_type\":0,\"conf_threshold\":0.5,\"target\":{\"id\":1,\"type\":\"selfie\",\"md5\":\"t-b1\",\"path\":\""
				+ FaceRestSvltTest.DATA.resolve("basketball1.png") + "\"},\"query\":[{\"id\":71,\"type\":\"face\",\"md5\":\""
				+ face.getMd5() + "\",\"path\":\"" + face.getFacePath() + "\"}]}";
		Path json = dir.resolve("foto/data.json"); // under PATHFOTO_FACE, where the application writes it
		FaceRecognitionApi api = new FaceRecognitionApi(TestDb.ap());
		try {
			Files.writeString(json, data);
			FaceRecognitionApiResult res = api.__scoring(json.toString(), dir.resolve("foto/res.json").toString());
			assertTrue(res.getJsonObjectResult().get("msg").getAsString().endsWith("From DB:0 from zoo: 1"), res.getJsonObjectResult().toString());
			// The stored row may appear after __scoring returns, so the test polls up to 40 times
			// at 250 ms, 10 seconds in all, before breaking the script.
			for (int i = 0; i < 40 && count() == 0; i++)
				Thread.sleep(250);

			// The data file is written again before the second call, as the first call may have
			// consumed it.
			Files.writeString(json, data);
			// With the script path pointing nowhere, a score above 0.9 can only come from the
			// cached row.
			TestDb.exec("update PARM set testo='/nonexistent' where codice='PATH_ZOO_FACE_RECOGNITION_SCRIPT'");
			JsonObject again = api.__scoring(json.toString(), dir.resolve("foto/res.json").toString()).getJsonObjectResult();
			assertTrue(again.get("msg").getAsString().endsWith("From DB:1 from zoo: 0"), again.toString());
			assertTrue(again.getAsJsonArray("responses").get(0).getAsJsonObject().get("score").getAsDouble() > 0.9);
		} finally {
			TestDb.exec("update PARM set numero=0 where codice='FACE_SCORING_USE_FACE_SCORE_ZOO_CACHE'");
		}
	}

	private static long count() throws Exception {
		try (var st = TestDb.ap().getConnection().createStatement();
				var rs = st.executeQuery("select count(*) from " + TestDb.NAME + "_cache.FACE_SCORE_ZOO")) {
			rs.next();
			return rs.getLong(1);
		}
	}
}
