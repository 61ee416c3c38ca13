package com.melrinia.net.gsl;

import com.melrinia.net.SocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Factory class which creates GSL sockets. Gets GSL context from internal {@link
 * com.melrinia.net.gsl.GSLContext} storage by host and port.
 */
public class GSLSocketFactory extends SocketFactory {
    /**
     * Shared instance created by getDefault().
     */
    private static GSLSocketFactory theFactory;

    /**
     * Package-private; callers obtain the shared instance through getDefault().
     */
    GSLSocketFactory() {
    }

    /**
     * @see com.melrinia.net.SocketFactory#createSocket(java.lang.String, int)
     */
    public Socket createSocket(String host, int port)
            throws IOException, UnknownHostException {
        // The context must already be stored for this host and port, normally by
        // GSLServerSocketFactory. The host string is passed to the lookup exactly as given.
        GSLContext context = createSocketContext(host, port);
        return new GSLSocket(host, port, context);
    }

    /**
     * @see com.melrinia.net.SocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int)
     */
    public Socket createSocket(String address, int port, InetAddress localAddress, int localPort)
            throws IOException, UnknownHostException {

        GSLContext context = createSocketContext(address, port);
        return new GSLSocket(address, port, localAddress, localPort, context);
    }

    /**
     * @see com.melrinia.net.SocketFactory#createSocket(java.net.InetAddress, int)
     */
    public Socket createSocket(InetAddress address, int port)
            throws IOException {
        // Looks up by the numeric address text, the same form GSLServerSocketFactory uses when it
        // is given an address. A null address throws NullPointerException here.
        GSLContext context = createSocketContext(address.getHostAddress(), port);
        return new GSLSocket(address, port, context);
    }

    /**
     * @see com.melrinia.net.SocketFactory#createSocket(java.net.InetAddress, int, java.net.InetAddress, int)
     */
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        GSLContext context = createSocketContext(address.getHostAddress(), port);
        return new GSLSocket(address, port, localAddress, localPort, context);
    }

    /**
     * Gets default GSLSocketFactory instance
     * @return default SocketFactory instance
     */
    public synchronized static SocketFactory getDefault() {
        if (theFactory == null) {
            theFactory = new GSLSocketFactory();
        }
        return theFactory;
    }

    /**
     * Looks up the socket context for host and port in the storage.
     *
     * @return found socket context
     *
     * @throws RuntimeException if no context for host and port
     */
    private GSLContext createSocketContext(String host, int port) throws IOException {
        GSLContext context;

        // A missing context is reported as an unchecked RuntimeException, not an IOException.
        // Handlers for IOException do not catch it.
        if ((context = GSLContext.getContext(host, port)) == null) {
            throw new RuntimeException("No context for " + host + ":" + port);
        }

        return context;
    }
}
