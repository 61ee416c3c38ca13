/*
 * Builds an IdentifiedValue keyed by the leading PolicyOid and attaches the second parsed element
 * as its value. A DecodingException gets an "OtherKeyAttribute()" context label before it is
 * rethrown, so nested failures show where they occurred.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Assert;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import lombok.SneakyThrows;

import java.io.InputStream;

/**
 * Decodes an OID followed by an optional value into an IdentifiedValue.
 */
final class OtherKeyAttributeDecoder extends BaseDecoder {
    public OtherKeyAttributeDecoder() {
        this.schema.add(PolicyOid.DECODER);
        this.schema.addOptional(Asn1Value.DECODER);
    }

    /**
     * SneakyThrows lets the catch block rethrow checked exceptions without declaring them on this
     * method.
     */
    @Override
    @SneakyThrows
    public final TaggedEncodable decode(Asn1Tag expectedTag, InputStream source) {
        try {
            ASN1Sequence elements = this.parseElements(expectedTag, source);
            // Requires exactly two parsed entries before indexes 0 and 1 are read.
            Asn1Assert.assertTrue(elements.size() == 2);
            IdentifiedValue result = new IdentifiedValue((PolicyOid) elements.getValue(0));
            result.setValue(elements.getValue(1));
            return result;
        } catch (Exception e) {
            // Only a DecodingException receives the label. Other exceptions propagate unchanged.
            if (e instanceof DecodingException)
                ((DecodingException) e).addContext("OtherKeyAttribute()");
            throw e;
        }
    }
}
