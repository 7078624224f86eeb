/*
 * Reads an image's width and height through an Image I/O reader given the file stream, returning 0
 * x 0 when it cannot.
 */
package it.quamezo.util;

import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Dimensioni di un'immagine, lette dall'intestazione del file. */
public class ImageDimension {
	private final int width;
	private final int height;

	private ImageDimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** Larghezza e altezza del file (0 x 0 se non leggibile). */
	public static ImageDimension getImageDimensions(String fileName) {
		try (ImageInputStream iis = ImageIO.createImageInputStream(new File(fileName))) {
			// createImageInputStream gives null when no stream can be made, and a file no reader
			// recognizes gives an empty iterator; both end in the 0 x 0 result, as does any
			// exception, which is printed.
			Iterator<ImageReader> it = iis == null ? null : ImageIO.getImageReaders(iis);
			if (it != null && it.hasNext()) {
				ImageReader r = it.next();
				try {
					r.setInput(iis);
					return new ImageDimension(r.getWidth(0), r.getHeight(0));
				} finally {
					r.dispose();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ImageDimension(0, 0);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
