/*
 * Orders account operations by documentDate, leaving null handling and the ordering itself to
 * DocField.compareNullable; compare casts both arguments to AccountOperation.
 */
package com.melrinia.ui;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

final class OperationDateComparator implements Comparator {
	public int compareDocumentDate(AccountOperation o1, AccountOperation o2) {
		return DocField.compareNullable(o1.documentDate, o2.documentDate);
	}

	public int compare(Object o1, Object o2) {
		return compareDocumentDate((AccountOperation) o1, (AccountOperation) o2);
	}
}
