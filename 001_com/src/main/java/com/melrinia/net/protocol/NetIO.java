package com.melrinia.net.protocol;

import com.melrinia.net.gsl.GSLSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One open connection of IBTPConnection: the socket and its streams; the handshake calls reach the
 * socket when it is a GSL socket (a plain socket has none).
 */
class NetIO {
    private final Socket socket;

    public NetIO(Socket socket) {
        this.socket = socket;
    }

    public void setTcpNoDelay(boolean on) throws IOException {
        socket.setTcpNoDelay(on);
    }

    public void setAutoHandshake(boolean flag) {
        if (socket instanceof GSLSocket)
            ((GSLSocket) socket).setAutoHandshake(flag);
    }

    public void startHandshake() throws IOException {
        if (socket instanceof GSLSocket)
            ((GSLSocket) socket).startHandshake();
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public void close() throws IOException {
        socket.close();
    }
}
