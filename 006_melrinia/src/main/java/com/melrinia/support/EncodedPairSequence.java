/*
 * Holds three components and BER-encodes them as a SEQUENCE: version as given, then algorithm
 * under tag [0] through addTagged, then parameters wrapped in a TaggedObject2 with tag [2]. decode
 * reads bytes with the shared DECODER through BerUtil and turns any DecodingException into
 * PKIXException code 2.
 */
package com.melrinia.support;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedObject2;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class EncodedPairSequence extends PrimitiveBase {

    public final static Decoder2 DECODER = new SequenceExtensionParser();

    private final AlgorithmIdentifier2 version;
    private final OctetStringValue algorithm;
    private final OctetStringValue parameters;
    

    public EncodedPairSequence(AlgorithmIdentifier2 version,
            OctetStringValue algorithm, OctetStringValue parameters) {
        super(EncodedPairSequence.class);
        // Only version and parameters are passed to verifyNotNull; algorithm is not.
        PKIXUtils.verifyNotNull(version, parameters);
        this.version = version;
        this.algorithm = algorithm;
        this.parameters = parameters;
    }

    public AlgorithmIdentifier2 getVersion() {
        return version;
    }

    public OctetStringValue getAlgorithm() {
        return algorithm;
    }

    public OctetStringValue getParameters() {
        return parameters;
    }

    public static EncodedPairSequence decode(byte[] data) throws PKIXException {
        try {
            return (EncodedPairSequence) BerUtil.decode(DECODER, data);
        } catch (DecodingException e) {
            throw new PKIXException(2, e);
        }
    }    

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        // The order of the add calls fixes the order of the elements inside the encoded sequence.
        ASN1Sequence encoder = new ASN1Sequence();
        encoder.add(version);
        encoder.addTagged(Asn1Tag.valueOf(0L), algorithm);
        encoder.add(new TaggedObject2(Asn1Tag.valueOf(2L), parameters));
        encoder.encode(tag, out);
    }

}
