package com.melrinia.util;

import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ASN.1 sequence holding a {@link DualKeyStructure}, an optional
 * public key part tagged [0] and a signature part tagged [2].
 */
public class PkixKeyInfoSequence extends com.melrinia.security.pkix.primitive.PrimitiveBase {
    private final DualKeyStructure algorithm;
    private final OctetStringValue publicKey;
    private final OctetStringValue signature;

    /** Decoder for {@link PkixKeyInfoSequence}. */
    public static final Decoder2 SEQUENCE_TYPE =
            new KeyInfoSequenceDecoder();

    /**
     * Constructs a {@link PkixKeyInfoSequence} from a {@link DualKeyStructure}
     * and key parts as {@link OctetStringValue}.
     *
     *
     * @param algorithm a {@link DualKeyStructure}.
     * @param publicKey <code>null</code> or an encoded public key part.
     * @param signature the signature part.
     */
    public PkixKeyInfoSequence(
            DualKeyStructure algorithm,
            OctetStringValue publicKey,
            OctetStringValue signature) {
        super(PkixKeyInfoSequence.class);
        // algorithm and signature are required; publicKey may be null.
        PKIXUtils.verifyNotNull(algorithm, signature);

        this.algorithm = algorithm;
        this.publicKey = publicKey;
        this.signature = signature;
    }

    /**
     * Returns the {@link DualKeyStructure}.
     *
     * @return the <code>algorithm</code>.
     */
    public DualKeyStructure getAlgorithm() {
        return algorithm;
    }

    /**
     * Returns the encoded public key part.
     *
     * @return the <code>publicKey</code>.
     */
    public OctetStringValue getPublicKey() {
        return publicKey;
    }

    /**
     * Returns the encoded signature.
     *
     * @return the <code>signature</code>.
     */
    public OctetStringValue getSignature() {
        return signature;
    }

    /**
     * Static method to create a {@link PkixKeyInfoSequence} from a encoded structure.
     *
     * @param bytes the encoded bytes.
     * @return the decoded, {@link PkixKeyInfoSequence}.
     * @throws PKIXException on decoding errors.
     */
    public static PkixKeyInfoSequence fromBytes(byte[] bytes) throws PKIXException {
        try {
            return (PkixKeyInfoSequence)
                    BerUtil.decode(SEQUENCE_TYPE, bytes);
        } catch (DecodingException e) {
            // Decoding failures are rethrown as PKIXException with code 2, keeping the cause.
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    @Override
    public void encode(Asn1Tag drop, OutputStream out) throws IOException {
        ASN1Sequence keyInfo = new ASN1Sequence();
        keyInfo.add(algorithm);
        // addOptional is used so that a null publicKey can be passed here.
        keyInfo.addOptional(Asn1Tag.valueOf(0L), publicKey);
        // The signature is always written, wrapped in context tag [2].
        keyInfo.add(new TaggedValue(Asn1Tag.valueOf(2L), this.signature));
        // The drop tag passed in is applied to the outer sequence.
        keyInfo.encode(drop, out);
    }
}
