/*
 * Exercises the persistence beans against the test database: a save that inserts and writes the
 * generated key back, then updates by that key; paging of findByCR with counts over the whole
 * query; a veto from checkDeleteCascade; a bean reloaded in place while another thread reads it;
 * connection sharing in ApplParmFull's pool; and lookups of a missing PARM code. Tests that count
 * or look up rows clear their table first, because the database outlives each test.
 */
package it.quamezo.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.quamezo.TestDb;
import it.quamezo.common.Parm;
import it.quamezo.dm.FaceDetectionMethod;
import it.quamezo.dm.FaceDetectionMethodCR;
import it.quamezo.face.ScoringVelox;
import it.quamezo.face.Selfie;
import it.quamezo.util.Vectumerator;

import java.sql.Connection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/**
 * The data layer through the project's own beans.
 */
class DBAdapterTest {

	@Test
	void saveInsertsWritesTheKeyBackThenUpdatesByKey() {
		// The table is emptied so findMaxVelox below can only land on the row this test saves.
		TestDb.exec("delete from SCORING_VELOX");
		ScoringVelox sv = new ScoringVelox(TestDb.ap());
		sv.setNumCoreCuda(4);
		sv.setMaxVelox(12.5);
		// The first save has no key yet, so it inserts and must leave the generated key in the
		// bean; the second save then updates that same row by its key instead of adding one.
		assertTrue(sv.save().getStatus());
		long id = sv.getId_scoringVelox();
		assertTrue(id > 0);

		sv.setMaxVelox(20.0);
		assertTrue(sv.save().getStatus());

		ScoringVelox loaded = new ScoringVelox(TestDb.ap());
		loaded.findByPrimaryKey(id);
		// getDBState is 1 after a find that hits a row and 0 after one that misses, as the lookup
		// of id + 1000 shows further down.
		assertEquals(1, loaded.getDBState());
		assertEquals(20.0, loaded.getMaxVelox());
		assertEquals(4, loaded.getNumCoreCuda());
		loaded.findMaxVelox();
		assertEquals(id, loaded.getId_scoringVelox());

		// A miss on a reused bean must also reset the key to 0 rather than keep the previous row's
		// id.
		loaded.findByPrimaryKey(id + 1000);
		assertEquals(0, loaded.getDBState());
		assertEquals(0, loaded.getId_scoringVelox());
	}

	@Test
	void findRowsPagesAndCountsTheWholeQuery() {
		TestDb.exec("delete from FACE_DETECTION_METHOD");
		for (int i = 1; i <= 5; i++) {
			FaceDetectionMethod fdm = new FaceDetectionMethod(TestDb.ap());
			fdm.setCodice(i);
			fdm.setDescrizione("metodo " + i);
			assertTrue(fdm.save().getStatus());
		}
		// Both paging arguments are 2: with 5 rows that gives ceil(5 / 2) = 3 pages, and the page
		// returned holds codes 3 and 4, so pages count from 1.
		Vectumerator<FaceDetectionMethod> vec = new FaceDetectionMethod(TestDb.ap())
				.findByCR(new FaceDetectionMethodCR(TestDb.ap()), 2, 2);
		assertEquals(5, vec.getTotNumberOfRecords());
		assertEquals(3, vec.getTotNumberOfPages());
		assertEquals(3, vec.nextElement().getCodice());
		assertEquals(4, vec.nextElement().getCodice());
		assertFalse(vec.hasMoreElements());
	}

	/** A bean of the same table whose delete check always refuses. */
	static class FaceDetectionMethod2 extends FaceDetectionMethod {
		private static final long serialVersionUID = 1L;

		FaceDetectionMethod2(ApplParmFull ap) {
			super(ap);
		}

		/**
		 * Table and key name are given explicitly so this subclass reads and writes the same rows
		 * as FaceDetectionMethod.
		 */
		@Override
		protected String getTableName() {
			return "FACE_DETECTION_METHOD";
		}

		@Override
		public String getKeyName() {
			return "id_faceDetectionMethod";
		}

		/**
		 * A false ResParm is the veto: delete must stop and pass this message back unchanged.
		 */
		@Override
		protected ResParm checkDeleteCascade() {
			return new ResParm(false, "in uso");
		}
	}

	@Test
	void aVetoFromCheckDeleteCascadeStopsDelete() {
		FaceDetectionMethod2 fdm = new FaceDetectionMethod2(TestDb.ap());
		fdm.setCodice(77);
		assertTrue(fdm.save().getStatus());
		ResParm rp = fdm.delete();
		assertFalse(rp.getStatus());
		assertEquals("in uso", rp.getMsg());
		// A plain FaceDetectionMethod, with no veto, still finds the row and can delete it, which
		// also keeps code 77 from piling up across runs.
		FaceDetectionMethod again = new FaceDetectionMethod(TestDb.ap());
		again.findByPrimaryKey(fdm.getId_faceDetectionMethod());
		assertEquals(1, again.getDBState());
		assertTrue(again.delete().getStatus());
		again.findByPrimaryKey(fdm.getId_faceDetectionMethod());
		assertEquals(0, again.getDBState());
	}

	/** The selfie scoring thread reads the session's selfie while the page loads it again in place. */
	@Test
	void aBeanLoadedAgainInPlaceNeverShowsEmptyFields() throws Exception {
		// Any leftover row with this md5 is removed so findByMd5 finds only the one inserted next.
		TestDb.exec("delete from SELFIE where md5='ricarica'");
		TestDb.exec("insert into SELFIE (md5) values ('ricarica')");
		Selfie selfie = new Selfie(TestDb.ap());
		selfie.findByMd5("ricarica");
		long id = selfie.getId_selfie();
		AtomicBoolean fine = new AtomicBoolean();
		// This thread reloads the same bean instance in a tight loop for the whole 2 seconds,
		// while the main thread counts every read of an empty md5.
		Thread ricarica = new Thread(() -> {
			while (!fine.get())
				selfie.findByPrimaryKey(id);
		});
		ricarica.start();
		int vuoti = 0;
		for (long stop = System.currentTimeMillis() + 2000; System.currentTimeMillis() < stop;)
			if (selfie.getMd5().isEmpty())
				vuoti++;
		fine.set(true);
		ricarica.join();
		assertEquals(0, vuoti);
	}

	/** Threads beyond maxCons share a connection: an SQL error in one does not close it under the others. */
	@Test
	void anSqlErrorLeavesOpenTheConnectionThatOtherThreadsShare() throws Exception {
		// ApplParmFull keys its shared pools by URL and user, so this instance reuses any pool
		// already opened for the same pair.
		ApplParmFull ap = new ApplParmFull(new ApplParm(17, "//" + TestDb.HOST + "/" + TestDb.NAME + "?connectTimeout=5000",
				TestDb.NAME, TestDb.USER, TestDb.PASSWORD, 1, 1, 300));
		// Pool.get gives each thread a fixed slot by counting threads modulo the pool size, so
		// once the slots are taken the other thread is handed this same connection; its SQL error
		// must leave it open, and Pool.remove closes only a connection that fails isValid.
		Connection shared = ap.getConnection();
		Thread other = new Thread(() -> new Parm(ap).delete("delete from TABELLA_CHE_NON_CE"));
		other.start();
		other.join();
		assertFalse(shared.isClosed());
	}

	@Test
	void getParmGivesAnEmptyParmForAMissingCode() {
		// findByCodice first loads the row if an earlier run left one, so save updates it instead
		// of inserting the code twice.
		Parm p = new Parm(TestDb.ap());
		p.findByCodice("TEST_PARM");
		p.setCodice("TEST_PARM");
		p.setTesto("valore");
		assertTrue(p.save().getStatus());
		assertEquals("valore", TestDb.ap().getParm("TEST_PARM").getTesto());

		// a reused bean that finds nothing must not keep the previous row
		p.findByCodice("NON_ESISTE");
		assertEquals(0, p.getId_parm());
		assertEquals("", p.getTesto());
		// The same holds through getParm on another bean: an absent code yields id 0, empty text
		// and isTrue false.
		Parm missing = new ScoringVelox(TestDb.ap()).getParm("NON_ESISTE");
		assertEquals(0, missing.getId_parm());
		assertEquals("", missing.getTesto());
		assertFalse(missing.isTrue());
	}
}
