package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * ASN.1 decoder for NULL values.
 */
public class NullAlgorithmCodec implements Decoder2 {

    /**
     * Returns the ASN.1 NULL tag.
     */
    public Asn1Tag getDefaultAlgorithm() {
        // decode uses this as the default tag when it is given none.
        return ASN1Null.TAG;
    }


    /**
     * {@inheritDoc}
     * 
     * Returns <code>true</code> if the tag is the ASN.1 NULL tag.
     */
    @Override
    public boolean matchesTag(Asn1Tag tag) {
        return tag.equals(ASN1Null.TAG);
    }


    /**
     * {@inheritDoc}
     * 
     * Reads and decodes an ASN.1 NULL with the default tag from the input stream.
     */
    @Override
    public TaggedEncodable decode(InputStream encoded) throws DecodingException, IOException {
        return decode(getDefaultAlgorithm(), encoded);
    }


    /**
     * {@inheritDoc}
     * 
     * Reads and decodes an ASN.1 NULL with the specified tag from the input stream.
     */
    @Override
    public TaggedEncodable decode(Asn1Tag tag, InputStream encoded) throws DecodingException, IOException {
        try {
            Asn1Object header = new Asn1Object(encoded);
            header.checkTagAndForm(tag, ASN1Null.TAG_CLASS);
            // A NULL has to have content length zero. A longer content is rejected, and its bytes
            // are not read from the stream.
            if (header.getLength() != 0) {
                throw new DecodingException("Invalid length (" + header.getLength()
                        + ") for ASN1Null; only 0 is permitted");
            }
            return new ASN1Null();
        }
        catch (DecodingException ex) {
            // The decode error is wrapped again so the message says it happened inside ASN1Null.
            throw new DecodingException(ex, "ASN1Null");
        }
    }

}
