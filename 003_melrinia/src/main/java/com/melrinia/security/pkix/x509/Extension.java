/*
 * Represents one extension as an OID, a critical flag and a raw octet-string value. decode(byte[])
 * reads one from bytes through the shared ExtensionDecoder, encode writes it back, and decodeValue
 * turns the raw value into a typed AbstractExtension chosen by OID. The typed classes are built
 * from this object, so what they see depends on extnId and extnValue at the moment decodeValue
 * runs. The constructor rejects a null OID or value; the setters store their argument directly.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DerBoolean;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.exception.TspException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.ext.AbstractExtension;
import com.melrinia.security.pkix.x509.ext.AuthorityInfoAccess;
import com.melrinia.security.pkix.x509.ext.AuthorityKeyIdentifier;
import com.melrinia.security.pkix.x509.ext.BasicConstraints;
import com.melrinia.security.pkix.x509.ext.CRLReason;
import com.melrinia.security.pkix.x509.ext.CertificateIssuer;
import com.melrinia.security.pkix.x509.ext.CertificatePolicies;
import com.melrinia.security.pkix.x509.ext.CrlID;
import com.melrinia.security.pkix.x509.ext.DeltaCRLIndicator;
import com.melrinia.security.pkix.x509.ext.ExtendedKeyUsage;
import com.melrinia.security.pkix.x509.ext.HoldInstructionCode;
import com.melrinia.security.pkix.x509.ext.InvalidityDate;
import com.melrinia.security.pkix.x509.ext.IssuerAlternativeName;
import com.melrinia.security.pkix.x509.ext.KeyUsage;
import com.melrinia.security.pkix.x509.ext.Nonce;
import com.melrinia.security.pkix.x509.ext.ServiceLocator;
import com.melrinia.security.pkix.x509.ext.SubjectAltName;
import com.melrinia.security.pkix.x509.ext.SubjectDirectoryAttributes;
import com.melrinia.security.pkix.x509.ext.SubjectInfoAccess;
import com.melrinia.security.pkix.x509.ext.SubjectKeyIdentifier;
import com.melrinia.security.pkix.x509.ext.AcceptableResponses;
import com.melrinia.security.pkix.x509.ext.FreshestCRL;
import com.melrinia.security.pkix.x509.ext.QCStatements;
import com.melrinia.security.pkix.x509.ext.ArchiveCutoff;
import com.melrinia.security.pkix.x509.ext.CRLDistributionPoints;
import com.melrinia.security.pkix.x509.ext.CRLNumber;
import com.melrinia.security.pkix.x509.ext.PrivateKeyUsagePeriod;
import com.melrinia.security.pkix.x509.ext.UnsupportedExtension;

import java.io.IOException;
import java.io.OutputStream;

public class Extension extends PrimitiveBase {
	/**
	 * Used by decode(byte[]) to turn bytes into an Extension.
	 */
	public static final Decoder2 DECODER = new ExtensionDecoder();

	private PolicyOid extnId;

	/**
	 * False unless the constructor or setCritical sets it; it decides whether encode writes the
	 * boolean element.
	 */
	private boolean critical;

	/**
	 * Holds the extension's inner encoding still wrapped as an octet string; the typed classes
	 * from decodeValue interpret it.
	 */
	private OctetStringValue extnValue;

	public Extension(PolicyOid extnId, boolean critical,
			OctetStringValue extnValue) {
		super(Extension.class);

		debug("extnID = " + extnId + ", critical = " + critical
				+ ", extnValue = " + extnValue);

		// The flag is a primitive and needs no check, so only the OID and value must be non-null.
		PKIXUtils.verifyNotNull(extnId, extnValue);

		this.extnId = extnId;
		this.critical = critical;
		this.extnValue = extnValue;
	}

	/**
	 * @param extnId
	 *            the extnId to set
	 */
	public void setExtnId(PolicyOid extnId) {
		this.extnId = extnId;
	}

	/**
	 * @param critical
	 *            the critical to set
	 */
	public void setCritical(boolean critical) {
		this.critical = critical;
	}

	/**
	 * @param extnValue
	 *            the extnValue to set
	 */
	public void setExtnValue(OctetStringValue extnValue) {
		this.extnValue = extnValue;
	}

	/**
	 * @return the extnId
	 */
	public PolicyOid getExtnId() {
		return extnId;
	}

	/**
	 * @return the critical
	 */
	public boolean isCritical() {
		return critical;
	}

	/**
	 * @return the extnValue
	 */
	public OctetStringValue getExtnValue() {
		return extnValue;
	}

	/**
	 * Return value of extension in bytes
	 * 
	 * @return value
	 */
	public byte[] getExtnValueBytes() {
		// Returns whatever OctetStringValue.getBytes gives; if setExtnValue stored null, this
		// throws NullPointerException.
		return extnValue.getBytes();
	}

	/**
	 * Return initialized instance of value
	 * 
	 * @return extension value
	 * @throws TspException
	 */
	public AbstractExtension decodeValue() throws TspException {
		// OIDs are tested one after another and the first equal one wins, so each typed class
		// needs a distinct OID, and adding a type means adding a check here. For example, an
		// extnId equal to KeyUsage.OID passes the first twelve checks without a match and returns
		// new KeyUsage(this).
		try {
			if (extnId.equals(AuthorityInfoAccess.OID)) {
				return new AuthorityInfoAccess(this);
			}

			if (extnId.equals(AuthorityKeyIdentifier.OID)) {
				return new AuthorityKeyIdentifier(this);
			}

			if (extnId.equals(BasicConstraints.OID)) {
				return new BasicConstraints(this);
			}

			if (extnId.equals(CRLReason.OID)) {
				return new CRLReason(this);
			}

			if (extnId.equals(CertificateIssuer.OID)) {
				return new CertificateIssuer(this);
			}

			if (extnId.equals(CertificatePolicies.OID)) {
				return new CertificatePolicies(this);
			}

			if (extnId.equals(CrlID.OID)) {
				return new CrlID(this);
			}

			if (extnId.equals(DeltaCRLIndicator.OID)) {
				return new DeltaCRLIndicator(this);
			}

			if (extnId.equals(ExtendedKeyUsage.OID)) {
				return new ExtendedKeyUsage(this);
			}

			if (extnId.equals(HoldInstructionCode.OID)) {
				return new HoldInstructionCode(this);
			}

			if (extnId.equals(InvalidityDate.OID)) {
				return new InvalidityDate(this);
			}

			if (extnId.equals(IssuerAlternativeName.OID)) {
				return new IssuerAlternativeName(this);
			}

			if (extnId.equals(KeyUsage.OID)) {
				return new KeyUsage(this);
			}

			if (extnId.equals(Nonce.OID)) {
				return new Nonce(this);
			}

			if (extnId.equals(ServiceLocator.OID)) {
				return new ServiceLocator(this);
			}

			if (extnId.equals(SubjectAltName.OID)) {
				return new SubjectAltName(this);
			}

			if (extnId.equals(SubjectDirectoryAttributes.OID)) {
				return new SubjectDirectoryAttributes(this);
			}

			if (extnId.equals(SubjectInfoAccess.OID)) {
				return new SubjectInfoAccess(this);
			}

			if (extnId.equals(SubjectKeyIdentifier.OID)) {
				return new SubjectKeyIdentifier(this);
			}

			if (extnId.equals(AcceptableResponses.OID)) {
				return new AcceptableResponses(this);
			}

			if (extnId.equals(FreshestCRL.OID)) {
				return new FreshestCRL(this);
			}

			if (extnId.equals(QCStatements.OID)) {
				return new QCStatements(this);
			}

			if (extnId.equals(ArchiveCutoff.oid)) {
				return new ArchiveCutoff(this);
			}

			if (extnId.equals(CRLDistributionPoints.oid)) {
				return new CRLDistributionPoints(this);
			}

			if (extnId.equals(CRLNumber.oid)) {
				return new CRLNumber(this);
			}

			if (extnId.equals(PrivateKeyUsagePeriod.oid)) {
				return new PrivateKeyUsagePeriod(this);
			}

			// Reached only when no known OID matched; an unknown extension yields a warning and a
			// generic wrapper, not an error.
			warn("NO_DECODER = " + extnId);
			return new UnsupportedExtension(this);
		} catch (Exception e) {
			// Any exception thrown while building a typed extension is wrapped, so callers see the
			// single checked type TspException.
			throw new TspException(e);
		}
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
		ASN1Sequence sequence = new ASN1Sequence();

		sequence.add(extnId);
		// A non-critical extension encodes as two elements and a critical one as three; false is
		// never written, following DER's rule that a value equal to its DEFAULT is omitted.
		if (critical) {
			sequence.add(new DerBoolean(true));
		}
		sequence.add(extnValue);

		sequence.encode(tag, out);
	}

	/**
	 * Build Extension from DER encoding
	 * 
	 * @param encoded
	 * @return Extension
	 * @throws PKIXException
	 */
	public static Extension decode(final byte[] encoded) throws PKIXException {
		try {
			// BerUtil.decode runs DECODER over the whole array, and the cast relies on that
			// decoder returning an Extension; a DecodingException is rewrapped with the
			// INCORRECT_DECODING_ASN1 code.
			return (Extension) BerUtil.decode(DECODER, encoded);
		} catch (DecodingException e) {
			throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Extension [extnId=");
		builder.append(extnId);
		builder.append(", critical=");
		builder.append(critical);
		builder.append(", extnValue=");
		builder.append(extnValue);
		builder.append("]");
		return builder.toString();
	}
}
