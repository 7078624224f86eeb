package it.quamezo.servlet;

/**
 * Segna i servlet dei bean con immagini allegate.
 */
public interface AddImgSvlt {
}
