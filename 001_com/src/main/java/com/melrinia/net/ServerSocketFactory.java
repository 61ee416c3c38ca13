package com.melrinia.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Hashtable;

/**
* Defines functionality for creating server-side sockets.
*
* @see SocketFactory
*/
public abstract class ServerSocketFactory implements Cloneable
{
	/**
	 * Attributes are kept per factory instance. Null names and values are never stored, so any
	 * entry read back is non-null.
	 */
	protected Hashtable attributes= new Hashtable();

	/**
	* Contructor for use in derived classes.
	*/
	protected ServerSocketFactory()
	{
	}

	/**
	* Returns server socket bound to the specified port.
	* @param port Port number where server will be bound.
	* @return New server socket.
	*/
	public abstract ServerSocket createServerSocket(int port)
		throws IOException;
	
	/**
	* Returns server socket bound to the specified port with specified
	* listener backlog value.
	* @param port Port number server will be bound.
	* @param backlog Listener backlog value.
	* @return New server socket.
	*/
	public abstract ServerSocket createServerSocket(int port,int backlog)
		throws IOException;
	
	/**
	* Returns server socket bound to the specified port with specified
	* listener backlog value and local address.
	* @param port Port number server will be bound.
	* @param backlog Listener backlog value.
	* @param localAddr Local address.
	* @return New server socket.
	*/
	public abstract ServerSocket createServerSocket(int port,int backlog,
		InetAddress localAddr)
		throws IOException;


	private static ServerSocketFactory f=null;

	/**
	* Returns default server socket factory.
	* @return Server socket factory.
	*/
	public static ServerSocketFactory getDefault()
	{
		// The null check sits outside the lock, so two threads can both build a factory. Any
		// instance works, since the default factory holds no required state.
		if(f==null)
			synchronized (ServerSocketFactory.class)
			{
				f=new com.melrinia.net.DefaultServerSocketFactory();
			}
		
		return f;
	}

    /**
     * Sets attribute to be passed to created server sockets.
     * @param name Name of the attribute.
     * @param value Value of the attribute.
     */
    public void setAttribute(String name,Object value)
    {
        // A null name or value is ignored without error, because Hashtable would throw on a null
        // key or value.
        if( (name==null) || (value==null) )
            return;
        attributes.put(name,value);
    }
}
