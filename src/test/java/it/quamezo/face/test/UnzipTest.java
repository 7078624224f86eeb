/*
 * Zips a folder holding one file with Test.zipDir, unpacks it with Test.unzip, and checks that the
 * file comes back with its content.
 */
package it.quamezo.face.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;

class UnzipTest {

	/**
	 * The annotation is fully qualified because Test in this package names the class whose zip
	 * helpers are called below.
	 */
	@org.junit.jupiter.api.Test
	void aFolderZippedByZipDirComesBackWhole(@TempDir Path dir) throws Exception {
		Files.createDirectories(dir.resolve("foto"));
		Files.writeString(dir.resolve("foto/a.jpg"), "a");
		assertTrue(Test.zipDir(dir.resolve("foto").toFile(), dir + "/foto.zip", false));
		assertTrue(Test.unzip(dir + "/foto.zip", dir + "/copia"));
		// The file appears at copia/a.jpg, so zip entries are stored relative to the zipped
		// folder, without the folder name.
		assertEquals("a", Files.readString(dir.resolve("copia/a.jpg")));
	}
}
