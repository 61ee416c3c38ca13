/*
 * Holds one imported certificate together with the record fields stored for it: owner, service and
 * root ids, public key, key identifier, validity dates, common name and a status id.
 * setCertificate fills most of those fields from a parsed Certificate, so it must run before
 * verifySign, selfSigned, isValid, getSupportedServices or toContent, which read the stored
 * certificate. The two verification methods record their outcome in verified and, on success, set
 * the status to active and the root certificate id. toContent flattens the record into numbered
 * text fields, and equals and hashCode compare the same twelve fields.
 */
package com.melrinia.util.security;

import com.melrinia.document.DefaultContent;
import com.melrinia.security.GepardManager;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.primitive.Time;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.NameAttribute;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;
import com.melrinia.security.pkix.x509.ext.KeyUsage;
import com.melrinia.security.pkix.x509.ext.SubjectKeyIdentifier;
import com.melrinia.security.pkix.x509.ext.UsageBits;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

public class ImportedCertificate {
    /**
     * It is final and set from CERTIFICATION_TYPE_ID, so every instance reports type 0 through
     * getIdu and toContent, whatever services getSupportedServices finds.
     */
    private final int typeId = CERTIFICATION_TYPE_ID;
    private String serialNumber;
    private int ownerId = 0;
    private String serviceId;
    private String rootCertId;
    private SubjectPublicKeyInfo spki;
    private String keyIdentifier;
    private Date notBefore;
    private Date notAfter;
    private String commonName;
    /**
     * Boxed, but never null: the constructor sets it to STATUS_ACTIVE and the only setter takes an
     * int. That keeps the unboxing in getStatusCertId, equals and hashCode from failing.
     */
    private Integer statusCertId;
    private Certificate certificate;
    /**
     * False until verifySign or selfSigned runs; after that it holds the result of the most recent
     * of those calls.
     */
    private boolean verified;

    /**
     * These ids go into getSupportedServices as strings, such as "1" for an OCSP certificate.
     */
    public static final int CERTIFICATION_TYPE_ID = 0;
    public static final int OCSP_TYPE_ID = 1;
    public static final int TSP_TYPE_ID = 2;

    public boolean isVerified() {
        return verified;
    }

    public ImportedCertificate(int ownerId) {
        this.ownerId = ownerId;
        this.statusCertId = CertificateStatus.STATUS_ACTIVE;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Integer getIdOwner() {
        return this.ownerId;
    }


    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getRootCertId() {
        return rootCertId;
    }

    public void setRootCertId(String rootCertId) {
        this.rootCertId = rootCertId;
    }

    /**
     * Encodes the stored key on every call; spki comes either from setSpki or from the certificate
     * in setCertificate.
     */
    public byte[] getSpki() {
        return spki.encode();
    }

    public void setSpki(SubjectPublicKeyInfo spki) {
        this.spki = spki;
    }

    public String getKeyIdentifier() {
        return keyIdentifier;
    }

    public void setKeyIdentifier(String keyIdentifier) {
        this.keyIdentifier = keyIdentifier;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public int getStatusCertId() {
        return statusCertId;
    }

    public void setStatusCertId(int statusCertId) {
        this.statusCertId = statusCertId;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    /**
     * Serial number and public key are copied before the extensions check. A certificate without
     * extensions therefore throws RuntimeException after certificate, serialNumber and spki have
     * already been replaced. A missing subject key identifier leaves keyIdentifier at its previous
     * value, and a DecodingException on the common name is printed and leaves commonName
     * unchanged.
     */
    public void setCertificate(Certificate certificate) {
        this.certificate = certificate;
        this.serialNumber = certificate.printSerialNumber();
        this.spki = certificate.getInfo().getSubjectPublicKeyInfo();
        Extensions exts = certificate.getInfo().getExtensions();
        if (exts == null) {
            throw new RuntimeException("Wrong certificate format");
        }
        SubjectKeyIdentifier ext =
                (SubjectKeyIdentifier) exts.getDecoded(SubjectKeyIdentifier.OID);
        if (ext != null)
            this.keyIdentifier =
                    DatatypeConverter.printHexBinary(ext.getKeyIdentifierBytes());
        this.notBefore = certificate.getNotBefore();
        this.notAfter = certificate.getNotAfter();
        try {
            this.commonName =
                    certificate.getInfo()
                            .getSubject()
                            .getAttributeValue(NameAttribute.CN);
        } catch (DecodingException e) {
            e.printStackTrace();
        }
    }

    public Integer getIdu() {
        return typeId;
    }

    /**
     * Checks this certificate's signature with a verifier built from the issuer's certificate. On
     * failure, status and rootCertId keep their previous values and only verified changes.
     */
    public boolean verifySign(Certificate parentCert, String signParentId) throws CryptoException {
        VerifyAdapter adapter = GepardManager.getVerifyAdapter(parentCert);
        verified = getCertificate().verify(adapter);
        if (verified) {
            setStatusCertId(CertificateStatus.STATUS_ACTIVE);
            setRootCertId(signParentId);
        }
        return verified;
    }

    /**
     * Reads the validity period of the stored certificate, so setCertificate must have run first.
     */
    public boolean isValid() {
        return certificate.getInfo().getValidity().isValidAt(new Time());
    }

    /**
     * Same flow as verifySign, but verifies against the certificate's own key and records "0" as
     * the root certificate id.
     */
    public boolean selfSigned() throws CryptoException {
        VerifyAdapter adapter = GepardManager.getVerifyAdapter(getCertificate());
        verified = getCertificate().verify(adapter);
        if (verified) {
            setStatusCertId(CertificateStatus.STATUS_ACTIVE);
            setRootCertId("0");
        }
        return verified;
    }



    /**
     * Returns a raw set of type ids as strings, and one certificate can yield several. For
     * example, it returns {"0", "2"} when key usage allows certificate or CRL signing and the
     * certificate is also a TSP certificate. The set is empty when no certificate is stored.
     */
    public Set getSupportedServices() {
        Set certTypeIds = new HashSet();

        if (certificate != null) {
            Extensions certExts = certificate.getInfo().getExtensions();
            KeyUsage keyUsage = (KeyUsage)certExts.getDecoded(KeyUsage.oid);
            if (keyUsage != null && (keyUsage.isBitSet(UsageBits.KEY_CERT_SIGN)
                    || keyUsage.isBitSet(UsageBits.CRL_SIGN))) {
                certTypeIds.add(String.valueOf(CERTIFICATION_TYPE_ID));
            }

            if (certificate.isOCSPCertificate()) {
                certTypeIds.add(String.valueOf(OCSP_TYPE_ID));
            }

            if (certificate.isTSPCertificate()) {
                certTypeIds.add(String.valueOf(TSP_TYPE_ID));
            }
        }

        return certTypeIds;
    }

    /**
     * Fields are keyed "0" to "11", and key 1 is read from the certificate again rather than from
     * serialNumber. String.valueOf turns a null serviceId or rootCertId into the text "null".
     * Dates use day.month.year with hours, minutes, seconds and milliseconds, and key 11 holds the
     * whole certificate encoding as uppercase hex.
     */
    public DefaultContent toContent() {
        DefaultContent result = new DefaultContent("cp1251");
        result.set("0", String.valueOf(typeId));
        result.set("1", certificate.printSerialNumber());
        result.set("2", String.valueOf(ownerId));
        result.set("3", String.valueOf(serviceId));
        result.set("4", String.valueOf(rootCertId));
        result.set("5", DatatypeConverter.printHexBinary(getSpki()));
        result.set("6", getKeyIdentifier());
        result.set("7", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS").format(notBefore));
        result.set("8", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS").format(notAfter));
        result.set("9", commonName);
        result.set("10", String.valueOf(statusCertId));
        result.set("11", DatatypeConverter.printHexBinary(certificate.encode()));
        return result;
    }

    /**
     * Compares every stored field except verified, so two records that differ only in their
     * verification result are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ImportedCertificate other = (ImportedCertificate) obj;
        if (certificate == null) {
            if (other.certificate != null)
                return false;
        } else if (!certificate.equals(other.certificate))
            return false;
        if (commonName == null) {
            if (other.commonName != null)
                return false;
        } else if (!commonName.equals(other.commonName))
            return false;
        if (typeId != other.typeId)
            return false;
        if (keyIdentifier == null) {
            if (other.keyIdentifier != null)
                return false;
        } else if (!keyIdentifier.equals(other.keyIdentifier))
            return false;
        if (notAfter == null) {
            if (other.notAfter != null)
                return false;
        } else if (!notAfter.equals(other.notAfter))
            return false;
        if (notBefore == null) {
            if (other.notBefore != null)
                return false;
        } else if (!notBefore.equals(other.notBefore))
            return false;
        if (ownerId != other.ownerId)
            return false;
        if (rootCertId == null) {
            if (other.rootCertId != null)
                return false;
        } else if (!rootCertId.equals(other.rootCertId))
            return false;
        if (serialNumber == null) {
            if (other.serialNumber != null)
                return false;
        } else if (!serialNumber.equals(other.serialNumber))
            return false;
        if (serviceId == null) {
            if (other.serviceId != null)
                return false;
        } else if (!serviceId.equals(other.serviceId))
            return false;
        if (spki == null) {
            if (other.spki != null)
                return false;
        } else if (!spki.equals(other.spki))
            return false;
        return statusCertId.equals(other.statusCertId);
    }

    @Override
    public String toString() {
        return this.typeId + " : " + this.commonName;

    }

    /**
     * Mixes the same twelve fields as equals with the multiplier 31, so equal records always get
     * equal hash codes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result =
                prime * result + ((certificate == null) ? 0 : certificate.hashCode());
        result =
                prime * result + ((commonName == null) ? 0 : commonName.hashCode());
        result = prime * result + typeId;
        result =
                prime * result +
                        ((keyIdentifier == null) ? 0 : keyIdentifier.hashCode());
        result =
                prime * result + ((notAfter == null) ? 0 : notAfter.hashCode());
        result =
                prime * result + ((notBefore == null) ? 0 : notBefore.hashCode());
        result = prime * result + ownerId;
        result =
                prime * result + ((rootCertId == null) ? 0 : rootCertId.hashCode());
        result =
                prime * result +
                        ((serialNumber == null) ? 0 : serialNumber.hashCode());
        result =
                prime * result + ((serviceId == null) ? 0 : serviceId.hashCode());
        result = prime * result + ((spki == null) ? 0 : spki.hashCode());
        result = prime * result + statusCertId;
        return result;
    }
}
