/*
 * Holds shared state for a handshake-driven session: a connection with its raw streams, a crypto
 * context, and byte arrays for two random values, a premaster secret and a handshake buffer. The
 * public handshake method delegates to the subclass's doHandshake.
 */
package com.melrinia.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class AbstractTransportSession {
    public static final int STAGE_ONE = 1;
    public static final int STAGE_TWO = 2;
    public static final int STAGE_THREE = 3;
    public static final int STAGE_FOUR = 4;
    protected static final byte[] ZERO_BLOCK = {0, 0, 0, 0, 0, 0, 0, 0};
    protected int version = 1;
    protected InputStream inputStream;
    protected OutputStream outputStream;
    protected HandshakeSocket connection;
    protected CryptoContext protocolHandler;
    protected byte[] clientRandom;
    protected byte[] serverRandom;
    protected byte[] premasterSecret;
    protected byte[] handshakeBuffer;

    protected AbstractTransportSession() {
    }

    /**
     * The raw streams are cached only here, so subclasses that read inputStream or outputStream
     * see null until this has run.
     */
    void attachConnection(HandshakeSocket connection) throws IOException {
        this.connection = connection;
        this.inputStream = this.connection.rawInputStream();
        this.outputStream = this.connection.rawOutputStream();
    }

    void attachProtocol(CryptoContext protocolHandler) {
        this.protocolHandler = protocolHandler;
    }

    public void handshake() throws IOException {
        this.doHandshake();
    }

    /**
     * These getters hand out the stored arrays themselves, so a caller's changes reach the
     * session's state.
     */
    public byte[] getClientRandom() {
        return this.clientRandom;
    }

    public byte[] getServerRandom() {
        return this.serverRandom;
    }

    public byte[] getPremasterSecret() {
        return this.premasterSecret;
    }

    protected abstract void doHandshake() throws IOException;
}
