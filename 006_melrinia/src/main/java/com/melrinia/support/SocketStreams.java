/*
 * Wraps a socket and creates each of its streams once, on first request, so later calls return the
 * same object. closeAll closes whichever streams were obtained, then the socket. setBlocking and
 * flush cast the socket to HandshakeSocket: setBlocking sets auto-start, and flush starts the
 * handshake without writing out any buffered output.
 */
package com.melrinia.support;


import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class SocketStreams
{
    private Socket socket = null;
    private InputStream   input  = null;
    private OutputStream  output = null;

    SocketStreams (Socket socket){
        this.socket = socket;
    }

    public InputStream getInputStream()throws IOException{
        if(input == null)
            input = socket.getInputStream();
        return input;
    }
    
    public OutputStream getOutputStream()throws IOException{
        if(output == null)
            output = socket.getOutputStream();
        return output;
    }

    public void closeAll() throws IOException {
        // Streams never requested stay null and are skipped; the socket is closed in every case.
        if (input != null) input.close();
        if (output != null) output.close();
        socket.close();
    }

    public void setNoDelay(boolean flag) throws SocketException {
        socket.setTcpNoDelay(flag);
    }

    public void setBlocking(boolean flag) {
        // Requires the wrapped socket to be a HandshakeSocket; any other socket fails with
        // ClassCastException here and in flush.
        HandshakeSocket ssl = (HandshakeSocket)socket;
        ssl.setAutoStart(flag);
    }

    public void flush() throws IOException {
        HandshakeSocket ssl = (HandshakeSocket)socket;
        ssl.startHandshake();
    }
}
