/*
 * Holds the values of a search form: free text, a page number starting at 1, rows per page, a sort
 * flag and a report flag. It also holds the context used to load related beans through the same
 * cache rule as DBAdapter.
 */
package it.quamezo.db;

import java.io.Serializable;

/**
 * Criteri di una ricerca (maschera di ricerca): testo libero, pagina, righe per pagina,
 * ordinamento e modalita' report.
 */
public class CRAdapter implements Serializable {
	private static final long serialVersionUID = 1L;

	protected static final String AB_EMPTY_STRING = "";

	/**
	 * The field is transient, so criteria restored by deserialization have a null context.
	 * getSecondaryObject would then build beans with no context.
	 */
	private transient ApplParmFull apFull;
	private String searchTxt;
	private int pageNumber = 1;
	/**
	 * If 0 is passed as pageRows to DBAdapter.findRows, paging is off and every row is returned.
	 */
	private int pageRow = 0;
	private long flgOrderBy;
	private String flgReport;

	public CRAdapter() {
	}

	public CRAdapter(ApplParmFull newApplParmFull) {
		apFull = newApplParmFull;
	}

	protected ApplParmFull getApFull() {
		return apFull;
	}

	protected DBAdapter getSecondaryObject(DBAdapter cached, Class<? extends DBAdapter> cls, long id) {
		// Uses DBAdapter's static loader, so criteria and beans reuse a cached related bean under
		// the same conditions.
		return DBAdapter.loadSecondaryObject(getApFull(), cached, cls, id);
	}

	public String getSearchTxt() {
		return searchTxt == null ? AB_EMPTY_STRING : searchTxt;
	}

	public void setSearchTxt(String newSearchTxt) {
		searchTxt = newSearchTxt;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int newPageNumber) {
		pageNumber = newPageNumber;
	}

	public int getPageRow() {
		return pageRow;
	}

	public void setPageRow(int newPageRow) {
		pageRow = newPageRow;
	}

	public long getFlgOrderBy() {
		return flgOrderBy;
	}

	public void setFlgOrderBy(long newFlgOrderBy) {
		flgOrderBy = newFlgOrderBy;
	}

	public String getFlgReport() {
		return flgReport == null ? AB_EMPTY_STRING : flgReport;
	}

	public void setFlgReport(String newFlgReport) {
		flgReport = newFlgReport;
	}
}
