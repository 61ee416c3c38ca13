/*
 * Base for a handshake run over a GslSocket: attachConnection stores the socket and its raw input
 * and output streams, setSession stores the socket context, and handshake passes control to the
 * subclass's doHandshake. The input and output fields stay null until attachConnection runs, so it
 * has to come before handshake. The two random values and the master secret start null and are
 * read through getters.
 */
package com.melrinia.net.gsl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base abstract class for handshake procedure.
 */
abstract class AbstractHandshake {
	protected GslSocket connection;
	protected InputStream input;
	protected OutputStream output;
	protected SocketContext session;
	protected byte[] buffer;
	protected int protocolVersion = 1;
	protected byte[] clientRandom,serverRandom;
	protected byte[] masterSecret;

	protected AbstractHandshake() {
		super();
	}
	
	void attachConnection(GslSocket connection) throws IOException {
		this.connection = connection;
		this.input = connection.getRawInputStream();  
		this.output = connection.getRawOutputStream();
	}
	
	void setSession(SocketContext session) {
		this.session = session;
	}

	/**
	 * Run the handshake procedure.
	 *
	 * @throws IOException
	 */
	public void handshake() throws IOException {
		/*
		 *  start handshake
		 */
		doHandshake();
	}
	
	protected abstract void doHandshake() throws IOException;

	public static final int STATE_1 = 1;
	public static final int STATE_2 = 2;
	public static final int STATE_3 = 3;
	public static final int STATE_4 = 4;

	protected static final byte[] ZERO_BLOCK = new byte[] {0,0,0,0,0,0,0,0};

	/**
	 * Returns the stored array itself rather than a copy, so a caller that changes it changes the
	 * handshake's field.
	 */
	public byte[] getClientRandom() { return clientRandom; }
	public byte[] getServerRandom() { return serverRandom; }
	public byte[] getMasterSecret() { return masterSecret; }
	
}
