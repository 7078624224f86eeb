/*
 * Runs two callers of the shared SmartFaceScoringQueue at once on faces of event 70, each waiting
 * on all its futures and then calling poolShutdown, to check that the first caller's shutdown
 * leaves the second's work running. PARM is set for batches of 20 faces on one thread before the
 * queue is used, and two of those values are put back in finally.
 */
package it.quamezo.face.scoring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.quamezo.TestDb;
import it.quamezo.TestServer;
import it.quamezo.face.Evento;
import it.quamezo.face.rest.FaceRestSvltTest;
import it.quamezo.util.Vectumerator;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Two callers of the scoring queue at once, each reading its futures and then closing its pool, as
 * the scoring phases and the dispatcher do; batches of 20 faces on one thread, through the zoo.
 */
class SmartFaceScoringQueueTest {
	@TempDir
	Path dir;

	@Test
	void theCallerOfTheFirstRequestClosesItsOwnPoolAndNotTheSecondOne() throws Exception {
		FaceRestSvltTest.evento(dir, TestServer.base(), 1);
		// Each pair is a PARM code and its numero, upserted so the row exists whether or not an
		// earlier test created it.
		String[] parms = { "NUM_QYERY_CALLABLE", "20", "NUM_QUERY_CALLABLE_MIN", "0", "NUM_THREAD_X_PROCESSORE_CUDA", "1", "NUM_PROCESSORI_CUDA_EFFETTIVI", "1" };
		for (int i = 0; i < parms.length; i += 2)
			TestDb.exec("insert into PARM (codice, numero) values ('" + parms[i] + "', " + parms[i + 1] + ") on duplicate key update numero=values(numero)");
		Evento evento = new Evento(TestDb.ap());
		evento.findByPrimaryKey(70);
		ExecutorService callers = Executors.newFixedThreadPool(2);
		try {
			Future<Integer> first = callers.submit(() -> scoring(evento, "first", 42));
			// The 300 ms pause lets the first caller's faces reach the queue before the second's.
			Thread.sleep(300);
			Future<Integer> second = callers.submit(() -> scoring(evento, "second", 200));
			// 42 faces in batches of 20 give ceil(42 / 20) = 3 futures, and 200 faces give 10.
			assertEquals(3, first.get(180, TimeUnit.SECONDS));
			assertEquals(10, second.get(180, TimeUnit.SECONDS));
		} finally {
			// shutdownNow stops the callers even after a timeout, and two of the PARM values
			// changed above are set back.
			callers.shutdownNow();
			// the start's values
			TestDb.exec("update PARM set numero=if(codice='NUM_QUERY_CALLABLE_MIN', 150, 4) where codice in ('NUM_QUERY_CALLABLE_MIN', 'NUM_PROCESSORI_CUDA_EFFETTIVI')");
		}
	}

	/** The number of futures answered, once the pool is closed. */
	private int scoring(Evento evento, String tag, int faces) throws Exception {
		// faces + 1 entries are built, alternating basketball2.png and messi5.jpg from the event's
		// p1 folder; the last becomes the target, leaving exactly faces in the query, and nanoTime
		// makes every md5 new, so no earlier score can be reused.
		JsonArray query = new JsonArray();
		for (int i = 0; i <= faces; i++) {
			JsonObject face = new JsonObject();
			face.addProperty("id", 71);
			face.addProperty("path", dir + "/foto/gara70/p1/" + (i % 2 == 0 ? "basketball2.png" : "messi5.jpg"));
			face.addProperty("md5", tag + i + "-" + System.nanoTime());
			face.addProperty("type", "face");
			query.add(face);
		}
		JsonObject target = query.remove(faces).getAsJsonObject();
		SmartFaceScoringQueue queue = SmartFaceScoringQueue.getInstance(TestDb.ap());
		Vectumerator<Future<it.quamezo.db.ResParm>> futures = queue.faceScoring(evento, query, target, 0.5, 1);
		int answered = 0;
		// Each future is awaited up to 60 s before this caller shuts its pool, so a slow batch
		// fails the test instead of being cut off.
		for (; futures.hasMoreElements(); answered++)
			futures.nextElement().get(60, TimeUnit.SECONDS);
		queue.poolShutdown();
		return answered;
	}
}
