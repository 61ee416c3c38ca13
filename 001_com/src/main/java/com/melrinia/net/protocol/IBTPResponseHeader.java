/*
 * Response header that puts a decimal status code line and a message line between the encoding
 * line and the key:value lines. IBTPConnection fills it by parseFrom from the server, or through
 * setResponseStatus when a proxy refuses the tunnel.
 */
package com.melrinia.net.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is part of IBTP application protocol
 * 
 */
public class IBTPResponseHeader extends IBTPHeader {

    /**
     * Stays -1 until it is parsed or set.
     */
    private int responseCode = -1;
    private String responseMessage = "";

    public IBTPResponseHeader() {
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseStatus(int code, String message) {
        this.responseCode = code;
        // A null message is stored as empty, so writeExtensions never encodes null.
        if (message == null) {
            this.responseMessage = "";
        } else {
            this.responseMessage = message;
        }
    }

    /** specific writer class */
    protected void writeExtensions(OutputStream out) throws IOException {
        out.write(String.valueOf(responseCode).getBytes());
        out.write('\n');
        out.write(responseMessage.getBytes(getEncoding()));
        out.write('\n');
    }

    /** specific parsing */
    protected void parseExtensions(InputStream in, ByteArrayOutputStream buf) throws IOException {
        byte[] bytes = readLine(in, buf);
        responseCode = Integer.parseInt(new String(bytes));
        bytes = readLine(in, buf);
        // parseFrom sets the encoding from the first line before calling this method, so the
        // message is decoded with the encoding the sender declared.
        responseMessage = new String(bytes, getEncoding());
    }

}
