package it.quamezo.videoj;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashSet;

import javax.imageio.ImageIO;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;

/** Video (mp4) con JCodec. */
public class ManageVideoJ {

	/**
	 * Estrae n frame distribuiti lungo il video (il centro di ognuno degli n
	 * tratti uguali) come JPG outDir/baseName_0.jpg ... baseName_(n-1).jpg,
	 * ruotati secondo i metadati della traccia. Restituisce i percorsi scritti
	 * nell'ordine; UncheckedIOException se il video non si legge o decodifica.
	 */
	public static LinkedHashSet<String> extractNFrames(String videoFile, String outDir, String baseName, int n) {
		LinkedHashSet<String> frames = new LinkedHashSet<String>();
		File dir = new File(outDir);
		dir.mkdirs();
		try (SeekableByteChannel ch = NIOUtils.readableChannel(new File(videoFile))) {
			FrameGrab grab = FrameGrab.createFrameGrab(ch);
			DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
			// If the track reports fewer frames than n, or none, tot becomes n and frame i is
			// taken for each i, so the positions stay distinct.
			int tot = Math.max(meta.getTotalFrames(), n);
			// An n of zero or less writes nothing and returns an empty set.
			for (int i = 0; i < n; i++) {
				// This is the centre of segment i: tot 100 and n 4 give frames 12, 37, 62 and 87.
				// Long arithmetic keeps (2i+1)·tot from overflowing.
				Picture pic = grab.seekToFramePrecise((int) ((2L * i + 1) * tot / (2L * n))).getNativeFrame();
				// A missing frame ends the loop early, so fewer than n paths may come back.
				if (pic == null)
					break;
				BufferedImage img = AWTUtil.toBufferedImage(pic, meta.getOrientation());
				File out = new File(dir, baseName + "_" + i + ".jpg");
				// ImageIO.write returns false, not an exception, when no writer takes the format.
				if (!ImageIO.write(img, "jpg", out))
					throw new IOException("Nessun writer jpg");
				frames.add(out.getPath());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JCodecException e) {
			throw new UncheckedIOException(new IOException("Video non decodificabile: " + videoFile, e));
		}
		return frames;
	}
}
