/*
 * Runs two console tools on the event 16 fixture in a temporary directory and checks the FOTO and
 * FOTO_FACE columns they write.
 */
package it.quamezo.face.tools;

import static it.quamezo.face.test.SalvaImgFaceTest.column;
import static it.quamezo.face.test.SalvaImgFaceTest.fixture;
import static it.quamezo.face.test.SalvaImgFaceTest.md5;
import static it.quamezo.face.test.SalvaImgFaceTest.runTool;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The one-off tools at the console on event 16 (see SalvaImgFaceTest.fixture).
 */
class SalvaFotoTest {

	@Test
	void salvaFotoStoresTheMd5AndFaceCountOfTheEventPhotos(@TempDir Path dir) throws Exception {
		fixture(dir);
		runTool(new SalvaFoto());
		// The expected hash comes from the fixture's _400W copy of a.jpg, so the stored md5 must
		// match that file.
		assertEquals(md5(dir.resolve("foto/gara16/p1/_400W/a.jpg").toFile()), column("select md5 from FOTO where id_foto=16"));
		assertEquals("2", column("select numOfFaces from FOTO where id_foto=16"));
	}

	@Test
	void salvaFotoFaceResetsEveryLabel(@TempDir Path dir) throws Exception {
		fixture(dir);
		runTool(new SalvaFotoFace());
		// A maximum of 0 holds only if no row keeps a higher label.
		assertEquals("0", column("select max(label) from FOTO_FACE"));
	}
}
