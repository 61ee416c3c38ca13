package com.melrinia.net.gsl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
* Implements ServerSocket for acceptin secure connections. Accepted
* connections are of GSLSocket type.
*/
public class GSLServerSocket extends ServerSocket
{
	private GSLContext ctx;

	/**
	 * Creates a server socket, bound to the specified port. A port number of 
	 * <i>zero</i> will let the system pick up an ephemeral port in a 
	 * <b>bind</b> operation.
	 *
	 * @param port the port number, or <code>0</code> to use a port
	 *        number that is automatically allocated.
	 * @param ctx GSLContext for the socket.
	 * @exception IOException IO error when opening the socket.
	 */
	public GSLServerSocket(int port, GSLContext ctx) throws IOException
	{
		// The default backlog of 50 matches java.net.ServerSocket.
		this(port, 50, null, ctx);
	}

	/**
	 * Creates a server socket and binds it to the specified local port
	 * number, with the specified backlog.  A port number of
	 * <CODE>0</CODE> means that the port number is automatically
	 * allocated, typically from an ephemeral port range.  This port
	 * number can then be retrieved by calling <A
	 * HREF="#getLocalPort()">getLocalPort</A>.
	 *  
	 * The maximum queue length for incoming connection indications (a
	 * request to connect) is set to the <CODE>backlog</CODE>
	 * parameter.  If a connection indication arrives when the queue is
	 * full, the connection is refused.
	 *  
	 * If the application has specified a server <A
	 * HREF="../../java/net/SocketImplFactory.html">socket
	 * implementation factory</A>, that factory's <A
	 * HREF="../../java/net/SocketImplFactory.html#createSocketImpl()">
	 * <CODE>createSocketImpl</CODE></A> method is then 
	 * called to create the actual socket implementation.  Otherwise a 
	 * "plain" socket implementation is created.
	 * 
	 * <p>If the operating system does not support this method
	 * explicitly then it may not have any effect, or this method might
	 * be equivalent to <CODE>ServerSocket(port)</CODE>.
	 *  
	 * There is a security check, <code>checkListen</code>, for the
	 * <ocde>port</CODE> number specified.
	 *
	 * @param      port         The port number, or <code>0</code> to use a
	 *                          port number that is automatically allocated.
	 * @param      backlog      requested maximum length of the queue of
	 *                          incoming connections. 
	 * @param ctx GSLContext for the socket.
	 * @exception  IOException  If an I/O error occurs when opening the socket.
	 * @exception  SecurityException  if a security manager exists and its 
	 *             <code>checkListen</code> method doesn't allow the operation.
	 * @see        java.net.SocketImpl
	 * @see        java.net.SocketImplFactory#createSocketImpl()
	 * @see        java.net.SocketOptions
	 */
	public GSLServerSocket(int port, int backlog, GSLContext ctx) throws IOException
	{
		this(port, backlog, null, ctx);
	}

	/**
	 * Create a server
	 * with the specified port, listen backlog, and local IP address 
	 * to bind to.  The <i>bindAddr</i> argument
	 * can be used on a multi-homed host for a ServerSocket that
	 * will only accept connect requests to one of its addresses.
	 * If <i>bindAddr</i> is null, it will default accepting
	 * connections on any/all local addresses.
	 * The port must be between 0 and 65535, inclusive.
	 * A port number of <code>0</code> means the port number is 
	 * automatically allocated, typically from an ephemeral port range.
	 * This port number can then be retrieved by calling
	 * <A HREF="#getLocalPort()">getLocalPort</A>.  
	 * 
	 * <P>The <code>backlog</code> argument is the requested maximum number of
	 * pending connections on the socket. Its exact semantics are implementation
	 * specific. In particular, an implementation may impose a maximum length
	 * or may choose to ignore the parameter altogther.  The value provided
	 * should be greater than <code>0</code>.  If it is less than or equal to
	 * <code>0</code>, then an implementation specific default will be used.
	 * <p>
	 * @param port the port number, or <code>0</code> to use a port 
	 * 		  number that is automatically allocated.
	 * @param backlog requested maximum length of the queue of incoming 
	 *		  connections.
	 * @param bindAddr the local InetAddress the server will bind to.
	 * @param ctx GSLContext for the socket.
	 * @exception IOException IO error when opening the socket.
	 */
	public GSLServerSocket(int port, int backlog, InetAddress bindAddr, GSLContext ctx) 
		throws IOException
	{
		// The port is bound before ctx is checked, so a null ctx throws IllegalArgumentException
		// after the port is already taken.
		super(port, backlog, bindAddr);
		
		if (ctx == null)
			throw new IllegalArgumentException("Socket context can't be null");
		
		this.ctx = ctx;
	}

	/**
	 * Listens for a connection to be made to this socket and accepts 
	 * it. The method blocks until a connection is made.
	 * 
	 * <p>A new Socket <I>s</I> is created and, if there 
	 * is a security manager,
	 * the security manager's <CODE>checkAccept</CODE> method is called
	 * with <I>s.getInetAddress().getHostAddress()</I> and 
	 * <I>s.getPort()</I> 
	 * as its arguments to ensure the operation is allowed. 
	 * This could result in a SecurityException.
	 *
	 * @exception  IOException  if an I/O error occurs when waiting for a
	 *					connection.
	 * @exception  SecurityException  if a security manager exists and its  
	 *             <code>checkAccept</code> method doesn't allow the operation.
	 * @exception  SocketTimeoutException if a timeout was previously set with setSoTimeout and 
	 *             the timeout has been reached.
	 * @exception  IllegalBlockingModeException if this socket has an associated channel, 
	 *             and the channel is in non-blocking mode.
	 */
	public Socket accept() throws IOException
	{
		GSLSocket gsls = new GSLSocket();
		// implAccept fills the unconnected GSLSocket with the incoming connection.
		implAccept(gsls);		
		// The handshake setup runs in server mode with this socket's context, on the thread
		// calling accept(), so a slow client can delay further accepts.
		gsls.init(ctx, true);
		
		return gsls;
	}	
}
