package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an XmlElement answer as "xml" text in the response encoding.
 */
class XmlObjectWriter extends AbstractContentWriter {

	public XmlObjectWriter(ServiceRequest3 request, ServiceResponse response) {
		super(request, response);
		contentType = "xml";
	}

	@Override
	protected void writePayload(OutputStream out, Object content) throws IOException {
		super.writePayload(out, content.toString().getBytes(getEncoding()));
	}
}
