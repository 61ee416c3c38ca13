package com.melrinia.security.pkix.primitive;

import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.AsnInteger;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Pentanomial parameters for EC as they are described in DSTU4145.
 *
 */
public class Pentanomial extends PrimitiveBase {
    /**
     * All three parameters are required; the constructor rejects null for each.
     */
    private final AsnInteger k;
    private final AsnInteger j;
    private final AsnInteger l;
    
    /**
     * Creates a new instance of {@link Pentanomial}.
     * @param k  the k value.
     * @param j  the j value.
     * @param l  the l value.
     */
    public Pentanomial(AsnInteger k, AsnInteger j, AsnInteger l) {
        super(Pentanomial.class);
        debug("k = " + k + ", j = " + j + ", l = " + l);
        PKIXUtils.verifyNotNull(k, j, l);
        
        this.k = k;
        this.j = j;
        this.l = l;
    }

    /**
     * Gets the K parameter.
     * @return the k parameter.
     */
    public AsnInteger getK() {
        return k;
    }

    /**
     * Gets the J parameter.
     * @return the j parameter.
     */
    public AsnInteger getJ() {
        return j;
    }

    /**
     * Gets the L parameter.
     * @return the l parameter.
     */
    public AsnInteger getL() {
        return l;
    }

    /**
     * Gets the instance of {@link Pentanomial} from the byte array using
     * the parser.
     * @param b  the byte representation of instance.
     * @return the parsed instance.
     * @throws PKIXException if error occurs during parsing.
     */
    public static Pentanomial getInstance(byte []b)
            throws PKIXException {
        try {
            // The cast assumes TEMPLATE produces a Pentanomial instance. Parse errors are rethrown
            // as PKIXException with code 2.
            return (Pentanomial) BerUtil.decode(TEMPLATE, b);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }
   
    /**
     * {@inheritDoc}
     */
    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        ASN1Sequence seq = new ASN1Sequence();
        seq.add(k);
        seq.add(j);
        seq.add(l);
        seq.encode(tag != null ? tag : TAG, out);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Pentanomial [k=");
        sb.append(k);
        sb.append(", j=");
        sb.append(j);
        sb.append(", l=");
        sb.append(l);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Decodes the  pentanomial of EC.
     */
    public static final Decoder2 TEMPLATE = new TripleDecoder();
    
}
