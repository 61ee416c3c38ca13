/*
 * Reads a request header with readRequest and replaces documentStream with a stream decoded
 * according to the "Format" property. It then reads ItemContent records using "Encoding" into
 * request.items until a record with no keys appears.
 */
package com.melrinia.support;

import com.melrinia.document.ItemContent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

class FormattedDocumentReader extends DocumentStreamReader {

	public FormattedDocumentReader(ServiceInfo info, InputStream is) {
		super(info, is);
	}

	public RequestContext readDocument() throws IOException {
		RequestContext request = readRequest();

		// The stream must be decoded before any ItemContent reads from it.
		documentStream = decodeStream(documentStream,
			request.properties.getProperty("Format"));

		String encoding = request.properties.getProperty("Encoding");
		Vector items = new Vector();
		ItemContent content = new ItemContent(documentStream, encoding);
		// The record with zero keys ends the loop and is not added to the list.
		while(content.getNumKeys() != 0) {
			items.addElement(content);
			content = new ItemContent(documentStream, encoding);
		}
		request.items = items;

		return request;
	}

} // FormattedDocumentReader
