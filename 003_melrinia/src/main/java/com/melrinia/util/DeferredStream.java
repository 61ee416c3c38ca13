/*
 * Serves a protocol connection from memory, with no socket. Bytes written to getOutputStream are
 * kept in a buffer. The first getInputStream call writes the request header and that body into the
 * spool, passes them to the IbtpSession singleton in-process, and parses the reply, which the
 * session writes back into the same buffer. The reply stream is cached until disconnect, which
 * closes the spool and clears the cache. connect must run before getInputStream, since only
 * connect creates the spool.
 */
package com.melrinia.util;

import com.melrinia.net.protocol.IBTPConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class DeferredStream extends IBTPConnection {
	public DeferredStream(String server, int port) {
		super(server, port);
	}
	
	@Override
	public InputStream getInputStream() throws IOException {
		// Only the first call performs the exchange. Later calls return the same stream,
		// positioned after whatever response.parseFrom consumed.
		if (cachedInput != null)
			return cachedInput;
		ByteArrayOutputStream out = spool.getOutput();
		// The content length is set from the body size only when a body was written; without one
		// the header is written as it stands.
		if (pendingOutput != null)
			request.setContentLength(pendingOutput.size());
		request.writeTo(out);
		if (pendingOutput != null) {
			pendingOutput.writeTo(out);
			out.flush();
		}
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		// The request bytes were already copied into the input stream above. The reset empties the
		// buffer so the session's reply starts at its beginning.
		out.reset();
		// the buffered request is passed through the session, the response replaces it in the buffer
		IbtpSession.getInstance().handleConnection(in, out);
		cachedInput = new ByteArrayInputStream(out.toByteArray());
		response.parseFrom(cachedInput);
		return cachedInput;
	}
	
	@Override
	public OutputStream getOutputStream() {
		if (pendingOutput == null) {
			pendingOutput = new ByteArrayOutputStream();
		}
		return pendingOutput;
	}
	
	@Override
	public void connect() {
		// A second connect keeps the existing spool instead of replacing it.
		if (connected)
			return;
		initBuffer();
	}
	
	@Override
	public void disconnect() {
		// An IOException from closing is printed, not thrown. Clearing connected lets the next
		// connect build a fresh spool.
		if (spool != null)
			try {
				spool.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		cachedInput = null;
		connected = false;
	}
	
	private void initBuffer() {
		spool = new StreamBuffers();
		connected = true;
	}
	
	private StreamBuffers spool;
	private InputStream cachedInput;
	private ByteArrayOutputStream pendingOutput;
}
