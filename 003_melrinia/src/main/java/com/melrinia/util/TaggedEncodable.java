package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An ASN.1 value that knows its tag and writes its BER encoding.
 */
public interface TaggedEncodable {

    Asn1Tag getTag();

    byte[] encode();

    void encode(OutputStream out) throws IOException;

    void encode(Asn1Tag tag, OutputStream out) throws IOException;
}
