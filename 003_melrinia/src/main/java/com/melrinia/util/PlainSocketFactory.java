/*
 * Opens plain TCP sockets with no extra setup: each overload passes its arguments to the matching
 * java.net.Socket constructor. That constructor connects before returning, bound to a given local
 * address and port where one is passed.
 */
package com.melrinia.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

class PlainSocketFactory extends SocketFactory
{

    //---------------------------------------------------------------------
    // SocketFactory OVERRIDES
    //---------------------------------------------------------------------
    
    @Override
    public Socket openSocket(String dest, int port) throws IOException
    {
        // A host name is resolved here. An unknown host raises UnknownHostException, and a failed
        // connect raises IOException.
        Socket sock = new Socket( dest, port );
        
        return sock;
    }
    
    @Override
    public Socket openSocket(String dest, int port, 
            InetAddress localAddr, int localPort) throws IOException
    {
        Socket sock = new Socket( dest, port, localAddr, localPort );
        
        return sock;        
    }
    
    @Override
    public Socket openSocket(InetAddress addr, int port) throws IOException
    {
        Socket sock = new Socket( addr, port );
        
        return sock;        
    }
    
    @Override
    public Socket openSocket(InetAddress addr, int port,
            InetAddress localAddr, int localPort) throws IOException
    {
        Socket sock = new Socket( addr, port, localAddr, localPort );
        
        return sock;                
    }
}
