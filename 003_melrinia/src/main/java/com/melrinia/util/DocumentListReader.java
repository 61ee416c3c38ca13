package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.net.protocol.IBTPRequestHeader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A request whose body is a list of contents (document ids, filters), ended by an empty one.
 */
class DocumentListReader extends Request {
	protected InputStream input;

	DocumentListReader(IBTPRequestHeader request, InputStream in) {
		super(request);
		input = in;
	}

	@Override
	public ServiceRequest3 read() throws IOException {
		input = readBody(input);
		return readRecords();
	}

	/** The contents become the data as a Vector; with none the data stays null. */
	public ServiceRequest3 readRecords() throws IOException {
		ServiceRequest3 req = readHeader();
		input = wrapFormat(input, req.params.getProperty("Format"));
		String encoding = req.params.getProperty("Encoding");
		Vector result = new Vector();
		for (DefaultContent content = new DefaultContent(input, encoding); content.getNumKeys() != 0;
				content = new DefaultContent(input, encoding)) {
			result.addElement(content);
		}
		if (result.size() > 0) {
			req.data = result;
		}
		return req;
	}

	/** A request naming its account by BIC in the header carries no records: the header is the request. */
	protected ServiceRequest3 readRecordsWithBic() throws IOException {
		return readHeader();
	}
}
