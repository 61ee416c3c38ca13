/*
 * Listens on a port in a background daemon thread and, for each connection handed to handleSocket,
 * scans the incoming bytes for a two-byte signal. On a match it notifies the application instance
 * and then opens and closes a connection to local port 9093.
 */
package com.melrinia.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

class SocketServer
{
	protected Thread startListener(int port) throws IOException
	{
		ServerSocket serverSocket = new ServerSocket(port);
		Thread thread = new Thread(new ConnectionAcceptor(this, serverSocket));
		// A daemon thread does not keep the JVM running once the other threads end.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
	
	final void handleSocket(Socket incoming) throws IOException
	{
		BufferedInputStream in = new BufferedInputStream(incoming.getInputStream());
		
		try
		{
			int incomingByte;
			
			// Reads until end of stream, so one connection can deliver the signal more than once.
			while ((incomingByte = in.read()) >= 0)
			{
				switch (incomingByte)
				{
				// signal is the byte pair 0xFE 0x0F
				case 0xFE:
					// The byte after 0xFE is consumed either way, so in FE FE 0F the second FE
					// does not start a new match.
					if (in.read() == 0xF)
					{
						AppInstance.getInstance().handleSignal();
						
						Socket shutdownSocket = new Socket("127.0.0.1", 9093);
						shutdownSocket.close();
					}
					break;
				}
			}
		}
		finally
		{
			if (in != null) in.close();
		}
	}
}
