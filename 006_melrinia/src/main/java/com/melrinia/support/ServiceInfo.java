/*
 * Message body carrying a service name and a port as two newline-terminated text lines. For
 * example, name echo with port 7 is written as echo, newline, 7, newline, and readBody reads the
 * two lines back in that order.
 */
package com.melrinia.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ServiceInfo extends AbstractBody {

    private String serviceName = null;
    private int port = -1;

    public void setPort(int newPort) {
        port = newPort;
    }

    public int getPort() {
        return port;
    }

    public void setServiceName(String name) {
        serviceName = name;
    }

    public String getServiceName() {
        return serviceName;
    }

    protected void writeBody(OutputStream os) throws IOException {
        // Fails instead of writing a body without a name; the port is written even when unset, as
        // -1.
        if(serviceName == null) {
            throw new IOException("service name is null");
        }

        os.write(serviceName.getBytes());
        os.write('\n');
        os.write(String.valueOf(port).getBytes());
        os.write('\n');
    }   // writeBody()

    protected void readBody(InputStream is,
                            ByteArrayOutputStream buffer) throws IOException {
        // read service name line
        byte[] name = readSegment(is, buffer);
        serviceName = new String(name);

        // read port line
        byte[] bytePort = readSegment(is, buffer);
        // An empty port line keeps the current port, which is -1 on a fresh object.
        if(bytePort.length != 0){
            port = Integer.parseInt(new String(bytePort));
        }
    }
}
