package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Codec;
import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Three required integers plus an optional parameter set and an optional derived key. Encoding and
 * DomainParametersDecoder use the same element order.
 */
public class DomainParameters extends TaggedPrimitive {

    private final IntegerValue prime;
    private final IntegerValue subprime;
    private final IntegerValue coefficientA;
    private final CurveCoefficients parameterSet;
    private final Asn1OctetString derivedKey;

    /**
     * Decoder instance used by parse().
     */
    public static final ASN1Decoder decoder = new DomainParametersDecoder();

    /**
     * @param prime
     * @param subprime
     * @param coefficientA
     */
    public DomainParameters(IntegerValue prime, IntegerValue subprime,
                            IntegerValue coefficientA,
                            CurveCoefficients parameterSet,
                            Asn1OctetString derivedKey) {
        super(DomainParameters.class);
        // String.valueOf keeps this log line from failing when the optional arguments are null.
        debug("p = " + String.valueOf(prime) + ", q = "
                + String.valueOf(subprime) + ", a = "
                + String.valueOf(coefficientA) + ", dke = "
                + String.valueOf(derivedKey));
        // The optional parameterSet and derivedKey are deliberately left out of this check and may
        // be null.
        PKIXUtils.verifyNotNull(prime, subprime, coefficientA);
        this.prime = prime;
        this.subprime = subprime;
        this.coefficientA = coefficientA;
        this.parameterSet = parameterSet;
        this.derivedKey = derivedKey;
    }

    /**
     * @return the prime
     */
    public IntegerValue getPrime() {
        return prime;
    }

    /**
     * @return the subprime
     */
    public IntegerValue getSubprime() {
        return subprime;
    }

    /**
     * @return the coefficientA
     */
    public IntegerValue getCoefficientA() {
        return coefficientA;
    }

    /**
     * @return the parameterSet
     */
    public CurveCoefficients getParameterSet() {
        return parameterSet;
    }

    /**
     * @return the derivedKey
     */
    public Asn1OctetString getDerivedKey() {
        return derivedKey;
    }

    /**
     * Decodes a complete encoding using the shared decoder.
     */
    public static DomainParameters parse(byte[] encoding) throws PKIXException {
        try {
            // The cast holds because this decoder always returns DomainParameters.
            return (DomainParameters) ASN1Codec.decode(decoder, encoding);
        } catch (ASN1Exception e) {
            // ASN.1 decoding failures are rethrown as PKIXException with code 2. Other exceptions
            // pass through unchanged.
            throw new PKIXException(2, e);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.melrinia.security.pkix.primitive.TaggedPrimitive#encode(com.melrinia.security
     * .asn1.ASN1Tag, java.io.OutputStream)
     */
    @Override
    public void encode(ASN1Tag tag, OutputStream output) throws IOException {
        ASN1Encoder encoder = new ASN1Encoder();
        encoder.add(prime);
        encoder.add(subprime);
        encoder.add(coefficientA);
        // Optional elements are added last, mirroring the decoder, so null fields can be left out
        // without shifting the earlier elements.
        encoder.addOptional(parameterSet);
        encoder.addOptional(derivedKey);
        encoder.encode(tag, output);
    }
}
