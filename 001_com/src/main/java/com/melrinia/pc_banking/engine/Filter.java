/*
 * Holds the selection criteria (document IDs, statuses, filter ID and query) passed to document
 * selection.
 */
package com.melrinia.pc_banking.engine;

public class Filter {
	public Long[] doc_id;
	public Integer[] status;
	public String filterId;
	public String query;	
}
