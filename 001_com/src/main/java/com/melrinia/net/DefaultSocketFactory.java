/*
 * Supplies plain client sockets: each overload hands its arguments to the matching java.net.Socket
 * constructor, which connects before returning, so connection failures surface as IOException from
 * here.
 */
package com.melrinia.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
* Default socket factory class. 
*/
class DefaultSocketFactory extends SocketFactory
{
	public Socket createSocket(String host,int port)
		throws IOException, UnknownHostException
	{
		return new Socket(host,port);
	}

	/**
	 * A null localAddr lets the system choose the local address, and a localPort of 0 picks any
	 * free port.
	 */
	public Socket createSocket(String host,int port,
		InetAddress localAddr,int localPort)
		throws IOException,UnknownHostException
	{
		return new Socket(host,port,localAddr,localPort);
	}

	public Socket createSocket(InetAddress host,int port)
		throws IOException
	{
		return new Socket(host,port);
	}

	public Socket createSocket(InetAddress address,int port,
		InetAddress localAddr,int localPort)
		throws IOException
	{
		return new Socket(address,port,localAddr,localPort);
	}
}
