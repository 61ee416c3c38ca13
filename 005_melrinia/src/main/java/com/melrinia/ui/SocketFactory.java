package com.melrinia.ui;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;

/**
 * A SocketFactory is a factory for <code>java.net.Sockets</code>,
 * designed to shield applications from the details of creating
 * particular types of sockets.
 */
public abstract class SocketFactory implements Cloneable {

  /**
   * Constructor used only be subclasses.  This empty constructor is
   * provided so that the JavaDoc tool won't add a public one.
   */
  protected SocketFactory() { }

  /**
   * Creates a socket and connects it to the specified port
   * number at the specified address.
   *
   * @param host the server host
   * @param port the server port
   * @return the socket
   * @throws IOException if the socket cannot be created
   * @throws UnknownHostException if the IP address of the host cannot be
   * determined.
   */
  abstract public Socket createSocket(String host, int port)
      throws IOException;

  /**
   * Creates a socket and connects it to the specified port
   * number at the specified address.
   *
   * @param host the server host
   * @param port the server port
   * @param localHost the client host
   * @param localPort the client port to bind to
   * @return the socket
   * @throws IOException if the socket cannot be created
   * @throws UnknownHostException if the IP address of the host cannot be
   * determined.
   */
  abstract public Socket createSocket(String host, int port,
      InetAddress localHost, int localPort)
    throws IOException;

  /**
   * Creates a socket and connects it to the specified port
   * number at the specified address.
   *
   * @param host the server host
   * @param port the server port
   * @return the socket
   * @throws IOException if the socket cannot be created
   */
  abstract public Socket createSocket(InetAddress host, int port)
      throws IOException;

  /**
   * Creates a socket and connect it to the specified port
   * number at the specified address.
   *
   * @param address the server's address
   * @param port the server's port
   * @param localAddress the client's address
   * @param localPort the client's port
   * @return the socket
   * @throws IOException if the socket cannot be created.
   */
  abstract public Socket createSocket(InetAddress address, int port,
      InetAddress localAddress, int localPort)
    throws IOException;

  
  /**
   * The shared instance made by getDefault.
   */
  private static SocketFactory	defaultFactory;

  /**
   * Returns the shared default socket factory, creating it on first use.
   *
   * @return the default <code>SocketFactory</code>
   */
  public static SocketFactory getDefault()
  {
    // This null check is outside the lock and is not repeated inside it, so two threads racing
    // here can each create a factory and one will overwrite the other.
    if (defaultFactory == null) {
      synchronized (SocketFactory.class) {
          defaultFactory = new DefaultSocketFactory ();
      }
    }
    return defaultFactory;
  }


  /**
   * Used to set attributes on the underlying <code>Socket</code>.
   *
   * @param attribute the name of the attribute to set
   * @param value the value of the attribute
   */
  public void setAttribute(String attribute, Object value) {
    // A null name or value is ignored rather than stored, because Hashtable rejects null keys and
    // values.
    if (attribute != null && value != null) {
      attributes.put(attribute, value);
    }
  }

  /**
   * The attributes are only collected here; subclasses decide how to apply them to the sockets
   * they create.
   */
  protected Hashtable attributes = new Hashtable();

}
