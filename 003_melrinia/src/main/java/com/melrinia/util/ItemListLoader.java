/*
 * Reads an attachment request through the superclass, then replaces its raw byte payload with a
 * Vector of the CommandMessage objects parsed from those bytes, passing the request's Encoding
 * parameter to the reader.
 */
package com.melrinia.util;

import com.melrinia.net.protocol.IBTPRequestHeader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

class ItemListLoader
    extends AttachmentRequest
{
    public ItemListLoader(IBTPRequestHeader owner, InputStream input)
    {
        super(owner, input);
    }

    @Override
    public ServiceRequest3 readMessage()
        throws IOException
    {
        ServiceRequest3 sm = super.readMessage();
        // The payload must be a byte array, or the cast fails.
        ByteArrayInputStream is = new ByteArrayInputStream((byte[])sm.data);
        CommandReader reader = new CommandReader(is,
                                                         sm.params.getProperty("Encoding"));
        Vector list = new Vector();

        // Reading stops when readCommand returns null, so an empty payload gives an empty Vector.
        for (CommandMessage m = reader.readCommand(); m != null;
                 m = reader.readCommand()) {
            list.addElement(m);
        }

        sm.data = list;

        return sm;
    }
}
