/*
 * Builds X.509 CRLs from an XML template and a signing adapter. The constructor checks the
 * adapter, the template and an optional parent CRL, whose signature must verify with the adapter.
 * It reads the template name, type and description, and takes the parent's revoked entries as the
 * starting list. revokeCertificate, revokeSerial and mergeDelta then add to or replace that
 * revoked list. Either createCrl overload assembles a version 2 TBSCertList through initCrl, with
 * extensions driven by the template, and wraps it with the adapter into a CertificateList. The
 * revoked list and the last built TBSCertList are instance state shared by these calls, so
 * revocations must come before createCrl to appear in its result.
 */
package com.melrinia.crl;

import com.melrinia.util.AsnInteger;
import com.melrinia.util.CrlTemplate;
import com.melrinia.util.CrlType;
import com.melrinia.util.ExtensionTemplate;
import com.melrinia.util.ExtensionTemplate2;
import com.melrinia.util.PolicyOid;

import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.AsnDecodingException;
import com.melrinia.security.pkix.exception.TspException;
import com.melrinia.security.pkix.exception.AsnEncodingException;
import com.melrinia.security.pkix.exception.OcspException;
import com.melrinia.security.pkix.exception.SignerException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.log.LogKey;
import com.melrinia.security.pkix.log.LogField;
import com.melrinia.security.pkix.log.LogValue;
import com.melrinia.security.pkix.log.PkixLogger;
import com.melrinia.security.pkix.log.PkixLoggerFactory;
import com.melrinia.security.pkix.primitive.Time;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.CertificateList;
import com.melrinia.security.pkix.x509.Name;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.RevokedCertificate;
import com.melrinia.security.pkix.x509.RevokedCertificates;
import com.melrinia.security.pkix.x509.TBSCertList;
import com.melrinia.security.pkix.x509.Version;
import com.melrinia.security.pkix.x509.ext.AuthorityKeyIdentifier;
import com.melrinia.security.pkix.x509.ext.CRLNumber;
import com.melrinia.security.pkix.x509.ext.CRLReasonKey;
import com.melrinia.security.pkix.x509.ext.DeltaCRLIndicator;
import com.melrinia.security.pkix.x509.ext.FreshestCRL;
import com.melrinia.security.pkix.x509.ext.IssuerAlternativeName;
import com.melrinia.security.pkix.x509.ext.IssuingDistributionPoint;

import java.security.cert.CertificateException;
import java.util.Date;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CrlBuilder {
    private final String templateName;
    private final CrlType crlType;
    private final String description;

    private final CertificateList parentCrl;
    private final SignatureAdapter signAdapter;
    private final Document template;

    /**
     * Entries for the next CRL; stays null until the parent supplies some or a revocation creates
     * the list.
     */
    private RevokedCertificates revokedList;
    /**
     * Overwritten by each initCrl call and then read by the createCrl method that called it.
     */
    private TBSCertList newCrl;

    private static final XPath XPATH = PKIXUtils.getXPath();
    private static final PkixLogger LOGGER = PkixLoggerFactory.getLogger(CrlBuilder.class);

    public CrlBuilder(CertificateList list, SignatureAdapter signAdapter, Document template) throws PKIXException {
        LOGGER.debug(new StringBuilder("list = ").append(list).append(", signAdapter = ").append(signAdapter)
                .append(", template = ").append(template).toString());
        PKIXUtils.verifyNotNull(signAdapter, template);

        // Each missing input is logged under its own key before the SignerException is thrown.
        if (signAdapter == null) {
            LOGGER.error(LogField.nullField(LogKey.ROOT_ADAPTER).toString());
            throw new SignerException("Root adapter is null");
        }

        if (template == null) {
            LOGGER.error(LogField.nullField(LogKey.TEMPLATE).toString());
            throw new SignerException("Template is null");
        }

        if (!signAdapter.hasCertificate()) {
            LOGGER.error(LogField.nullField(LogKey.ROOT_CERT).toString());
            throw new SignerException("Adapter cert is null");
        }

        // The parent CRL is optional, but when given it must be signed by the adapter's key, so a
        // builder never continues another issuer's CRL.
        if (list != null && !list.verifySignature(signAdapter)) {
            LOGGER.error(LogField.flagFalse(LogKey.CRL_SIGN_VERIFY).toString());
            throw new SignerException("Invalid CRL sign");
        }

        this.parentCrl = list;
        this.signAdapter = signAdapter;
        this.template = template;

        try {
            this.templateName = XPATH.evaluate("crltemplate/tname", template);
            // The crltype text is upper-cased before lookup, so template text such as "delta"
            // selects CrlType.DELTA.
            this.crlType = CrlType.valueOf(XPATH.evaluate("crltemplate/crltype", template).toUpperCase());
            this.description = XPATH.evaluate("crltemplate/description", template);
        } catch (XPathExpressionException xe) {
            throw new PKIXException(xe);
        }

        LogField templateNameField = new LogField(LogKey.TEMPL_NAME, this.templateName);
        LogField crlTypeField = new LogField(LogKey.CRL_TYPE, this.crlType);

        LOGGER.info(LogField.formatFields(templateNameField, crlTypeField));

        if (list != null) {
            LOGGER.debug("Copying revoked list");
            // The parent's revoked entries seed the list and may be null; later steps guard for
            // that.
            this.revokedList = list.getTbsCertList().getRevokedCertificates();

            LOGGER.debug(new StringBuilder("rcs = ").append(this.revokedList).toString());
        }

        LOGGER.debug(LogField.flagTrue(LogKey.CRL_ENGINE_INIT).toString());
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

    public void revokeCertificate(Certificate cert, CRLReasonKey reason, Date invDate)
            throws PKIXException, CertificateException {
        LOGGER.debug(new StringBuilder("cert = ").append(cert).append(", reason = ").append(reason)
                .append(", invDate = ").append(invDate).toString());

        // Only a certificate that verifies against the adapter, meaning it was issued under this
        // signer's key, is revoked. Otherwise the exception message carries the issuer and subject
        // serial numbers.
        if (cert.verify(signAdapter)) {
            LOGGER.debug(LogField.flagTrue(LogKey.CERT_VERIFY).toString());

            revokeSerial(cert.getInfo().getSerialNumber(), reason, invDate);
        } else {
            LOGGER.warn(LogField.flagFalse(LogKey.CERT_VERIFY).toString());

            String issSN = signAdapter.getCertificate().printSerialNumber();
            String subjSN = cert.printSerialNumber();

            LogField issuerSnField = new LogField(LogKey.ISS_SN, issSN);
            LogField subjectSnField = new LogField(LogKey.SUBJ_SN, subjSN);

            throw new CertificateException(LogField.formatFields(issuerSnField, subjectSnField));
        }
    }

    public void revokeSerial(AsnInteger sn, CRLReasonKey reason, Date invalidityDate) throws PKIXException {
        LOGGER.debug(new StringBuilder("certSN = ").append(sn).append(", reason = ").append(reason)
                .append(", invDate = ").append(invalidityDate).toString());

        Node reasonNode = null;
        Node invalidityDateNode = null;

        try {
            reasonNode = (Node) XPATH.evaluate("crltemplate/template/revokedcert/extension[@oid='2.5.29.21']",
                    this.template, XPathConstants.NODE);
            invalidityDateNode = (Node) XPATH.evaluate("crltemplate/template/revokedcert/extension[@oid='2.5.29.24']",
                    this.template, XPathConstants.NODE);
        } catch (XPathExpressionException xe) {
            throw new PKIXException(xe);
        }

        Time revDate = new Time();
        Extensions exts = null;

        LogField revokedSnField = new LogField(LogKey.REV_SN, PKIXUtils.arrayToString(sn.toByteArray()));
        LogField reasonField = null;
        LogField invalidityDateField = null;

        if (reasonNode == null) {
            LOGGER.debug(LogField.flagFalse(LogKey.REASON_PRESENT).toString());
        } else {
            LOGGER.debug(LogField.flagTrue(LogKey.REASON_PRESENT).toString());

            // The reason extension is built only when the template declares it; it becomes the
            // first entry of the new Extensions.
            ExtensionTemplate et = new ExtensionTemplate(reasonNode, reason);

            exts = new Extensions(et.createExtension());

            reasonField = new LogField(LogKey.REASON, reason);
        }

        if (invalidityDateNode == null) {
            LOGGER.debug(LogField.flagFalse(LogKey.INVALIDITY_PRESENT).toString());
        } else {
            LOGGER.debug(LogField.flagTrue(LogKey.INVALIDITY_PRESENT).toString());

            ExtensionTemplate et = new ExtensionTemplate(invalidityDateNode, invalidityDate);

            // Extensions is created from a first extension, so the invalidity date either joins
            // the reason or starts the set itself. For example, with only the date node in the
            // template, exts holds one extension.
            if (exts != null) {
                exts.add(et.createExtension());
            } else {
                exts = new Extensions(et.createExtension());
            }

            invalidityDateField = new LogField(LogKey.INV_DATE, invalidityDate);
        }

        RevokedCertificate c = new RevokedCertificate(sn, revDate);

        // exts stays null when the template has neither node, so the entry then carries no
        // extensions.
        c.setExtensions(exts);

        // Creates the list on first use, when there was no parent CRL or the parent listed no
        // entries.
        if (this.revokedList == null) {
            this.revokedList = new RevokedCertificates();
        }

        this.revokedList.add(c);

        LOGGER.info(LogField.flagTrue(LogKey.CERTIFICATE_REVOKED).toString());
        LOGGER.info(LogField.formatFields(revokedSnField, reasonField, invalidityDateField));
    }

    /**
     * On a FULL template the parent CRL given to the constructor acts as the delta CRL. Its
     * entries are combined with those of fullCrl, which must verify with the same adapter.
     */
    public void mergeDelta(CertificateList fullCrl)
            throws CryptoException, SignerException, AsnDecodingException, OcspException, TspException,
            CertificateException {
        if (this.crlType != CrlType.FULL) {
            throw new OcspException("Can't merge on DELTA template");
        }

        if (this.parentCrl == null) {
            throw new SignerException("Delta CRL is not specified");
        }

        if (fullCrl == null) {
            throw new SignerException("Full CRL is not specified");
        }

        if (!fullCrl.verifySignature(signAdapter)) {
            throw new CertificateException("Full CRL have another issuer");
        }

        RevokedCertificates deltaList = this.parentCrl.getTbsCertList().getRevokedCertificates();

        LogField crlTypeField = new LogField(LogKey.CRL_TYPE, LogValue.DELTA);
        // A missing revoked list is logged as a count of 0 rather than dereferenced.
        int certCount = (deltaList == null) ? 0 : deltaList.size();
        LogField revokedCountField = new LogField(LogKey.REV_CERT_COUNT, certCount);
        LogField crlSnField = new LogField(LogKey.CRL_SN, this.parentCrl.getTbsCertList().getIssuingDistributionPoint());
        LOGGER.info(LogField.formatFields(crlTypeField, revokedCountField, crlSnField));

        RevokedCertificates fullList = fullCrl.getTbsCertList().getRevokedCertificates();

        crlTypeField = new LogField(LogKey.CRL_TYPE, LogValue.FULL);
        certCount = (fullList == null) ? 0 : fullList.size();
        revokedCountField = new LogField(LogKey.REV_CERT_COUNT, certCount);
        crlSnField = new LogField(LogKey.CRL_SN, fullCrl.getTbsCertList().getIssuingDistributionPoint());
        LOGGER.info(LogField.formatFields(crlTypeField, revokedCountField, crlSnField));

        // The merged list replaces the current one only when it is not empty
        RevokedCertificates rcs = new RevokedCertificates(fullList, deltaList);

        // When both lists are empty the current revoked list, which may include earlier
        // revokeSerial calls, is kept.
        if (rcs.size() > 0) {
            this.revokedList = rcs;
        }
    }

    /**
     * Sets thisUpdate to now and nextUpdate to now plus periodOfValidity in milliseconds. For
     * example, 86400000 puts nextUpdate 24 hours ahead.
     */
    public CertificateList createCrl(long periodOfValidity) throws PKIXException {
        Date now = new Date();

        initCrl(now, new Date(now.getTime() + periodOfValidity));

        CertificateList rv = new CertificateList(this.newCrl, this.signAdapter);

        TBSCertList info = rv.getTbsCertList();

        LogField issuerSnField = new LogField(LogKey.ISS_SN, this.signAdapter.getCertificate().printSerialNumber());
        LogField crlSnField = new LogField(LogKey.CRL_SN, info.getIssuingDistributionPoint());
        LogField revokedCountField = new LogField(LogKey.REV_CERT_COUNT, info.getRevokedCertificateCount());

        LOGGER.info(LogField.formatFields(issuerSnField, crlSnField, revokedCountField));

        return rv;
    }

    /**
     * Requires a parent CRL and reuses its nextUpdate, so the reissued CRL expires when the parent
     * would have.
     */
    public CertificateList createCrl() throws PKIXException {
        if (this.parentCrl == null) {
            throw new SignerException("Parent CRL does not set");
        }

        Date now = new Date();
        Date nextUpdate = this.parentCrl.getTbsCertList().getNextUpdate().getDate();

        initCrl(now, nextUpdate);

        CertificateList rv = new CertificateList(this.newCrl, this.signAdapter);

        TBSCertList info = rv.getTbsCertList();

        LogField issuerSnField = new LogField(LogKey.ISS_SN, this.signAdapter.getCertificate().printSerialNumber());
        LogField crlSnField = new LogField(LogKey.CRL_SN, info.getIssuingDistributionPoint());
        LogField revokedCountField = new LogField(LogKey.REV_CERT_COUNT, info.getRevokedCertificateCount());

        LOGGER.info(LogField.formatFields(issuerSnField, crlSnField, revokedCountField));

        return rv;
    }

    /**
     * The issuer name is the subject of the adapter's certificate and the signature algorithm is
     * the adapter's. Extensions are built before the TBSCertList, so an unsupported or forbidden
     * template extension fails before newCrl is replaced.
     */
    private void initCrl(Date thisUpdate, Date nextUpdate) throws PKIXException {
        Version v = Version.v2;
        AlgorithmIdentifier algo = this.signAdapter.getSignatureAlgorithm();
        Name issuer = this.signAdapter.getCertificate().getInfo().getSubject();
        Time thisUpdateTime = new Time(thisUpdate);
        Time nextUpdateTime = new Time(nextUpdate);
        Extensions exts = createExtensions();

        this.newCrl = new TBSCertList(v, algo, issuer, thisUpdateTime);
        this.newCrl.setNextUpdate(nextUpdateTime);

        // A null revoked list or null extensions, from no entries or no templates, are passed
        // through unchanged.
        this.newCrl.setRevokedCertificates(this.revokedList);
        this.newCrl.setCrlExtensions(exts);

        LOGGER.debug(LogField.flagTrue(LogKey.CREATE_CRL).toString());
    }

    private Extensions createExtensions() throws PKIXException {
        try {
            NodeList extTemplList = (NodeList) XPATH.evaluate("crltemplate/template/crlextensions/extension",
                    this.template, XPathConstants.NODESET);

            // When the template declares no CRL extensions, null is returned and the CRL gets
            // none.
            if (extTemplList.getLength() <= 0) {
                return null;
            }

            // The first template node seeds the set and the others are appended in document order.
            Extensions rv = new Extensions(createExtension(extTemplList.item(0)));

            for (int i = 1; i < extTemplList.getLength(); ++i) {
                rv.add(createExtension(extTemplList.item(i)));
            }

            return rv;
        } catch (XPathExpressionException xpee) {
            throw new PKIXException(xpee);
        }
    }

    // Builds one CRL extension from its template node, chosen by the node's OID
    private Extension createExtension(Node node) throws SignerException, AsnDecodingException, TspException,
            OcspException, AsnEncodingException, XPathExpressionException {
        // The template's oid attribute picks the builder. AuthorityKeyIdentifier and
        // IssuerAlternativeName are built from the adapter's certificate, CRLNumber and
        // DeltaCRLIndicator from the parent CRL, and IssuingDistributionPoint from the node alone.
        // FreshestCRL is refused on DELTA templates and DeltaCRLIndicator on FULL ones. Any other
        // OID throws, which aborts the whole CRL build.
        String oid = XPATH.evaluate("@oid", node);
        PolicyOid extensionOid = new PolicyOid(oid);
        Extension rv = null;

        if (extensionOid.equals(AuthorityKeyIdentifier.OID)) {
            ExtensionTemplate et = new ExtensionTemplate(node, this.signAdapter.getCertificate());

            rv = et.createExtension();
        } else if (extensionOid.equals(CRLNumber.oid)) {
            ExtensionTemplate et = new ExtensionTemplate(node, this.parentCrl);

            rv = et.createExtension();
        } else if (extensionOid.equals(IssuerAlternativeName.OID)) {
            ExtensionTemplate2 et = new ExtensionTemplate2(node, this.signAdapter.getCertificate());

            rv = et.createExtension();
        } else if (extensionOid.equals(IssuingDistributionPoint.OID)) {
            ExtensionTemplate et = new ExtensionTemplate(node);

            rv = et.createExtension();
        } else if (extensionOid.equals(FreshestCRL.OID)) {
            if (this.crlType == CrlType.DELTA) {
                throw new OcspException("Delta CRL can't have FreshestCRL extension");
            } else {
                // The distribution points are parsed with no properties, since null is passed as
                // the environment.
                FreshestCrlExtension et = new FreshestCrlExtension(node, null);

                rv = et.createExtension();
            }
        } else if (extensionOid.equals(DeltaCRLIndicator.OID)) {
            if (this.crlType == CrlType.FULL) {
                throw new OcspException("Full CRL can't have DeltaCRLIndicator extension");
            } else {
                CrlTemplate et = new CrlTemplate(node, this.parentCrl);

                rv = et.createExtension();
            }
        } else {
            throw new OcspException("Unsupported extension");
        }

        return rv;
    }
}
