/*
 * Creates client GslSocket instances after finding the SocketContext registered for the target.
 * Each createSocket looks up the context before the socket constructor connects, so a missing
 * registration fails with RuntimeException without opening a connection. getDefault hands out one
 * lazily created factory that all callers share.
 */
package com.melrinia.net.gsl;

import com.melrinia.net.SocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Фабрика клиентских сокетов. Контекст сокета ищется по адресу и порту
 * хоста (см. {@link SocketContext#register}); если контекст не найден,
 * выбрасывается RuntimeException.
 */
public class GslSocketFactory extends SocketFactory
{
    private static GslSocketFactory instance;
    
    GslSocketFactory()
    {
    }
    
    // **** SOCKET CREATION METHODS ****
    
    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        SocketContext context = lookupContext(host, port);
        return new GslSocket(host, port, context);
    }
    
    @Override
    public Socket createSocket(String host, int port, InetAddress clientHost,
        int clientPort) throws IOException
    {
        SocketContext context = lookupContext(host, port);
        return new GslSocket(host, port, clientHost, clientPort, context);
    }
    
    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        // InetAddress targets are looked up by their numeric address text, so a context registered
        // under a host name is not found by this overload or the one below.
        SocketContext context = lookupContext(host.getHostAddress(), port);
        return new GslSocket(host, port, context);
    }
    
    @Override
    public Socket createSocket(InetAddress address, int port, 
                               InetAddress clientAddress, int clientPort)
            throws IOException

    {
        SocketContext context = lookupContext(address.getHostAddress(), port);
        return new GslSocket(address, port, clientAddress, clientPort, context);
    }

    
    public static synchronized SocketFactory getDefault()
    {
        // Creation runs under the class lock, so concurrent first calls still end up sharing one
        // instance.
        if (instance == null)
        {
            instance = new GslSocketFactory();
        }

        return instance;
    }
    
    private SocketContext lookupContext(String host, int port)
    {
        SocketContext context = SocketContext.lookup(host, port);
        if (context == null)
        {
            throw new RuntimeException("No context for " + host + ":" + port);
        }
        
        return context;
    }
}
