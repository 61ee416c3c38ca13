/*
 * Collects EssCertId values in order and encodes them as a BER sequence; fromBytes reads the same
 * form back through DECODER. addCertId appends entries, and getCertId reads them by position
 * within the bounds given by count.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds EssCertId entries in an ASN1Sequence; insertion order is kept and is the encoded order.
 */
public class EssCertIdList extends PrimitiveBase {
    /**
     * Package-private, so other classes in this package can reach the list directly.
     */
    ASN1Sequence certs = new ASN1Sequence();
    public static final Decoder2 DECODER = new CrlValsPrimitive();

    public EssCertIdList() {
        super(EssCertIdList.class);
    }

    public static EssCertIdList fromBytes(byte[] array) throws PKIXException {
        try {
            return (EssCertIdList) BerUtil.decode(DECODER, array);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    public void addCertId(EssCertId id) {
        certs.add(id);
    }

    public int count() {
        return certs.size();
    }

    // an index out of range yields null
    public EssCertId getCertId(int index) {
        try {
            // Only ArrayIndexOutOfBoundsException is caught, so any other exception, including a
            // ClassCastException from this cast, propagates.
            return (EssCertId) certs.get(index);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        ASN1Sequence enc = new ASN1Sequence();
        // The entry sequence becomes the one element of a new outer sequence, and that outer
        // sequence is encoded under the given tag.
        enc.add(certs);
        enc.encode(tag, out);
    }
}
