/*
 * Socket that routes application data through record streams once a handshake has installed keys.
 * initStreams loads a server or client handshaker by class name and wraps the raw socket streams.
 * The application streams read and write raw bytes until startHandshake switches them to the
 * encrypting input and output record streams. Getting either stream starts the handshake first
 * unless autoStart is off. The input and output hooks attach listeners to the record streams.
 */
package com.melrinia.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class HandshakeSocket extends Socket {
    private Handshaker handshaker;
    /**
     * The field is volatile because the stream getters read it without taking handshakeLock.
     */
    private volatile boolean handshakeStarted = false;
    // guards startHandshake; the socket's own monitor stays free for close()
    private final Object handshakeLock = new Object();
    private boolean autoStart = true;
    private AppInputStream appInput;
    private AppOutputStream appOutput;
    private EncryptedInputStream inputRecord;
    private OutputRecordStream outputRecord;

    /**
     * Leaves the handshaker and all streams null until initStreams runs.
     */
    protected HandshakeSocket() {
    }

    public HandshakeSocket(String host, int port, SocketContext ctx) throws IOException {
        super(host, port);
        initStreams(ctx, false);
    }

    public HandshakeSocket(InetAddress address, int port, SocketContext ctx) throws IOException {
        super(address, port);
        initStreams(ctx, false);
    }
    
    public HandshakeSocket(String address, int port, InetAddress localAddr,
            int localPort, SocketContext ctx) throws IOException {
        super(address, port, localAddr, localPort);
        initStreams(ctx, false);
    }

    public HandshakeSocket(InetAddress address, int port, InetAddress localAddr,
            int localPort, SocketContext ctx) throws IOException {
        super(address, port, localAddr, localPort);
        initStreams(ctx, false);
    }

    void initStreams(SocketContext ctx, boolean server) throws IOException {
        // A null context gives IllegalArgumentException before any class is loaded.
        if (ctx == null) {
            throw new IllegalArgumentException("Socket context can't be null");
        }
        
        Object ho = null;
        
        try {
            if(server) {
                ho = Class.forName("com.melrinia.net.gsl.ServerHandshaker").newInstance();
            } else {
                ho = Class.forName("com.melrinia.net.gsl.GslHandshake").newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure to load or create the handshaker class is reported as an IOException
            // carrying the exception's text.
            throw new IOException("" + e);
        }
        
        handshaker = (Handshaker)ho;

        handshaker.setSocket(this);
        handshaker.setContext(ctx);

        InputStream rawInput = rawInputStream();
        this.inputRecord = new EncryptedInputStream();
        inputRecord.setSource(rawInput);
        // The application stream starts on the raw input, so data read before the handshake is not
        // decrypted.
        appInput = new AppInputStream(rawInput);

        OutputStream rawOut = rawOutputStream();
        this.outputRecord = new OutputRecordStream();
        outputRecord.setSink(rawOut);
        appOutput = new AppOutputStream(rawOut);
    }

    OutputStream rawOutputStream() throws IOException {
        return super.getOutputStream();
    }

    InputStream rawInputStream() throws IOException {
        return super.getInputStream();
    }

    public InputStream getInputStream() throws IOException {
        // With autoStart off, the returned stream stays on the raw socket until startHandshake is
        // called.
        if (!handshakeStarted && autoStart) {
            startHandshake();
        }

        return appInput;
    }

    public OutputStream getOutputStream() throws IOException {
        if (!handshakeStarted && autoStart) {
            startHandshake();
        }

        return appOutput;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void startHandshake() throws IOException {
        synchronized (handshakeLock) {
            // Repeat calls return at once, so keys are installed only once.
            if (handshakeStarted) {
                return;
            }

            // prepare runs before any key is read from the handshaker.
            handshaker.prepare();

            // install handshake keys and mac calculators

            inputRecord.initDecryption(handshaker.getInputKey());
            // Both directions get the same MAC key.
            inputRecord.initMac(handshaker.getMacKey());

            outputRecord.initEncryption(handshaker.getOutputKey());
            outputRecord.initMac(handshaker.getMacKey());

            this.appInput.setSource(inputRecord);
            this.appOutput.setSink(outputRecord);
            // The flag is set last, inside the lock. A getter that sees true therefore finds the
            // streams already switched.
            handshakeStarted = true;
        }
    }

    public HandshakeSocket setCertificateVerifier(CertificateVerifier verifier) {
        // Only a GslHandshake handshaker accepts a verifier. Any other type gives
        // IllegalStateException.
        if (handshaker instanceof GslHandshake) {
            ((GslHandshake)handshaker).setListener(verifier);
        } else {
            throw new IllegalStateException("Wrong handshaker type");
        }

        return this;
    }

    public HandshakeSocket setInputHook(StreamListener listener) {
        // The setter returns this so calls can be chained.
        inputRecord.setListener(listener);
        return this;
    }

    public HandshakeSocket setOutputHook(StreamListener listener) {
        outputRecord.setListener(listener);
        return this;
    }
}
