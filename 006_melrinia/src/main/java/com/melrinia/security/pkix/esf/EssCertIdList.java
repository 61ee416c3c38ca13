package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds EssCertId entries in an ASN1Encoder; insertion order is kept and is the encoded order.
 */
public class EssCertIdList extends TaggedPrimitive {
    /**
     * Package-private and mutable, so code in this package can change the list without going
     * through addCertId.
     */
    ASN1Encoder certs = new ASN1Encoder();
    public static final ASN1Decoder DECODER = new EssCertIdListDecoder();

    public EssCertIdList() {
        super(EssCertIdList.class);
    }

    public static EssCertIdList fromBytes(byte[] array) throws PKIXException {
        try {
            return (EssCertIdList) ASN1Decoder2.decodeBytes(DECODER, array);
        } catch (ASN1Exception e) {
            throw new PKIXException(2, e);
        }
    }

    public void addCertId(EssCertId id) {
        certs.add(id);
    }

    public int count() {
        return certs.size();
    }

    // an index out of range yields null
    public EssCertId getCertId(int index) {
        try {
            // The cast assumes every entry came through addCertId; anything else put in directly
            // throws ClassCastException.
            return (EssCertId) certs.get(index);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override
    public void encode(ASN1Tag tag, OutputStream out) throws IOException {
        ASN1Encoder enc = new ASN1Encoder();
        // The list encoder is nested inside a fresh one, so the entries end up wrapped in one more
        // level of structure under the given tag.
        enc.add(certs);
        enc.encode(tag, out);
    }
}
