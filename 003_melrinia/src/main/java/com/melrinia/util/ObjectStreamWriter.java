package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.net.protocol.IBTPResponseHeader;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one content as a "raw-doc" block; subclasses name another type and add to it (see
 * DocumentStreamWriter, whose reader takes this block as the document's attributes).
 */
class ObjectStreamWriter extends AbstractCompressedWriter {
	protected String typeName = "raw-doc";

	public ObjectStreamWriter(ServiceRequest3 request, ServiceResponse response) {
		super(request, response);
	}

	/** The type is read when the envelope is written, after a subclass has named it. */
	@Override
	protected IBTPResponseHeader createArchiveOptions() {
		contentType = typeName;
		return super.createArchiveOptions();
	}

	@Override
	protected void writePayload(OutputStream out, Object payload) throws IOException {
		writeContent(out, payload);
	}

	protected void writeContent(OutputStream os, Object object) throws IOException {
		((DefaultContent) object).writeTo(os, getFormat());
	}

	protected String getFormat() {
		return getEncoding();
	}
}
