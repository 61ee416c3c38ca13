/*
 * Models an X.509 certificate as three top-level parts: the to-be-signed body, the signature
 * algorithm and the signature bits. It exposes them through the standard X509Certificate
 * accessors, mostly by delegating to the body. Instances come from the decoding template in
 * getInstance, or from a body signed through a SignatureAdapter, and encode writes the same three
 * parts back as one SEQUENCE. Chain work is split in two. getCertificateChain links certificates
 * by authority and subject key identifiers. The verify-chain methods check each certificate's
 * validity period and each issuer link through VerifyAdapter objects. Failures are reported as
 * CertStatusException, carrying a numeric status and the certificate at fault.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.pkix.crypto.CryptoConverter;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.CertStatusException;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.exception.SignerException;
import com.melrinia.security.pkix.log.PkixLogger;
import com.melrinia.security.pkix.log.PkixLoggerFactory;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.ext.AbstractExtension;
import com.melrinia.security.pkix.x509.ext.AuthorityKeyIdentifier;
import com.melrinia.security.pkix.x509.ext.BasicConstraints;
import com.melrinia.security.pkix.x509.ext.ExtendedKeyUsage;
import com.melrinia.security.pkix.x509.ext.KeyUsage;
import com.melrinia.security.pkix.x509.ext.SubjectKeyIdentifier;
import com.melrinia.security.pkix.x509.ext.UnsupportedExtension;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.BitString;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Certificate
        extends X509Certificate
        implements TaggedEncodable {
    // SEQUENCE of:
    private final TBSCertificate info;
    private final AlgorithmIdentifier algId;
    private final BitString signature;

    public static final Asn1Tag TAG = ASN1Sequence.SEQUENCE_TAG;

    /**
     * Decoder that getInstance uses to turn BER bytes back into a Certificate.
     */
    public static final Decoder2 TEMPLATE = new CertificateDecoder();

    private static final PkixLogger logger = PkixLoggerFactory.getLogger(Certificate.class);

    /**
     * Wraps a certificate that is already signed. verifyNotNull checks that all three parts are
     * non-null.
     */
    public Certificate(TBSCertificate info, AlgorithmIdentifier algId, BitString signature) {
        logger.debug("info = " + info + ", algId = " + algId + ", signature = " + signature);
        PKIXUtils.verifyNotNull(info, algId, signature);

        this.info = info;
        this.algId = algId;
        this.signature = signature;
    }

    /**
     * Signs the BER encoding of info with the adapter and converts the raw signature into the
     * BitString form for the adapter's algorithm. The algorithm identifier comes from the same
     * adapter, so the stored algorithm and signature belong together. A CryptoException from
     * signing propagates and no object is built.
     */
    public Certificate(TBSCertificate info, SignatureAdapter adapter) throws CryptoException {
        logger.debug("info = " + info + ", adapter = " + adapter);
        PKIXUtils.verifyNotNull(info, adapter);

        this.info = info;
        algId = adapter.getSignatureAlgorithm();
        signature = CryptoConverter.signBytes2BitString(adapter.getSignatureAlgorithm(), adapter.sign(info.encode()));
    }


    @Override
    public boolean hasUnsupportedCriticalExtension() {
        // Only extensions decoded as UnsupportedExtension are checked. A recognised extension type
        // is never reported here, whatever its critical flag.
        try {
            Iterator i = info.getExtensionList().iterator();
            while (i.hasNext()) {
                AbstractExtension ext = (AbstractExtension) i.next();
                if (ext instanceof UnsupportedExtension) {
                    UnsupportedExtension cext = (UnsupportedExtension) ext;
                    if (cext.getExt().isCritical()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true; //fail safe!
        }
        return false;
    }

    @Override
    public java.util.Set getCriticalExtensionOIDs() {
        // The boolean picks critical (true) or non-critical (false) OIDs from the body, so the two
        // getters share one lookup.
        return info.getCriticalExtensionOids(true);
    }

    @Override
    public java.util.Set getNonCriticalExtensionOIDs() {
        return info.getCriticalExtensionOids(false);
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        logger.debug("oid = " + oid);
        PKIXUtils.verifyNotNull(oid);

        // The dotted string is parsed into a PolicyOid. The result is the extension's extnValue
        // bytes, and null means the body has no extension with that OID.
        PolicyOid policyOid = new PolicyOid(oid);
        if (info.hasExtension(policyOid))
            return info.getExtension(policyOid).getExtnValue().getBytes();

        return null;
    }

    /**
     * Returns this certificate followed by each issuer found in certificates, in order up to a
     * root. Example: a leaf whose authority key id matches an intermediate, whose own authority
     * key id matches a self-referencing root, yields [leaf, intermediate, root].
     */
    public List getCertificateChain(List certificates) throws CertStatusException {
        List chain = new ArrayList();
        chain.add(this);

        if (buildChain(certificates, chain)) {
            return chain;
        } else {
            //Ошибка в построении цепочки
            throw new CertStatusException(7, this);
        }
    }

    /**
     * Walks upward from this certificate. Each round takes the active certificate's authority key
     * identifier and scans certificates from the start for one whose subject key identifier has
     * the same bytes. A match is appended unless already present. The walk ends when the match has
     * no authority key identifier, or when its authority key id equals its own subject key id;
     * otherwise the match becomes the active certificate. An active certificate without extensions
     * ends the walk with status 6.
     */
    private boolean buildChain(List certificates, List chain) throws CertStatusException {
        Certificate activeCert = this;
        Extensions certExtensions;
        while ((certExtensions = activeCert.info.getExtensions()) != null) {
            AuthorityKeyIdentifier aki =
                    (AuthorityKeyIdentifier) certExtensions.decodeExtension(AuthorityKeyIdentifier.OID);
            if (aki == null) {
                //Нет расширения AuthorityKeyIdentifier. Невозможно построить цепочку
                throw new CertStatusException(5, activeCert);
            }
            // These are the bytes that a candidate's subject key identifier must equal.
            byte[] actKeyIdBts = aki.getKeyIdentifier().getIdentifier().getBytes();
            Iterator i = certificates.iterator();
            boolean foundMatch = false;
            while (i.hasNext()) {
                Certificate cert = (Certificate) i.next();
                Extensions certificateExtensions = cert.info.getExtensions();
                if (certificateExtensions != null) {
                    SubjectKeyIdentifier skid = (SubjectKeyIdentifier) certificateExtensions.decodeExtension(SubjectKeyIdentifier.OID);
                    byte[] subKeyIdBts = skid.getKeyIdentifier().getIdentifier().getBytes();
                    if (Arrays.equals(actKeyIdBts, subKeyIdBts)) {
                        // Presence is tested with equals, so a certificate equal to one already
                        // listed is not added twice.
                        if (!chain.contains(cert))
                            chain.add(cert);

                        //Теперь проверяем, не является ли сертификат корневым
                        AuthorityKeyIdentifier providerAki =
                                (AuthorityKeyIdentifier) certificateExtensions.decodeExtension(AuthorityKeyIdentifier.OID);

                        if (providerAki == null) {
                            return true;
                        }
                        byte[] provAkiKeyIdBts = providerAki.getKeyIdentifier().getIdentifier().getBytes();
                        // Example: a match with subject key id K1 and authority key id K2
                        // continues the walk. A match with both ids set to K2 is treated as the
                        // root and returns true.
                        if (Arrays.equals(subKeyIdBts, provAkiKeyIdBts)) {
                            //сеотификат корневой
                            return true;
                        }

                        // The matched issuer becomes the next certificate whose authority key
                        // identifier is looked up, and the inner scan restarts from the first
                        // element of certificates.
                        activeCert = cert;
                        foundMatch = true;
                        break;
                    }
                } else {
                    // A scanned candidate without extensions aborts the whole build, even if a
                    // later candidate would have matched.
                    throw new CertStatusException(6, cert);
                }
            }
            if (!foundMatch) {
                //сертификат цпи не найден.
                throw new CertStatusException(3, activeCert);
            }
        }
        //Сертификат не может быть корневым.
        throw new CertStatusException(6, activeCert);
    }

    /**
     * Checks one link. The subject certificate's issuer name must equal the subject name of the
     * certificate held by issuerCertificate, else status 3. Its signature must also verify with
     * that adapter, else status 4. An adapter without a certificate is rejected before either
     * check.
     */
    private static void verifyLink(Certificate certificate1, VerifyAdapter issuerCertificate) throws PKIXException, CertStatusException {
        if (!issuerCertificate.hasCertificate())
            throw new PKIXException("VerifyAdapter does not have certificate");
        if (!certificate1.getInfo().getIssuer().equals(issuerCertificate.getCertificate().getInfo().getSubject()))
            throw new CertStatusException(3, certificate1);

        if (!certificate1.verify(issuerCertificate))
            throw new CertStatusException(4, certificate1);
    }

    /**
     * Expects chain to hold VerifyAdapter objects ordered from this certificate up to the root,
     * with element 0 wrapping this certificate. Each certificate must be valid at currentDate:
     * status 1 when expired, 2 when not yet valid. Each consecutive pair is checked with
     * verifyLink. A null currentDate means now, truncated to whole seconds.
     */
    public void verifyWithValidateCertsChain(List chain, Date currentDate) throws PKIXException, CertStatusException {
        if ((chain == null) || (chain.size() == 0))
            throw new PKIXException("Empty certificates chain");
        if (!((VerifyAdapter) chain.get(0)).hasCertificate() || !((VerifyAdapter) chain.get(0)).getCertificate().equals(this))
            throw new PKIXException("Invalid certificates chain");
        if (currentDate == null) {
            Calendar c2 = Calendar.getInstance();
            c2.set(Calendar.MILLISECOND, 0);
            currentDate = c2.getTime();
        }

        Certificate previous = null;
        // Validity is checked before the link, so an expired issuer is reported even when the link
        // to it is sound.
        for (Iterator i = chain.iterator(); i.hasNext(); ) {
            VerifyAdapter verify1 = (VerifyAdapter) i.next();
            if (!verify1.hasCertificate())
                throw new PKIXException("VerifyAdapter does not have certificate");

            Certificate certificate1 = verify1.getCertificate();
            try {
                certificate1.checkValidity(currentDate);
            } catch (CertificateExpiredException ex) {
                throw new CertStatusException(1, certificate1);
            } catch (CertificateNotYetValidException ex) {
                throw new CertStatusException(2, certificate1);
            }
            if (previous != null)
                verifyLink(previous, verify1);

            previous = certificate1;
        }
        // Finally the last certificate is verified against its own adapter, so it must name itself
        // as issuer and carry a self-signature. For a chain [leaf, root], the links checked are
        // leaf against root and then root against root. A single-element chain checks only this
        // certificate against itself.
        verifyLink(previous, (VerifyAdapter) chain.get(chain.size() - 1));
    }

    /**
     * Runs the same checks as verifyWithValidateCertsChain, with the date fixed to now truncated
     * to whole seconds.
     */
    public void verifyCertsChain(List chain) throws PKIXException, CertStatusException {
        if ((chain == null) || (chain.size() == 0))
            throw new PKIXException("Empty certificates chain");
        if (!((VerifyAdapter) chain.get(0)).hasCertificate() || !((VerifyAdapter) chain.get(0)).getCertificate().equals(this))
            throw new PKIXException("Invalid certificates chain");
        Calendar c2 = Calendar.getInstance();
        c2.set(Calendar.MILLISECOND, 0);
        Date date2 = c2.getTime();

        Certificate previous = null;
        for (Iterator i = chain.iterator(); i.hasNext(); ) {
            VerifyAdapter verify1 = (VerifyAdapter) i.next();
            if (!verify1.hasCertificate())
                throw new PKIXException("VerifyAdapter does not have certificate");

            Certificate certificate1 = verify1.getCertificate();
            try {
                certificate1.checkValidity(date2);
            } catch (CertificateExpiredException ex) {
                throw new CertStatusException(1, certificate1);
            } catch (CertificateNotYetValidException ex) {
                throw new CertStatusException(2, certificate1);
            }
            if (previous != null)
                verifyLink(previous, verify1);

            previous = certificate1;
        }
        verifyLink(previous, (VerifyAdapter) chain.get(chain.size() - 1));
    }

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        // The current time has its milliseconds cleared before the check, matching the other date
        // handling in this class.
        Calendar c2 = Calendar.getInstance();
        c2.set(Calendar.MILLISECOND, 0);

        Date date2 = c2.getTime();
        checkValidity(date2);
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        logger.debug("date = " + date);
        PKIXUtils.verifyNotNull(date);
        // The body's Validity decides which of the two exceptions is thrown.
        info.getValidity().checkValidity(date);
    }

    @Override
    public int getVersion() {
        return info.getVersion().getNumber();
    }

    @Override
    public BigInteger getSerialNumber() {
        return info.getSerialNumber();
    }

    @Override
    public Principal getIssuerDN() {
        // Both names are converted to X500Principal objects through the body's name type.
        return info.getIssuer().toX500Principal();
    }

    @Override
    public Principal getSubjectDN() {
        return info.getSubject().toX500Principal();
    }

    @Override
    public Date getNotBefore() {
        return info.getValidity().getNotBefore().getDate();
    }

    @Override
    public Date getNotAfter() {
        return info.getValidity().getNotAfter().getDate();
    }

    @Override
    public byte[] getTBSCertificate() {
        // Re-encodes the body on each call. These are the same bytes that verify checks the
        // signature over.
        return info.encode();
    }

    @Override
    public String getSigAlgName() {
        return algId.getOID().toString();
    }

    @Override
    public String getSigAlgOID() {
        return algId.getAlgorithm().toString();
    }

    @Override
    public byte[] getSigAlgParams() {
        // The parameters are returned in their BER encoding.
        return BerUtil.getEncoded(algId.getParameters());
    }

    @Override
    public byte[] getSignature() {
        return signature.getBytes();
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        // Returns null when the body has no issuer unique id; the subject variant below follows
        // the same rule.
        if (info.hasIssuerUID())
            return info.getIssuerUID().toBooleanArray();
        else
            return null;
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        if (info.hasSubjectUID())
            return info.getSubjectUID().toBooleanArray();
        else
            return null;
    }

    @Override
    public boolean[] getKeyUsage() {
        //return a boolean array representing bits of the KeyUsage extension
        byte[] bts = getExtensionValue(KeyUsage.OID.toString());
        // Null when the extension is absent. A value that does not decode as a BitString also
        // yields null.
        if (bts == null)
            return null;
        BitString bitStr;
        try {
            bitStr = BitString.decode(bts);
            return bitStr.toBooleanArray();
        } catch (DecodingException e) {
            return null;
        }
    }

    /**
     * Returns the path length constraint from BasicConstraints. It returns -1 when the extension
     * is absent or cannot be built from it; in that case the SignerException is only logged.
     */
    @Override
    public int getBasicConstraints() {
        Extension ext = info.getExtension(BasicConstraints.OID);
        if (ext != null) {
            try {
                final BasicConstraints basicConstraints = new BasicConstraints(ext);
                return basicConstraints.getPathLenConstraint();
            } catch (SignerException e) {
                logger.warn("Gerring pathlenconstraint error", e);
            }
        }
        return -1;
    }

    /**
     * Formats the two's-complement bytes of the serial number through PKIXUtils.arrayToString.
     */
    public String printSerialNumber() {
        return PKIXUtils.arrayToString(info.getSerialNumber().toByteArray());
    }

    /**
     * True only when the extended key usage extension lists exactly this single purpose; see
     * hasExtendedKeyUsage.
     */
    public boolean isOCSPCertificate() {
        return hasExtendedKeyUsage("1.3.6.1.5.5.7.3.9");
    }

    public boolean isTSPCertificate() {
        return hasExtendedKeyUsage("1.3.6.1.5.5.7.3.8");
    }

    /**
     * Writes the same bytes that encode returns to the file.
     */
    public void writeFile(File certFile) throws IOException {
        logger.debug("PATH = " + certFile.getAbsoluteFile());
        PKIXUtils.writeFile(this.encode(), certFile);
    }

    /**
     * Returns a fresh BER encoding of the whole certificate on each call.
     */
    @Override
    public byte[] getEncoded() {
        return this.encode();
    }

    @Override
    public byte[] encode() {
        return BerUtil.getEncoded(this);
    }

    /**
     * Decodes with TEMPLATE. A DecodingException becomes a PKIXException with code
     * INCORRECT_DECODING_ASN1 and the cause attached.
     */
    public static Certificate getInstance(byte[] bytes) throws PKIXException {
        try {
            return (Certificate) BerUtil.decode(TEMPLATE, bytes);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    /**
     * Reads the whole file and decodes it. A decoding failure surfaces as an IOException with the
     * PKIXException as its cause.
     */
    public static Certificate getInstance(File certFile) throws IOException {
        logger.debug("certFile = " + certFile);
        try {
            return Certificate.getInstance(PKIXUtils.readFile(certFile));
        } catch (PKIXException e) {
            throw new IOException("Error reading certificate", e);
        }
    }

    // Это не должно использоваться !!! Теоретически.
    @Override
    public void verify(PublicKey publicKey) throws CertificateException {
        throw new CertificateException("Unsupported method");
    }

    @Override
    public void verify(PublicKey publicKey, String s) throws CertificateException {
        throw new CertificateException("Unsupported method");
    }

    /**
     * Converts the stored BitString signature into the raw form used by the adapter's signature
     * algorithm, then has the adapter check it over the body's encoding. The adapter's boolean is
     * returned as is. A DecodingException during conversion becomes a CryptoException.
     */
    public boolean verify(VerifyAdapter verification) throws CryptoException {
        try {
            return verification.verify(info.encode(), CryptoConverter.signBitString2Bytes(verification.getSignatureAlgorithm(), signature));
        } catch (DecodingException e) {
            throw new CryptoException(e);
        }
    }

    @Override
    public PublicKey getPublicKey() {
        return null;
    }

    public TBSCertificate getInfo() {
        return info;
    }

    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return algId;
    }


    @Override
    public Asn1Tag getTag() {
        return TAG;
    }

    @Override
    public void encode(final OutputStream out) throws IOException {
        encode(TAG, out);
    }

    /**
     * Writes the three parts as a SEQUENCE under tag t, in the order body, algorithm, signature.
     * encode(OutputStream) passes the default SEQUENCE tag.
     */
    @Override
    public void encode(Asn1Tag t, final OutputStream out) throws IOException {
        ASN1Sequence result = new ASN1Sequence();
        result.add(info);
        result.add(algId);
        result.add(signature);
        result.encode(t, out);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the superclass hash, which java.security.cert.Certificate derives from
        // getEncoded, then mixes in the three fields with multiplier 31.
        int result = super.hashCode();
        result = prime * result + ((algId == null) ? 0 : algId.hashCode());
        result = prime * result + ((info == null) ? 0 : info.hashCode());
        result = prime * result + ((signature == null) ? 0 : signature.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The superclass comparison is on encoded forms. So two objects are equal only when their
        // encodings match, their classes match and all three fields are equal.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        final Certificate other = (Certificate) obj;
        if (algId == null) {
            if (other.algId != null)
                return false;
        } else if (!algId.equals(other.algId))
            return false;
        if (info == null) {
            if (other.info != null)
                return false;
        } else if (!info.equals(other.info))
            return false;
        if (signature == null) {
            if (other.signature != null)
                return false;
        } else if (!signature.equals(other.signature))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "Certificate [info=" + info + ", algId=" + algId + ", signature=" + signature + "]";
    }

    /**
     * Returns true only when the extended key usage extension is present, holds exactly one
     * purpose, and that purpose's dotted string equals id. A certificate listing id alongside any
     * other purpose returns false. Any exception while decoding also returns false.
     */
    private boolean hasExtendedKeyUsage(String id) {
        Extensions extensions = info.getExtensions();
        if (extensions != null) {
            try {
                AbstractExtension ext = extensions.decodeExtension(ExtendedKeyUsage.OID);
                if (ext == null)
                    return false;
                ExtendedKeyUsage keyUsage = (ExtendedKeyUsage) ext;
                if (keyUsage.size() != 1)
                    return false;
                return id.equals(keyUsage.getKeyPurposeId(0).toString());
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }




}
