/*
 * Orders AccountOperation objects by their corrAcc field, handing the comparison to
 * DocField.compareNullable. In compare, any other argument type fails the cast.
 */
package com.melrinia.ui;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

final class CorrAccComparator implements Comparator {

	public int compareCorrAcc(AccountOperation op1, AccountOperation op2) {
		return DocField.compareNullable(op1.corrAcc, op2.corrAcc);
	}

	public int compare(Object o1, Object o2) {
		return compareCorrAcc((AccountOperation) o1, (AccountOperation) o2);
	}
}
