/*
 * Checks Euclidean distance in 2D and 3D, and checks that scaling by Face.PROP divided by the eye
 * distance keeps normalised distances independent of face size.
 */
package it.quamezo.face;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PointTest {

	@Test
	void distancesAreEuclideanAndScaledByTheFaceFactor() {
		assertEquals(5.0, Point.getDistance(new Point(0, 0), new Point(3, 4)), 1e-9);
		assertEquals(3.0, Point.getDistance(new Point(1, 2, 3), new Point(3, 3, 5)), 1e-9);
		// the same face twice as big gives the same normalised distance
		Point eyeL = new Point(0, 0), eyeR = new Point(80, 0), mouth = new Point(40, 60);
		Point eyeL2 = new Point(0, 0), eyeR2 = new Point(160, 0), mouth2 = new Point(80, 120);
		// The doubled face gets half the factor, PROP/160 against PROP/80, while its eye-to-mouth
		// distance doubles, about 144.2 against 72.1.
		double f1 = Face.PROP / Point.getDistance(eyeL, eyeR);
		double f2 = Face.PROP / Point.getDistance(eyeL2, eyeR2);
		assertEquals(Point.getDistanceNormF(eyeL, mouth, f1), Point.getDistanceNormF(eyeL2, mouth2, f2), 1e-9);
	}
}
