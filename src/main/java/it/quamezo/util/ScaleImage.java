package it.quamezo.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.exif.ExifIFD0Directory;

import it.quamezo.db.ResParm;

/**
 * Ridimensiona un'immagine nella sottocartella targetSubDir accanto al file
 * sorgente (stesso nome): /a/b/x.jpg con "_800W/" diventa /a/b/_800W/x.jpg.
 * La misura si da' in percentuale o con larghezza e/o altezza (con una sola, o
 * con entrambe come riquadro massimo, le proporzioni restano); con tutte a 0 la
 * misura resta quella originale. Opzionali: rotazione secondo l'EXIF e un
 * watermark PNG appoggiato in basso.
 */
public class ScaleImage {
	private final String srcFile;
	private final String targetSubDir;
	private final int percent;
	private final int width;
	private final int height;
	private final boolean overwrite;
	private final boolean enlarge;
	private boolean autoRotate = false;
	private String brandFileName = "";

	/**
	 * @param srcFile      immagine sorgente
	 * @param targetSubDir sottocartella del risultato, es. "_800W/"
	 * @param percent      scala in percentuale (0 = usa width/height)
	 * @param width        larghezza voluta (0 = libera)
	 * @param height       altezza voluta (0 = libera)
	 * @param overwrite    rifa' il file anche se gia' presente e piu' recente della sorgente
	 * @param enlarge      permette di ingrandire (false: le immagini piu' piccole restano come sono)
	 */
	public ScaleImage(String srcFile, String targetSubDir, int percent, int width, int height, boolean overwrite, boolean enlarge) {
		this.srcFile = srcFile;
		this.targetSubDir = targetSubDir;
		this.percent = percent;
		this.width = width;
		this.height = height;
		this.overwrite = overwrite;
		this.enlarge = enlarge;
	}

	/** Ruota l'immagine secondo l'orientamento EXIF. */
	public void setAutoRotate(boolean newAutoRotate) {
		autoRotate = newAutoRotate;
	}

	/** PNG da sovrapporre in basso, portato alla larghezza dell'immagine (ignorato se non esiste). */
	public void setBrandFileName(String newBrandFileName) {
		brandFileName = newBrandFileName == null ? "" : newBrandFileName;
	}

	/** Percorso del file ridimensionato. */
	public String getTheScaledImageName() {
		return getFullScaledImagename(srcFile, targetSubDir);
	}

	/** Percorso di file dentro subDir, nella cartella di file. */
	public static String getFullScaledImagename(String file, String subDir) {
		File f = new File(file);
		// subDir must end with a separator. "_800W" without it turns x.jpg into "_800Wx.jpg".
		// Without a parent folder the result is relative.
		String dir = f.getParent() == null ? "" : f.getParent() + File.separator;
		return dir + subDir + f.getName();
	}

	/**
	 * Scrive il file ridimensionato (riusa quello gia' presente se non piu'
	 * vecchio della sorgente, salvo overwrite). returnObj = percorso scritto.
	 */
	public ResParm scaleIt() {
		File src = new File(srcFile);
		File dst = new File(getTheScaledImageName());
		ResParm rp = new ResParm(true);
		// The path is set even when the file is skipped or the scaling fails.
		rp.setReturnObj(dst.getPath());
		if (!src.isFile()) {
			rp.setStatus(false);
			rp.setMsg("File non trovato: " + srcFile);
			return rp;
		}
		// Only file dates are compared. New size settings alone do not rebuild an existing result
		// unless overwrite is set.
		if (!overwrite && dst.isFile() && dst.lastModified() >= src.lastModified())
			return rp;
		try {
			BufferedImage img = ImageIO.read(src);
			if (img == null)
				throw new IOException("Formato immagine non gestito: " + srcFile);
			int orientation = autoRotate ? getExifOrientation(src) : 1;
			// Orientations 5-8 turn by 90 degrees, so sizes are taken after rotation: a 4000x3000
			// file with orientation 6 counts as 3000x4000.
			boolean swap = orientation >= 5;
			int w = swap ? img.getHeight() : img.getWidth();
			int h = swap ? img.getWidth() : img.getHeight();
			double f = 1;
			// Percent wins over width and height. 4000x3000 in an 800x800 box gives f = min(0.2,
			// 0.267) = 0.2, so 800x600.
			if (percent > 0)
				f = percent / 100.0;
			else if (width > 0 && height > 0)
				f = Math.min((double) width / w, (double) height / h);
			else if (width > 0)
				f = (double) width / w;
			else if (height > 0)
				f = (double) height / h;
			// Without enlarge, a 500 px wide image asked for 800 stays at 500.
			if (f > 1 && !enlarge)
				f = 1;
			// Each side is at least 1 px, even for tiny factors.
			int tw = Math.max(1, (int) Math.round(w * f));
			int th = Math.max(1, (int) Math.round(h * f));
			// Only a .png name keeps alpha. Every other extension is written as JPEG data.
			boolean png = dst.getName().toLowerCase().endsWith(".png");
			int type = png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
			// Resize works on the stored, unrotated sides (swapped back), and rotation then yields
			// tw x th.
			BufferedImage out = rotate(resize(img, swap ? th : tw, swap ? tw : th, type), orientation);
			applyBrand(out, brandFileName);
			write(out, png ? "png" : "jpg", dst);
			rp.setMsg("Immagine ridimensionata: " + dst.getPath());
		} catch (Exception e) {
			// Errors are never thrown. They come back as a false status with the exception
			// attached.
			rp.setStatus(false);
			rp.setException(e);
			rp.setMsg("Errore ridimensionando " + srcFile + ": " + e);
		}
		return rp;
	}

	/** Scrive in dst il PNG src portato alla larghezza width (proporzioni mantenute). Errori solo stampati. */
	public static void scalePngImageToFile(String src, String dst, int width) {
		try {
			BufferedImage img = ImageIO.read(new File(src));
			if (img == null)
				throw new IOException("Formato immagine non gestito: " + src);
			int h = Math.max(1, (int) Math.round((double) img.getHeight() * width / img.getWidth()));
			write(resize(img, width, h, BufferedImage.TYPE_INT_ARGB), "png", new File(dst));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Copia un Image in un BufferedImage del tipo dato (BufferedImage.TYPE_*). */
	public static BufferedImage toBufferedImage(Image img, int type) {
		// A matching type returns the same instance, not a copy.
		if (img instanceof BufferedImage && ((BufferedImage) img).getType() == type)
			return (BufferedImage) img;
		BufferedImage bi = new BufferedImage(img.getWidth(null), img.getHeight(null), type);
		Graphics2D g = bi.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return bi;
	}

	/** Ridimensiona a w x h (dimezzando per passi se molto piu' piccola, per la qualita'). */
	static BufferedImage resize(BufferedImage src, int w, int h, int type) {
		BufferedImage cur = src;
		int cw = src.getWidth();
		int ch = src.getHeight();
		do {
			// Halving stops once the next half would go below the target: 4000 to 800 passes 2000,
			// 1000, 800. Enlarging goes to the target in one step.
			cw = cw / 2 > w ? cw / 2 : w;
			ch = ch / 2 > h ? ch / 2 : h;
			BufferedImage next = new BufferedImage(cw, ch, type);
			Graphics2D g = next.createGraphics();
			if (type == BufferedImage.TYPE_INT_RGB) {
				// RGB has no alpha, so the white fill makes transparent source pixels white
				// instead of black.
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, cw, ch);
			}
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.drawImage(cur, 0, 0, cw, ch, null);
			g.dispose();
			cur = next;
		} while (cw != w || ch != h);
		return cur;
	}

	/** Sovrappone il PNG brandFile in basso, alla larghezza di img (niente se il file manca). */
	static void applyBrand(BufferedImage img, String brandFile) throws IOException {
		if (brandFile == null || brandFile.isEmpty() || !new File(brandFile).isFile())
			return;
		BufferedImage brand = ImageIO.read(new File(brandFile));
		if (brand == null)
			return;
		// The brand is scaled to the image width, keeping its ratio: 1000x100 on an 800 px image
		// becomes 800x80.
		if (brand.getWidth() != img.getWidth()) {
			int bh = Math.max(1, (int) Math.round((double) brand.getHeight() * img.getWidth() / brand.getWidth()));
			brand = resize(brand, img.getWidth(), bh, BufferedImage.TYPE_INT_ARGB);
		}
		Graphics2D g = img.createGraphics();
		// Drawn flush with the bottom edge. A brand taller than the image loses its top.
		g.drawImage(brand, 0, img.getHeight() - brand.getHeight(), null);
		g.dispose();
	}

	/** Orientamento EXIF (1-8), 1 se assente o illeggibile. */
	private static int getExifOrientation(File f) {
		try {
			ExifIFD0Directory d = ImageMetadataReader.readMetadata(f).getFirstDirectoryOfType(ExifIFD0Directory.class);
			if (d != null && d.containsTag(ExifIFD0Directory.TAG_ORIENTATION))
				return d.getInt(ExifIFD0Directory.TAG_ORIENTATION);
		} catch (Exception e) {
			// nessun EXIF: nessuna rotazione
		}
		return 1;
	}

	/** Applica l'orientamento EXIF (2-8: specchi e rotazioni) a un'immagine TYPE_INT_*. */
	private static BufferedImage rotate(BufferedImage src, int orientation) {
		// 1 and out-of-range values leave the image unchanged.
		if (orientation < 2 || orientation > 8)
			return src;
		int w = src.getWidth();
		int h = src.getHeight();
		boolean swap = orientation >= 5;
		int dw = swap ? h : w;
		// Pixels are copied as ARGB ints, and the result gets the source's type.
		int[] in = src.getRGB(0, 0, w, h, null, 0, w);
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int dx, dy;
				switch (orientation) {
				case 2: dx = w - 1 - x; dy = y; break;
				case 3: dx = w - 1 - x; dy = h - 1 - y; break;
				case 4: dx = x; dy = h - 1 - y; break;
				case 5: dx = y; dy = x; break;
				case 6: dx = h - 1 - y; dy = x; break;
				case 7: dx = h - 1 - y; dy = w - 1 - x; break;
				default: dx = y; dy = w - 1 - x; break;
				}
				// Orientation 6 sends (x, y) to (h-1-y, x), a quarter turn clockwise. The default
				// branch (8) turns it the other way.
				out[dy * dw + dx] = in[y * w + x];
			}
		}
		BufferedImage dst = new BufferedImage(dw, swap ? w : h, src.getType());
		dst.setRGB(0, 0, dw, swap ? w : h, out, 0, dw);
		return dst;
	}

	/** Scrive su un file temporaneo nella stessa cartella e poi lo sposta (chi legge non vede file a meta'). */
	private static void write(BufferedImage img, String format, File dst) throws IOException {
		File dir = dst.getAbsoluteFile().getParentFile();
		dir.mkdirs();
		// The temp file sits in the target folder so the move stays on one filesystem. mkdirs
		// above creates targetSubDir if it is missing.
		File tmp = File.createTempFile("scale", ".tmp", dir);
		try {
			if (!ImageIO.write(img, format, tmp))
				throw new IOException("Nessun writer per " + format);
			// After a successful move the delete in finally finds nothing. After a failure it
			// removes the temp file.
			Files.move(tmp.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} finally {
			tmp.delete();
		}
	}
}
