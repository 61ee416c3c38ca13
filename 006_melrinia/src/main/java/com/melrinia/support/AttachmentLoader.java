/*
 * Fetches an attachment's content by sending one GET_ATTACH_CONTENT request that carries the
 * attachment id plus the document id and type stored at construction, and returns the reply as a
 * stream.
 */
package com.melrinia.support;

import com.melrinia.sinker.SinkerException;
import com.melrinia.util.AttachmentSource;
import com.melrinia.util.Messages;
import com.melrinia.util.RequestBatch;

import java.io.InputStream;
import java.util.Properties;

class AttachmentLoader
    implements AttachmentSource {
    private String docId;
    private String docType;

    public AttachmentLoader(String docId, String docType) {
        this.docId = docId;
        this.docType = docType;
    }

    @Override
    public InputStream openStream(String iAttachId)
        throws SinkerException {
        Properties properties = new Properties();
        properties.setProperty("ID", iAttachId);
        properties.setProperty("DOC_ID", this.docId);
        properties.setProperty("DOC_TYPE", this.docType);
        RequestBatch batch = new RequestBatch();
        String category = "req";
        batch.addRequest(category, "GET_ATTACH_CONTENT", properties, null);
        // The reply is looked up under the same "req" category it was sent with; an Exception
        // reply is rethrown wrapped as SinkerException code 4, and any other reply is cast to
        // InputStream.
        Object result = batch.executeAll(null).get(category);
        if (result instanceof Exception) {
            throw new
                SinkerException(4, Messages.getMessage("CanNotGetAttach"),
                (Exception)result);
        }
        return (InputStream)result;
    }
}
