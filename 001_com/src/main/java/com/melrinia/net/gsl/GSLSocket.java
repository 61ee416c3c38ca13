package com.melrinia.net.gsl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A GSL socket is a type of socket that is automatically secured by using the GSL (GOST
 * secure layer) protocol.
 *
 * <p>Handshaking is the process of establishing cryptograhic parameters
 * and exchanging keys for the session.
 *
 * <p>Since handshaking implies an exchange of identification information
 * such as secret keys which establish a secure session,
 * a variety of events must occur <em>before</em> GSL data may be exchanged.
 *
 * <p>Handshaking occurs:
 *
 * <ol>
 * <li>by explicit invocation of {@link #startHandshake()}.
 * <li>when the input or output stream is first requested, if auto handshake is enabled.
 * </ol>
 *
 */
public class GSLSocket extends Socket {

    /**
     * Session handshaker
     */
    private Handshaker handshaker;

    /**
     * Indicates weither the handshake process was completed or not.
     */
    private volatile boolean wasHandshake = false;

    /**
     * Guards the handshake; the socket's own monitor is left free for close() and the option
     * setters, so another thread can still close the socket during a handshake.
     */
    private final Object handshakeLock = new Object();

    /**
     * Indicates weither or not handshake will be automatically started
     * always wne input/output stream will be first requested. False
     * indicates that startHandshaker method have to be called explicity
     */
    private boolean autoHandshake = true;

    /**
     * GSL InputStream instance
     */
    private GSLInputStream is;

    /**
     * GSL OutputStream instance
     */
    private DelegatingOutputStream os;

    /**
     * GSL InputRecord instance
     */
    private InputRecord ir;

    /**
     * GSL OutputRecord instance
     */
    private OutputRecord or;

    /**
     * Creates an unconnected GSLSocket.
     */
    protected GSLSocket() {

    }

    /**
     * Creates a GSL socket connected to the named host on specified port.
     *
     * @param   host     the name of the remote host.
     * @param   port     the remote port.
     * @param   context  the GSL socket context
     * @exception  IOException  if an I/O error occurs.
     * @exception  UnknownHostException if the host name could not be resolved into
     *                      an IP address.
     */
    public GSLSocket(String host, int port, GSLContext context)
            throws IOException, UnknownHostException {
        super(host, port);
        init(context, false);
    }

    /**
     * Creates a GSL socket connected to the specified address on specified port.
     *
     * @param   address  the remote address.
     * @param   port     the remote port.
     * @param   context  the GSL socket context
     * @exception  IOException  if an I/O error occurs.
     */
    public GSLSocket(InetAddress address, int port, GSLContext context)
            throws IOException {
        super(address, port);
        init(context, false);
    }

    /**
     * Creates a GSL socket connected to the named host on specified port, using specified
     * local address and local port
     *
     * @param   host     the name of the remote host.
     * @param   port     the remote port.
     * @param   localAddr  the local address the socket is bound to.
     * @param   localPort  the local port the socket is bound to.
     * @param   context  the GSL socket context
     * @exception  IOException  if an I/O error occurs.
     */
    public GSLSocket(String host, int port, InetAddress localAddr, int localPort, GSLContext context)
            throws IOException {
        super(host, port, localAddr, localPort);
        init(context, false);
    }

    /**
     * Creates a GSL socket connected to the specified address on specified port, using specified
     * local address and local port.
     *
     * @param   address  the remote address.
     * @param   port     the remote port.
     * @param   localAddr  the local address the socket is bound to.
     * @param   localPort  the local port the socket is bound to.
     * @param   context  the GSL socket context
     * @exception  IOException  if an I/O error occurs.
     */
    public GSLSocket(InetAddress address, int port, InetAddress localAddr, int localPort, GSLContext context)
            throws IOException {
        super(address, port, localAddr, localPort);
        init(context, false);
    }

    /**
     * Requires a connected socket, because the raw socket streams are fetched here. serverMode
     * picks which handshaker class is loaded by name.
     */
    void init(GSLContext sc, boolean serverMode) throws IOException {
        if (sc == null) {
            throw new IllegalArgumentException("Socket context can't be null");
        }
        Object handshakerInstance;
        try {
            if (serverMode) {
                // Any reflection failure is printed and rethrown as an IOException carrying only
                // the exception's text.
                handshakerInstance = Class.forName("com.melrinia.net.gsl.ServerHandshaker").newInstance();
            } else {
                handshakerInstance = Class.forName("com.melrinia.net.gsl.ClientHandshaker").newInstance();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e + "");
        }
        handshaker = (Handshaker) handshakerInstance;
        handshaker.setSocket(this);
        handshaker.setSocketContext(sc);

        // remember... in the order we started with them
        InputStream is = this.getSocketInputStream();
        ir = new InputRecord();
        ir.setInputStream(is);
        this.is = new GSLInputStream(is);

        OutputStream os = getSocketOutputStream();
        or = new OutputRecord();
        or.setOutputStream(os);
        this.os = new DelegatingOutputStream(os);
    }

    /**
     * Returns socket outputstream
     */
    OutputStream getSocketOutputStream() throws IOException {
        // Calls Socket's implementation directly. This class's own getOutputStream would start a
        // handshake.
        return super.getOutputStream();
    }

    /**
     * Returns socket inputstream
     */
    InputStream getSocketInputStream() throws IOException {
        // Calls Socket's implementation directly. This class's own getInputStream would start a
        // handshake.
        return super.getInputStream();
    }

    /**
     * Returns an input stream for this GSL socket.
     *
     * <p>If handshake process wasn't started before, it'll starts automatically.
     *
     * @return     an input stream for reading bytes from this socket.
     * @exception  IOException  if an I/O error occurs during the handshake.
     *
     */
    public InputStream getInputStream() throws IOException {
        // Reads the volatile flag without the lock. startHandshake checks it again under the lock,
        // so concurrent callers run one handshake.
        if( (wasHandshake==false) && (autoHandshake)) {
            startHandshake();
        }
        return is;
    }

    /**
     * Returns an output stream for this GSL socket.
     *
     * <p>If handshake process wasn't started before, it'll starts automatically.
     *
     * @return     an output stream for writing bytes to this socket.
     * @exception  IOException  if an I/O error occurs during the handshake.
     */
    public OutputStream getOutputStream() throws IOException {
        // Same check as getInputStream. Whichever stream is requested first triggers the
        // handshake.
        if( (wasHandshake==false) && (autoHandshake)) {
            startHandshake();
        }
        return os;
    }

    /**
     * Sets the auto handshake mode for socket. If this parameter set to false, then
     * individual handshake starting by calling startHandshake method.
     *
     * @param flag true to start the handshake automatically when a stream is requested
     */
    public void setAutoHandshake(boolean flag) {
        // Affects only later stream requests; a handshake already done is not undone.
        autoHandshake = flag;
    }

    /**
     * Individualy starts handshake process. It's not require, handshake will start automatically
     * as soon as the input or output stream is first requested, unless auto handshake is disabled.
     *
     * A second invocation of this method returns without taking
     * any action.
     *
     * @exception  IOException  if an I/O error occurs during the handshake.
     */
    public void startHandshake() throws IOException {
        // If handshaker.handshake() throws, wasHandshake stays false and a later call runs the
        // handshake again.
        synchronized (handshakeLock) {

            // already happened
            if (wasHandshake)
                return;

            handshaker.handshake();

            // connect streams to established keys
            ir.setDecryptKey(handshaker.getDecryptKey());
            // Both directions use the same hash key; only the cipher keys differ.
            ir.setHashKey(handshaker.getHashKey());
            or.setEncryptKey(handshaker.getEncryptKey());
            or.setHashKey(handshaker.getHashKey());

            // begin secure communcation
            is.setInputStream(ir);
            // Keys are installed before the streams are re-pointed, so no data passes through a
            // record without keys.
            os.setOutputStream(or);
            // Set last. A thread that sees true through the volatile field also sees the
            // re-pointed streams.
            wasHandshake = true;
        }
    }

}
