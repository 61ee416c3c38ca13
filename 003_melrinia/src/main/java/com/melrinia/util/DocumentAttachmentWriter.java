/*
 * Content writer for the "doc/attach" type whose payload is either raw bytes or a DefaultContent
 * serialized in the writer's encoding.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;

import java.io.IOException;
import java.io.OutputStream;

class DocumentAttachmentWriter extends AbstractContentWriter {

    public DocumentAttachmentWriter(ServiceRequest3 req, ServiceResponse res) {
        super(req, res);
        contentType = "doc/attach";
    }

    /* (non-Javadoc)
     * @see com.melrinia.util.AbstractContentWriter#writePayload(java.io.OutputStream, java.lang.Object)
     */
    protected void writePayload(OutputStream out, Object value) throws IOException {
        // Byte arrays go to the superclass; any other value is cast to DefaultContent and throws
        // ClassCastException if it is not one.
        if (value instanceof byte[]) {
            super.writePayload(out, value);
        } else {
            DefaultContent content = (DefaultContent) value;
            content.writeTo(out, getEncoding());
        }
    }

}
