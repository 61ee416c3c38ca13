/*
 * Streams a Vector of DefaultContent items into one OutputStream under the "multi-response"
 * content type, each written with the inherited encoding after being tagged "raw-doc".
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Writes multiple DefaultContent to a single OutputStream.
 */
class MultiResponseWriter extends AbstractCompressedWriter {
    public MultiResponseWriter(final ServiceRequest3 context, final ServiceResponse response) {
        super(context, response);
        contentType = "multi-response";
    }

    @Override
    protected void writePayload(final OutputStream out, final Object body) throws IOException {
        Enumeration it = ((Vector) body).elements();
        while (it.hasMoreElements()) {
            DefaultContent content = (DefaultContent) it.nextElement();
            content.add("content-type", "raw-doc");

            content.writeTo(out, getEncoding());

            // при коде "0" следующий элемент Vector'а пишется сразу за ответом
            String lcode = (String) content.getFieldValue("code");
            // A "0" code makes the following element be written as-is, with no "raw-doc" tag and
            // no check of its own code. For items A (code 0), B and C, the loop writes A and B
            // together, then handles C normally.
            if ((lcode != null) && (lcode.equals("0")) && (it.hasMoreElements())) {
                DefaultContent key = (DefaultContent) it.nextElement();
                key.writeTo(out, getEncoding());
            }
        }
    }


}
