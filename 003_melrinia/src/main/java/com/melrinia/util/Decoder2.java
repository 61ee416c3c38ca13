package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one ASN.1 value of a known type from a BER stream.
 */
public interface Decoder2 {

    boolean matchesTag(Asn1Tag tag);

    TaggedEncodable decode(InputStream in) throws DecodingException, IOException;

    TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException, IOException;
}
