package com.melrinia.util;

import java.net.Socket;

/**
 * A socket entry is intended for the storage of the
 * <code>Socket</code> instances together with their creation time.
 */
class SocketEntry
{
	private final Socket socket;
	private final long createdAt;

	/**
	 * Records when the entry is created, not when the socket was opened.
	 */
	public SocketEntry(Socket socket)
	{
		this.socket = socket;
		createdAt = System.currentTimeMillis();
	}

	public Socket getSocket()
	{
		return socket;
	}

	public long getCreatedAt()
	{
		return createdAt;
	}
}
