/*
 * Request header that puts two lines between the encoding line and the key:value lines: the
 * service name, then the content length as decimal text. writeExtensions and parseExtensions must
 * mirror each other, because IBTPHeader calls them at that same position when writing and when
 * parsing.
 */
package com.melrinia.net.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class IBTPRequestHeader implements specific protocol extensions for request
 * header
 * 
 */
public class IBTPRequestHeader extends IBTPHeader {

    private String serviceName = null;
    /**
     * -1 means no body length was set, and it is written as the text "-1".
     */
    private int contentLength = -1;

    public IBTPRequestHeader() {
    }

    public void setContentLength(int length) {
        this.contentLength = length;
    }

    public int getContentLength() {
        return contentLength;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    /** specific writer class */
    protected void writeExtensions(OutputStream out) throws IOException {
        if (serviceName == null) {
            // A request cannot be written without a service name; IBTPConnection supplies it
            // through setServiceName.
            throw new IOException("service name is null");
        }
        // Uses the platform default charset, not the header encoding used for the key:value lines.
        out.write(serviceName.getBytes());
        out.write('\n');
        out.write(String.valueOf(contentLength).getBytes());
        out.write('\n');
    }

    /** specific parsing */
    protected void parseExtensions(InputStream in, ByteArrayOutputStream buf) throws IOException {
        byte[] bytes = readLine(in, buf);
        serviceName = new String(bytes);
        bytes = readLine(in, buf);
        // A line that is not a decimal integer throws NumberFormatException.
        contentLength = Integer.parseInt(new String(bytes));
    }
}
