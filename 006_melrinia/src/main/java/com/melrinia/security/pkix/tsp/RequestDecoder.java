package com.melrinia.security.pkix.tsp;

import com.melrinia.security.asn1.ASN1Boolean;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.Extensions;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a time-stamp request: version, message imprint, optional policy OID, optional nonce,
 * certReq flag defaulting to false, and optional extensions under context tag 0.
 */
final class RequestDecoder extends AbstractPrimitiveDecoder {

    public RequestDecoder() {
        super();
        builder.add(IntegerValue.TEMPLATE);
        builder.add(MessageImprint.TEMPLATE);
        builder.addOptional(ASN1ObjectIdentifier.TEMPLATE);
        builder.addOptional(IntegerValue.TEMPLATE);
        // certReq carries a default of false, so an absent flag still yields a value and
        // certReq.getValue() below never meets null.
        builder.add(ASN1Boolean.TEMPLATE, new ASN1Boolean(false));
        builder.addOptional(ASN1Tag.of(0), Extensions.TEMPLATE);
    }

    @Override
    public final ASN1Parameters decode(ASN1Tag tag, InputStream is) throws IOException {
        ASN1Encoder encoder = decodeSequence(tag, is);
        IntegerValue version = (IntegerValue) encoder.get(0);
        // Only version 1 is accepted; any other value fails the whole decode with an IOException.
        if (version.intValue() != 1) {
            throw new IOException("Unsupported syntax version " + version);
        }
        MessageImprint messageImprint = (MessageImprint) encoder.get(1);
        // Slots 2, 3 and 5 are optional and come back null when absent; the setters take them as
        // they are.
        ASN1ObjectIdentifier reqPolicy = (ASN1ObjectIdentifier) encoder.get(2);
        IntegerValue nonce = (IntegerValue) encoder.get(3);
        ASN1Boolean certReq = (ASN1Boolean) encoder.get(4);
        Extensions extensions = (Extensions) encoder.get(5);

        TimeStampReq request = new TimeStampReq(messageImprint);
        request.setReqPolicy(reqPolicy);
        request.setNonce(nonce);
        request.setCertReq(certReq.getValue());
        request.setExtensions(extensions);
        return request;
    }
}
