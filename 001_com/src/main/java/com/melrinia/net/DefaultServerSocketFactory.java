package com.melrinia.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
* Default server socket factory class: plain, unencrypted server sockets.
*/
class DefaultServerSocketFactory extends ServerSocketFactory
{
	public ServerSocket createServerSocket(int port)
		throws IOException
	{
		return new ServerSocket(port);
	}

	public ServerSocket createServerSocket(int port,int backlog)
		throws IOException
	{
		return new ServerSocket(port,backlog);
	}

	public ServerSocket createServerSocket(int port,int backlog,
		InetAddress localAddr)
		throws IOException
	{
		return new ServerSocket(port,backlog,localAddr);
	}
}
