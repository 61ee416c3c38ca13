package com.melrinia.util;

import com.melrinia.net.protocol.IBTPRequestHeader;

import java.io.IOException;
import java.io.InputStream;

/**
 * A request with a body: the body's bytes, unpacked by its Format, become the data.
 */
class AttachmentRequest extends Request {
	/** The body as sent (still packed). */
	protected InputStream content;
	private final InputStream source;

	AttachmentRequest(IBTPRequestHeader request, InputStream in) {
		super(request);
		source = in;
	}

	@Override
	public ServiceRequest3 read() throws IOException {
		content = readBody(source);
		return readRequest();
	}

	public ServiceRequest3 readRequest() throws IOException {
		return readMessage();
	}

	public ServiceRequest3 readMessage() throws IOException {
		ServiceRequest3 result = readHeader();
		result.data = readAll(wrapFormat(content, result.params.getProperty("Format")));
		return result;
	}
}
