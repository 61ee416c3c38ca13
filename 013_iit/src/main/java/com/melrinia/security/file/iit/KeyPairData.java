package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds a SubjectPublicKeyInfo: the algorithm identifier and the public key as a bit string.
 */
public class KeyPairData extends AbstractSequence {
    /**
     * <pre>
     * SubjectPublicKeyInfo  ::=  SEQUENCE  {
     *      algorithm            AlgorithmIdentifier,
     *      subjectPublicKey     BIT STRING  }
     * </pre>
     */
    public final static BodyDecoderFactory DECODER = new SubjectPublicKeyInfoDecoder();

    private final KeyBytes algorithm;
    private final BitStringParser subjectPublicKey;

    public KeyPairData(final KeyBytes algorithm, final BitStringParser subjectPublicKey) {
        super(KeyPairData.class);
        logInfo("algorithm = " + algorithm + ", subjectPublicKey = " + subjectPublicKey);
        HashUtils.validate();

        this.algorithm = algorithm;
        this.subjectPublicKey = subjectPublicKey;
    }

    public final KeyBytes getAlgorithm() {
        return algorithm;
    }

    public final BitStringParser getSubjectPublicKey() {
        return subjectPublicKey;
    }

    @Override
    public final void encode(final Tag taggingTag, final OutputStream output) throws IOException {
        final Asn1Codec2 asn1Codec2 = new Asn1Codec2();
        // The element order must match the decoder template: algorithm first, key second.
        asn1Codec2.add(algorithm);
        asn1Codec2.add(subjectPublicKey);
        asn1Codec2.encode(taggingTag, output);
    }

    @Override
    public String toString() {
        return "SubjectPublicKeyInfo [algorithm=" + algorithm + ", subjectPublicKey=" + subjectPublicKey + "]";
    }

    static final class SubjectPublicKeyInfoDecoder extends AbstractSequenceDecoder {
        public SubjectPublicKeyInfoDecoder() {
            // Template order fixes the indices read in decode(). Index 0 is the algorithm and
            // index 1 is the key, so reordering these lines breaks the casts.
            template.add(KeyBytes.DECODER);
            template.add(BitStringParser.DECODER);
        }

        @Override
        public final ASN1Value decode(final Tag taggingTag, final InputStream input) throws IOException {
            final Asn1Codec2 asn1Codec2 = decodeSequence(taggingTag, input);
            return new KeyPairData((KeyBytes) asn1Codec2.get(0), (BitStringParser) asn1Codec2.get(1));
        }
    }
}
