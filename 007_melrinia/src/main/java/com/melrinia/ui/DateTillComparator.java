/*
 * Orders documents by their DATE_TILL value, parsed through DateUtils, from earliest to latest.
 * Documents whose parsed date is null sort after dated ones.
 */
package com.melrinia.ui;

import com.melrinia.document.DocumentContent;

import java.util.Comparator;
import java.util.Date;

final class DateTillComparator implements Comparator {
	public int compareDateTill(DocumentContent o1, DocumentContent o2) {
		Date d1 = DateUtils.parseDate(o1.getValueByName("DATE_TILL"));
		Date d2 = DateUtils.parseDate(o2.getValueByName("DATE_TILL"));
		if (d1 == null || d2 == null) {
			// Two nulls compare equal; a null d1 gives 1, so it goes after a non-null d2.
			return d1 == d2 ? 0 : (d1 == null ? 1 : -1);
		}
		return d1.compareTo(d2);
	}

	public int compare(Object o1, Object o2) {
		return compareDateTill((DocumentContent) o1, (DocumentContent) o2);
	}
}
