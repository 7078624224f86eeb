/*
 * Builds a one-photo fixture with two faces, runs the SalvaImgFace console tool against the test
 * database, and checks that only the face with an empty md5 gets a crop file, its md5 and its file
 * name, while the other face stays as it was. fixture, runTool, column and md5 are public static
 * helpers.
 */
package it.quamezo.face.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.quamezo.TestDb;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HexFormat;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SalvaImgFace at the console: the faces without md5 get their crop and md5 back.
 */
public class SalvaImgFaceTest {

	/**
	 * Event 16 (recognizer face size 100, face images 400 wide), its photo point "/p1" and photo
	 * a.jpg (800x600, a red square at 220..380 x 170..330, so 110..190 x 85..165 at 400 wide), with
	 * faces 1 (md5 ''), 2 (md5 'abc', label 5) on it; PATHFOTO_FACE and PATHFACES under dir.
	 */
	public static void fixture(Path dir) throws Exception {
		// At the event's 400-pixel width, face 1's box covers exactly the red square, so its crop
		// is red throughout.
		BufferedImage img = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(0, 0, 800, 600);
		g.setColor(Color.RED);
		g.fillRect(220, 170, 160, 160);
		Files.createDirectories(dir.resolve("foto/gara16/p1"));
		ImageIO.write(img, "jpg", dir.resolve("foto/gara16/p1/a.jpg").toFile());
		// Both paths end with a slash; the crop checked in the test lies under PATHFACES, then
		// gara16_FACES, the photo point and a name built from the file and the box corners.
		TestDb.exec("insert into PARM (codice, testo) values ('PATHFOTO_FACE', '" + dir + "/foto/'), ('PATHFACES', '"
				+ dir + "/faces/') on duplicate key update testo=values(testo)");
		TestDb.exec("delete from FACE_RECOGNIZER where id_faceRecognizer=16");
		TestDb.exec("insert into FACE_RECOGNIZER (id_faceRecognizer, codice, faceSize) values (16, 'R16', 100)");
		TestDb.exec("delete from EVENTO where id_evento=16");
		TestDb.exec("insert into EVENTO (id_evento, pathEvento, frImageWidth, id_faceRecognizer) values (16, 'gara16', 400, 16)");
		TestDb.exec("delete from PUNTO_FOTO where id_puntoFoto=16");
		TestDb.exec("insert into PUNTO_FOTO (id_puntoFoto, id_evento, pathRelativoFoto) values (16, 16, '/p1')");
		// All photos and faces are deleted first, so the tool sees only these rows.
		TestDb.exec("delete from FOTO");
		TestDb.exec("insert into FOTO (id_foto, id_evento, id_puntoFoto, fileName) values (16, 16, 16, 'a.jpg')");
		TestDb.exec("delete from FOTO_FACE");
		// Face 1 has an empty md5 and must be processed; face 2 already has md5 abc and must be
		// left alone.
		TestDb.exec("insert into FOTO_FACE (id_fotoFace, id_foto, faceTopVx, faceTopVy, faceBottomVx, faceBottomVy, md5, label)"
				+ " values (1, 16, 110, 85, 190, 165, '', 3), (2, 16, 20, 20, 60, 60, 'abc', 5)");
	}

	/** Runs the tool's doImport with the console answers for the test database. */
	public static void runTool(it.quamezo.util.DbConsole tool) {
		// System.in is swapped for the four answers (host, database, user, password), one per
		// line, and restored in finally even if doImport throws.
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream(
				(TestDb.HOST + "\n" + TestDb.NAME + "\n" + TestDb.USER + "\n" + TestDb.PASSWORD + "\n").getBytes()));
		try {
			tool.doImport();
		} finally {
			System.setIn(in);
		}
	}

	public static String column(String sql) throws Exception {
		try (Statement st = TestDb.ap().getConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			// The result of next() is not checked, so the query must return a row.
			rs.next();
			return rs.getString(1);
		}
	}

	public static String md5(File f) throws Exception {
		// Lowercase hex of the file's MD5, the form compared with the stored md5.
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())));
	}

	@Test
	void regeneratesTheCropAndMd5OfTheFacesWithoutMd5Only(@TempDir Path dir) throws Exception {
		fixture(dir);
		runTool(new SalvaImgFace());
		// The name carries the top-left and bottom-right corners at the 400-wide scale.
		File crop = dir.resolve("faces/gara16_FACES/p1/a.jpg_tl-110-85_br-190-165.jpg").toFile();
		BufferedImage face = ImageIO.read(crop);
		// 100 is the recognizer's faceSize, so the 80x80 box is scaled up to 100x100.
		assertEquals(100, face.getWidth());
		assertEquals(100, face.getHeight());
		// JPEG compression shifts colours, hence the ranges rather than pure red.
		Color c = new Color(face.getRGB(50, 50));
		assertTrue(c.getRed() > 200 && c.getGreen() < 60, "the crop is the red square: " + c);
		assertEquals(md5(crop), column("select md5 from FOTO_FACE where id_fotoFace=1"));
		assertEquals(crop.getName(), column("select fileName from FOTO_FACE where id_fotoFace=1"));
		assertEquals("abc", column("select md5 from FOTO_FACE where id_fotoFace=2"));
		// No crop is made for face 2, whose md5 was already set.
		assertFalse(dir.resolve("faces/gara16_FACES/p1/a.jpg_tl-20-20_br-60-60.jpg").toFile().exists());
	}
}
