package com.melrinia.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;

/**
* This class defines methods for creating client sockets. Application can use
* default socket factory provided by this class or it can implement own
* factory returning custom socket implementation.
*/
public abstract class SocketFactory implements Cloneable
{
	/**
	 * These attributes are meant for created sockets. Nothing in this class reads them; subclasses
	 * use them.
	 */
	protected Hashtable attributes= new Hashtable();

	/**
	* Constructor for use in derived classes.
	*/
	protected SocketFactory()
	{
	}

	/**
	* Returns socket connected to the specified host and port. 
	* @param host Host name to connect to.
	* @param port Port number to connect to. Valid port values are between
	* 0 and 65535, inclusive.
	* @return Client socket.
	*/
	public abstract Socket createSocket(String host,int port)
		throws IOException,UnknownHostException;

	/**
	* Returns socket connected to the specified host and port and bound to
	* the specified local address and port.
	* @param host Internet address to connect to.
	* @param port Port number to connect to. Valid port values are between
	* 0 and 65535, inclusive.
	* @param localAddr Local address for socket binding.
	* @param localPort Local port. Valid port values are between 0 and 65535,
	* inclusive.	  
	* @return Client socket.
	*/
	public abstract Socket createSocket(String host,int port,
		InetAddress localAddr,int localPort)
		throws IOException,UnknownHostException;

	/**
	* Returns socket connected to the specified host and port.
	* @param address Internet address.
	* @param port Port number to connect to. Valid port values are between
	* 0 and 65535, inclusive.
	* @return Client socket.
	*/
	public abstract Socket createSocket(InetAddress address,int port)
		throws IOException;


	/**
	* Returns socket connected to the specified host and port and bound to
	* the specified local host and port number. 
	* @param address Host Internet address to connect to.
	* @param port Port number to connect to. Valid port values are between
	* 0 and 65535, inclusive.
	* @param localAddr Local address for socket binding.
	* @param localPort Local port. Valid port values are between 0 and 65535,
	* inclusive.
	* @return Client socket.
	*/
	public abstract Socket createSocket(InetAddress address,int port,
		InetAddress localAddr,int localPort)
		throws IOException;

	/**
	 * Lazily created shared default, returned by getDefault().
	 */
	private static SocketFactory f=null;

	/**
	* Returns the default socket factory. 
	* @return Socket factory.
	*/
	public static SocketFactory getDefault()
	{
		// The test runs before taking the lock, so a race can create more than one
		// DefaultSocketFactory. Callers must not rely on getting the same instance each time.
		if(f==null)
			synchronized (SocketFactory.class)
			{
				f=new DefaultSocketFactory();
			}

		return f;
	}

	/**
	* Sets attribute to be passed to created client sockets.
	* @param name Name of the attribute.
	* @param value Value of the attribute.
	*/
	public void setAttribute(String name, Object value)
	{
		// Null names and values are dropped without error, because Hashtable rejects nulls.
		if ((name == null) || (value == null))
			return;
		attributes.put (name, value);
	}
 
}
