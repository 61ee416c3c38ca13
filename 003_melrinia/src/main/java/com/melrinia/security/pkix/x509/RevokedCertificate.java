/*
 * Models one entry of a certificate revocation list: a certificate serial number, a revocation
 * time and optional extensions. An entry is built from a serial number with either the current
 * time or an explicit time, and can be changed through setters. It encodes as a sequence in that
 * field order, leaving out the extensions when they are absent, and decodes from bytes through
 * DECODER. The reason code is read from the extensions only when it is asked for.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.BerUtil;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.primitive.Time;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.ext.CRLReason;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

public class RevokedCertificate extends PrimitiveBase {
    private AsnInteger certSN;
    private Time revocationDate;
    private Extensions extensions;

    public RevokedCertificate(AsnInteger certSN) {
        super(RevokedCertificate.class);
        debug("certSN = " + certSN);
        PKIXUtils.verifyNotNull(certSN);
        this.certSN = certSN;
        // The current time is taken from a Calendar so the millisecond field can be cleared before
        // it becomes a Date; for example 12:00:05.873 becomes 12:00:05.
        Calendar cal = Calendar.getInstance();
        // revocation time is truncated to whole seconds
        cal.set(Calendar.MILLISECOND, 0);
        Date date = cal.getTime();
        this.revocationDate = new Time(date);
        this.extensions = null;
    }

    public RevokedCertificate(AsnInteger certSN, Time revocationDate) {
        super(RevokedCertificate.class);
        debug("certSN = " + certSN + ", revocationDate = " + revocationDate);
        PKIXUtils.verifyNotNull(certSN, revocationDate);
        this.certSN = certSN;
        // The extensions stay null in this constructor as well, so they are left out of the
        // encoding until setExtensions is called.
        this.revocationDate = revocationDate;
    }

    /**
     * @return the certSN
     */
    public AsnInteger getCertSN() {
        return certSN;
    }

    /**
     * @param certSN the certSN to set
     */
    public void setCertSN(AsnInteger certSN) {
        debug("certSN = " + certSN);
        PKIXUtils.verifyNotNull(certSN);
        this.certSN = certSN;
    }

    /**
     * @return the revocationDate
     */
    public Time getRevocationDate() {
        return revocationDate;
    }

    /**
     * @param revocationDate the revocationDate to set
     */
    public void setRevocationDate(Time revocationDate) {
        debug("revocationDate = " + revocationDate);
        this.revocationDate = revocationDate;
    }

    /**
     * @return the extensions
     */
    public Extensions getExtensions() {
        return extensions;
    }

    /**
     * @param extensions the extensions to set
     */
    public void setExtensions(Extensions extensions) {
        debug("extensions = " + extensions);
        // encode adds the extensions through addIfPresent, so null here stands for an entry with
        // no extensions.
        this.extensions = extensions;
    }

    public CRLReason getReasonCodeExtension() {
        // Returns null both when there are no extensions and when looking up or decoding the
        // reason code throws any exception, so a missing reason and an unreadable one look the
        // same to callers.
        if (extensions == null) return null;
        try {
            return (CRLReason) extensions.decodeExtension(CRLReason.OID);
        } catch (Exception e) {
            return null;
        }
    }

    public static RevokedCertificate decode(byte[] contents) throws PKIXException {
        try {
            // A DecodingException from BerUtil is rethrown as a PKIXException with the
            // INCORRECT_DECODING_ASN1 code and the original as its cause.
            return (RevokedCertificate) BerUtil.decode(DECODER, contents);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    @Override
    public void encode(Asn1Tag asn1Tag, OutputStream os) throws IOException {
        ASN1Sequence items = new ASN1Sequence();
        items.add(this.certSN);
        items.add(this.revocationDate);
        items.addIfPresent(this.extensions);
        items.encode(asn1Tag, os);
    }

    public static final Decoder2 DECODER = new RevokedCertificateDecoder();

    @Override
    public String toString() {
        return "RevokedCertificate [certSN=" + certSN + ", revocationDate=" + revocationDate.getDate() + ", extensions="
                + extensions + "]";
    }

}
