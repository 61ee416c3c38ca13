/*
 * Orders account operations by correspondent bank name through DocField.compareNullable; compare
 * casts its arguments, so any other element type throws ClassCastException.
 */
package com.melrinia.ui;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

final class CorrBankComparator implements Comparator {

	public int compareByBankName(AccountOperation op1, AccountOperation op2) {
		return DocField.compareNullable(op1.corrBankName, op2.corrBankName);
	}

	public int compare(Object o1, Object o2) {
		return compareByBankName((AccountOperation) o1, (AccountOperation) o2);
	}
}
