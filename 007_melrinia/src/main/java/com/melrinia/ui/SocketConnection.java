/*
 * Wraps a socket, fetching its input and output streams on first request and reusing them after
 * that. close shuts those streams and then the socket. setNoDelay passes TCP_NODELAY through,
 * while setBlocking and flush cast to GSLSocket to set auto handshake or start a handshake.
 */
package com.melrinia.ui;

import com.melrinia.net.gsl.GSLSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class SocketConnection {
	private Socket socket = null;
	private InputStream input = null;
	private OutputStream output = null;

	SocketConnection(Socket socket) throws IOException {
		this.socket = socket;
	}

	public InputStream getInputStream() throws IOException {
		// The stream is fetched once and cached, so later calls return the same object.
		if (input == null) {
			input = socket.getInputStream();
		}
		return input;
	}

	public OutputStream getOutputStream() throws IOException {
		if (output == null) {
			output = socket.getOutputStream();
		}
		return output;
	}

	public void close() throws IOException {
		// Only streams that were actually requested are closed, and the socket is closed last.
		if (input != null) {
			input.close();
		}
		if (output != null) {
			output.close();
		}
		socket.close();
	}

	public void setNoDelay(boolean flag) throws SocketException {
		socket.setTcpNoDelay(flag);
	}

	/**
	 * These two calls work only when the socket is a GSLSocket; any other socket throws
	 * ClassCastException.
	 */
	public void setBlocking(boolean flag) {
		((GSLSocket) socket).setAutoHandshake(flag);
	}

	/**
	 * Starts a handshake on the GSLSocket; no data is written or flushed here.
	 */
	public void flush() throws IOException {
		((GSLSocket) socket).startHandshake();
	}
}
