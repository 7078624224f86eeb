package it.quamezo.face.fr;

import it.quamezo.TestDb;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * The fr settings of the test database and the images the fr tests send. The PARM rows must be
 * in place before the web application starts: FaceRecognitionProperties reads them once per
 * process (the OpenCV library and the NUMBER_* models).
 */
public final class FrTestData {
	public static final String BASE = System.getProperty("java.io.tmpdir") + "/" + TestDb.NAME + "-fr/";
	public static final String NUMBERS = java.nio.file.Paths.get("stubs/numbers").toAbsolutePath() + "/";

	private FrTestData() {
	}

	public static void setParms() {
		Map<String, String> parms = Map.of("path_opencv_lib", "/usr/lib/jni/libopencv_java460.so",
				"path_img_base", BASE + "img/", "path_img_tmp", BASE + "tmp/", "PATH_FACE_TRAINING_MODELS", BASE + "models/", "PATHFOTO_FACE", BASE + "foto/",
				"NUMBER_BOX_DECT_CONFIG", NUMBERS + "box.cfg", "NUMBER_BOX_DECT_MODEL", NUMBERS + "box.weights",
				"NUMBER_RECOG_CONFIG", NUMBERS + "digits.cfg", "NUMBER_RECOG_MODEL", NUMBERS + "digits.weights");
		parms.forEach((k, v) -> TestDb.exec("insert into PARM (codice, testo) values ('" + k + "', '" + v
				+ "') on duplicate key update testo=values(testo)"));
	}

	/** Waits up to 30 s for a condition (work that the service does on its own threads). */
	public static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 150 && !done.call(); i++)
			Thread.sleep(200);
	}

	/** A drawn face (found by the frontal face cascade); variant changes eyes and mouth, shade the skin. */
	public static String face(int variant, int shade) throws Exception {
		BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(200, 200, 200));
		g.fillRect(0, 0, 400, 400);
		g.setColor(new Color(shade, shade, shade));
		g.fillOval(116, 90, 168, 220);
		g.setColor(new Color(30, 30, 30));
		int eye = 30 + variant * 6;
		g.fillOval(200 - eye - 18, 166, 36, 18);
		g.fillOval(200 + eye - 18, 166, 36, 18);
		g.fillRect(200 - eye - 22, 148, 42, 8);
		g.fillRect(200 + eye - 20, 148, 42, 8);
		g.setColor(new Color(110, 110, 110));
		g.fillRect(196, 190, 8, 34);
		g.setColor(new Color(60, 60, 60));
		int mouth = 28 + variant * 14;
		g.fillOval(200 - mouth, 248, 2 * mouth, 16);
		g.dispose();
		float[] blur = new float[81];
		Arrays.fill(blur, 1f / 81);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new ConvolveOp(new Kernel(9, 9, blur), ConvolveOp.EDGE_NO_OP, null).filter(img, null), "jpg", out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}
}
