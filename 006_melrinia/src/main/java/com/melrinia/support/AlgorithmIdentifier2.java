package com.melrinia.support;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Algorithm identifier encoded as an object identifier followed by an octet-string parameter
 * block.
 */
public class AlgorithmIdentifier2 extends TaggedPrimitive {

    public static final ASN1Decoder DECODER = new AlgorithmIdentifier2Decoder();

    private final ASN1ObjectIdentifier oid;
    private final Asn1OctetString parameters;

    public AlgorithmIdentifier2(ASN1ObjectIdentifier oid, Asn1OctetString parameters) {
        super(AlgorithmIdentifier2.class);
        this.oid=oid;
        this.parameters=parameters;
    }

    public ASN1ObjectIdentifier getAlgorithm(){
        return oid;
    }

    public Asn1OctetString getParameters(){
        return parameters;
    }

    @Override
    public void encode(ASN1Tag tag, OutputStream out) throws IOException {
        // Encodes the oid before the parameters; decoding expects this order.
        ASN1Encoder enc=new ASN1Encoder();
        enc.add(oid);
        enc.add(parameters);
        enc.encode(tag, out);
    }
    public static AlgorithmIdentifier2 decode(byte[] data) throws PKIXException {
        try {
            return (AlgorithmIdentifier2)
                    ASN1Decoder2.decode(DECODER, data);
        } catch (ASN1Exception e) {
            // Wraps any ASN.1 decoding failure as a PKIXException with code 2.
            throw new PKIXException(2, e);
        }
    }
}
