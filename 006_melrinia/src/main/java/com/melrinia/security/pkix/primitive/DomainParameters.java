/*
 * Holds domain parameters and converts them to and from ASN.1: three required integers (prime,
 * subprime, coefficient A), an optional curve-coefficient set and an optional octet string. parse
 * passes a byte encoding to ASN1Codec with the shared DomainParametersDecoder. encode writes the
 * fields back as a sequence in the same order that decoder registers them, so the two stay
 * symmetric. The fields are final, so an instance does not change after construction.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Codec;
import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class DomainParameters extends TaggedPrimitive {

    private final AsnInteger prime;
    private final AsnInteger subprime;
    private final AsnInteger coefficientA;
    private final CurveCoefficients parameterSet;
    private final OctetStringValue derivedKey;

    public static final Decoder2 decoder = new DomainParametersDecoder();

    /**
     * @param prime
     * @param subprime
     * @param coefficientA
     */
    public DomainParameters(AsnInteger prime, AsnInteger subprime,
                            AsnInteger coefficientA,
                            CurveCoefficients parameterSet,
                            OctetStringValue derivedKey) {
        super(DomainParameters.class);
        // The debug text is built before the null check, and String.valueOf turns a null argument
        // into the text "null" instead of failing here.
        debug("p = " + String.valueOf(prime) + ", q = "
                + String.valueOf(subprime) + ", a = "
                + String.valueOf(coefficientA) + ", dke = "
                + String.valueOf(derivedKey));
        // Only the three integers are checked; parameterSet and derivedKey are left unchecked and
        // are written through addOptional in encode.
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
    public AsnInteger getPrime() {
        return prime;
    }

    /**
     * @return the subprime
     */
    public AsnInteger getSubprime() {
        return subprime;
    }

    /**
     * @return the coefficientA
     */
    public AsnInteger getCoefficientA() {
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
    public OctetStringValue getDerivedKey() {
        return derivedKey;
    }

    public static DomainParameters parse(byte[] encoding) throws PKIXException {
        try {
            return (DomainParameters) ASN1Codec.decode(decoder, encoding);
        } catch (DecodingException e) {
            // A DecodingException is wrapped so that callers see only PKIXException; the cast
            // above relies on the decoder producing a DomainParameters.
            throw new PKIXException(2, e);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.melrinia.security.pkix.primitive.TaggedPrimitive#encode(com.melrinia.security
     * .asn1.Asn1Tag, java.io.OutputStream)
     */
    @Override
    public void encode(Asn1Tag tag, OutputStream output) throws IOException {
        ASN1Sequence encoder = new ASN1Sequence();
        encoder.add(prime);
        encoder.add(subprime);
        encoder.add(coefficientA);
        // The optional fields go last, matching the two optional entries that close the decoder
        // template.
        encoder.addOptional(parameterSet);
        encoder.addOptional(derivedKey);
        encoder.encode(tag, output);
    }
}
