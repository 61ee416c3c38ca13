/*
 * Holds an imported certificate together with the record fields derived from it, and flattens them
 * into numbered key–value content. setCertificate must run first: it fills the serial number,
 * public key info, key identifier, validity dates and common name. getSpki, isValid, the verify
 * methods and toContent all read the certificate or the fields it sets. verifySign and selfSigned
 * check the signature against an issuer or against the certificate itself, and on success record a
 * root id. equals and hashCode use every field except verified.
 */
package com.melrinia.util.security;

import com.melrinia.util.DecodingException;
import com.melrinia.document.DefaultContent;
import com.melrinia.security.GepardManager;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.primitive.Time;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.NameAttribute;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;
import com.melrinia.security.pkix.x509.ext.SubjectKeyIdentifier;
import com.melrinia.security.pkix.x509.ext.UsageBits;
import com.melrinia.security.pkix.x509.ext.KeyUsage;
import com.melrinia.security.pkix.x509.Extensions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

public class ImportedCertificate {

	/**
	 * This is always 0, since it is final and initialised here. It is written to key "0" by
	 * toContent and printed by toString.
	 */
	private final int typeId = 0;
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
	 * Boxed, so equals and hashCode handle null. The constructor sets it to 1, and both verify
	 * methods set 1 again on success.
	 */
	private Integer statusCertId;
	private Certificate certificate;
	/**
	 * Holds the result of the last verifySign or selfSigned call, and stays false until one of
	 * them returns true. It is left out of equals and hashCode.
	 */
	private boolean verified;

	public boolean isVerified() {
		return verified;
	}

	public ImportedCertificate(int ownerId) {
		this.ownerId = ownerId;
		this.statusCertId = 1;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public Integer getIdOwner() {
		return ownerId;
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
	 * Re-encodes the stored key info on every call. setCertificate or setSpki must have run first,
	 * or spki is null.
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

	// X509 Certificate
	public Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(Certificate certificate) {
		this.certificate = certificate;
		this.serialNumber = certificate.printSerialNumber();
		this.spki = certificate.getInfo().getSubjectPublicKeyInfo();
		Extensions extensionSet = certificate.getInfo().getExtensions();
		// A certificate without extensions is rejected with a RuntimeException. By then
		// certificate, serialNumber and spki have already been replaced.
		if (extensionSet == null) {
			throw new RuntimeException("Wrong certificate format");
		}
		SubjectKeyIdentifier subjectKeyIdentifiers = (SubjectKeyIdentifier) extensionSet
				.decodeExtension(SubjectKeyIdentifier.OID);
		// Without a subject key identifier, the previous keyIdentifier value is kept. With one, it
		// is stored as uppercase hex, the same form CertificateUtils.getKeyIdentifierHex returns.
		if (subjectKeyIdentifiers != null) {
			this.keyIdentifier = DatatypeConverter
					.printHexBinary(subjectKeyIdentifiers.getKeyIdentifierBytes());
		}
		this.notBefore = certificate.getNotBefore();
		this.notAfter = certificate.getNotAfter();
		// A decoding failure of the subject name only prints the trace, so commonName keeps its
		// earlier value.
		try {
			this.commonName = certificate.getInfo().getSubject()
					.getAttributeValue(NameAttribute.CN);
		} catch (DecodingException e) {
			e.printStackTrace();
		}
	}

	public Integer getIdu() {
		return 0;
	}

	/**
	 * Checks this certificate's signature with a verifier built from the issuing certificate. On
	 * success the status becomes 1 and the given root id is stored. On failure the status and root
	 * id are left alone and only verified turns false.
	 */
	public boolean verifySign(Certificate caCertificate, String rootCertId)
			throws CryptoException {
		VerifyAdapter va = GepardManager.getVerifyAdapter(caCertificate);
		verified = getCertificate().verify(va);
		if (verified) {
			setStatusCertId(1);
			setRootCertId(rootCertId);
		}
		return verified;
	}
	
	/**
	 * Compares the certificate's validity period with the current time on each call, so a
	 * certificate must already be set.
	 */
	public boolean isValid () {
		Time now = new Time();
		return certificate.getInfo().getValidity().isValidAt(now);
	}

	/**
	 * Works like verifySign but verifies with the certificate's own key, and on success records
	 * "0" as the root id.
	 */
	public boolean selfSigned() throws CryptoException {
		VerifyAdapter va = GepardManager.getVerifyAdapter(getCertificate());
		verified = getCertificate().verify(va);
		if (verified) {
			setStatusCertId(1);
			setRootCertId("0");
		}
		return verified;
	}

	/**
	 * Collects service codes as strings: "0" when key usage allows certificate or CRL signing, "1"
	 * for an OCSP certificate and "2" for a TSP certificate. These equal the values of the three
	 * type-id constants. One certificate can yield several codes, such as {"0","1"}, and an unset
	 * certificate gives an empty set.
	 */
	public Set getSupportedServices() {
		Set result = new HashSet();
		if (certificate != null) {
			KeyUsage ku = (KeyUsage) certificate
					.getInfo()
					.getExtensions()
					.decodeExtension(
							KeyUsage.OID);
			if (ku != null) {
				if (ku.getBit(UsageBits.KEY_CERT_SIGN)
						|| ku.getBit(UsageBits.CRL_SIGN)) {
					result.add(String.valueOf(0));
				}
			}
			if (certificate.isOCSPCertificate()) {
				result.add(String.valueOf(1));
			}
			if (certificate.isTSPCertificate()) {
				result.add(String.valueOf(2));
			}

		}
		return result;
	}
	
	/**
	 * Writes twelve entries under keys "0" to "11" into cp1251 content. The serial number and
	 * encoded certificate are read from the certificate itself rather than from the fields, so a
	 * certificate must be set. notBefore and notAfter must be non-null for the date formatting.
	 */
	public DefaultContent toContent() {
		DefaultContent content = new DefaultContent("cp1251");
		content.set("0", String.valueOf(typeId));
		content.set("1", certificate.printSerialNumber());
		content.set("2", String.valueOf(ownerId));
		// String.valueOf turns a null serviceId or rootCertId into the text "null" rather than an
		// empty entry.
		content.set("3", String.valueOf(serviceId));
		content.set("4", String.valueOf(rootCertId));
		content.set("5", DatatypeConverter.printHexBinary(this.getSpki()));
		content.set("6", this.getKeyIdentifier());
		// Dates are rendered as day, month and year, then 24-hour time with milliseconds, in the
		// JVM's default time zone.
		content.set("7", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS").format(notBefore));
		content.set("8", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS").format(notAfter));
		content.set("9", this.commonName);
		content.set("10", String.valueOf(statusCertId));
		content.set("11", DatatypeConverter.printHexBinary(certificate.encode()));
		return content;
	}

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
		if (statusCertId == null) {
			if (other.statusCertId != null)
				return false;
		} else if (!statusCertId.equals(other.statusCertId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return typeId + " : " + commonName;
	}

	@Override
	public int hashCode() {
		// Combines, with multiplier 31, the same fields that equals compares, so equal objects
		// hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((certificate == null) ? 0 : certificate.hashCode());
		result = prime * result
				+ ((commonName == null) ? 0 : commonName.hashCode());
		result = prime * result + typeId;
		result = prime * result
				+ ((keyIdentifier == null) ? 0 : keyIdentifier.hashCode());
		result = prime * result
				+ ((notAfter == null) ? 0 : notAfter.hashCode());
		result = prime * result
				+ ((notBefore == null) ? 0 : notBefore.hashCode());
		result = prime * result + ownerId;
		result = prime * result
				+ ((rootCertId == null) ? 0 : rootCertId.hashCode());
		result = prime * result
				+ ((serialNumber == null) ? 0 : serialNumber.hashCode());
		result = prime * result
				+ ((serviceId == null) ? 0 : serviceId.hashCode());
		result = prime * result + ((spki == null) ? 0 : spki.hashCode());
		result = prime * result
				+ ((statusCertId == null) ? 0 : statusCertId.hashCode());
		return result;
	}

	/**
	 * Type codes; getSupportedServices emits these values as strings.
	 */
	public static final int CERTIFICATION_TYPE_ID = 0;
	public static final int OCSP_TYPE_ID = 1;
	public static final int TSP_TYPE_ID = 2;

}
