/*
 * Server socket whose accept hands back a SecureSocket rather than a plain Socket: every
 * constructor demands a non-null CryptoContext, and accept first lets the base class connect the
 * new socket, then initialises it with that context.
 */
package com.melrinia.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ContextServerSocket extends ServerSocket {

    private CryptoContext context;

    /**
     * Uses a backlog of 50 and a null bind address, which ServerSocket treats as listening on all
     * local addresses.
     */
    public ContextServerSocket(int port, CryptoContext context) throws IOException {
        this(port, 50, null, context);
    }

    public ContextServerSocket(int port, int backlog, CryptoContext context) throws IOException {
        this(port, backlog, null, context);
    }

    public ContextServerSocket(int port, int backlog, InetAddress bindAddr, CryptoContext context) throws IOException {
        super(port, backlog, bindAddr);
        if (context == null) {
            throw new IllegalArgumentException("Socket context can't be null");
        }
        this.context = context;

    }

    @Override
    public Socket accept() throws IOException {

        SecureSocket sock = new SecureSocket();
        implAccept(sock);
        // Initialisation must follow implAccept, because the socket is only connected once that
        // call returns.
        sock.init(context, true);
        return sock;

    }
}
