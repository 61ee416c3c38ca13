package com.melrinia.sinker;

/**
 * Selection of a documents list: filter, statuses, extra query condition and document ids.
 * A null field puts no limit.
 */
class DocumentListParams {
	String filterId;
	Integer[] statuses;
	String dateCondition;
	Long[] ids;
}
