package it.quamezo.face.api;

/**
 * Immagine di un volto da mandare al riconoscitore: file, etichetta e md5 del file (l'md5 lascia
 * al riconoscitore le immagini che ha gia').
 */
public class TrainingImage {

	private final String imageFileName;
	private final long label;
	private final String md5;

	public TrainingImage(String imageFileName, String md5) {
		this(imageFileName, 0, md5);
	}

	public TrainingImage(String imageFileName, long label, String md5) {
		this.imageFileName = imageFileName;
		this.label = label;
		this.md5 = md5;
	}

	public String getImageFileName() {
		return imageFileName;
	}

	public long getLabel() {
		return label;
	}

	public String getMd5() {
		return md5;
	}
}
