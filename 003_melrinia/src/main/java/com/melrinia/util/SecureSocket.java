/*
 * Socket whose streams switch from plain to encrypted after a handshake. Each public constructor
 * connects, then calls init for the client side; init loads the handshake class by name, binds it
 * to this socket and the context, and wraps the raw streams. Until the switch, cipherInput and
 * cipherOutput pass data straight through. startSession runs the handshake once, keys the
 * decryptor and encryptor from the session, and redirects both streams through them. The stream
 * getters start the session lazily unless autoStart is off.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class SecureSocket extends Socket
{
    private StreamFilter session;


    /**
     * Volatile so that the unsynchronized check in the stream getters sees a completed start; it
     * is set last in startSession, after both streams are switched.
     */
    private volatile boolean started = false;
    // guards startSession; the socket's own monitor stays free for close()
    private final Object sessionLock = new Object();
    private boolean autoStart = true;

    private PollingInputStream cipherInput;
    private CipherOutputStream cipherOutput;

    private EncryptedInputStream inDecryptor;
    private OutputCipher outEncryptor;

    /**
     * Leaves every field null; init must run before the streams or startSession are used.
     */
    protected SecureSocket()
    {
    }

    public SecureSocket(String host, int port, CryptoContext ctx)
        throws IOException
    {
        super(host, port);
        init(ctx, false);
    }

    public SecureSocket(InetAddress address, int port, CryptoContext ctx)
        throws IOException
    {
        super(address, port);
        init(ctx, false);
    }

    public SecureSocket(String host, int port, InetAddress localAddr, int localPort, CryptoContext ctx)
        throws IOException
    {
        super(host, port, localAddr, localPort);
        init(ctx, false);
    }

    public SecureSocket(InetAddress address, int port, InetAddress localAddr, int localPort, CryptoContext ctx)
        throws IOException
    {
        super(address, port, localAddr, localPort);
        init(ctx, false);
    }



    void init(CryptoContext ctx, boolean server)
        throws IOException
    {
        if (ctx == null)
            throw new IllegalArgumentException("Socket context can't be null");

        String name = null;

        Object impl = null;
        Class clazz = null;
        
        // the session implementation is loaded by name, server or client side
        try
        {
            if (server)
                name = "com.melrinia.util.HandshakeProtocol";
            else
                name = "com.melrinia.util.ClientHandshakeProtocol";

            clazz = Class.forName(name);
            impl = clazz.newInstance();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure to find or instantiate the handshake class becomes an IOException
            // carrying the original exception's text.
            throw new IOException(e+"");
        }
        session = (StreamFilter) impl;

        session.attach(this);
        session.setOwner(ctx);
        
        final InputStream in = getRawInputStream();
        inDecryptor = new EncryptedInputStream();
        inDecryptor.setSource(in);
        cipherInput = new PollingInputStream(in);
        
        final OutputStream out = getRawOutputStream();
        outEncryptor = new OutputCipher();
        outEncryptor.setOutputStream(out);
        cipherOutput = new CipherOutputStream(out);
    }

    OutputStream getRawOutputStream()
        throws IOException
    {
        return super.getOutputStream();
    }

    InputStream getRawInputStream()
        throws IOException
    {
        return super.getInputStream();
    }

    public InputStream getInputStream()
        throws IOException
    {
        if (!started && autoStart)
            startSession();

        return cipherInput;
    }

    public OutputStream getOutputStream()
        throws IOException
    {
        if (!started && autoStart)
            startSession();

        return cipherOutput;
    }

    /**
     * With autoStart off, the streams carry plain data until startSession is called explicitly.
     */
    public void setAutoStart(boolean flag)
    {
        autoStart = flag;
    }

    public void startSession()
        throws IOException
    {
        synchronized (sessionLock)
        {
            // A second caller, or one that lost the race for the lock, returns here without
            // repeating the handshake.
            if (started)
                return;

            // The handshake must finish before any key material is read from the session.
            session.process();
        
            inDecryptor.initCipher(session.getPrefix());
            inDecryptor.initMac(session.getSuffix());
        
            outEncryptor.setCipherKey(session.getTrailer());
            outEncryptor.setMacKey(session.getSuffix());

            // switch the streams over to the encrypted channel
            cipherInput.setSource(inDecryptor);
            cipherOutput.setTarget(outEncryptor);
            started = true;
        }
    }
}
