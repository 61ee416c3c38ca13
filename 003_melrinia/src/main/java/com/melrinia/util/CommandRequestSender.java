/*
 * Sends a request with content type "command" whose payload is written as command messages, one
 * after another, through a CmsStreamWriter using the configured encoding.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

class CommandRequestSender extends AbstractCompressedWriter
{
	public CommandRequestSender(ServiceRequest3 aRequest, ServiceResponse aResponse)
	{
		super(aRequest, aResponse);
		contentType = "command";
	}

	@Override
	protected void writePayload(final OutputStream outputStream, final Object payload) throws IOException
	{
		final CmsStreamWriter writer = new CmsStreamWriter(outputStream, getEncoding());
		// The payload must be a Vector of CommandMessage, and any other type fails with
		// ClassCastException.
		final Vector commands = (Vector) payload;

		for (int i = 0; i < commands.size(); i++)
			writer.writeCommand((CommandMessage) commands.elementAt(i));
	}
}
