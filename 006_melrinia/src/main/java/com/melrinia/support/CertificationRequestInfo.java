/*
 * Holds the version, subject, subject public key info and attribute set of a certification
 * request, and writes them as one sequence. The public constructors always set version 0 and start
 * with an empty attribute set. The package-private constructor takes all four parts as they are.
 * The attribute methods read and change that set in place. Static decode runs the BER decoder with
 * DECODER and turns any DecodingException into a PKIXException.
 */
package com.melrinia.support;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;
import com.melrinia.security.pkix.x509.X500Name;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PublicKey;

public class CertificationRequestInfo extends TaggedPrimitive {

    private final AsnInteger version;

    private final X500Name subject;

    private final SubjectPublicKeyInfo subjectPublicKeyInfo;

    private final TaggedValueSet attributes;

    /**
     * Builds the key info from a raw public key; conversion may throw DecodingException.
     */
    public CertificationRequestInfo(X500Name subject, PublicKey subPubKey) throws DecodingException {
        this(subject, new SubjectPublicKeyInfo(subPubKey));
    }

    /**
     * Rejects a null subject or key info through verifyNotNull. Version is fixed at 0 and
     * attributes start empty, so getAttributeCount returns 0 until addAttribute is called.
     */
    public CertificationRequestInfo(X500Name subject, SubjectPublicKeyInfo subPubKeyInfo) {
        super(CertificationRequestInfo.class);
        debug("subject = " + subject +
            ", subPubKeyInfo = " + subPubKeyInfo);
        PKIXUtils.verifyNotNull(subject, subPubKeyInfo);
        this.version = new AsnInteger(0L);
        this.subject = subject;
        this.subjectPublicKeyInfo = subPubKeyInfo;
        this.attributes = new TaggedValueSet();
    }

    /**
     * Takes the version and attribute set as given. Only version, subject and key info go through
     * the null check.
     */
    CertificationRequestInfo(AsnInteger version, X500Name subject,
            SubjectPublicKeyInfo subPubKeyInfo, TaggedValueSet attributes) {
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

    public AsnInteger getVersion() {
        return version;
    }

    public X500Name getSubject() {
        return subject;
    }

    public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
        return subjectPublicKeyInfo;
    }

    public void addAttribute(Attribute attr) {
        debug("attr = " + attr);
        attributes.add(attr);
    }

    public Attribute getAttribute(int index) {
        debug("INDEX = " + index);
        // The cast assumes that every element added through addAttribute or setAttribute is an
        // Attribute. The index is passed to the set unchanged.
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

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        // The element order is fixed as version, subject, key info, attributes. Readers of the
        // sequence depend on that position.
        ASN1Sequence enc = new ASN1Sequence();
        enc.add(version);
        enc.add(subject);
        enc.add(subjectPublicKeyInfo);
        // The attribute set is added with tag 0. It is written even when it is empty.
        enc.add(Asn1Tag.valueOf(0L), attributes);
        // The whole sequence is encoded under the tag the caller passes in.
        enc.encode(tag, out);
    }

    public static CertificationRequestInfo decode(byte[] value) throws PKIXException {
        try {
            return (CertificationRequestInfo)BerUtil.decode(DECODER, value);
        } catch (DecodingException ex) {
            // Any decoding failure is reported as PKIXException code 2, with the original
            // exception as its cause.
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

    public final static Decoder2 DECODER = new CertificationRequestInfoReader();
}
