/*
 * Holds DSTU 4145 key parameters: a required choice between a full DstuParamsSequence and a
 * named-curve OID, plus an optional DKE octet string. Encoding writes the choice and then writes
 * the DKE only when it is present. Parsing from bytes runs BerUtil with the shared PARSER and
 * turns decoding failures into IntegraException. The parser's template, built once in its
 * constructor, decides the element order and which part may be absent.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.BerUtil;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.OctetStringValue;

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
     * Wraps whichever alternative of the curve choice was matched.
     */
    private final EncodedWrapper ecParams;
    /**
     * Null when the optional DKE is absent.
     */
    private final OctetStringValue dke;

    public static final Decoder2 PARSER = new DSTU4145ParamsParser();


    public DstuKeyParams(EncodedWrapper ecParams, OctetStringValue dke) {
        super(DstuKeyParams.class);

        debug("ecparams = " + ecParams + ", dke = " + dke);

        // Only the curve parameters are required; dke may be null.
        Asn1Checks.requireNonNull(ecParams);
        this.ecParams = ecParams;
        this.dke = dke;
    }

    public final EncodedWrapper getEcParams() {
        return ecParams;
    }

    public final OctetStringValue getDke() {
        return dke;
    }

    @Override
    public final void encode(Asn1Tag implicitTag, OutputStream os) throws IOException {
        final ASN1Sequence seq = new ASN1Sequence();
        seq.add(ecParams);
        // A null dke writes nothing, so the sequence then has just one element.
        seq.addOptional(dke);
        seq.encode(implicitTag, os);
    }

    /**
     * Any DecodingException is rethrown as IntegraException with code 2, the same code
     * AlgorithmIdentifier.parse uses.
     */
    public static DstuKeyParams parse(byte[] encoding) throws IntegraException {
        try {
            // The parser's decode always returns a DstuKeyParams, so the cast holds for any
            // successful decode.
            return (DstuKeyParams) BerUtil.decode(PARSER, encoding);

        } catch (DecodingException ex) {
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
            // Both alternatives sit in one CHOICE as the first element: the explicit curve
            // sequence or a named-curve OID.
            ecparamsChoice.addAlternative(DstuParamsSequence.PARSER);
            ecparamsChoice.addAlternative(PolicyOid.DECODER);

            template.add(ecparamsChoice);

            // The DKE is optional and comes after the curve parameters.
            template.addOptional(OctetStringValue.DECODER);
        }

        @Override
        public final TaggedEncodable decode(Asn1Tag tag, InputStream is) throws DecodingException, IOException {
            final TagTypeMap seq = new TagTypeMap();

            final EncodedWrapper.AsnChoice ecparams = new EncodedWrapper.AsnChoice();
            ecparams.addAlternative(DstuParamsSequence.PARSER);
            ecparams.addAlternative(PolicyOid.DECODER);

            seq.add(ecparams);
            seq.addOptional(OctetStringValue.DECODER);

            // Elements follow the template built in the constructor: index 0 is the choice
            // wrapper, and index 1 is the DKE or null.
            ASN1Sequence elements = parseTyped(tag, is);
            final EncodedWrapper ecParams = (EncodedWrapper) elements.getElement(0);
            final OctetStringValue dke = (OctetStringValue) elements.getElement(1);
            return new DstuKeyParams(ecParams, dke);

        }
    }

}
