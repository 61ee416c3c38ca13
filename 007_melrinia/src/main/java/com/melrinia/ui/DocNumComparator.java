package com.melrinia.ui;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

/**
 * Orders AccountOperation objects by documentNumber, using DocField.compareNullable for null values.
 */
final class DocNumComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		return DocField.compareNullable(((AccountOperation) o1).documentNumber, ((AccountOperation) o2).documentNumber);
	}
}
