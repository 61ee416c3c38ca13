package com.melrinia.support;

/**
 * Receives the values the GSL client handshake exchanges with the host, step by step.
 */
public interface HandshakeListener {

    /**
     * The client time sent to the host, in milliseconds.
     */
    void onTimestamp(long timestamp);

    /**
     * The 32-byte session ID read from the host.
     */
    void onSessionId(byte[] sessionId);

    /**
     * The 128-byte key block (session ID and the three keys) before it is encrypted.
     */
    void onKeyMaterial(byte[] keyMaterial);

    /**
     * The encrypted key block as sent to the host.
     */
    void onHandshakeResult(byte[] handshakeResult);
}
