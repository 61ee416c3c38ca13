/*
 * Supplies the payload step for the compressed writer base by treating each payload object as a
 * raw byte array and writing it unchanged.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;

class AbstractContentWriter extends AbstractCompressedWriter {

    public AbstractContentWriter(ServiceRequest3 request, ServiceResponse response) {
        super(request, response);
    }

    protected void writePayload(OutputStream out, Object o) throws IOException {
        out.write((byte[]) o);
    }
}
