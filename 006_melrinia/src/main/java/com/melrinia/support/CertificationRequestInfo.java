package com.melrinia.support;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Set;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;
import com.melrinia.security.pkix.x509.X500Name;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PublicKey;

/**
 * Body of a certification request: version, subject, subject public key info and a
 * context-specific [0] set of attributes.
 */
public class CertificationRequestInfo extends TaggedPrimitive {

    private final IntegerValue version;

    private final X500Name subject;

    private final SubjectPublicKeyInfo subjectPublicKeyInfo;

    private final ASN1Set attributes;

    /**
     * Builds the key info from a raw public key; conversion may throw ASN1Exception.
     */
    public CertificationRequestInfo(X500Name subject, PublicKey subPubKey) throws ASN1Exception {
        this(subject, new SubjectPublicKeyInfo(subPubKey));
    }

    /**
     * Public constructor always starts at version 0 with an empty, mutable attribute set.
     */
    public CertificationRequestInfo(X500Name subject, SubjectPublicKeyInfo subPubKeyInfo) {
        super(CertificationRequestInfo.class);
        debug("subject = " + subject +
            ", subPubKeyInfo = " + subPubKeyInfo);
        // Subject and key info are required; attributes start empty here, so no null check is
        // needed for them.
        PKIXUtils.verifyNotNull(subject, subPubKeyInfo);
        this.version = new IntegerValue(0L);
        this.subject = subject;
        this.subjectPublicKeyInfo = subPubKeyInfo;
        this.attributes = new ASN1Set();
    }

    /**
     * Decoding path: version comes from the input, and attributes are not null-checked, so the
     * attribute methods assume the decoder supplied a set.
     */
    CertificationRequestInfo(IntegerValue version, X500Name subject,
            SubjectPublicKeyInfo subPubKeyInfo, ASN1Set attributes) {
        super(CertificationRequestInfo.class);
        debug("version=" + version +
            ", subject=" + subject +
            ", subPubKeyInfo=" + subPubKeyInfo +
            ", attributes=" + attributes);
        PKIXUtils.verifyNotNull(version, subject, subPubKeyInfo);
        this.version = version;
        this.subject = subject;
        this.subjectPublicKeyInfo = subPubKeyInfo;
        this.attributes = attributes;
    }

    public IntegerValue getVersion() {
        return version;
    }

    public X500Name getSubject() {
        return subject;
    }

    public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
        return subjectPublicKeyInfo;
    }

    /**
     * Adds to the set that encode writes out, so attributes must be added before encoding.
     */
    public void addAttribute(Attribute attr) {
        debug("attr = " + attr);
        attributes.add(attr);
    }

    public Attribute getAttribute(int index) {
        debug("INDEX = " + index);
        // The cast fails if the set holds a non-Attribute element at this index.
        return (Attribute)attributes.get(index);
    }

    public void setAttribute(Attribute attr, int index) {
        debug("attr = " + attr + ", index = " + index);
        attributes.set(attr, index);
    }

    public void clearAttributes() {
        attributes.clear();
    }

    public int getAttributeCount() {
        return attributes.size();
    }

    /**
     * Field order here fixes the encoded order; swapping these lines changes the structure other
     * parties parse.
     */
    @Override
    public void encode(ASN1Tag tag, OutputStream out) throws IOException {
        ASN1Encoder enc = new ASN1Encoder();
        enc.add(version);
        enc.add(subject);
        enc.add(subjectPublicKeyInfo);
        // Attributes are always written under context tag [0], even when the set is empty.
        enc.add(ASN1Tag.contextSpecific(0L), attributes);
        enc.encode(tag, out);
    }

    /**
     * Parses DER bytes with the shared decoder; ASN.1 failures are rethrown as PKIXException with
     * code 2.
     */
    public static CertificationRequestInfo decode(byte[] value) throws PKIXException {
        try {
            return (CertificationRequestInfo)ASN1Decoder2.decode(DECODER, value);
        } catch (ASN1Exception ex) {
            throw new PKIXException(2, ex);
        }
    }

    @Override
    public String toString() {
        return "CertificationRequestInfo [version=" + version + ", subject="
            + subject + ", subjectPKInfo="
            + subjectPublicKeyInfo + ", attributes="
            + attributes + "]";
    }

    /**
     * Shared decoder used by decode(byte[]).
     */
    public final static ASN1Decoder DECODER = new CertificationRequestInfoReader();
}
