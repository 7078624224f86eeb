/*
 * Declares read-only access to a face's two ids, its file path and its md5.
 */
package it.quamezo.face;

public interface FaceScoreTarget {

	public long getId_fotoFace();

	public long getId_selfie();

	public String getFacePath();

	public String getMd5();

}
