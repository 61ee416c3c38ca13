package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * DSTU4145Params contains the EC parameters as a choice value and an
 * optional DKE.
 *
 */
public class DSTU4145Params extends PrimitiveBase {
    /**
     * Required field; the constructor rejects null.
     */
    private final Asn1ChoiceValue ecparams;
    /**
     * Optional field; it may be null and is then left out of the encoding.
     */
    private final OctetStringValue dke;
    
    /**
     * Creates a new instance of {@link DSTU4145Params}.
     * @param ecparams  the EC parameters.
     * @param dke the DKE.
     */
    public DSTU4145Params(Asn1ChoiceValue ecparams, OctetStringValue dke) {
        super(DSTU4145Params.class);
        debug("ecparams = " + ecparams + ", dke = " + dke);
        PKIXUtils.verifyNotNull(ecparams);
        
        this.ecparams = ecparams;
        this.dke = dke;
    }

    /**
     * Creates a new instance of {@link DSTU4145Params}.
     * @param ecparams the EC parameters.
     */
    public DSTU4145Params(Asn1ChoiceValue ecparams) {
        // Builds an instance without a DKE, so dke is null.
        this(ecparams, null);
    }

    /**
     * Gets the value of {@code ecparams} field.
     * @return the {@code ecparams} field.
     */
    public Asn1ChoiceValue getEcparams() {
        return ecparams;
    }

    /**
     * Gets the value of {@code dke} field.
     * @return the {@code dke} field.
     */
    public OctetStringValue getDke() {
        return dke;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void encode(Asn1Tag tag, OutputStream out)
            throws IOException {
        ASN1Sequence seq = new ASN1Sequence();
        seq.add(ecparams);
        // The DKE is written only when it is non-null, so an absent DKE adds no element to the
        // sequence.
        seq.addIfPresent(dke);
        seq.encode(tag, out);
    }

    /**
     * Gets the instance of {@link DSTU4145Params} from the byte array using
     * the parser.
     * @param b  the byte representation of instance.
     * @return the parsed instance.
     * @throws PKIXException if error occurs during parsing.
     */
    public static DSTU4145Params getInstance(byte []b)
            throws PKIXException {
        try {
            // The cast assumes TEMPLATE produces a DSTU4145Params instance.
            return (DSTU4145Params) BerUtil.decode(TEMPLATE, b);
        } catch (DecodingException e) {
            // Parse errors are rethrown as PKIXException with code 2.
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DSTU4145Params [ecparams=");
        sb.append(ecparams);
        sb.append(", dke=");
        sb.append(dke);
        sb.append("]");
        return sb.toString();
    }
    
    public static final Decoder2 TEMPLATE = new DSTU4145ParamsParser();
}
