/*
 * Drives each command of the events admin through HTTP against a running test server and checks
 * the effect with SQL on the test database. The fixtures for event 90 have to run in a fixed
 * order. evento writes the settings, recognizer and event rows, the photo folder and the MD5
 * array. foto adds point and photo rows that reuse those hashes, and visi adds one face per photo.
 * Background jobs are started by request, and attendi then polls the database or Evento's static
 * thread flags until their work appears. Those flags outlive a single test, so each test waits for
 * the thread it needs to be idle before starting it.
 */
package it.quamezo.face.servlet.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.quamezo.TestDb;
import it.quamezo.TestServer;
import it.quamezo.db.DBAdapter;
import it.quamezo.face.Evento;
import it.quamezo.face.FotoFace;
import it.quamezo.face.dispatcher.EventoProcessingDispatcher;
import it.quamezo.face.fr.FrTestData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The events admin: each job of the event pipeline started from /admin/Evento.abl on event 90,
 * whose folder of photos is made here (Debian's opencv-doc samples with an EXIF time, named
 * name-md5-bibs.jpg, and an mp4). Faces are found and scored by the zoo service of the same
 * application with its stand-in scripts, the model is trained by the fr service.
 */
public class EventoSvltTest {
	/**
	 * Folder of sample images that evento and the later indexing step read. The tests only work
	 * where this folder exists.
	 */
	public static final Path DATA = Paths.get("/usr/share/doc/opencv-doc/examples/data");
	/**
	 * Prefix of every command request on event 90. Callers append the command name and any extra
	 * parameters, such as &fase=1.
	 */
	private static final String EV = "/admin/Evento.abl?id_evento=90&cmd=";
	/** Photos (and their face) in the order of ids 91..94: file, point, bibs, time, face box. */
	private static final String[][] FOTO = { { "basketball1", "p1", "11", "09:00:00", "71,90,113,132" },
			{ "basketball2", "p1", "11,12", "09:00:05", "71,89,115,133" }, { "messi", "p1", "10", "09:00:10", "227,94,264,131" },
			{ "arrivo", "p2", "11", "09:05:00", "65,90,107,132" } };
	/**
	 * Filled by evento in FOTO order and read by foto and the assertions, so evento must run first
	 * in each test.
	 */
	private static final String[] MD5 = new String[4];

	/**
	 * Full life of an event through the form: create with id=0, reject an invalid date, search,
	 * rename, then delete by GET.
	 */
	@Test
	void eventiCreatiCercatiModificatiECancellati() throws Exception {
		// Removes any leftover from an earlier run, so the select by codeGara below returns the
		// row just created.
		TestDb.exec("delete from EVENTO where codeGara=901");
		TestServer web = login();
		assertTrue(web.post("/admin/Evento.abl", "cmd=sqlActions&id=0&descrizioneEvento=Corsa+di+Zafferana&dataEvento=2026-05-10&codeGara=901")
				.contains("Record salvato"));
		String id = val("select id_evento from EVENTO where codeGara=901");
		// The stored path is derived from the event year and the new id, for example 2026/E_123/
		// for id 123.
		assertEquals("2026/E_" + id + "/", val("select pathEvento from EVENTO where id_evento=" + id));
		// Month 31 makes the whole save fail, so the new description is not stored either, as the
		// next assertion shows.
		assertTrue(web.post("/admin/Evento.abl", "cmd=sqlActions&id=" + id + "&descrizioneEvento=Corsa+Etnea&dataEvento=31/31/2026")
				.contains("Errore! Valore non valido per dataEvento"));
		assertEquals("Corsa di Zafferana", val("select descrizioneEvento from EVENTO where id_evento=" + id));
		// Searching for the lowercase text still finds the capitalised description.
		assertTrue(web.get("/admin/Evento.abl?cmd=search&searchTxt=zafferana").contains(">Corsa di Zafferana</a>"));
		web.post("/admin/Evento.abl", "cmd=sqlActions&id=" + id + "&descrizioneEvento=Corsa+Etnea");
		assertEquals("Corsa Etnea", val("select descrizioneEvento from EVENTO where id_evento=" + id));
		assertTrue(web.get("/admin/Evento.abl?cmd=search&searchTxt=zafferana").contains("Eventi trovati: 0"));
		web.get("/admin/Evento.abl?cmd=sqlActions&act=del&id=" + id);
		assertNull(val("select id_evento from EVENTO where id_evento=" + id));
	}

	/**
	 * A start request for an event id with no row reports the miss, falls back to the list page
	 * and starts no thread.
	 */
	@Test
	void unEventoCheNonCeNonAvviaNulla() throws Exception {
		TestDb.exec("delete from EVENTO where id_evento=999");
		String page = login().get("/admin/Evento.abl?cmd=_startCreaPuntiFoto&id_evento=999");
		assertTrue(page.contains("Record non trovato: 999") && page.contains("Eventi trovati"), page);
		assertFalse(Evento.isThreadCreaPuntiFotoAttivo());
	}

	/** Also: a second start while the thread runs is refused; a folder "_..." is no photo point. */
	@Test
	void puntiFotoCreatiDalleCartelleEFotoIndicizzate(@TempDir Path dir) throws Exception {
		evento(dir);
		Path p1 = dir.resolve("foto/gara90/p1");
		// A folder starting with an underscore holds a copy of a photo. The expected counts below
		// show that it is neither a point nor an indexed photo.
		Files.createDirectories(p1.resolve("_640W"));
		Files.copy(p1.resolve(FOTO[0][0] + "-" + MD5[0] + "-11.jpg"), p1.resolve("_640W/ridotta.jpg"));
		TestServer web = login();
		// The creation thread flag is static and may still be set by another test, so wait for it
		// to clear before asking for a start.
		attendi(() -> !Evento.isThreadCreaPuntiFotoAttivo());
		assertTrue(web.get(EV + "_startCreaPuntiFoto").contains("Thread Creazione Punti foto avviato"));
		// Sent right after the first start, while the thread still runs, so the request is
		// refused.
		assertTrue(web.get(EV + "_startCreaPuntiFoto").contains("ATTENZIONE!! Thread in esecuzione!!!"));
		// Five hashed rows: the four JPEGs plus clip.mp4 under p2.
		attendi(() -> "5".equals(val("select count(*) from FOTO where id_evento=90 and md5<>''")));
		assertEquals("/p1,/p2", val("select group_concat(pathRelativoFoto order by pathRelativoFoto) from PUNTO_FOTO where id_evento=90"));
		assertEquals(MD5[1] + " 11,12 09:00:05", val("select concat_ws(' ', md5, pettorali, tempo) from FOTO where fileName='basketball2' and id_evento=90"));
		assertEquals("1", val("select flgVideo from FOTO where fileName='clip.mp4' and id_evento=90"));
		// A GIF is written next to the video, named by appending .gif to the file name.
		assertTrue(Files.size(dir.resolve("foto/gara90/p2/clip.mp4.gif")) > 0);

		attendi(() -> !Evento.isThreadCreaPuntiFotoAttivo() && !Evento.isThreadIndicizzaPuntiFotoAttivo());
		// A photo added after the first pass must be picked up by a separate indexing run, with
		// its bibs taken from the name and its time from EXIF.
		String md5 = jpg(ImageIO.read(DATA.resolve("messi5.jpg").toFile()), p1, "nuova", "5", "2026:05:10 09:30:00");
		assertTrue(web.get(EV + "_startIndicizzaPuntiFoto").contains("Thread Indicizza Punti foto avviato"));
		attendi(() -> (md5 + " 5 09:30:00").equals(val("select concat_ws(' ', md5, pettorali, tempo) from FOTO where fileName='nuova'")));
		attendi(() -> !Evento.isThreadIndicizzaPuntiFotoAttivo());
	}

	/**
	 * Face detection runs on photo rows that have no faces yet. Each photo must end with a face
	 * count, and basketball1 must get exactly one box.
	 */
	@Test
	void voltiRilevatiSulleFotoSenzaVolti(@TempDir Path dir) throws Exception {
		evento(dir);
		foto();
		TestServer web = login();
		attendi(() -> !Evento.isThreadGaraFace());
		assertTrue(web.get(EV + "_startDetectFaceFoto").contains("Thread Index Face EVENTO  avviato"));
		// The wait ends when no photo of the event is left with zero faces.
		attendi(() -> "0".equals(val("select count(*) from FOTO where id_evento=90 and numOfFaces=0")));
		assertEquals("1", val("select count(*) from FOTO_FACE where id_foto=91"));
		// Loose ranges around the box in FOTO, 71 and 132, allow small differences in what the
		// detector returns.
		assertEquals("1", val("select count(*) from FOTO_FACE where id_foto=91 and faceTopVx between 60 and 80 and faceBottomVy between 120 and 140"));
		attendi(() -> !Evento.isThreadGaraFace());
	}

	/**
	 * Phase 1 links the face of basketball2 to the target of basketball1; phase 3 then joins the
	 * face of another point (the same man) to that target, while messi's face matches nothing and
	 * the phase still ends by itself; a later run is stopped on request.
	 */
	@Test
	void fasiDiScoringEStop(@TempDir Path dir) throws Exception {
		evento(dir);
		foto();
		visi();
		TestServer web = login();
		attendi(() -> !Evento.isthreadEventoScoring());
		assertTrue(web.get(EV + "_startEventoScoring&fase=1").contains("Thread Evento Scoring avviato"));
		attendi(() -> !Evento.isthreadEventoScoring());
		// Only the row from face 91 is checked, and it holds just 92, so messi's face 93 on the
		// same point is not linked.
		assertEquals("92", val("select group_concat(id_fotoFace2) from FACE_SCORE where id_fotoFace=91"));
		// Phase 1 marks both points with scoring state 1.
		assertEquals("1,1", val("select group_concat(flgStatoScoring) from PUNTO_FOTO where id_evento=90"));

		assertTrue(web.get(EV + "_startEventoScoring&fase=3").contains("Thread Evento Scoring avviato"));
		attendi(() -> "92,94".equals(val("select group_concat(id_fotoFace2 order by id_fotoFace2) from FACE_SCORE where id_fotoFace=91")));
		assertTrue(web.get(EV + "_startEventoScoring&fase=1").contains("ATTENZIONE!! Thread in esecuzione!!!"));
		// Phase 3 may take longer to finish, so the wait is raised to 150 s.
		attendi(() -> !Evento.isthreadEventoScoring(), 150);
		assertNull(val("select id_faceScore from FACE_SCORE where 93 in (id_fotoFace, id_fotoFace2)"));
		// This run is only started so that it can be stopped. The second stop request, sent after
		// the thread has ended, must answer that nothing is running.
		assertTrue(web.get(EV + "_startEventoScoring&fase=1").contains("Thread Evento Scoring avviato"));
		assertTrue(web.get(EV + "_stopScoring").contains("Stop Evento Scoring inviato!!!"));
		attendi(() -> !Evento.isthreadEventoScoring(), 90);
		assertTrue(web.get(EV + "_stopScoring").contains("Thread NON in esecuzione"));
	}

	/** Phase 1 also scores the last window of a point, when no match has closed a window before. */
	@Test
	void laFase1ConfrontaAncheLUltimaFinestra(@TempDir Path dir) throws Exception {
		evento(dir);
		foto();
		visi();
		// Moves messi's photo to point 92, leaving only the two basketball photos on point 91.
		TestDb.exec("update FOTO set id_puntoFoto=92 where id_foto=93");
		TestServer web = login();
		attendi(() -> !Evento.isthreadEventoScoring());
		assertTrue(web.get(EV + "_startEventoScoring&fase=1").contains("Thread Evento Scoring avviato"));
		attendi(() -> !Evento.isthreadEventoScoring());
		assertEquals("92", val("select group_concat(id_fotoFace2) from FACE_SCORE where id_fotoFace=91"));
	}

	/**
	 * The dispatcher sets the event's processing flag and creates the photo rows. A stop request
	 * clears both the flag and its running state.
	 */
	@Test
	void ilDispatcherCreaEIndicizzaFinoAlloStop(@TempDir Path dir) throws Exception {
		evento(dir);
		TestServer web = login();
		attendi(() -> !Evento.isThreadCreaPuntiFotoAttivo());
		assertTrue(web.get(EV + "_startProcessing").contains("Attivato EventoProcessingDispatcher"));
		// A second start for the same event is refused while the first dispatcher is still
		// registered.
		assertTrue(web.get(EV + "_startProcessing").contains("Dispatcher già attivo per l'evento ID 90"));
		assertEquals("1", val("select flgProcessing from EVENTO where id_evento=90"));
		// Four JPEGs plus the clip give five rows.
		attendi(() -> "5".equals(val("select count(*) from FOTO where id_evento=90")));
		web.get(EV + "_stopProcessing");
		assertEquals("0", val("select flgProcessing from EVENTO where id_evento=90"));
		assertFalse(EventoProcessingDispatcher.isRunningForEvento(90));
		// Leaves the creation thread idle, so the next test can start it.
		attendi(() -> !Evento.isThreadCreaPuntiFotoAttivo());
	}

	/** Labels from the scoring groups, the model trained on them, the other faces indexed with it. */
	@Test
	void modelloDellEvento(@TempDir Path dir) throws Exception {
		evento(dir);
		foto();
		visi();
		// A score between faces 91 and 92 puts them in one group. Phase 0 then gives both the same
		// nonzero label.
		TestDb.exec("insert into FACE_SCORE (id_fotoFace, id_fotoFace2, score) values (91, 92, 0.9)");
		TestServer web = login();
		attendi(() -> !Evento.threadBuildModel && !Evento.threadIndicizzaConModello);
		assertTrue(web.get(EV + "_startBuildModel&fase=0").contains("Thread Build Model avviato"));
		attendi(() -> !Evento.threadBuildModel);
		String label = val("select label from FOTO_FACE where id_fotoFace=91");
		assertFalse("0".equals(label));
		assertEquals(label, val("select label from FOTO_FACE where id_fotoFace=92"));

		assertTrue(web.get(EV + "_startBuildModel&fase=1").contains("Thread Build Model avviato"));
		attendi(() -> !Evento.threadBuildModel);
		// Phase 1 marks a face as sent for training by setting its timestamp.
		assertNotNull(val("select tsTrainingFaceInviata from FOTO_FACE where id_fotoFace=92"));

		assertTrue(web.get(EV + "_startBuildIndicizzaConModello").contains("Thread Indicizza Con Modello avviato"));
		attendi(() -> !Evento.threadIndicizzaConModello);
		// Face 94 comes from the same image shifted by 6 pixels, so indexing with the model gives
		// it the label of group 91/92.
		assertEquals(label, val("select label from FOTO_FACE where id_fotoFace=94"));
		assertTrue(web.get(EV + "_stopBuildModel").contains("Thread NON in esecuzione"));
	}

	/**
	 * Exports the event's photos to a CSV, wipes their bibs, imports the same file again and
	 * checks that the bibs come back.
	 */
	@Test
	void ilCsvEsportatoRiletto(@TempDir Path dir) throws Exception {
		evento(dir);
		foto();
		TestServer web = login();
		String page = web.get(EV + "_exportFileIdx");
		assertTrue(page.contains("n. foto esportate: 4"), page);
		// Pulls the file name out of the download link in the page. If no link matches, the whole
		// page is kept and the file lookup below fails.
		String file = page.replaceAll("(?s).*href='/tmp/(idx_90_[^']*)'.*", "$1");
		// The file is read straight from the web app's tmp folder, and the finally block removes
		// it.
		Path csv = Paths.get("src/main/webapp/tmp", file);
		try {
			assertEquals("filename;md5;pettorali;labels", Files.readAllLines(csv).get(0));
			TestDb.exec("update FOTO set pettorali=null where id_evento=90");
			assertTrue(web.post("/admin/Evento.abl", "cmd=_indexFotoByCsv&id_evento=90&fileNameOnServer_1=" + file)
					.contains("Foto Trovate: 4 foto Non trovate: 0"));
			// Bibs are stored with a comma on each side, so "11,12" comes back as ",11,12,".
			assertEquals(",11,12,", val("select pettorali from FOTO where id_foto=92"));
		} finally {
			Files.delete(csv);
		}
	}

	// ------------------------------------------------------------------ event 90

	private static TestServer login() throws Exception {
		// Each test logs in as admin first, then sends every later request through this same
		// TestServer instance.
		TestServer web = new TestServer();
		web.post("/admin/Evento.abl", "cmd=login&login=admin&password=admin");
		return web;
	}

	/**
	 * Settings on this application and dir, the zoo face detection method, recognizer 90 and
	 * event 90 (folder gara90, frImageWidth 640, one photo without score), its folder: p1
	 * basketball1, basketball2 (the same man) and messi, p2 arrivo (basketball1 moved 6 pixels
	 * left) and clip.mp4 (four frames of messi5).
	 */
	static void evento(Path dir) throws Exception {
		// Settings that point photos and faces into the temp dir and the face services at this
		// server, written as upserts so reruns overwrite them.
		FrTestData.setParms();
		String base = TestServer.base();
		String[][] parms = { { "PATHFOTO_FACE", dir + "/foto/" }, { "PATHFACES", dir + "/faces/" },
				{ "FACE_RECOGNITION_DEV", "" }, { "FACE_RECOGNITION_API_USER", "admin" }, { "FACE_RECOGNITION_API_PWD", "admin" },
				{ "FACE_RECOGNITION_API_SERVER_ZOO_PROD", base + "/facezoo/" }, { "FACE_RECOGNITION_API_SERVER_PROD", base + "/face/" },
				{ "PATH_ZOO_FACE_DETECTION_SCRIPT", Paths.get("stubs/zoo/detection.py").toAbsolutePath().toString() },
				{ "PATH_ZOO_FACE_RECOGNITION_SCRIPT", Paths.get("stubs/zoo/recognizer.py").toAbsolutePath().toString() } };
		for (String[] p : parms)
			TestDb.exec("insert into PARM (codice, testo) values ('" + p[0] + "', '" + p[1] + "') on duplicate key update testo=values(testo)");
		TestDb.exec("insert into FACE_DETECTION_METHOD (id_faceDetectionMethod, codice, descrizione) values (90, 20, 'zoo')"
				+ " on duplicate key update codice=20");
		// Clears the recognizer and every row tied to event 90 or to the fixed ids 91..99, rows
		// that refer to others first, so foto and visi can insert those ids again.
		TestDb.exec("delete from FACE_RECOGNIZER where id_faceRecognizer=90 or codice='evento90'");
		TestDb.exec("delete from FACER where id_faceRecognizer=90");
		TestDb.exec("delete from FACE_FACE_RECOGNIZER where id_faceRecognizer=90");
		// Recognizer 90 is created with a face size of 96.
		TestDb.exec("insert into FACE_RECOGNIZER (id_faceRecognizer, codice, flgTipo, faceSize) values (90, 'evento90', 0, 96)");
		TestDb.exec("delete from FACE_SCORE where id_fotoFace between 91 and 99 or id_fotoFace2 between 91 and 99");
		TestDb.exec("delete from FOTO_FACE where id_foto in (select id_foto from FOTO where id_evento=90) or id_fotoFace between 91 and 99");
		TestDb.exec("delete from FOTO where id_evento=90 or id_foto between 91 and 99");
		TestDb.exec("delete from PUNTO_FOTO where id_evento=90 or id_puntoFoto in (91, 92)");
		TestDb.exec("delete from EVENTO where id_evento=90 or codeGara=900");
		// The event links detection method 90 and recognizer 90 and uses the thresholds 0.5 and
		// 0.6. Its folder name gara90 is where the photos are written below.
		TestDb.exec("insert into EVENTO (id_evento, descrizioneEvento, dataEvento, codeGara, pathEvento, frImageWidth,"
				+ " detectFaceConfidentThresold, scoreThresold, numFotoNoScore, id_faceDetectionMethodEvento, id_faceRecognizer)"
				+ " values (90, 'Gara 90', '2026-05-10', 900, 'gara90', 640, 0.5, 0.6, 1, 90, 90)");
		Path cartella = dir.resolve("foto/gara90");
		for (int i = 0; i < FOTO.length; i++) {
			// Index 2 is messi, index 1 is basketball2, and indexes 0 and 3 are both basketball1.
			BufferedImage img = ImageIO.read(DATA.resolve(i == 2 ? "messi5.jpg" : i == 1 ? "basketball2.png" : "basketball1.png").toFile());
			// Drops the first 6 columns, so the face in arrivo sits 6 pixels further left than in
			// basketball1.
			if (i == 3)
				img = img.getSubimage(6, 0, img.getWidth() - 6, img.getHeight());
			// The time becomes 19 characters, for example 2026:05:10 09:00:00, the length jpg
			// reserves for it.
			MD5[i] = jpg(img, cartella.resolve(FOTO[i][1]), FOTO[i][0], FOTO[i][2], "2026:05:10 " + FOTO[i][3]);
		}
		mp4(DATA.resolve("messi5.jpg"), cartella.resolve("p2/clip.mp4"));
	}

	/** The photos of event 90 as Foto.indexFoto saves them (ids 91..94), points 91 (/p1) and 92 (/p2). */
	private static void foto() {
		TestDb.exec("insert into PUNTO_FOTO (id_puntoFoto, id_evento, descrizione, pathRelativoFoto) values (91, 90, 'p1', '/p1'), (92, 90, 'p2', '/p2')");
		// fileName has no extension, while fileNameMd5 rebuilds the name-md5-bibs.jpg name written
		// to disk. Rows with p1 go to point 91 and all others to point 92.
		for (int i = 0; i < FOTO.length; i++)
			TestDb.exec("insert into FOTO (id_foto, id_evento, id_puntoFoto, fileName, fileNameMd5, md5, pettorali, tempo) values (" + (91 + i)
					+ ", 90, " + (FOTO[i][1].equals("p1") ? 91 : 92) + ", '" + FOTO[i][0] + "', '" + FOTO[i][0] + "-" + MD5[i] + "-"
					+ FOTO[i][2] + ".jpg', '" + MD5[i] + "', '" + FOTO[i][2] + "', '" + FOTO[i][3] + "')");
	}

	/** One face on each photo (ids 91..94), cropped and hashed by FotoFace.save; none of them on fr yet. */
	private static void visi() {
		for (int i = 0; i < FOTO.length; i++) {
			// The fifth FOTO column supplies all four box coordinates, top x, top y, bottom x and
			// bottom y.
			TestDb.exec("insert into FOTO_FACE (id_fotoFace, id_foto, faceTopVx, faceTopVy, faceBottomVx, faceBottomVy) values ("
					+ (91 + i) + ", " + (91 + i) + ", " + FOTO[i][4] + ")");
			FotoFace ff = new FotoFace(TestDb.ap());
			ff.findByPrimaryKey(91 + i);
			assertTrue(ff.save().getStatus());
		}
		// Marks every photo as having one face, so detection sees none left without faces.
		TestDb.exec("update FOTO set numOfFaces=1 where id_evento=90");
		TestDb.exec("delete from FACE where md5 in (select md5 from FOTO_FACE where id_fotoFace between 91 and 94)");
	}

	// ------------------------------------------------------------------ files

	/** Writes dir/name-md5-bibs.jpg (md5 of its bytes) with the EXIF DateTimeOriginal time; returns the md5. */
	static String jpg(BufferedImage img, Path dir, String name, String bibs, String time) throws Exception {
		// Encodes the image as a JPEG in memory, then rewrites it with an APP1 segment inserted
		// right after the 2-byte start marker.
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(rgb(img), "jpg", jpg);
		// The segment length of 72 counts itself. The 74 extra bytes are the 2-byte marker plus
		// those 72. In the TIFF part, IFD0 sits at offset 8 and takes 18 bytes, the Exif IFD sits
		// at 26 and takes 18, and the time string sits at 44. The count of 20 is 19 characters
		// plus the NUL, so time must have exactly 19 characters or the buffer does not fit.
		byte[] b = jpg.toByteArray();
		// APP1 after SOI: TIFF big endian, IFD0 with the Exif IFD pointer, Exif IFD with DateTimeOriginal
		ByteBuffer exif = ByteBuffer.allocate(b.length + 74).put(b, 0, 2).put((byte) 0xFF).put((byte) 0xE1).putShort((short) 72)
				.put("Exif\0\0MM".getBytes()).putShort((short) 42).putInt(8)
				.putShort((short) 1).putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(26).putInt(0)
				.putShort((short) 1).putShort((short) 0x9003).putShort((short) 2).putInt(20).putInt(44).putInt(0)
				.put((time + "\0").getBytes(StandardCharsets.US_ASCII)).put(b, 2, b.length - 2);
		Files.createDirectories(dir);
		// The hash is taken over the final bytes, EXIF included, and only then becomes part of the
		// name. The move fails if a file with that name already exists.
		Path tmp = Files.write(dir.resolve(name + ".tmp"), exif.array());
		String md5 = DBAdapter.getFileMd5(tmp.toString());
		Files.move(tmp, dir.resolve(name + "-" + md5 + "-" + bibs + ".jpg"));
		return md5;
	}

	/** Four frames of the image, moved a little each time, encoded with JCodec. */
	static void mp4(Path src, Path out) throws Exception {
		// Frames of 2 frames per second, each cut 32 pixels narrower. Frame i starts at x = i*8,
		// so the last one, at 24, still ends 8 pixels inside the image.
		BufferedImage img = rgb(ImageIO.read(src.toFile()));
		AWTSequenceEncoder enc = AWTSequenceEncoder.createSequenceEncoder(new File(out.toString()), 2);
		for (int i = 0; i < 4; i++)
			enc.encodeImage(img.getSubimage(i * 8, 0, img.getWidth() - 32, img.getHeight()));
		enc.finish();
	}

	private static BufferedImage rgb(BufferedImage src) {
		// Rounds each side down to even, for example 641 becomes 640, and draws into an opaque
		// three-byte image. Both the JPEG writer and the mp4 encoder get this form.
		BufferedImage img = new BufferedImage(src.getWidth() / 2 * 2, src.getHeight() / 2 * 2, BufferedImage.TYPE_3BYTE_BGR);
		img.getGraphics().drawImage(src, 0, 0, null);
		return img;
	}

	// ------------------------------------------------------------------ database

	/** First column of the first row, null if none. */
	static String val(String sql) throws Exception {
		// A count or group_concat always returns one row, so null here means a NULL value or a
		// select with no rows.
		try (Statement st = TestDb.ap().getConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Waits (at most 30 s, or the seconds given) for work done by the application's threads. */
	static void attendi(Callable<Boolean> fatto) throws Exception {
		attendi(fatto, 30);
	}

	static void attendi(Callable<Boolean> fatto, int secondi) throws Exception {
		// Polls every 200 ms, five times per second, so 30 s gives up to 150 polls. The final
		// assertion calls the check once more, so a wait that runs out fails with the time in its
		// message.
		for (int i = 0; i < secondi * 5 && !fatto.call(); i++)
			Thread.sleep(200);
		assertTrue(fatto.call(), "non fatto in " + secondi + " s");
	}
}
