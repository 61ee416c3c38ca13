/*
 * Collects search parameters through setters into package-access fields; only the status list has
 * a public accessor.
 */
package com.melrinia.ui;

public class SearchCriteria {
	DocumentStatus[] statuses;
	String subject;
	String[] columnNames;
	String[] columnKeys;
	String titleFilter;
	String numberFilter;
	Long dateFrom;
	Long dateTo;
	String executor;
	boolean onlyLocal;
	
	/**
	 * Maps each status to its numeric code in the same order; e.g. {NEW, READY} gives {0, 2}.
	 * Statuses must be set first, since a null array or a null element throws
	 * NullPointerException.
	 */
	public Integer[] getStatusCodes() {
		Integer[] intstatus = new Integer[statuses.length];
		int ind = 0;
		for (DocumentStatus truestatus : statuses) intstatus[ind++] = truestatus.getCode();
		return intstatus;
	}
	
	public void setColumnNames(String[] columnNames) {
		this.columnNames=columnNames;
	}

	public void setColumnKeys(String[] columnKeys) {
		this.columnKeys=columnKeys;
	}

	public void setStatuses(DocumentStatus[] statuses) {
		this.statuses = statuses;
	}
	public void setTitleFilter(String titleFilter) {
		this.titleFilter = titleFilter;
	}

	public void setNumberFilter(String numberFilter) {
		this.numberFilter = numberFilter;
	}

	public void setDateFrom(Long dateFrom) {
		this.dateFrom = dateFrom;
	}

	public void setExecutor(String executor) {
		this.executor = executor;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setDateTo(Long dateTo) {
		this.dateTo = dateTo;
	}

	public void setOnlyLocal(boolean onlyLocal) {
		this.onlyLocal = onlyLocal;
	}
}
