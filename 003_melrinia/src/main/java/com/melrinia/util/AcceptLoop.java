/*
 * Runs a blocking accept loop on a server socket. Each accepted connection goes to the handler
 * session's addSocket, and the loop continues while that session reports it is running.
 */
package com.melrinia.util;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

class AcceptLoop implements java.lang.Runnable {
    final IbtpSession handler;
    final ServerSocket socket;
    final IbtpSession server;

    AcceptLoop(IbtpSession server, IbtpSession hh,ServerSocket ss)
    {
      this.server = server;
      handler=hh;
      socket=ss;
    }

    @Override
    public void run() {
      while (handler.isRunning()) {
        try {
          Socket param = socket.accept();
          handler.addSocket(param);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          // Once the socket is closed every later accept fails, so the loop stops here instead of
          // retrying forever.
          if (socket.isClosed())
            break;
        }
      }
    }

}
