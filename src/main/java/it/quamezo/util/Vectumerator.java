package it.quamezo.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Vector con un cursore interno (Enumeration) e i totali della paginazione.
 * Il cursore parte dal primo elemento; {@link #getTotNumberOfRecords()} e' il
 * totale delle righe della query (tutte le pagine), o {@link #size()} quando
 * non e' stato impostato.
 */
public class Vectumerator<T> extends Vector<T> implements Enumeration<T> {
	private static final long serialVersionUID = 1L;

	/**
	 * The cursor is independent of the contents: adding or removing elements does not move it.
	 */
	private int index = 0;
	/**
	 * -1 means not set.
	 */
	private int totNumberOfRecords = -1;
	private int pageNumber = 0;
	private int pageRows = 0;

	public Vectumerator() {
		super();
	}

	@Override
	public synchronized boolean hasMoreElements() {
		return index < size();
	}

	@Override
	public synchronized T nextElement() {
		if (index >= size())
			throw new NoSuchElementException("Vectumerator: " + index + "/" + size());
		return get(index++);
	}

	/** Sposta il cursore: il prossimo nextElement() restituisce l'elemento newIndex (0-based). */
	public synchronized void setIndex(int newIndex) {
		// A negative value becomes 0. A value past the end is kept, so hasMoreElements then
		// answers false.
		index = Math.max(0, newIndex);
	}

	/** Righe totali della query; se mai impostato, il numero di elementi. */
	public int getTotNumberOfRecords() {
		// An explicit 0 stays 0; only a negative value falls back to size().
		return totNumberOfRecords < 0 ? size() : totNumberOfRecords;
	}

	public void setTotNumberOfRecords(int newTot) {
		totNumberOfRecords = newTot;
	}

	public void setPageNumber(int newPageNumber) {
		pageNumber = newPageNumber;
	}

	/**
	 * Righe per pagina usate dalla query che ha riempito il vettore (impostato dal
	 * livello DB quando pagina; 0 = nessuna paginazione, tutto in una pagina).
	 */
	public void setPageRows(int newPageRows) {
		pageRows = newPageRows;
	}

	/** Pagine totali: ceil(record totali / righe per pagina); senza paginazione 1 (0 se vuoto). */
	public int getTotNumberOfPages() {
		int tot = getTotNumberOfRecords();
		if (tot <= 0)
			return 0;
		if (pageRows <= 0)
			return 1;
		// Integer ceiling: 5 records at 2 rows per page give (5 + 1) / 2 = 3.
		return (tot + pageRows - 1) / pageRows;
	}
}
