package com.melrinia.ui;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

/**
 * Orders AccountOperation objects by corrBankBic, using DocField.compareNullable for null values.
 */
final class CorrBankBicComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		return DocField.compareNullable(((AccountOperation) o1).corrBankBic, ((AccountOperation) o2).corrBankBic);
	}
}
