package com.melrinia.support;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.Asn1TaggedObject;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class EncodedPairSequence extends TaggedPrimitive {

    public final static ASN1Decoder DECODER = new SequenceExtensionParser();

    private final AlgorithmIdentifier2 version;
    private final Asn1OctetString algorithm;
    private final Asn1OctetString parameters;
    

    public EncodedPairSequence(AlgorithmIdentifier2 version,
            Asn1OctetString algorithm, Asn1OctetString parameters) {
        super(EncodedPairSequence.class);
        // Only version and parameters are required; algorithm is not checked here and may be null.
        PKIXUtils.verifyNotNull(version, parameters);
        this.version = version;
        this.algorithm = algorithm;
        this.parameters = parameters;
    }

    public AlgorithmIdentifier2 getVersion() {
        return version;
    }

    public Asn1OctetString getAlgorithm() {
        return algorithm;
    }

    public Asn1OctetString getParameters() {
        return parameters;
    }

    public static EncodedPairSequence decode(byte[] data) throws PKIXException {
        try {
            // The parser result is cast directly, so DECODER must yield an EncodedPairSequence for
            // any input it accepts.
            return (EncodedPairSequence) ASN1Decoder2.parse(DECODER, data);
        } catch (ASN1Exception e) {
            // ASN.1 parse failures surface as PKIXException with code 2, keeping the original
            // exception as cause.
            throw new PKIXException(2, e);
        }
    }    

    @Override
    public void encode(ASN1Tag tag, OutputStream out) throws IOException {
        ASN1Encoder encoder = new ASN1Encoder();
        // Order and tags fix the encoded layout: version untagged, algorithm under tag 0,
        // parameters wrapped under tag 2. DECODER must read them the same way.
        encoder.add(version);
        encoder.addTagged(ASN1Tag.ofNumber(0L), algorithm);
        encoder.add(new Asn1TaggedObject(ASN1Tag.ofNumber(2L), parameters));
        encoder.encode(tag, out);
    }

}
