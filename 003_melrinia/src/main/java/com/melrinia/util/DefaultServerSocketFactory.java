/*
 * Implements the three ServerSocketFactory overloads by constructing plain java.net.ServerSocket
 * instances, passing port, backlog and address straight through.
 */
package com.melrinia.util;

import com.melrinia.net.ServerSocketFactory;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

class DefaultServerSocketFactory
        extends ServerSocketFactory
{

    @Override
    public ServerSocket createServerSocket(int port)
            throws IOException
    {
        return new ServerSocket(port);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog)
            throws IOException
    {
        return new ServerSocket(port, backlog);
    }

    /**
     * Per java.net.ServerSocket, a null interfaceAddr accepts on all local addresses, and port 0
     * picks a free port.
     */
    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress interfaceAddr)
            throws IOException
    {
        return new ServerSocket(port, backlog, interfaceAddr);
    }

}
