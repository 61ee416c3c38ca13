/*
 * Collects three optional groups of revocation data: a list of certificate revocation lists, a
 * list of basic OCSP responses and one OtherRevRefInfo. Each list can be replaced whole through a
 * type-checked setter or grown one item at a time, and the list is created on the first add.
 * Encoding passes each group to addOptional under context tags 0, 1 and 2 inside one sequence, and
 * decoding goes through the shared DECODER and BerUtil.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.ocsp.BasicOCSPResponse;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.x509.CertificateList;

import java.io.IOException;
import java.io.OutputStream;

public class RevocationValues extends PrimitiveBase {
    private ASN1Sequence crlVals;
    private ASN1Sequence ocspVals;
    private OtherRevRefInfo otherRevVals;

    public static final Decoder2 DECODER = new SigningCertificateParser();

    public RevocationValues() {
        super(RevocationValues.class);
    }

    /**
     * Null is accepted and clears the list. A non-null sequence must hold only CertificateList
     * items; otherwise an IOException is thrown before assignment and the old value stays.
     */
    public void setCrlVals(ASN1Sequence crlVals) throws IOException {
        if (crlVals != null) {
            if (!crlVals.allInstancesOf(CertificateList.class)) {
                throw new IOException("Invalid crlVals type");
            }
        }
        this.crlVals = crlVals;
    }

    /**
     * The list is created on the first call, so callers need not set an empty sequence first.
     */
    public void addCrlVal(CertificateList crl) {
        if (crlVals == null) {
            crlVals = new ASN1Sequence();
        }
        crlVals.add(crl);
    }

    public ASN1Sequence getCrlVals() {
        return crlVals;
    }

    /**
     * Returns null when no list exists; an index outside an existing list is left to
     * ASN1Sequence.get.
     */
    public CertificateList getCrlVal(int index) {
        if (crlVals == null) return null;
        return (CertificateList) crlVals.get(index);
    }

    /**
     * Follows the same rule as setCrlVals, with BasicOCSPResponse as the required item type.
     */
    public void setOcspVals(ASN1Sequence ocspVals) throws IOException {
        if (ocspVals != null) {
            if (!ocspVals.allInstancesOf(BasicOCSPResponse.class)) {
                throw new IOException("Invalid ocspVals type");
            }
        }
        this.ocspVals = ocspVals;
    }

    public void addOcspVal(BasicOCSPResponse ocsp) {
        if (ocspVals == null) {
            ocspVals = new ASN1Sequence();
        }
        ocspVals.add(ocsp);
    }

    public ASN1Sequence getOcspVals() {
        return ocspVals;
    }

    /**
     * Returns null when no OCSP list has been set or added.
     */
    public BasicOCSPResponse getOcspVal(int index) {
        if (ocspVals == null) return null;
        return (BasicOCSPResponse) ocspVals.get(index);
    }

    public void setOtherRevVals(OtherRevRefInfo otherRevVals) {
        this.otherRevVals = otherRevVals;
    }

    public OtherRevRefInfo getOtherRevVals() {
        return otherRevVals;
    }

    public static RevocationValues decode(byte[] data) throws PKIXException {
        try {
            return (RevocationValues) BerUtil.decode(DECODER, data);
        } catch (DecodingException ex) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex);
        }
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream dest) throws IOException {
        ASN1Sequence values = new ASN1Sequence();

        values.addOptional(Asn1Tag.valueOf(0L), crlVals);
        values.addOptional(Asn1Tag.valueOf(1L), ocspVals);
        values.addOptional(Asn1Tag.valueOf(2L), otherRevVals);

        values.encode(tag, dest);
    }
}
