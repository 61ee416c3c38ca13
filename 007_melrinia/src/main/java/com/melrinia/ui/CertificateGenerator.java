/*
 * Builds a DER-encoded X.509 certificate signed with a key held in a GostKeyStore. encode calls
 * generateCertificate with no signer name, so the issuer falls back to the subject.
 * generateCertificate derives the key data through KeyInfo and writes the to-be-signed part with
 * encodeTbsCertificate. It signs those bytes with HashEngineImpl.sign, appends the algorithm
 * identifier and the signature bit string, and wraps the result in an outer SEQUENCE.
 */
package com.melrinia.ui;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.CertificateExtensions;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateSubjectName;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.UniqueIdentity;
import sun.security.x509.X500Name;

class CertificateGenerator extends CertificateEncoder {
	com.melrinia.security.gost.GostKeyStore signingKey;

	CertificateGenerator(com.melrinia.security.gost.GostKeyStore keyStore) {
		super();
		this.signingKey = keyStore;
	}

	@Override
	public byte[] encode(byte[] alg, char[] sbinKey, BigInteger serial, int days,
						 byte[] publicKey, X500Principal dn) {
		return this.generateCertificate(alg, sbinKey, serial, days, publicKey, dn, null);
	}

	public byte[] generateCertificate(byte[] alg, char[] sbinKey,
                                      BigInteger serial, int days, byte[] publicKey,
                                      X500Principal principal, X500Principal signerDN) {
		// Zero or negative validity is rejected before anything is encoded.
		if (days <= 0) {
			throw new IllegalArgumentException("invalid validity value: " + days);
		}
		KeyInfo info;
		info = new KeyInfo(this, publicKey);
		Date now = new Date();
		long millisPerDay = 24L * 60 * 60 * 1000;
		// The cast to long prevents int overflow: 30 days is 30 × 86,400,000 = 2,592,000,000 ms,
		// which is larger than Integer.MAX_VALUE.
		Date stopValidityDate = new Date(now.getTime() + (long)days * millisPerDay);
		try {
			// The version field is zero-based, so the value 2 marks an X.509 v3 certificate.
			CertificateVersion certVersion = new CertificateVersion(2);
			CertificateValidity certValidity = new CertificateValidity(now, stopValidityDate);
			CertificateSerialNumber givenSerialNumber = new CertificateSerialNumber(serial);
			CertificateSubjectName subject;
			// With no principal, the subject becomes the default name that KeyInfo derives.
			if (principal != null) {
				subject = new CertificateSubjectName(new X500Name(principal.getEncoded()));
			} else {
				subject = new CertificateSubjectName(info.defaultName);
			}

			// The issuer is signerDN if given, else the subject principal, else the same default
			// name, so leaving both out gives a self-named certificate.
			X500Name svixName = signerDN != null
					? new X500Name(signerDN.getEncoded())
					: (principal != null ? new X500Name(principal.getEncoded())
						: info.defaultName);
			CertificateSubjectName signerSubject = new CertificateSubjectName(svixName);

			DerOutputStream certificateStream = new DerOutputStream();
			DerOutputStream tbsCertificateEncoded = new DerOutputStream();
			this.encodeTbsCertificate(tbsCertificateEncoded, certVersion, givenSerialNumber,
					info.algorithmId, signerSubject, certValidity, info.publicKeyValue, subject,
					null, null, null);
			// The bytes are taken before anything else is appended, so the signature covers only
			// the to-be-signed structure.
			byte[] tbsCertificate = tbsCertificateEncoded.toByteArray();
			// The algorithm identifier goes into the same stream after the TBS bytes. The stream
			// then holds the three certificate elements in order: TBS, algorithm, signature.
			info.algorithmId.encode(tbsCertificateEncoded);
			byte[] signature = HashEngineImpl.sign(this.signingKey, alg, sbinKey,
					tbsCertificate);
			tbsCertificateEncoded.putBitString(signature);
			// Tag 48 (0x30) is the DER tag for a constructed SEQUENCE.
			certificateStream.write((byte) 48, tbsCertificateEncoded);
			return certificateStream.toByteArray();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Writes the fields in TBSCertificate order: version, serial, signature algorithm, issuer,
	 * validity, subject, public key, then the optional unique ids and extensions, and wraps them
	 * in a SEQUENCE.
	 */
	private void encodeTbsCertificate(DerOutputStream targetStream,
									  CertificateVersion certVersion,
									  CertificateSerialNumber serialNumber, SignatureAlgorithm algID,
									  CertificateSubjectName issuer, CertificateValidity validity,
									  DerValue subjectPublicKey, CertificateSubjectName subject,
									  UniqueIdentity issuerID, UniqueIdentity subjectID,
									  CertificateExtensions extensions)
									throws IOException, CertificateException {
		DerOutputStream certEnvelope = new DerOutputStream();
		certVersion.encode(certEnvelope);
		serialNumber.encode(certEnvelope);
		algID.encode(certEnvelope);
		// The null-name checks apply only to a version that compares equal to 0, which is v1.
		if (certVersion.compare(0) == 0 && issuer.toString() == null) {
			throw new IllegalArgumentException("Null issuer DN not allowed in v1 certificate");
		} else {
			issuer.encode(certEnvelope);
			validity.encode(certEnvelope);
			if (certVersion.compare(0) == 0 && subject.toString() == null) {
				throw new IllegalArgumentException("Null subject DN not allowed in v1 certificate");
			} else {
				subject.encode(certEnvelope);
				subjectPublicKey.encode(certEnvelope);
				if (issuerID != null) {
					// Class byte -128 (0x80) is context-specific and false marks a primitive form,
					// giving implicit tag [1] for the issuer id and [2] for the subject id below.
					issuerID.encode(certEnvelope, DerValue.createTag((byte)-128, false, (byte)1));
				}

				if (subjectID != null) {
					subjectID.encode(certEnvelope, DerValue.createTag((byte)-128, false, (byte)2));
				}

				if (extensions != null) {
					extensions.encode(certEnvelope);
				}

				targetStream.write((byte) 48, certEnvelope);
			}
		}
	}
}
