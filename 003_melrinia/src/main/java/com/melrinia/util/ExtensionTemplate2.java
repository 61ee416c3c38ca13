/*
 * Builds one X.509 extension value from an XML template node and stores it in the inherited
 * extensionFactory field, with the constructor's arguments choosing the kind: certificate policies
 * read from the template, a CRL identifier taken from a CRL, an issuer alternative name copied
 * from a request's or certificate's subject alternative name, or a subject key identifier computed
 * from public key info. Every constructor first passes the node to the parent, then uses the
 * inherited xpath and log objects and sets extensionFactory last. Template problems surface as
 * OcspException, missing source data mostly as SignerException.
 */
package com.melrinia.util;

import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.exception.AsnEncodingException;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.OcspException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.exception.SignerException;
import com.melrinia.security.pkix.exception.TspException;
import com.melrinia.security.pkix.log.LogField;
import com.melrinia.security.pkix.log.LogKey;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.CertificateList;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.GeneralName;
import com.melrinia.security.pkix.x509.GeneralNames;
import com.melrinia.security.pkix.x509.PolicyInformation;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;
import com.melrinia.security.pkix.x509.ext.CRLDistributionPoints;
import com.melrinia.security.pkix.x509.ext.CertificatePolicies;
import com.melrinia.security.pkix.x509.ext.CrlID;
import com.melrinia.security.pkix.x509.ext.IssuerAlternativeName;
import com.melrinia.security.pkix.x509.ext.SubjectAltName;
import com.melrinia.security.pkix.x509.ext.SubjectKeyIdentifier;

import java.util.Date;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExtensionTemplate2 extends ExtensionTemplate3 {
    /**
     * Relative XPath expressions, evaluated against the template node or, for the oid expression,
     * against each policy element.
     */
    private static final String CHILD_TAG_POLICY = "./policy";

    private static final String CHILD_TAG_POLICY_OID = "./oid";

    private static final String CHILD_TAG_CRL_URL = "./crlurl";

    private static final String CHILD_TAG_CRL_NUM = "./crlnum";

    private static final String CHILD_TAG_CRL_TIME = "./crltime";

    public ExtensionTemplate2(Node node) throws OcspException {
        super(node);
        // reading policy information
        NodeList nlPolicies = null;
        try {
            // Every policy child element adds one PolicyInformation in document order; an empty
            // list aborts, because the CertificatePolicies object is created from the first policy
            // and the rest are appended to it.
            nlPolicies = (NodeList) xpath.evaluate(CHILD_TAG_POLICY, node,
                    XPathConstants.NODESET);
            if (nlPolicies.getLength() == 0) {
                throw new OcspException("No specified policies");
            }
            String szPolicyOid = xpath.evaluate(CHILD_TAG_POLICY_OID, nlPolicies
                    .item(0));
            PolicyOid oidPolicy = new PolicyOid(szPolicyOid);
            CertificatePolicies nsCertificatePolicies = new CertificatePolicies(
                    new PolicyInformation(oidPolicy));
            for (int i = 1; i < nlPolicies.getLength(); ++i) {
                szPolicyOid = xpath.evaluate(CHILD_TAG_POLICY_OID, nlPolicies
                        .item(i));
                // Only the policies after the first are logged here.
                log
                        .debug(new LogField(LogKey.POLICY_ID, szPolicyOid)
                                .toString());
                oidPolicy = new PolicyOid(szPolicyOid);
                nsCertificatePolicies
                        .addPolicyInformation(new PolicyInformation(oidPolicy));
            }
            this.extensionFactory = nsCertificatePolicies;
        } catch (XPathException e) {
            throw new OcspException("Reading Certificate policies template "
                    + "error", e);
        }
    }

    public ExtensionTemplate2(Node node, CertificateList crl)
            throws OcspException, TspException, SignerException {
        super(node);
        log.debug("crl = " + crl);

        boolean fCrlUrl = false;
        boolean fCrlNum = false;
        boolean fCrlTime = false;

        try {
            // With XPathConstants.NODE the result is null when no such child exists, so each flag
            // only records whether the template asks for that part of the CRL identifier.
            fCrlUrl = xpath.evaluate(CHILD_TAG_CRL_URL, node,
                    XPathConstants.NODE) != null;
            fCrlNum = xpath.evaluate(CHILD_TAG_CRL_NUM, node,
                    XPathConstants.NODE) != null;
            fCrlTime = xpath.evaluate(CHILD_TAG_CRL_TIME, node,
                    XPathConstants.NODE) != null;
        } catch (XPathExpressionException e) {
            throw new OcspException(e);
        }
        log.debug("urlPresent = " + fCrlUrl + ", numPresent = " + fCrlNum
                + ", timePresent = " + fCrlTime);
        if (!fCrlUrl && !fCrlNum && !fCrlTime) {
            throw new OcspException("No id's specified");
        }
        // CRL extensions are needed only for the url and number; the time comes from thisUpdate
        // alone, so a CRL without extensions still works when only the time is requested.
        Extensions crlExtensions = crl.getTbsCertList().getCrlExtensions();
        if (crlExtensions == null && (fCrlUrl || fCrlNum)) {
            throw new SignerException("CRL extensions is null");
        }
        // All three parts start as null and only the requested ones are filled in below.
        CrlID nsCrlIdentifier = new CrlID(null, null, null);
        if (fCrlTime) {
            Date dTime = crl.getTbsCertList().getThisUpdate().getDate();
            nsCrlIdentifier.setCrlTime(new DateValue(dTime));
        }
        if (fCrlUrl) {
            // The decoded extension is cast straight to CRLDistributionPoints, and a null result
            // aborts construction.
            CRLDistributionPoints dp = (CRLDistributionPoints) crlExtensions
                    .decodeExtension(CRLDistributionPoints.oid);
            if (dp == null) {
                throw new SignerException("No distribution point specified");
            }
            // Only the first distribution point is used.
            // CrlID carries the URL itself: the first general name of the point's full name.
            GeneralNames fullName = (GeneralNames) dp.getPoint(0).getDistributionPoint().getValue().getValue();
            nsCrlIdentifier.setCrlURL((BinaryDocument) ((GeneralName) fullName.get(0)).getInner());
        }
        if (fCrlNum) {
            // The value returned by getIssuingDistributionPoint is stored as the CRL number; when
            // it is null construction fails.
            AsnInteger crlNumber = crl.getTbsCertList().getIssuingDistributionPoint();
            if (crlNumber == null) {
                throw new SignerException("No CRL number specified");
            }
            nsCrlIdentifier.setCrlNum(crlNumber);
        }
        this.extensionFactory = nsCrlIdentifier;
    }

    public ExtensionTemplate2(Node node, CertificationRequest request)
            throws OcspException, SignerException {
        super(node);
        //
        // Use alternative name extension
        //
        try {
            // The request's info is wrapped to read its requested extensions; the subject
            // alternative name found there becomes, name for name, the issuer alternative name.
            ExtensionRequest extRequest = new ExtensionRequest(request
                    .getInfo());
            Extension altNameExt = extRequest.getExtension(SubjectAltName.OID);
            if (altNameExt == null) {
                throw new AsnEncodingException("No alternative "
                        + "name specified in request");
            }
            SubjectAltName altName = new SubjectAltName(altNameExt);
            this.extensionFactory = new IssuerAlternativeName(altName.getNames());
        } catch (PKIXException e) {
            throw new SignerException("Generating issuer alternative name "
                    + "error", e);
        }
    }

    public ExtensionTemplate2(Node node, Certificate cert)
            throws OcspException, SignerException {
        super(node);
        //
        // Use alternative name extension from issuer certificate
        //
        try {
            // Same as the request variant, but the names come from the extensions of the given
            // issuer certificate.
            Extension altNameExt = cert.getInfo()
                    .getExtension(SubjectAltName.OID);
            if (altNameExt == null) {
                throw new AsnEncodingException("No alternative name specified "
                        + "in issuer certificate");
            }
            SubjectAltName altName = new SubjectAltName(altNameExt);
            this.extensionFactory = new IssuerAlternativeName(altName.getNames());
        } catch (PKIXException e) {
            throw new SignerException(
                    "Generating issuer alternative name error", e);
        }
    }

    public ExtensionTemplate2(Node node, SubjectPublicKeyInfo spki,
            DigestAdapter digester) throws OcspException, SignerException {
        super(node);
        //
        // Use subject key identifier
        //
        try {
            // SubjectKeyIdentifier derives the identifier from the key info using the supplied
            // digester; runtime failures there become SignerException.
            this.extensionFactory = new SubjectKeyIdentifier(spki, digester);
        } catch (RuntimeException e) {
            throw new SignerException(
                    "Error generatinf subject key identifier", e);
        }
    }
}
