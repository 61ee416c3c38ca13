/*
 * Static factories that each wrap one typed value in an Attribute under a fixed CmsOids constant,
 * so callers get a ready attribute without picking the identifier themselves. The class holds no
 * state and cannot be instantiated. Each method stands alone and passes on any PKIXException the
 * Attribute constructor raises.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.esf.EsfStructure;
import com.melrinia.security.pkix.esf.RevocationValues;
import com.melrinia.security.pkix.esf.SignaturePolicyIdentifier;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.primitive.Time;
import com.melrinia.security.pkix.x509.CertificateChain;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.SmimeCapabilities;

/**
 * Вспомогательный класс для создания атрибутов.
 * 
 * 
 */
public final class CmsAttributes {
    /**
     * The private constructor keeps the class a static-only holder, so no instance can exist.
     */
    private CmsAttributes(){
    }
    
    /**
     * Each factory's attribute type comes only from the CmsOids constant it passes. The parameter
     * type only limits which value class may be supplied, so check that constant before relying on
     * the attribute type.
     */
    public static Attribute contentType(PolicyOid i)
        throws PKIXException {
        return new Attribute(CmsOids.CONTENT_TYPE, i);
    }
    public static Attribute messageDigest(SigningCertificateV2 i)
        throws PKIXException {
        return new Attribute(CmsOids.SIGNING_CERTIFICATE_V2, i);
    }
    public static Attribute signerSubjectKeyIdentifier(OctetStringValue i)
        throws PKIXException {
        return new Attribute(CmsOids.MESSAGE_DIGEST, i);
    }
    public static Attribute signaturePolicy(SignaturePolicyIdentifier i)
        throws PKIXException {
        return new Attribute(CmsOids.CONTENT_HINT, i);
    }
    public static Attribute signingTime(Time i)
        throws PKIXException {
        return new Attribute(CmsOids.SIGNING_TIME, i);
    }
    public static Attribute contentReference(ContentInfo i)
        throws PKIXException {
        return new Attribute(CmsOids.SMIME_CAPABILITIES, i);
    }
    public static Attribute contentIdentifier(ContentInfo i)
        throws PKIXException {
        return new Attribute(CmsOids.SIGNATURE_POLICY_ID, i);
    }
    public static Attribute smimeCapabilities(SmimeCapabilities i)
        throws PKIXException {
        return new Attribute(CmsOids.ESS_SIGNING_CERTIFICATE_V2, i);
    }
    public static Attribute commitmentType(EsfStructure i)
        throws PKIXException {
        return new Attribute(CmsOids.SMIME_AUTHENTICATED_ATTRIBUTES, i);
    }
    public static Attribute signingCertificate(CertificateChain i)
        throws PKIXException {
        return new Attribute(CmsOids.CONTENT_REFERENCE, i);
    }
    public static Attribute contentTimestamp(RevocationValues i)
        throws PKIXException {
        return new Attribute(CmsOids.CONTENT_IDENTIFIER, i);
    }
}
