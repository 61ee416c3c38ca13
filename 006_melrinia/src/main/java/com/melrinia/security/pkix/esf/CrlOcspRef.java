/*
 * Models a two-part reference, made of an X500Name and a ReferenceValue, plus an optional
 * AsnInteger extension, and converts it to and from BER. The constructor and the setters for the
 * two required fields pass their values through PKIXUtils.verifyNotNull. The extension is set
 * separately and may stay null. encode writes the three values as one sequence. fromBytes hands
 * bytes to DECODER, an instance of CrlOcspRefDecoder, which reads them back in the same order.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.asn1.ReferenceValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.X500Name;

import java.io.IOException;
import java.io.OutputStream;

public class CrlOcspRef extends TaggedPrimitive {
    private X500Name crlRef;
    private ReferenceValue ocspRef;
    /**
     * Optional: it stays null unless setExtension is called, and encode writes it with
     * addOptional.
     */
    private AsnInteger extension;
    public static final Decoder2 DECODER = new CrlOcspRefDecoder();

    public CrlOcspRef(X500Name crl, ReferenceValue ocspResponse) {
        super(CrlOcspRef.class);
        PKIXUtils.verifyNotNull(crl, ocspResponse);
        this.crlRef = crl;
        this.ocspRef = ocspResponse;
    }

    public X500Name getCrlRef() {
        return crlRef;
    }

    public void setCrlRef(X500Name crlRef) {
        PKIXUtils.verifyNotNull(crlRef);
        this.crlRef = crlRef;
    }

    public ReferenceValue getOcspRef() {
        return ocspRef;
    }

    public void setOcspRef(ReferenceValue ocspRef) {
        PKIXUtils.verifyNotNull(ocspRef);
        this.ocspRef = ocspRef;
    }

    public AsnInteger getExtension() {
        return extension;
    }

    public void setExtension(AsnInteger extension) {
        this.extension = extension;
    }

    public static CrlOcspRef fromBytes(byte[] array) throws PKIXException {
        try {
            return (CrlOcspRef) BerUtil.decodeBytes(DECODER, array);
        } catch (DecodingException e) {
            // Any decoding failure is rethrown as a PKIXException that carries the original cause.
            throw new PKIXException(2, e);
        }
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        ASN1Sequence enc = new ASN1Sequence();
        enc.add(crlRef);
        enc.add(ocspRef);
        enc.addOptional(extension);
        enc.encode(tag, out);
    }
}
