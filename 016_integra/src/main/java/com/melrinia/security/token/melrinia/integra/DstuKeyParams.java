package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * 
 * <pre>
 * DSTU4145Params ::= SEQUENCE {
 * 	ecparams CHOICE {
 *		namedCurve NamedCurve,
 *		ecparams ECPollardParamsSequence },
 *	dke DKE OPTIONAL }
 *
 * NamedCurve ::= OBJECT IDENTIFIER
 *
 * DKE ::= OCTET STRING
 *
 * ECPollardParamsSequence ::= SEQUENCE { version Version, -- Version -- DEFAULT = v0 f ECBinaryField, a FieldElements, b FieldElements, n INTEGER, { nBits(f) -1}, bp FieldElement } 
 *
 * </pre>
 * 
 * Структура параметров в соответствии со стандартом ДСТУ 4145
 * 
 *
 */
public class DstuKeyParams extends FormatCodec {

    /**
     * ecParams is mandatory; dke is optional and may be null.
     */
    private final EncodedWrapper ecParams;
    private final DerOctets dke;

    public static final Asn1Codec PARSER = new DSTU4145ParamsParser();


    public DstuKeyParams(EncodedWrapper ecParams, DerOctets dke) {
        super(DstuKeyParams.class);

        describe("ecparams = " + ecParams + ", dke = " + dke);

        Asn1Checks.requireNonNull(ecParams);
        this.ecParams = ecParams;
        this.dke = dke;
    }

    public final EncodedWrapper getEcParams() {
        return ecParams;
    }

    public final DerOctets getDke() {
        return dke;
    }

    @Override
    public final void writeTo(Asn1Tag implicitTag, OutputStream os) throws IOException {
        final Asn1Encoder seq = new Asn1Encoder();
        seq.add(ecParams);
        // Added as optional, matching the optional DKE in the parser template.
        seq.addOptional(dke);
        seq.writeTo(implicitTag, os);
    }

    /**
     * Any Asn1Exception is rethrown as IntegraException with code 2, the same code
     * AlgorithmIdentifier.parse uses.
     */
    public static DstuKeyParams parse(byte[] encoding) throws IntegraException {
        try {
            return (DstuKeyParams) AnyValue.Asn1ParamsParser.decode(PARSER, encoding);

        } catch (Asn1Exception ex) {
            throw new IntegraException(2, ex);
        }

    }

    @Override
    public String toString() {
        return "DSTU4145Params [" + "ecparams=" + ecParams + ", dke=" + dke + "]";
    }

    static final class DSTU4145ParamsParser extends FormatStreamReader {

        public DSTU4145ParamsParser() {
            // ecparams
            final EncodedWrapper.AsnChoice ecparamsChoice = new EncodedWrapper.AsnChoice();
            // Alternatives are the full parameter sequence or a named-curve OID; getEcParams
            // returns the choice wrapper, not the inner value.
            ecparamsChoice.addAlternative(DstuParamsSequence.PARSER);
            ecparamsChoice.addAlternative(AlgorithmOid.DECODER);

            template.add(ecparamsChoice);

            template.addOptional(DerOctets.PARSER);
        }

        @Override
        public final Asn1Value parse(Asn1Tag tag, InputStream is) throws Asn1Exception, IOException {
            final Asn1Encoder.SequenceBuilder seq = new Asn1Encoder.SequenceBuilder();

            final EncodedWrapper.AsnChoice ecparams = new EncodedWrapper.AsnChoice();
            ecparams.addAlternative(DstuParamsSequence.PARSER);
            ecparams.addAlternative(AlgorithmOid.DECODER);

            seq.add(ecparams);
            seq.addOptional(DerOctets.PARSER);

            // Parsing uses the template built in the constructor.
            Asn1Encoder elements = parseTyped(tag, is);
            final EncodedWrapper ecParams = (EncodedWrapper) elements.getElement(0);
            // Element 1 is the optional DKE octet string.
            final DerOctets dke = (DerOctets) elements.getElement(1);
            // The constructor rejects a null element 0 with NullPointerException.
            return new DstuKeyParams(ecParams, dke);

        }
    }

}
