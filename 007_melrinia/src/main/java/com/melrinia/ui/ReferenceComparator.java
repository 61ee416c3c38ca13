package com.melrinia.ui;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

/**
 * Orders AccountOperation objects by zzzzzzzOperationRef, using DocField.compareNullable for null values.
 */
final class ReferenceComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		return DocField.compareNullable(((AccountOperation) o1).zzzzzzzOperationRef, ((AccountOperation) o2).zzzzzzzOperationRef);
	}
}
