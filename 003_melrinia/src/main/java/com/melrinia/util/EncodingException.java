/*
 * A checked IOException subclass that can be created with or without a message.
 */
package com.melrinia.util;

import java.io.IOException;

public class EncodingException extends IOException
{
    private static final long serialVersionUID = 3;

    public EncodingException () {

    }

    public EncodingException (String message) {
        super (message);
    }
}
