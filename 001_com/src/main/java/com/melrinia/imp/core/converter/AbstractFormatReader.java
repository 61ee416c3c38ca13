/*
 * Holds at most one read-ahead document. hasDocument calls readNext only while none is held, so
 * readNext must set document before returning true. nextDocument hands the held document out and
 * clears it.
 */
package com.melrinia.imp.core.converter;

import com.melrinia.imp.core.document.ImportDocument;

public abstract class AbstractFormatReader implements AutoCloseable {

	protected ImportDocument document;

	public ImportDocument nextDocument() throws Exception {
		if (hasDocument()) {
			ImportDocument next = document;
			document = null;
			return next;
		}
		return null;
	}
	
	public boolean hasDocument() throws Exception {
		if (document == null) {
			if (!readNext()) {
				return false;
			}
		}
		return true;
	}
	
	protected abstract boolean readNext() throws Exception;
	
}
