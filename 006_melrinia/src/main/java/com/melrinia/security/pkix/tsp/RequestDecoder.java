/*
 * Decodes a time-stamp request sequence into a TimeStampReq. The slots are a version integer, a
 * message imprint, an optional policy, an optional nonce, a certReq flag that defaults to false,
 * and optional extensions under context tag 0. Only version 1 is accepted; any other value ends
 * decoding with an IOException before a request object is built.
 */
package com.melrinia.security.pkix.tsp;

import com.melrinia.util.DerBoolean;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.Extensions;

import java.io.IOException;
import java.io.InputStream;

final class RequestDecoder extends AbstractPrimitiveDecoder {

    public RequestDecoder() {
        super();
        builder.add(AsnInteger.DECODER);
        builder.add(MessageImprint.PARSER);
        builder.addOptional(PolicyOid.DECODER);
        builder.addOptional(AsnInteger.DECODER);
        // certReq carries a default of false, so an absent flag still yields a value and
        // certReq.isTrue() below never meets null.
        builder.add(DerBoolean.DECODER, new DerBoolean(false));
        builder.addOptional(Asn1Tag.valueOf(0), Extensions.TEMPLATE);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream is) throws IOException {
        ASN1Sequence sequence = decodeSequence(tag, is);
        AsnInteger version = (AsnInteger) sequence.get(0);
        // The version is checked first, so a request with version 2, for example, fails before the
        // other slots are cast or used.
        if (version.intValue() != 1) {
            throw new IOException("Unsupported syntax version " + version);
        }
        MessageImprint messageImprint = (MessageImprint) sequence.get(1);
        PolicyOid reqPolicy = (PolicyOid) sequence.get(2);
        AsnInteger nonce = (AsnInteger) sequence.get(3);
        DerBoolean certReq = (DerBoolean) sequence.get(4);
        Extensions extensions = (Extensions) sequence.get(5);

        TimeStampReq request = new TimeStampReq(messageImprint);
        // Policy, nonce and extensions may be null here when they were absent; they are passed to
        // the setters unchanged.
        request.setReqPolicy(reqPolicy);
        request.setNonce(nonce);
        request.setCertReq(certReq.isTrue());
        request.setExts(extensions);
        return request;
    }
}
