/*
 * Socket factory whose four overloads each pass their arguments straight to the matching
 * java.net.Socket constructor, so every socket returned is plain and already connected.
 */
package com.melrinia.support;

import com.melrinia.net.SocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

class DefaultSocketFactory extends SocketFactory {

  /**
   * @see com.melrinia.support.SocketFactory#createSocket
   */
  @Override
  public Socket createSocket( String server, int port ) throws IOException {
    // The host name is resolved here; a name that cannot be resolved fails with
    // UnknownHostException, a kind of IOException.
    return new Socket( server, port );
  }

  /**
   * @see com.melrinia.support.SocketFactory#createSocket
   */
  @Override
  public Socket createSocket( String remoteServer, int remotePort,
      InetAddress localAddress, int localPort ) throws IOException {
    // The socket is bound to the given local address and port before it connects; a local port of
    // 0 lets the system choose one.
    return new Socket( remoteServer, remotePort, localAddress,
        localPort );
  }

  /**
   * @see com.melrinia.support.SocketFactory#createSocket
   */
  @Override
  public Socket createSocket( InetAddress address, int port )
      throws IOException {
    return new Socket( address, port );
  }

  /**
   * @see com.melrinia.support.SocketFactory#createSocket
   */
  @Override
  public Socket createSocket( InetAddress remoteAddress, int remotePort,
      InetAddress localAddress, int localPort ) throws IOException {
    return new Socket( remoteAddress, remotePort, localAddress,
        localPort );
  }
}
