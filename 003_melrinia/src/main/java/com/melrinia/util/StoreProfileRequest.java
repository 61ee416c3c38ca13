package com.melrinia.util;

import com.melrinia.net.protocol.IBTPRequestHeader;

import java.io.IOException;
import java.io.InputStream;

/**
 * A specialization of AttachmentRequest whose message payload is
 * converted from raw bytes into an XmlElement.
 */
class StoreProfileRequest extends AttachmentRequest {

    public StoreProfileRequest(IBTPRequestHeader service, InputStream proxy) {
        super(service, proxy);
    }

    @Override
    public ServiceRequest3 readMessage() throws IOException {
        // The base reader must leave a byte[] in data, or the cast below throws
        // ClassCastException.
        ServiceRequest3 request = super.readMessage();
        byte[] buf = (byte[]) request.data;
        XmlElement doc = new XmlElement();
        // The bytes are decoded with the platform default charset.
        doc.setText(new String(buf));
        request.data = doc;
        return request;
    }
}
