/*
 * Free-form key=value content whose type can be changed after construction, encoded in a named
 * charset or, when none is given, as two bytes per char.
 */
package com.melrinia.document;

import com.melrinia.service.DefaultContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class SimpleContent extends DefaultContent implements Serializable {

    /**
     * Starts with no entries and type "ObjectContent" from ObjectContent's constructor.
     */
    public SimpleContent() {
    }


    /**
     * Only sets the field; unlike DefaultContent(String), no Content-Type entry is stored.
     */
    public SimpleContent(String type) {
        this.type = type;
    }


    public SimpleContent(InputStream in, String cs) throws IOException {
        super(in, cs);
    }


    public void setType(String type) {
        this.type = type;
    }


    /**
     * An unknown charset name is rethrown as an unchecked RuntimeException carrying only the
     * message.
     */
    public final byte[] getEncoded(String charset) {
        if (charset == null) {
            return this.getEncoded();
        }
        try {
            return this.toString().getBytes(charset);
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }


    public final byte[] getEncoded() {
        char[] arr = toString().toCharArray();
        byte[] retVal = new byte[arr.length << 1];

        for (int i = 0; i < arr.length; i++) {
            retVal[i << 1] = (byte) ((arr[i] & 0xff00) >>> 8);
            retVal[(i << 1) + 1] = (byte) (arr[i] & 0xff);
        }

        return retVal;
    }
}
