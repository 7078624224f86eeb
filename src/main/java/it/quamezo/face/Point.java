package it.quamezo.face;

import java.io.Serializable;

/**
 * Punto di riferimento del volto (landmark) in coordinate immagine; z e' la profondita' data da
 * Google Vision, 0 per i punti piani.
 */
public class Point implements Serializable {
	private static final long serialVersionUID = 1L;

	private final double x;
	private final double y;
	private final double z;

	public Point(double x, double y) {
		this(x, y, 0);
	}

	public Point(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	/**
	 * Distanza euclidea fra due punti.
	 */
	public static double getDistance(Point p1, Point p2) {
		double dx = p1.getX() - p2.getX();
		double dy = p1.getY() - p2.getY();
		double dz = p1.getZ() - p2.getZ();
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Distanza riportata alla scala del volto: moltiplicata per il fattore di scala (Face.PROP
	 * diviso la distanza fra gli occhi), non dipende dalla grandezza del volto nella foto.
	 */
	public static double getDistanceNormF(Point p1, Point p2, double scaleFactor) {
		return getDistance(p1, p2) * scaleFactor;
	}
}
