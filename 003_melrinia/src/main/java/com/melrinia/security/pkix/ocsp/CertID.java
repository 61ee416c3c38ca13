/*
 * Holds the four values that identify one certificate for a status check: a hash algorithm, hashes
 * of the issuer's name and public key, and the subject's serial number. The values come either
 * straight from the caller or are computed from an issuer certificate and a subject certificate
 * through a DigestAdapter. Both constructors and every setter reject null, so encode can always
 * write all four. encode writes them as one SEQUENCE, and TEMPLATE is the decoder for that form.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.Decoder2;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;

import java.io.IOException;
import java.io.OutputStream;

public class CertID extends PrimitiveBase
{
	private AlgorithmIdentifier hashAlg;
	private OctetStringValue issNameHash;
	private OctetStringValue issPKHash;
	private AsnInteger serialNumber;
	
	public static final Decoder2 TEMPLATE = new CertIdDecoder();
	
	public CertID(AlgorithmIdentifier hashAlg, OctetStringValue issNameHash,
			OctetStringValue issPKHash, AsnInteger serialNumber)
	{
		super(CertID.class);
		debug(new StringBuilder().append("hashAlg = ").append(hashAlg)
				.append(", issNameHash = ").append(issNameHash)
				.append(", issPKHash = ").append(issPKHash)
				.append(", serialNumber = ").append(serialNumber).toString());

		PKIXUtils.verifyNotNull(hashAlg, issNameHash, issPKHash, serialNumber);
		this.hashAlg = hashAlg;
		this.issNameHash = issNameHash;
		this.issPKHash = issPKHash;
		this.serialNumber = serialNumber;
	}
	
	/**
	 * Both hashes come from the same adapter, and that adapter's algorithm becomes hashAlg, so the
	 * algorithm and the two hashes always match. Only the serial number is read from the subject;
	 * everything else comes from the issuer.
	 */
	public CertID(DigestAdapter digestAdapter, Certificate issuer, Certificate subject)
	{
		super(CertID.class);
		debug(new StringBuilder().append("digestAdapter = ").append(digestAdapter)
				.append(", issuer = ").append(issuer)
				.append(", subject = ").append(subject).toString());

		PKIXUtils.verifyNotNull(digestAdapter, issuer, subject);
		this.hashAlg = digestAdapter.getDigestAlgorithm();
		// The issuer's own subject name is hashed in its encoded form, so the name hash depends on
		// the exact bytes that encode() produces.
		byte[] issNameHash = digestAdapter.digest(issuer.getInfo().getSubject().encode());
		byte[] issPKHash = digestAdapter.digest(issuer.getInfo().getSubjectPublicKeyInfo().getPublicKeyBytes());
		this.issNameHash = new OctetStringValue(issNameHash);
		this.issPKHash = new OctetStringValue(issPKHash);
		this.serialNumber = subject.getInfo().getSerialNumber();
	}
	
	public AlgorithmIdentifier getHashAlg()
	{
		return hashAlg;
	}

	public void setHashAlg(AlgorithmIdentifier hashAlg)
	{
		debug(new StringBuilder().append("hashAlg = ").append(hashAlg).toString());
		PKIXUtils.verifyNotNull(hashAlg);
		this.hashAlg = hashAlg;
	}

	public OctetStringValue getIssNameHash()
	{
		return issNameHash;
	}

	public void setIssNameHash(OctetStringValue issNameHash)
	{
		debug(new StringBuilder().append("issNameHash = ").append(issNameHash).toString());
		PKIXUtils.verifyNotNull(issNameHash);
		this.issNameHash = issNameHash;
	}

	public OctetStringValue getIssPKHash()
	{
		return issPKHash;
	}

	public void setIssPKHash(OctetStringValue issPKHash)
	{
		debug(new StringBuilder().append("issPKHash = ").append(issPKHash).toString());
		PKIXUtils.verifyNotNull(issPKHash);
		this.issPKHash = issPKHash;
	}

	public AsnInteger getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(AsnInteger serialNumber)
	{
		debug(new StringBuilder().append("serialNumber = ").append(serialNumber).toString());
		PKIXUtils.verifyNotNull(serialNumber);
		this.serialNumber = serialNumber;
	}

	/**
	 * Formats the raw bytes returned by serialNumber.toByteArray with PKIXUtils.arrayToString, not
	 * the value as a number.
	 */
	public String serialNumberToString()
	{
		return PKIXUtils.arrayToString(serialNumber.toByteArray());
	}
	
	@Override
	public void encode(Asn1Tag tag, OutputStream out)
			throws IOException
	{
		// The order of the adds sets the encoded field order: algorithm, name hash, key hash, then
		// serial number. The given tag is applied to the outer sequence.
		ASN1Sequence seq = new ASN1Sequence();
		seq.add(hashAlg);
		seq.add(issNameHash);
		seq.add(issPKHash);
		seq.add(serialNumber);
		seq.encode(tag, out);
	}

	@Override
	public String toString()
	{
		return new StringBuilder().append("CertID [hashAlg=").append(hashAlg)
				.append(", issNameHash=").append(issNameHash)
				.append(", issPKHash=").append(issPKHash)
				.append(", serialNumber=").append(serialNumber).append("]")
				.toString();
	}
}
