/*
 * Runs an accept loop on a server socket, passing each accepted socket to the handler dispatcher
 * for as long as it reports running.
 */
package com.melrinia.core;

import java.io.IOException;
import java.net.ServerSocket;

class ConnectionAcceptor implements Runnable {

    final SocketDispatcher handler;
    final ServerSocket serverSocket;
    final SocketDispatcher server;

    ConnectionAcceptor(SocketDispatcher server, SocketDispatcher handler, ServerSocket serverSocket) {
        this.server = server;
        this.handler = handler;
        this.serverSocket = serverSocket;
    }

    @Override
    public void run() {

        while (handler.isRunning()) {
            try {
                handler.handleConnection(serverSocket.accept());
            } catch (IOException e) {
                e.printStackTrace();
                // A failed accept on an open socket is logged and retried; once the socket is
                // closed, the loop ends even if the handler is still running.
                if (serverSocket.isClosed())
                    break;
            }
        }

    }

} // ConnectionAcceptor
