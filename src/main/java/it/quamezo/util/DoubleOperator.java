package it.quamezo.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Accumulatore decimale (BigDecimal) che si modifica sul posto. Con una scala
 * impostata ogni risultato e' arrotondato a quei decimali; senza scala somme e
 * prodotti sono esatti e le divisioni hanno 16 cifre significative.
 * RoundingMode.UNNECESSARY, che i chiamanti usano come "arrotondamento di
 * default", vale HALF_UP (altrimenti ogni risultato inesatto darebbe eccezione).
 */
public class DoubleOperator {
	private BigDecimal value;
	/**
	 * -1 means no scale: results are not rounded.
	 */
	private int scale = -1;
	private RoundingMode rounding = RoundingMode.HALF_UP;

	public DoubleOperator() {
		this(0);
	}

	public DoubleOperator(double start) {
		// valueOf uses the double's shortest decimal text, so 0.1 stays exactly 0.1.
		value = BigDecimal.valueOf(start);
	}

	/** Valore iniziale e numero di decimali (HALF_UP). */
	public DoubleOperator(double start, int newScale) {
		this(start);
		setScale(newScale, RoundingMode.HALF_UP);
	}

	public void setScale(int newScale, RoundingMode mode) {
		scale = newScale;
		rounding = mode == null || mode == RoundingMode.UNNECESSARY ? RoundingMode.HALF_UP : mode;
		// Setting a scale rounds the current value at once: 2.345 with scale 2 becomes 2.35.
		value = round(value);
	}

	public void add(double d) {
		value = round(value.add(BigDecimal.valueOf(d)));
	}

	public void add(DoubleOperator d) {
		value = round(value.add(d.value));
	}

	public void subtract(double d) {
		value = round(value.subtract(BigDecimal.valueOf(d)));
	}

	public void subtract(DoubleOperator d) {
		value = round(value.subtract(d.value));
	}

	public void multiply(double d) {
		value = round(value.multiply(BigDecimal.valueOf(d)));
	}

	/** Divide; ArithmeticException se d e' 0. */
	public void divide(double d) {
		BigDecimal div = BigDecimal.valueOf(d);
		// Without a scale, a non-terminating quotient is cut to 16 digits, so 1/3 gives
		// 0.3333333333333333. With a scale, it is rounded straight to those decimals.
		value = scale < 0 ? value.divide(div, MathContext.DECIMAL64) : value.divide(div, scale, rounding);
	}

	public double getResult() {
		// Digits beyond double precision are lost here.
		return value.doubleValue();
	}

	private BigDecimal round(BigDecimal v) {
		return scale < 0 ? v : v.setScale(scale, rounding);
	}
}
