package com.melrinia.sinker;

/**
 * Internal class for passing parameters used for DocumentList filtering.
 */
public class DocumentListFilter {

	/**
	 * DocumentList filtering id <code>String</code>.
	 */
	public String filterId;

	/**
	 * Statuses of documents to load <code>Integer[]</code>.
	 */
	public Integer[] statuses;

	/**
	 * array of documents ids <code>Long[]</code>.
	 */
	public Long[] docIds;

	/**
	 * xpath statement for doc filter <code>String</code>.
	 */
	public String query;

	/**
	 * Filtering by links <code>String</code>.
	 */
	public String linksMode;
}
