package com.melrinia.util;

import com.melrinia.document.DefaultContent;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Writes a Vector of answers as one "multi-response": each status content (code, msg) is marked
 * raw-doc, and after a code "0" the next element, its body, follows as it is.
 */
class MultiResponseWriter extends AbstractCompressedWriter {

	public MultiResponseWriter(ServiceRequest3 request, ServiceResponse response) {
		super(request, response);
		contentType = "multi-response";
	}

	@Override
	protected void writePayload(OutputStream out, Object payload) throws IOException {
		Enumeration it = ((Vector) payload).elements();
		while (it.hasMoreElements()) {
			DefaultContent content = (DefaultContent) it.nextElement();
			content.add("content-type", "raw-doc");
			content.writeTo(out, getEncoding());
			String code = (String) content.getFieldValue("code");
			if ("0".equals(code) && it.hasMoreElements()) {
				((DefaultContent) it.nextElement()).writeTo(out, getEncoding());
			}
		}
	}
}
