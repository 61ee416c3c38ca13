/*
 * Runs a blocking accept loop on a server socket and hands each accepted connection to the
 * SocketServer.
 */
package com.melrinia.util;

import java.io.IOException;
import java.net.ServerSocket;

class ConnectionAcceptor implements Runnable {
    final ServerSocket serverSocket;
    final SocketServer server;

    ConnectionAcceptor(SocketServer server, ServerSocket socket) {
        this.server = server;
        serverSocket = socket;
    }

    public void run() {
        for (;;) {
            try {
                server.handleSocket(serverSocket.accept());
            } catch (IOException e) {
                e.printStackTrace();
                if (serverSocket.isClosed())
                    break;
            }
        }
    }
}
