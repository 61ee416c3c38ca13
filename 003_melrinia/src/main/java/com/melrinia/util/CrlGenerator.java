/*
 * Builds and signs X.509 certificate revocation lists from an XML template, optionally continuing
 * from a parent CRL signed through the same adapter. The constructor checks the adapter and the
 * parent's signature, reads the template's name, type and description, and copies the parent's
 * revoked entries. revokeCertificate, revokeSerial and mergeDelta then grow or replace that list.
 * createCrl or createCrlFromParent calls initCrlFields, which puts the list, issuer, algorithm,
 * update times and template-driven CRL extensions into the crlInfo field, then wraps it in a
 * CertificateList signed by the adapter. revokedList and crlInfo are mutable fields shared by
 * these calls.
 */
package com.melrinia.util;

import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.exception.AsnEncodingException;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.OcspException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.exception.SignerException;
import com.melrinia.security.pkix.exception.TspException;
import com.melrinia.security.pkix.log.LogField;
import com.melrinia.security.pkix.log.LogKey;
import com.melrinia.security.pkix.log.LogValue;
import com.melrinia.security.pkix.log.PkixLogger;
import com.melrinia.security.pkix.log.PkixLoggerFactory;
import com.melrinia.security.pkix.primitive.Time;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.CertificateList;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.Name;
import com.melrinia.security.pkix.x509.RevokedCertificate;
import com.melrinia.security.pkix.x509.RevokedCertificates;
import com.melrinia.security.pkix.x509.TBSCertList;
import com.melrinia.security.pkix.x509.Version;
import com.melrinia.security.pkix.x509.ext.AuthorityKeyIdentifier;
import com.melrinia.security.pkix.x509.ext.CRLDistributionPoints;
import com.melrinia.security.pkix.x509.ext.CRLNumber;
import com.melrinia.security.pkix.x509.ext.CRLReasonKey;
import com.melrinia.security.pkix.x509.ext.DeltaCRLIndicator;
import com.melrinia.security.pkix.x509.ext.FreshestCRL;
import com.melrinia.security.pkix.x509.ext.IssuingDistributionPoint;

import java.security.cert.CertificateException;
import java.util.Date;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CrlGenerator {

    private final String templateName;
    /**
     * Taken from the template; it decides whether mergeDelta is allowed and which of FreshestCRL
     * and DeltaCRLIndicator the template may contain.
     */
    private final CrlType crlType;
    private final String description;

    /**
     * CRL to continue from, or null. Its signature has been checked against signAdapter. It
     * supplies the copied entries, serves as the delta in mergeDelta, feeds the CRL number and
     * delta indicator builders, and gives createCrlFromParent its next update time.
     */
    private final CertificateList parentCrl;
    private final SignatureAdapter signAdapter;
    private final Document template;

    /**
     * Entries the next CRL will list; null until entries are copied, revoked or merged, and passed
     * into the TBS part as it is, null included.
     */
    private RevokedCertificates revokedList;
    /**
     * Rebuilt by each initCrlFields call and read straight after by the CertificateList
     * constructor.
     */
    private TBSCertList crlInfo;

    private static final XPath xpath = PKIXUtils.getXPath();
    private static final PkixLogger logger = PkixLoggerFactory.getLogger(CrlGenerator.class);

    /**
     * Throws SignerException when the adapter or template is null, the adapter has no certificate,
     * or a given parent CRL fails to verify with the adapter; a null list is accepted and leaves
     * revokedList null.
     */
    public CrlGenerator(CertificateList list, SignatureAdapter signAdapter, Document template)
            throws PKIXException {
        logger.debug(new StringBuilder("list = ").append(list)
                .append(", signAdapter = ").append(signAdapter)
                .append(", template = ").append(template).toString());
        PKIXUtils.verifyNotNull(signAdapter, template);
        if (signAdapter == null) {
            logger.error(LogField.nullField(LogKey.ROOT_ADAPTER).toString());
            throw new SignerException("Root adapter is null");
        }
        if (template == null) {
            logger.error(LogField.nullField(LogKey.TEMPLATE).toString());
            throw new SignerException("Template is null");
        }
        if (!signAdapter.hasCertificate()) {
            logger.error(LogField.nullField(LogKey.ROOT_CERT).toString());
            throw new SignerException("Adapter cert is null");
        }
        if (list != null && !list.verifySignature(signAdapter)) {
            logger.error(LogField.flagFalse(LogKey.CRL_SIGN_VERIFY).toString());
            throw new SignerException("Invalid CRL sign");
        }

        this.parentCrl = list;
        this.signAdapter = signAdapter;
        this.template = template;
        try {
            // The paths start at crltemplate, so that must be the template's root element.
            this.templateName = xpath.evaluate("crltemplate/tname", this.template);
            // The type text is upper-cased first, so a lower-case value such as delta in the
            // template still matches DELTA.
            this.crlType = CrlType.valueOf(
                    xpath.evaluate("crltemplate/crltype", this.template).toUpperCase()
            );
            this.description = xpath.evaluate("crltemplate/description", this.template);
        } catch (XPathExpressionException e) {
            throw new PKIXException(e);
        }
        LogField nameField = new LogField(LogKey.TEMPL_NAME, this.templateName);
        LogField typeField = new LogField(LogKey.CRL_TYPE, this.crlType);
        logger.info(LogField.formatFields(nameField, typeField));
        if (list != null) {
            logger.debug("Copying revoked list");
            // The parent's entries are copied, so later additions leave the signed parent CRL as it was.
            RevokedCertificates parentList = list.getTbsCertList().getRevokedCertificates();
            revokedList = (parentList == null) ? null : new RevokedCertificates(parentList);
            logger.debug(new StringBuilder("rcs = ").append(this.revokedList).toString());
        }
        logger.debug(LogField.flagTrue(LogKey.CRL_ENGINE_INIT).toString());
    }

    public String getTemplateName() {
        return templateName;
    }

    public CrlType getCrlType() {
        return crlType;
    }

    public String getDescription() {
        return description;
    }


    /**
     * Only a certificate whose signature verifies with the adapter is revoked, by its serial
     * number; otherwise a CertificateException carries the issuer and subject serials and nothing
     * is added.
     */
    public void revokeCertificate(Certificate cert, CRLReasonKey reason, Date invDate)
            throws PKIXException, CertificateException {
        logger.debug(new StringBuilder("cert = ").append(cert)
                .append(", reason = ").append(reason)
                .append(", invDate = ").append(invDate).toString());
        if (cert.verify(signAdapter)) {
            logger.debug(LogField.flagTrue(LogKey.CERT_VERIFY).toString());
            revokeSerial(cert.getInfo().getSerialNumber(), reason, invDate);
            return;
        }
        logger.warn(LogField.flagFalse(LogKey.CERT_VERIFY).toString());
        String issSerial = signAdapter.getCertificate().printSerialNumber();
        String subjSerial = cert.printSerialNumber();
        LogField issSerialField = new LogField(LogKey.ISS_SN, issSerial);
        LogField subjSerialField = new LogField(LogKey.SUBJ_SN, subjSerial);
        throw new CertificateException(LogField.formatFields(issSerialField, subjSerialField));
    }

    /**
     * Adds an entry for certSN with a new Time as revocation date; reason and invDate are used
     * only when the template defines the matching revokedcert extension, and are otherwise left
     * out.
     */
    public void revokeSerial(AsnInteger certSN, CRLReasonKey reason, Date invDate) throws PKIXException {
        logger.debug(new StringBuilder("certSN = ").append(certSN)
                .append(", reason = ").append(reason)
                .append(", invDate = ").append(invDate).toString());
        Node reasonNode;
        Node invNode;
        try {
            // XPathConstants.NODE yields the first match in document order, so only one template
            // node per OID is used.
            reasonNode = (Node)xpath.evaluate(
                    "crltemplate/template/revokedcert/extension[@oid='2.5.29.21']",
                    template, XPathConstants.NODE);
            invNode = (Node)xpath.evaluate(
                    "crltemplate/template/revokedcert/extension[@oid='2.5.29.24']",
                    template, XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            throw new PKIXException(e);
        }
        Time revDate = new Time();
        ExtensionTemplate reasonT;
        ExtensionTemplate invDateT;
        Extensions crlExt = null;
        LogField sn = new LogField(LogKey.REV_SN, PKIXUtils.arrayToString(certSN.toByteArray()));
        LogField r = null;
        LogField i = null;
        if (reasonNode == null) {
            logger.debug(LogField.flagFalse(LogKey.REASON_PRESENT).toString());
        } else {
            logger.debug(LogField.flagTrue(LogKey.REASON_PRESENT).toString());
            reasonT = new ExtensionTemplate(reasonNode, reason);
            crlExt = new Extensions(reasonT.createExtension());
            r = new LogField(LogKey.REASON, reason);
        }
        if (invNode == null) {
            logger.debug(LogField.flagFalse(LogKey.INVALIDITY_PRESENT).toString());
        } else {
            logger.debug(LogField.flagTrue(LogKey.INVALIDITY_PRESENT).toString());
            invDateT = new ExtensionTemplate(invNode, invDate);
            // Extensions is created from its first extension, so the invalidity date goes in first
            // when no reason was added and is appended after the reason otherwise.
            if (crlExt == null) {
                crlExt = new Extensions(invDateT.createExtension());
            } else {
                crlExt.add(invDateT.createExtension());
            }
            i = new LogField(LogKey.INV_DATE, invDate);
        }
        RevokedCertificate revCert = new RevokedCertificate(certSN, revDate);
        // With neither template present, crlExt is still null here, and setExtensions receives
        // null.
        revCert.setExtensions(crlExt);
        // Created lazily when there was no parent or the parent had no entries.
        if (revokedList == null) {
            revokedList = new RevokedCertificates();
        }
        revokedList.add(revCert);
        logger.info(LogField.flagTrue(LogKey.CERTIFICATE_REVOKED).toString());
        logger.info(LogField.formatFields(sn, r, i));
    }

    /**
     * On a FULL template this treats parentCrl as the delta and combines its entries with those of
     * fullCRL, which must verify with the same adapter; a DELTA template gets an OcspException.
     */
    public void mergeDelta(CertificateList fullCRL)
            throws CryptoException, OcspException, TspException, SignerException, CertificateException {
        if (crlType == CrlType.FULL) {
            if (parentCrl == null) {
                throw new SignerException("Delta CRL is not specified");
            } else if (fullCRL == null) {
                throw new SignerException("Full CRL is not specified");
            } else if (!fullCRL.verifySignature(signAdapter)) {
                throw new CertificateException("Full CRL have another issuer");
            }
            RevokedCertificates revDeltaList =
                    parentCrl.getTbsCertList().getRevokedCertificates();
            LogField deltaType = new LogField(LogKey.CRL_TYPE, LogValue.DELTA);
            // A CRL without a revoked list is logged with a count of 0, not skipped.
            int revSize = (revDeltaList == null) ? 0 : revDeltaList.size();
            LogField deltaCount = new LogField(LogKey.REV_CERT_COUNT, revSize);
            LogField deltaSerial = new LogField(LogKey.CRL_SN,
                    parentCrl.getTbsCertList().getIssuingDistributionPoint());
            RevokedCertificates revFullList =
                    fullCRL.getTbsCertList().getRevokedCertificates();
            LogField fullType = new LogField(LogKey.CRL_TYPE, LogValue.FULL);
            revSize = (revFullList == null) ? 0 : revFullList.size();
            LogField fullCount = new LogField(LogKey.REV_CERT_COUNT, revSize);
            LogField fullSerial = new LogField(LogKey.CRL_SN,
                    fullCRL.getTbsCertList().getIssuingDistributionPoint());
            logger.info(LogField.formatFields(deltaType, deltaCount, deltaSerial));
            logger.info(LogField.formatFields(fullType, fullCount, fullSerial));
            // the merged list replaces the current one only when it is not empty
            RevokedCertificates revMergeList = new RevokedCertificates(
                            revFullList, revDeltaList);
            if (revMergeList.size() > 0)
                this.revokedList = revMergeList;
        } else {
            throw new OcspException("Can't merge on DELTA template");
        }
    }

    /**
     * thisUpdate is the current time and nextUpdate lies validMills later; for example, 86400000
     * gives a CRL valid for one day.
     */
    public CertificateList createCrl(long validMills) throws PKIXException {
        Date currDate = new Date();
        // initCrlFields must run first because the CertificateList constructor reads the crlInfo
        // field it sets.
        initCrlFields(currDate, new Date(currDate.getTime() + validMills));
        CertificateList crl = new CertificateList(crlInfo, signAdapter);
        // This local shadows the field and reads the TBS part back from the signed list, only for
        // logging.
        TBSCertList crlInfo = crl.getTbsCertList();
        LogField iSn = new LogField(LogKey.ISS_SN,
                signAdapter.getCertificate().printSerialNumber());
        LogField crlSn = new LogField(LogKey.CRL_SN,
                crlInfo.getIssuingDistributionPoint());
        LogField rcs = new LogField(LogKey.REV_CERT_COUNT, crlInfo.getRevokedCertificateCount());
        logger.info(LogField.formatFields(iSn, crlSn, rcs));
        return crl;
    }

    /**
     * Works like createCrl, but the new CRL keeps the parent's nextUpdate and so expires when the
     * parent would; without a parent it throws SignerException.
     */
    public CertificateList createCrlFromParent() throws PKIXException {
        if (this.parentCrl == null)
            throw new SignerException("Parent CRL does not set");
        initCrlFields(new Date(),
                parentCrl.getTbsCertList().getNextUpdate().getDate());
        CertificateList crl = new CertificateList(crlInfo, signAdapter);
        TBSCertList crlInfo = crl.getTbsCertList();
        LogField iSn = new LogField(LogKey.ISS_SN,
                signAdapter.getCertificate().printSerialNumber());
        LogField crlSn = new LogField(LogKey.CRL_SN,
                crlInfo.getIssuingDistributionPoint());
        LogField rcs = new LogField(LogKey.REV_CERT_COUNT, crlInfo.getRevokedCertificateCount());
        logger.info(LogField.formatFields(iSn, crlSn, rcs));
        return crl;
    }

    /**
     * The issuer is the subject of the adapter's certificate, so the CRL names its own signer; the
     * version is always v2.
     */
    private void initCrlFields(Date currDate, Date nextDate) throws PKIXException {
        Version crlVersion = Version.v2;
        AlgorithmIdentifier signAlgId = signAdapter.getSignatureAlgorithm();
        Name issuer = signAdapter.getCertificate().getInfo().getSubject();
        Time tUpdate = new Time(currDate);
        Time nUpdate = new Time(nextDate);
        // Extensions are rebuilt from the template on each call, so data from the signer
        // certificate or parentCrl is read afresh every time.
        Extensions crlExt = buildCrlExtensions();
        crlInfo = new TBSCertList(crlVersion, signAlgId, issuer, tUpdate);
        crlInfo.setNextUpdate(nUpdate);
        crlInfo.setRevokedCertificates(revokedList);
        crlInfo.setCrlExtensions(crlExt);
        logger.debug(LogField.flagTrue(LogKey.CREATE_CRL).toString());
    }

    /**
     * Returns null when the template has no crlextensions/extension nodes; otherwise the first
     * node seeds Extensions and the rest are added in document order.
     */
    private Extensions buildCrlExtensions() throws PKIXException {
        try {
            NodeList extensionList = (NodeList)xpath.evaluate(
                    "crltemplate/template/crlextensions/extension", template,
                    XPathConstants.NODESET);
            if (extensionList.getLength() < 1)
                return null;
            Extensions crlExt = new Extensions(parseExtension(extensionList.item(0)));
            for (int i = 1; i < extensionList.getLength(); i++) {
                crlExt.add(parseExtension(extensionList.item(i)));
            }
            return crlExt;
        } catch (XPathExpressionException e) {
            throw new PKIXException(e);
        }
    }

    /**
     * Picks a builder by the node's oid attribute and gives each the data it needs: the signer
     * certificate for the authority key identifier, and parentCrl, possibly null, for the CRL
     * number and delta indicator. Any other OID raises OcspException.
     */
    private Extension parseExtension(Node extNode)
            throws AsnEncodingException, OcspException, TspException,
            SignerException, XPathExpressionException {
        String strOid = xpath.evaluate("@oid", extNode);
        PolicyOid extId = new PolicyOid(strOid);
        Extension e;
        if (extId.equals(AuthorityKeyIdentifier.OID)) {
            ExtensionTemplate t = new ExtensionTemplate(extNode, signAdapter.getCertificate());
            e = t.createExtension();
        } else if (extId.equals(CRLNumber.oid)) {
            ExtensionTemplate t = new ExtensionTemplate(extNode, parentCrl);
            e = t.createExtension();
        } else if (extId.equals(CRLDistributionPoints.oid)) {
            ExtensionListParser p = new ExtensionListParser(extNode, null);
            e = p.createExtension();
        } else if (extId.equals(IssuingDistributionPoint.OID)) {
            ExtensionTemplate t = new ExtensionTemplate(extNode);
            e = t.createExtension();
        } else if (extId.equals(FreshestCRL.OID)) {
            // The type check happens when the CRL is built, so a template that mixes types fails
            // at createCrl, not at construction.
            if (crlType == CrlType.DELTA)
                throw new OcspException("Delta CRL can't have FreshestCRL extension");
            NodeListExtension p = new NodeListExtension(extNode, null);
            e = p.createExtension();
        } else if (extId.equals(DeltaCRLIndicator.OID)) {
            if (crlType == CrlType.FULL)
                throw new OcspException("Full CRL can't have DeltaCRLIndicator extension");
            CrlTemplate p = new CrlTemplate(extNode, parentCrl);
            e = p.createExtension();
        } else {
            throw new OcspException("Unsupported extension");
        }
        return e;
    }
}
