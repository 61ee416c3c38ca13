package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.ContentResult;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Writes a ContentResult as a "list": its header, then one block per row.
 */
class ContentResultWriter extends AbstractCompressedWriter {

	public ContentResultWriter(ServiceRequest3 request, ServiceResponse response) {
		super(request, response);
		contentType = "list";
	}

	@Override
	protected void writePayload(OutputStream out, Object payload) throws IOException {
		ContentResult result = (ContentResult) payload;
		result.header.writeTo(out, getEncoding());
		if (result.rows != null) {
			for (Enumeration e = result.rows.elements(); e.hasMoreElements();) {
				((DefaultContent) e.nextElement()).writeTo(out, getEncoding());
			}
		}
	}
}
