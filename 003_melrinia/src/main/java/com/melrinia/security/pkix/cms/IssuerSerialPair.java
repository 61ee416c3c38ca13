package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.Decoder2;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * OtherCertificateFormat ::= SEQUENCE { otherCertFormat OBJECT IDENTIFIER,
 * otherCert ANY DEFINED BY otherCertFormat }, the [3] alternative of CertificateChoices.
 */
public class IssuerSerialPair extends PrimitiveBase {

    public static final Decoder2 TEMPLATE = new BaseDecoder() {
        {
            schema.add(PolicyOid.DECODER);
            schema.add(Asn1Value.DECODER);
        }

        @Override
        public TaggedEncodable decode(Asn1Tag tag, InputStream in) {
            ASN1Sequence seq = parseElements(tag, in);
            return new IssuerSerialPair((PolicyOid) seq.get(0), seq.get(1));
        }
    };

    private final PolicyOid format;
    private final TaggedEncodable certificate;

    public IssuerSerialPair(PolicyOid format, TaggedEncodable certificate) {
        super(IssuerSerialPair.class);
        this.format = format;
        this.certificate = certificate;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        ASN1Sequence seq = new ASN1Sequence();
        seq.add(format);
        seq.add(certificate);
        seq.encode(tag, out);
    }
}
