package com.melrinia.net.gsl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the GSL handshake: ClientHandshaker and ServerHandshaker run their four steps in
 * doHandshake on the socket's raw streams and leave the session keys here for the records.
 */
abstract class Handshaker {

	/**
	 * Synchronization vector of the record ciphers: eight zero bytes.
	 */
	static final byte[] CIPHER_SYNC = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};

	protected GSLSocket socket;
	protected GSLContext context;
	protected InputStream is;
	protected OutputStream os;

	/**
	 * Both sides start in state 1 (client hello).
	 */
	protected int state = 1;

	protected byte[] sessionID;
	protected byte[] encKey;
	protected byte[] decKey;
	protected byte[] hashKey;

	/**
	 * Takes the socket's raw streams; must run before handshake().
	 */
	void setSocket(GSLSocket socket) throws IOException {
		this.socket = socket;
		this.is = socket.getSocketInputStream();
		this.os = socket.getSocketOutputStream();
	}

	void setSocketContext(GSLContext context) {
		this.context = context;
	}

	public void handshake() throws IOException {
		doHandshake();
	}

	protected abstract void doHandshake() throws IOException;

	byte[] getEncryptKey() {
		return encKey;
	}

	byte[] getDecryptKey() {
		return decKey;
	}

	byte[] getHashKey() {
		return hashKey;
	}
}
