/*
 * Orders AccountOperation objects by operation code, leaving the comparison, null codes included,
 * to DocField.compareNullable; any other element type fails with ClassCastException.
 */
package com.melrinia.ui;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

final class OperCodeComparator implements Comparator {
	
	public int compareOperations(AccountOperation op1, AccountOperation op2) {
		return DocField.compareNullable(op1.operationCode, op2.operationCode);
	}

	public int compare(Object o1, Object o2) {
		AccountOperation op1 = (AccountOperation) o1;
		AccountOperation op2 = (AccountOperation) o2;
		return compareOperations(op1, op2);
	}

}
