/*
 * Predicate that accepts an Integer status code unless that code maps to one of three deleted
 * document statuses.
 */
package com.melrinia.ui;

import com.melrinia.util.Predicate;

import java.util.Arrays;
import java.util.List;

class DeletedStatusFilter implements Predicate {

	private final List deletedStatuses = Arrays.asList(new DocumentStatus[] { DocumentStatus.DELETED, DocumentStatus.DELETED_AFTER_REJECT, DocumentStatus.DELETED_LOCAL });

	public boolean matches(Object item) {
		// The item must be an Integer, or this cast throws ClassCastException.
		Integer status = (Integer) item;
		return !deletedStatuses.contains(DocumentStatus.valueOf(status.intValue()));
	}
}
