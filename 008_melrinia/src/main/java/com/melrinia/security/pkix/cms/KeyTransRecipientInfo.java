/*
 * Holds an algorithm identifier, a HashValue key and an issuer-and-serial reference, encoded as a
 * SEQUENCE in that order. The constructors and setters require each input to be non-null. The
 * second constructor derives all three fields from a certificate: it digests the certificate's
 * encoding, takes the digest adapter's algorithm identifier, and builds the issuer-and-serial from
 * the certificate's issuer and serial number. The shared static decoder reads it back from bytes,
 * and failures are wrapped as PKIXException code 2.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.crl.Asn1Codec;
import com.melrinia.crl.BasicResponseException;
import com.melrinia.crl.Decoder;
import com.melrinia.crl.HashValue;
import com.melrinia.crl.Sequence;
import com.melrinia.crl.Tag;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.AbstractAsn1Object;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.GeneralName;
import com.melrinia.security.pkix.x509.GeneralNameType;
import com.melrinia.security.pkix.x509.GeneralNames;
import com.melrinia.security.pkix.x509.IssuerAndSerial;

import java.io.IOException;
import java.io.OutputStream;

public class KeyTransRecipientInfo extends AbstractAsn1Object {

	private AlgorithmIdentifier algorithm;
	private HashValue key;
	private IssuerAndSerial issuerAndSerial;

	public KeyTransRecipientInfo(AlgorithmIdentifier algorithm, HashValue key,
			IssuerAndSerial issuerAndSerial) {
		super(KeyTransRecipientInfo.class);
		PKIXUtils.verifyNotNull(algorithm, key, issuerAndSerial);
		this.algorithm = algorithm;
		this.key = key;
		this.issuerAndSerial = issuerAndSerial;
	}

	public KeyTransRecipientInfo(DigestAdapter transportDigestAlgorithm,
			Certificate certificate) {
		super(KeyTransRecipientInfo.class);
		PKIXUtils.verifyNotNull(transportDigestAlgorithm, certificate);
		// The key here is a digest of the whole encoded certificate made with the given adapter,
		// so its length is whatever that digest produces.
		byte[] hash = transportDigestAlgorithm.digest(certificate.encode());
		GeneralName issuerName = new GeneralName(GeneralNameType.DIRECTORY_NAME, certificate
				.getInfo().getIssuer());
		// The issuer is wrapped as a single directory-name GeneralName inside GeneralNames, and
		// the third IssuerAndSerial argument is left null.
		IssuerAndSerial issuerAndSerial = new IssuerAndSerial(new GeneralNames(
				issuerName), certificate.getInfo().getSerialNumber(), null);
		// Fields are assigned directly, so the setters' checks do not run; the verifyNotNull call
		// above covers only the inputs.
		this.algorithm = transportDigestAlgorithm.getAlgorithmIdentifier();
		this.key = new HashValue(hash);
		this.issuerAndSerial = issuerAndSerial;
	}

	public void setAlgorithm(AlgorithmIdentifier algorithm) {
		PKIXUtils.verifyNotNull(algorithm);
		this.algorithm = algorithm;
	}

	public void setKey(HashValue key) {
		PKIXUtils.verifyNotNull(key);
		this.key = key;
	}

	public void setIssuerAndSerial(IssuerAndSerial issuerAndSerial) {
		PKIXUtils.verifyNotNull(issuerAndSerial);
		this.issuerAndSerial = issuerAndSerial;
	}

	public AlgorithmIdentifier getAlgorithm() {
		return algorithm;
	}

	public HashValue getKey() {
		return key;
	}

	public IssuerAndSerial getIssuerAndSerial() {
		return issuerAndSerial;
	}

	// static fields and methods

	public static final Decoder decoder = new KeyTransRecipientInfoDecoder();

	public static KeyTransRecipientInfo decode(final byte[] data)
			throws PKIXException {
		try {
			return (KeyTransRecipientInfo) Asn1Codec.decode(decoder, data);
		} catch (BasicResponseException e) {
			throw new PKIXException(2, e);
		}
	}

	// ASN1Encodable

	@Override
	public void encode(Tag thisTag, OutputStream output) throws IOException {
		// The field order must match KeyTransRecipientInfoDecoder's template: algorithm, then key,
		// then issuer-and-serial.
		Sequence seq = new Sequence();
		seq.add(algorithm);
		seq.add(key);
		seq.add(issuerAndSerial);
		seq.encode(thisTag, output);
	}
}
