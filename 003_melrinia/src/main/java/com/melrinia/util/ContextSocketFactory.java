/*
 * Opens SecureSocket connections, each bound to the CryptoContext registered for the target host
 * and port. The four openSocket overloads differ only in how the target address and the local
 * binding are given. getInstance creates a single shared factory on first use.
 */
package com.melrinia.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class ContextSocketFactory extends SocketFactory
{
    ContextSocketFactory()
    {
    }

    @Override
    public Socket openSocket(String host, int port) throws IOException
    {
        CryptoContext context = findContext(host, port);
        return new SecureSocket(host, port, context);
    }

    @Override
    public Socket openSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException
    {
        CryptoContext context = findContext(host, port);
        return new SecureSocket(host, port, localAddress, localPort, context);
    }

    @Override
    public Socket openSocket(InetAddress host, int port) throws IOException
    {
        // An InetAddress target is looked up by its textual IP address rather than by a host name.
        CryptoContext context = findContext(host.getHostAddress(), port);
        return new SecureSocket(host, port, context);
    }

    @Override
    public Socket openSocket(InetAddress host, int port, InetAddress localAddress, int localPort) throws IOException
    {
        CryptoContext context = findContext(host.getHostAddress(), port);
        return new SecureSocket(host, port, localAddress, localPort, context);
    }

    // SOCKET FACTORY
    public synchronized static SocketFactory getInstance()
    {
        if (instance == null)
        {
            instance = new ContextSocketFactory();
        }
        return instance;
    }

    /**
     * Fails with a RuntimeException before any socket is created when CryptoContext has nothing
     * for the host and port pair.
     */
    private CryptoContext findContext(String host, int port)
    {
        CryptoContext context = CryptoContext.get(host, port);

        if (context == null)
        {
            throw new RuntimeException("No context for " + host + ":" + port);
        }

        return context;
    }

    private static ContextSocketFactory instance = null;
}
