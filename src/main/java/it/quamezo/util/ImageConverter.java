/*
 * Builds an animated GIF with the Image I/O write-sequence calls: each frame file is read, scaled
 * and watermarked with ScaleImage helpers, given GIF frame metadata, and appended in order. Read
 * and write failures surface as UncheckedIOException, and the writer is disposed in every case.
 */
package it.quamezo.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/** Conversioni di immagini. */
public class ImageConverter {
	private static final String GIF_FORMAT = "javax_imageio_gif_image_1.0";

	/**
	 * Crea la GIF animata outGif con i frame (file immagine) nell'ordine dato,
	 * portati alla larghezza width, delayMs millisecondi ciascuno, ripetuta
	 * all'infinito se loop; watermarkFile (PNG, facoltativo) e' appoggiato in
	 * basso su ogni frame. UncheckedIOException se un frame non si legge o la
	 * GIF non si scrive.
	 */
	public static void creaGifAnimato(String outGif, String[] frames, int width, int delayMs, boolean loop, String watermarkFile) {
		if (frames == null || frames.length == 0)
			throw new IllegalArgumentException("creaGifAnimato: nessun frame per " + outGif);
		// Uses the first registered GIF writer; the iterator's next throws NoSuchElementException
		// if there is none.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		File out = new File(outGif);
		out.delete();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.prepareWriteSequence(null);
			for (int i = 0; i < frames.length; i++) {
				BufferedImage img = ImageIO.read(new File(frames[i]));
				if (img == null)
					throw new IOException("Frame non leggibile: " + frames[i]);
				// A width of 0 or less keeps the frame's own size; the height keeps the ratio and
				// is at least 1, so an 800x600 frame at width 400 becomes 400x300.
				int w = width > 0 ? width : img.getWidth();
				int h = Math.max(1, (int) Math.round((double) img.getHeight() * w / img.getWidth()));
				img = ScaleImage.resize(img, w, h, BufferedImage.TYPE_INT_RGB);
				ScaleImage.applyBrand(img, watermarkFile);

				ImageWriteParam param = writer.getDefaultWriteParam();
				IIOMetadata md = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), param);
				IIOMetadataNode root = (IIOMetadataNode) md.getAsTree(GIF_FORMAT);
				IIOMetadataNode gce = child(root, "GraphicControlExtension");
				gce.setAttribute("disposalMethod", "none");
				gce.setAttribute("userInputFlag", "FALSE");
				gce.setAttribute("transparentColorFlag", "FALSE");
				// GIF delays are in hundredths of a second: 250 ms gives 25, and negative values
				// give 0.
				gce.setAttribute("delayTime", Integer.toString(Math.max(0, delayMs / 10)));
				gce.setAttribute("transparentColorIndex", "0");
				// The looping extension is attached only to the first frame, so the file carries
				// it once.
				if (loop && i == 0) {
					IIOMetadataNode app = new IIOMetadataNode("ApplicationExtension");
					app.setAttribute("applicationID", "NETSCAPE");
					app.setAttribute("authenticationCode", "2.0");
					app.setUserObject(new byte[] { 1, 0, 0 }); // ripetizioni: 0 = infinite
					child(root, "ApplicationExtensions").appendChild(app);
				}
				md.setFromTree(GIF_FORMAT, root);
				writer.writeToSequence(new IIOImage(img, null, md), param);
			}
			writer.endWriteSequence();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			writer.dispose();
		}
	}

	/** Figlio di nome name, creato se manca. */
	private static IIOMetadataNode child(IIOMetadataNode root, String name) {
		// Names are matched ignoring case; a missing node is appended to root, so later edits to
		// it reach setFromTree.
		for (int i = 0; i < root.getLength(); i++) {
			if (root.item(i).getNodeName().equalsIgnoreCase(name))
				return (IIOMetadataNode) root.item(i);
		}
		IIOMetadataNode node = new IIOMetadataNode(name);
		root.appendChild(node);
		return node;
	}
}
