/*
 * Holds the revocation data of a signature: an optional list of CRLs, an optional list of OCSP
 * responses and an optional other value, encoded as a SEQUENCE with context tags 0, 1 and 2.
 * decode hands the bytes to RevocationValuesPrimitive through TEMPLATE, which fills the fields
 * with the checking setters. encode writes the fields back in the same tag order. The list fields
 * start as null and are created by the first add call if no setter has assigned them.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.ocsp.BasicOcspResponse;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.x509.CertificateList;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Контейнер с информацией о валидности сертификатов.
 * 
 * <pre>
 * RevocationValues ::= SEQUENCE {
 *     crlVals                [0] SEQUENCE OF CertificateList OPTIONAL,
 *     ocspVals               [1] SEQUENCE OF BasicOCSPResponse OPTIONAL,
 *     otherRevVals           [2] OtherRevVals OPTIONAL }
 * </pre>
 * 
 */
public class RevocationValues extends TaggedPrimitive {

    /**
     * Shared decoder used by decode; its constructor fixes the tag-to-position layout that encode
     * mirrors.
     */
    public static final Decoder2 TEMPLATE = new RevocationValuesPrimitive();

    private ASN1Sequence crlVals;
    private ASN1Sequence ocspVals;
    private SignaturePolicyQualifierInfo otherRevVals;

    public RevocationValues() {
        super(RevocationValues.class);
    }

    /**
     * Null clears the list. A non-null sequence is accepted only if isOfType reports
     * CertificateList elements; otherwise IOException is thrown and the field keeps its previous
     * value.
     */
    public void setCrlVals(final ASN1Sequence vals) throws IOException {
        if (vals != null && !vals.isOfType(CertificateList.class)) {
            throw new IOException("Invalid crlVals type");
        }
        crlVals = vals;
    }

    /**
     * Creates the list on first use, so callers need no prior setCrlVals call. No isOfType check
     * is made here; the parameter type alone constrains the element.
     */
    public void addCrlVal(final CertificateList wrapper) {
        if (crlVals == null) {
            crlVals = new ASN1Sequence();
        }
        crlVals.add(wrapper);
    }

    public ASN1Sequence getCrlVals() {
        return crlVals;
    }

    public CertificateList getCrlVal(final int i) {
        if (crlVals == null) {
            // Returns null when no list exists. An out-of-range index on an existing list is
            // handled by ASN1Sequence.get.
            return null;
        }
        return (CertificateList) crlVals.get(i);
    }

    /**
     * Same rule as setCrlVals, checked against BasicOcspResponse.
     */
    public void setOcspVals(final ASN1Sequence vals) throws IOException {
        if (vals != null && !vals.isOfType(BasicOcspResponse.class)) {
            throw new IOException("Invalid ocspVals type");
        }
        ocspVals = vals;
    }

    public void addOcspVal(final BasicOcspResponse wrapper) {
        if (ocspVals == null) {
            ocspVals = new ASN1Sequence();
        }
        ocspVals.add(wrapper);
    }

    public ASN1Sequence getOcspVals() {
        return ocspVals;
    }

    /**
     * Returns null when no OCSP list exists, like getCrlVal.
     */
    public BasicOcspResponse getOcspVal(final int i) {
        if (ocspVals == null) {
            return null;
        }
        return (BasicOcspResponse) ocspVals.get(i);
    }

    public void setOtherRevVals(final SignaturePolicyQualifierInfo value) {
        otherRevVals = value;
    }

    public SignaturePolicyQualifierInfo getOtherRevVals() {
        return otherRevVals;
    }

    /**
     * Метод декодирует массив байт в объект {@link RevocationValues}.
     * 
     * @param value массив байт для декодирования
     * @return декодированный объект
     * @throws PKIXException ошибка декодировании массива байт
     */
    public static RevocationValues decode(final byte[] value) throws PKIXException {
        try {
            return (RevocationValues) BerUtil.decode(TEMPLATE, value);
        } catch (DecodingException e) {
            throw new PKIXException(2, e);
        }
    }

    @Override
    public void encode(final Asn1Tag tag, final OutputStream out) throws IOException {
        final ASN1Sequence sequence = new ASN1Sequence();

        // Tags 0, 1 and 2 match the addOptional tags in RevocationValuesPrimitive, so an encoded
        // value decodes back into the same fields.
        sequence.addTagged(Asn1Tag.valueOf(0L), crlVals);
        sequence.addTagged(Asn1Tag.valueOf(1L), ocspVals);
        sequence.addTagged(Asn1Tag.valueOf(2L), otherRevVals);

        sequence.encode(tag, out);
    }
}
