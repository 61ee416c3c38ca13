/*
 * Reads a save request: the header is read first, and the attached content is then converted by
 * the Format parameter and stored with the Encoding parameter as DefaultContent in the request's
 * data.
 */
package com.melrinia.util;

import com.melrinia.net.protocol.IBTPRequestHeader;

import com.melrinia.document.DefaultContent;

import java.io.IOException;
import java.io.InputStream;

class SaveTopicRequest extends AttachmentRequest {

    public SaveTopicRequest(IBTPRequestHeader request, InputStream stream) {

        super(request, stream);

    }

    @Override
    public ServiceRequest3 readRequest() throws IOException {

        ServiceRequest3 result = readHeader();
        // Convert the content according to the requested format
        content = wrapFormat(content, result.params.getProperty("Format"));
        result.data = new DefaultContent(content, result.params.getProperty("Encoding"));
        return result;

    }
}
