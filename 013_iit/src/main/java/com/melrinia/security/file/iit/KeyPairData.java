/*
 * Holds a SubjectPublicKeyInfo: an algorithm identifier plus the public key bits. encode writes a
 * sequence of the algorithm followed by the key under the caller's tag. The nested decoder reads a
 * sequence against a two-slot template in the same order and passes both slots to the constructor.
 * The shared DECODER is used by TBSCertificate's template.
 */
package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class KeyPairData extends AbstractSequence {
    /**
     * <pre>
     * SubjectPublicKeyInfo  ::=  SEQUENCE  {
     *      algorithm            AlgorithmIdentifier,
     *      subjectPublicKey     BIT STRING  }
     * </pre>
     */
    public final static TypeReader DECODER = new SubjectPublicKeyInfoDecoder();

    private final AlgorithmId algorithm;
    private final BitString subjectPublicKey;

    public KeyPairData(final AlgorithmId algorithm, final BitString subjectPublicKey) {
        super(KeyPairData.class);
        logInfo("algorithm = " + algorithm + ", subjectPublicKey = " + subjectPublicKey);
        HashUtils.validate();

        this.algorithm = algorithm;
        this.subjectPublicKey = subjectPublicKey;
    }

    public final AlgorithmId getAlgorithm() {
        return algorithm;
    }

    public final BitString getSubjectPublicKey() {
        return subjectPublicKey;
    }

    @Override
    public final void encode(final TypeTag taggingTag, final OutputStream output) throws IOException {
        // Element order here must stay algorithm then key, to match the decoder's slots 0 and 1.
        final Asn1Stream sequence = new Asn1Stream();
        sequence.add(algorithm);
        sequence.add(subjectPublicKey);
        sequence.encode(taggingTag, output);
    }

    @Override
    public String toString() {
        return "SubjectPublicKeyInfo [algorithm=" + algorithm + ", subjectPublicKey=" + subjectPublicKey + "]";
    }

    static final class SubjectPublicKeyInfoDecoder extends AbstractSequenceDecoder {
        public SubjectPublicKeyInfoDecoder() {
            // Slot indexes follow add order, so these two calls define what get(0) and get(1)
            // return in decode.
            template.add(AlgorithmId.reader);
            template.add(BitString.decoder);
        }

        @Override
        public final Encodable decode(final TypeTag taggingTag, final InputStream input) throws IOException {
            final Asn1Stream sequence = decodeSequence(taggingTag, input);
            return new KeyPairData((AlgorithmId) sequence.get(0), (BitString) sequence.get(1));
        }
    }
}
