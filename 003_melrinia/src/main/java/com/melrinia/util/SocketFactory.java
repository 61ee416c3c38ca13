/*
 * Abstract base for creating sockets by host name or address, with or without a local address and
 * port, plus a name-to-object attribute table for subclasses. getInstance lazily creates one
 * shared PlainSocketFactory and returns it on later calls.
 */
package com.melrinia.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;

public abstract class SocketFactory implements java.lang.Cloneable{

    protected Hashtable attributes = new Hashtable();
    private static SocketFactory instance;

    protected SocketFactory(){}

    public abstract Socket openSocket(String hostname, int port)throws IOException;

    public abstract Socket openSocket(String hostname, int port, InetAddress localAddress, int localPort)throws IOException ;

    public abstract Socket openSocket(InetAddress destination, int port)throws IOException ;

    public abstract Socket openSocket(InetAddress destination, int port, InetAddress localAddress, int localPort )throws IOException ;


    public static SocketFactory getInstance(){
        if(instance == null)
        synchronized(SocketFactory.class){
            instance = new PlainSocketFactory();
        }
        return instance;
    }

    /**
     * Null names or values are ignored, since Hashtable rejects nulls.
     */
    public void setAttribute(String name, Object val){
      if(name != null && val != null)
          attributes.put(name, val);
    }
}
