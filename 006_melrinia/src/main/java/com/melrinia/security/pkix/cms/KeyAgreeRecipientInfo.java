/*
 * Models a CMS key agreement recipient entry and answers recipient-side lookups on it. The lookup
 * methods share one matching pass: they walk each RecipientInfo in recipientEncryptedKeys, then
 * each RecipientEncryptedKey inside its KeyAgreeInfo, and compare the identifier with a given
 * certificate by issuer and serial number or by subject key identifier bytes. The first match
 * decides the result, which is the originator's public key, the originator's certificate, the ukm
 * octets or the encrypted key. Originator certificates are looked up first among those carried in
 * originator and then in a caller-supplied list. The checked decryptSessionKey validates key usage
 * and expiry of those certificates before decrypting.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.BitString;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.crypto.CipherAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.AttributeCertificateInfo;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.ext.KeyUsage;
import com.melrinia.security.pkix.x509.ext.SubjectKeyIdentifier;
import com.melrinia.security.pkix.x509.ext.UsageBits;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class KeyAgreeRecipientInfo extends PrimitiveBase {
	private final AsnInteger version; //	CMSVersion
	/**
	 * Optional and may be null; every method that reads its certificates checks for null first.
	 */
	private final OriginatorInfo originator; //	[0] OriginatorInfo OPTIONAL,
	private final TaggedValueSet recipientEncryptedKeys; //	RecipientEncryptedKeys
	private final KeyEncryptionInfo keyEncryptionInfo;
	/**
	 * Optional and may be null; besides its getter only encode reads this field, while
	 * getRecipientKey takes the ukm from each matched KeyAgreeInfo instead.
	 */
	private final UserKeyingMaterial ukm; //	[1] UserKeyingMaterial OPTIONAL,
	/** ASN1 Template */
	public static final TagTypeMap TEMPLATE = new EnvelopedDataTemplate();

	public KeyAgreeRecipientInfo(AsnInteger version, OriginatorInfo originator, TaggedValueSet recipientEncryptedKeys,
			KeyEncryptionInfo keyEncryptionAlgorithm, UserKeyingMaterial ukm) {
		super(KeyAgreeRecipientInfo.class);
		// Only these three are required; originator and ukm stay nullable because they are
		// optional in the structure.
		PKIXUtils.verifyNotNull(version, recipientEncryptedKeys, keyEncryptionAlgorithm);
		this.version = version;
		this.originator = originator;
		this.recipientEncryptedKeys = recipientEncryptedKeys;
		this.keyEncryptionInfo = keyEncryptionAlgorithm;
		this.ukm = ukm;
	}

	/**
	 * Decodes through the shared TEMPLATE and casts the result; a DecodingException is rewrapped
	 * as a PKIXException with code 2.
	 */
	public static KeyAgreeRecipientInfo decode(byte[] content) throws PKIXException {
		try {
			return (KeyAgreeRecipientInfo) BerUtil.decode(TEMPLATE, content);
		} catch (DecodingException e) {
			throw new PKIXException(2, e);
		}
	}

	/**
	 * Return version value
	 * 
	 * @return the version
	 */
	public AsnInteger getVersion() {
		return version;
	}

	/**
	 * Return originator value
	 * 
	 * @return the originator
	 */
	public OriginatorInfo getOriginator() {
		return originator;
	}

	/**
	 * Return recipientEncryptedKeys value
	 * 
	 * @return the recipientEncryptedKeys
	 */
	public TaggedValueSet getRecipientEncryptedKeys() {
		return recipientEncryptedKeys;
	}

	/**
	 * Return keyEncryptionInfo value
	 * 
	 * @return the keyEncryptionInfo
	 */
	public KeyEncryptionInfo getKeyEncryptionInfo() {
		return this.keyEncryptionInfo;
	}

	/**
	 * Return ukm value
	 * 
	 * @return the ukm
	 */
	public UserKeyingMaterial getUkm() {
		return ukm;
	}

	/**
	 * @return <code>true</code> if contains at least one certificate
	 */
	public boolean hasCertificates() {
		// An originator with no certificate set counts as none, as in getCertificates() below.
		if (originator != null && originator.getCertificates() != null && originator.getCertificates().size() > 0)
			return true;
		return false;
	}

	/**
	 * @return the certificates
	 */
	public List getCertificates() {
		// Builds a new list on each call, so callers such as the resolve methods can append their
		// own certificates without altering originator. Each entry is whatever getCertificate
		// returns for the choice at that index, and the resolvers skip entries that are null.
		List certificates = new ArrayList();
		if (originator != null && originator.getCertificates() != null) {
			for (int i = 0; i < originator.getCertificates().size(); i++) {
				certificates.add(originator.getCertificateChoice(i).getCertificate());
			}
		}
		return certificates;
	}

	/**
	 * Picks the originator public key by the kind of identifier: an embedded originator key is
	 * returned directly, while issuer-and-serial and subject key identifier are matched against
	 * the originator's certificates followed by _certificates, returning the subject public key of
	 * the first match.
	 */
	private BitString resolveOriginatorKey(OriginatorIdentifierOrKey id, List _certificates) throws PKIXException {
		if (id.isOriginatorKey()) {
			return id.getOriginatorKey().getPublicKey();
		} else if (id.isIssuerAndSerialNumber()) {
			IssuerAndSerialNumber iss = id.getIssuerAndSerialNumber();
			List list = getCertificates();
			list.addAll(_certificates);
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				Certificate certificate = (Certificate) iterator.next();
				if (certificate != null && iss.equals(new IssuerAndSerialNumber(certificate)))
					return certificate.getInfo().getSubjectPublicKeyInfo().getSubjectPublicKey();
			}
		} else if (id.isSubjectKeyIdentifier()) {
			byte[] oid = id.getSubjectKeyIdentifier().getOctets();
			List list = getCertificates();
			list.addAll(_certificates);
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				Certificate certificate = (Certificate) iterator.next();
				if (certificate != null) {
					byte[] _oid;
					try {
						_oid = new SubjectKeyIdentifier(
								certificate.getInfo().getExtensionValue(SubjectKeyIdentifier.OID))
								.getKeyIdentifierBytes();
					} catch (DecodingException e) {
						// A certificate whose subject key identifier extension fails to decode
						// aborts the whole search rather than being skipped.
						throw new PKIXException(e.getMessage());
					}
					if (Arrays.equals(oid, _oid))
						return certificate.getInfo().getSubjectPublicKeyInfo().getSubjectPublicKey();
				}
			}
		} else {
			throw new PKIXException("Invalid originator");
		}
		// Reached when a certificate-based identifier matched no certificate in either list.
		throw new PKIXException("Issuer certificate needed");
	}

	/**
	 * Finds the first recipient entry whose identifier names cert and resolves the originator key
	 * of the KeyAgreeInfo holding it. An entry with an unknown identifier kind throws at once,
	 * even if a later entry would have matched. Example: with two RecipientInfos and cert matching
	 * the second key of the first, the first one's originator is resolved and the second
	 * RecipientInfo is never read.
	 */
	public BitString getOriginatorKeyFor(Certificate cert, List _certificates)
			throws PKIXException {
		for (int i = 0; i < this.recipientEncryptedKeys.size(); ++i) {
			KeyAgreeInfo ri = ((RecipientInfo) recipientEncryptedKeys.get(i)).getKeyAgreeInfo();
			RecipientEncryptedKeys keys = ri.getRecipientEncryptedKeys();
			for (int j = 0; j < keys.size(); ++j) {
				RecipientEncryptedKey pair = (RecipientEncryptedKey) keys.get(j);
				KeyAgreeRecipientIdentifier kid = pair.getRecipientIdentifier();

				if (kid.isIssuerAndSerialNumber()) { // issuerAndSerialNumber
					IssuerAndSerialNumber issAnsn = kid.getIssuerAndSerialNumber();
					IssuerAndSerialNumber recipientID = new IssuerAndSerialNumber(cert);
					if (recipientID.equals(issAnsn)) {
						return resolveOriginatorKey(ri.getOriginator(), _certificates);
					}
				} else if (kid.isRecipientKeyIdentifier()) { // subjectKeyIdentifier
					byte[] client;
					try {
						// The subject key identifier of cert is decoded again for every entry of
						// this kind; a decoding failure becomes a PKIXException.
						client = new SubjectKeyIdentifier(cert.getInfo().getExtensionValue(
								SubjectKeyIdentifier.OID)).getKeyIdentifierBytes();
					} catch (DecodingException e) {
						throw new PKIXException(e.getMessage());
					}
					if (Arrays.equals(client, kid.getRecipientKeyIdentifier().getSubjectKeyIdentifier().getOctets())) {
						return resolveOriginatorKey(ri.getOriginator(), _certificates);
					}
				} else {
					throw new PKIXException("Unknown type of KeyAgreeRecipientIdentifier");
				}
			}
		}
		throw new PKIXException("IssuerPublicKey does not found.");
	}

	/**
	 * Same matching pass as getOriginatorKeyFor, but yields the originator certificate itself; no
	 * match in any entry throws.
	 */
	public Certificate getOriginatorCertificate(Certificate cert, List _certificates)
			throws PKIXException {
		for (int i = 0; i < this.recipientEncryptedKeys.size(); ++i) {
			KeyAgreeInfo ri = ((RecipientInfo) this.recipientEncryptedKeys.get(i)).getKeyAgreeInfo();
			RecipientEncryptedKeys keys = ri.getRecipientEncryptedKeys();
			for (int j = 0; j < keys.size(); ++j) {
				RecipientEncryptedKey pair = (RecipientEncryptedKey) keys.get(j);
				KeyAgreeRecipientIdentifier kid = pair.getRecipientIdentifier();

				if (kid.isIssuerAndSerialNumber()) { // issuerAndSerialNumber
					IssuerAndSerialNumber issAnsn = kid.getIssuerAndSerialNumber();
					IssuerAndSerialNumber recipientID = new IssuerAndSerialNumber(cert);
					if (recipientID.equals(issAnsn)) {

						return resolveOriginatorCertificate(ri.getOriginator(), _certificates);
					}
				} else if (kid.isRecipientKeyIdentifier()) { // subjectKeyIdentifier
					try {
						if (Arrays.equals(new SubjectKeyIdentifier(cert.getInfo().getExtensionValue(
								SubjectKeyIdentifier.OID)).getKeyIdentifierBytes(), kid.getRecipientKeyIdentifier().getSubjectKeyIdentifier().getOctets()))
							return resolveOriginatorCertificate(ri.getOriginator(), _certificates);
						else
							continue;
					} catch (DecodingException e) {
						throw new PKIXException(e.getMessage());
					}
				} else {
					throw new PKIXException("Unknown type of KeyAgreeRecipientIdentifier");
				}
			}
		}

		throw new PKIXException("Issuer certificate does not found.");
	}

	private Certificate resolveOriginatorCertificate(OriginatorIdentifierOrKey id, List _certificates)
			throws PKIXException {
		// The combined list is built even for the originator key case, where it is not used; the
		// originator's own certificates are searched before _certificates.
		List list = getCertificates();
		list.addAll(_certificates);
		if (id.isOriginatorKey()) {
			// An embedded originator key has no certificate, so null is the result rather than an
			// exception.
			return null;
		} else if (id.isIssuerAndSerialNumber()) {
			IssuerAndSerialNumber iss = id.getIssuerAndSerialNumber();
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				Certificate certificate = (Certificate) iterator.next();
				if (certificate != null && iss.equals(new IssuerAndSerialNumber(certificate))) {
					return certificate;
				}
			}
		} else if (id.isSubjectKeyIdentifier()) {
			byte[] oid = id.getSubjectKeyIdentifier().getOctets();
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				Certificate certificate = (Certificate) iterator.next();
				if (certificate != null) {
					try {
						if (Arrays.equals(oid, new SubjectKeyIdentifier(
								certificate.getInfo().getExtensionValue(SubjectKeyIdentifier.OID)).getKeyIdentifierBytes()))
							return certificate;
					} catch (DecodingException e) {
						throw new PKIXException(e.getMessage());
					}
				}
			}
		} else {
			throw new PKIXException("Invalid originator");
		}
		throw new PKIXException("Issuer certificate needed");
	}

	/**
	 * Returns the ukm octets of the matching entry, or null when nothing matches. A matching entry
	 * without ukm also yields null.
	 */
	public byte[] getRecipientKey(Certificate cert) throws PKIXException {
		for (int i = 0; i < this.recipientEncryptedKeys.size(); ++i) {
			KeyAgreeInfo ri = ((RecipientInfo) this.recipientEncryptedKeys.get(i)).getKeyAgreeInfo();
			RecipientEncryptedKeys keys = ri.getRecipientEncryptedKeys();
			for (int j = 0; j < keys.size(); ++j) {
				RecipientEncryptedKey pair = (RecipientEncryptedKey) keys.get(j);
				KeyAgreeRecipientIdentifier kid = pair.getRecipientIdentifier();

				if (kid.isIssuerAndSerialNumber()) { // issuerAndSerialNumber
					IssuerAndSerialNumber issAnsn = kid.getIssuerAndSerialNumber();
					IssuerAndSerialNumber recipientID = new IssuerAndSerialNumber(cert);
					if (recipientID.equals(issAnsn)) {
						return ri.getUkm() == null ? null : ri.getUkm().getOctets();
					}
				} else if (kid.isRecipientKeyIdentifier()) { // subjectKeyIdentifier
					byte[] client;
					try {
						client = new SubjectKeyIdentifier(cert.getInfo().getExtensionValue(
								SubjectKeyIdentifier.OID)).getKeyIdentifierBytes();
					} catch (DecodingException e) {
						throw new PKIXException(e.getMessage());
					}
					if (Arrays.equals(client, kid.getRecipientKeyIdentifier().getSubjectKeyIdentifier().getOctets())) {
						return ri.getUkm() == null ? null : ri.getUkm().getOctets();
					}
				} else {
					throw new PKIXException("Unknown type of KeyAgreeRecipientIdentifier");
				}
			}
		}
		// Unlike the other matching lookups, an absent match returns null instead of throwing.
		return null;
	}

	/**
	 * Search encryptedKey
	 */
	public byte[] getEncryptedSessionKey(Certificate cert) throws DecodingException, PKIXException  {
		// Returns the encrypted key octets of the first RecipientEncryptedKey whose identifier
		// names cert; a missing match throws PKIXException.
		for (int i = 0; i < this.recipientEncryptedKeys.size(); ++i) {
			KeyAgreeInfo ri = ((RecipientInfo) this.recipientEncryptedKeys.get(i)).getKeyAgreeInfo();
			RecipientEncryptedKeys keys = ri.getRecipientEncryptedKeys();
			for (int j = 0; j < keys.size(); ++j) {
				RecipientEncryptedKey pair = (RecipientEncryptedKey) keys.get(j);
				KeyAgreeRecipientIdentifier kid = pair.getRecipientIdentifier();

				if (kid.isIssuerAndSerialNumber()) { // issuerAndSerialNumber
					IssuerAndSerialNumber issAnsn = kid.getIssuerAndSerialNumber();
					IssuerAndSerialNumber recipientID = new IssuerAndSerialNumber(cert);
					if (recipientID.equals(issAnsn)) {
						return pair.getEncryptedKey().getOctets();
					}
				} else if (kid.isRecipientKeyIdentifier()) { // subjectKeyIdentifier
					// Here a DecodingException from cert's subject key identifier is not wrapped
					// and reaches the caller as declared.
					if (Arrays.equals(new SubjectKeyIdentifier(cert.getInfo().getExtensionValue(
							SubjectKeyIdentifier.OID)).getKeyIdentifierBytes(), kid.getRecipientKeyIdentifier().getSubjectKeyIdentifier().getOctets()))
						return pair.getEncryptedKey().getOctets();
				} else {
					throw new PKIXException("Unknown type of KeyAgreeRecipientIdentifier");
				}
			}
		}

		throw new PKIXException("EnctyptedSessionKey does not found.");
	}

	public AlgorithmIdentifier getKeyEncryptionAlgorithm() {
		return keyEncryptionInfo.getAlgorithm();
	}

	/**
	 * Decrypts the shared keyEncryptionInfo payload with the given adapter, doing none of the
	 * usage or expiry checks of the overload below.
	 */
	public byte[] decryptSessionKey(CipherAdapter algor) throws CryptoException {
		return algor.decrypt(keyEncryptionInfo.getEncryptedData().getOctets());
	}

	public byte[] decryptSessionKey(CipherAdapter algor, Date at, List _certificates) throws PKIXException {
		// A null time means the checks are made against the current moment.
		if (at == null)
			at = new Date();
		// Collects the notAfter date of each certificate checked below; all of them are compared
		// with at before decrypting.
		List endingDates = new ArrayList();
		if (originator != null && originator.getCertificates() != null) {
			for (int i = 0; i < originator.getCertificates().size(); i++) {
				CertificateChoices cert = originator.getCertificateChoice(i);
				// Plain certificates must allow key agreement via checkKeyAgreementUsage; for
				// attribute certificates the KeyUsage extension is read from their extensions and
				// decoded as a bit string instead, and any other choice is rejected.
				if (cert.isCertificate()) {
					checkKeyAgreementUsage(cert.getCertificate());
					endingDates.add(cert.getCertificate().getNotAfter());
				} else if (cert.isAttributeCertificate()) {
					// extract cert params
					AttributeCertificateInfo info = cert.getAttributeCertificate().getInfo();
					Extensions extentions = info.getExtensions();
					if (extentions == null)
						throw new PKIXException("Certificate info extensions not specified");
					Extension ext = extentions.getExtension(KeyUsage.oid);
					if (ext == null)
						throw new PKIXException("Certificate info key usage not specified");
					// check cert key usage
					try {
						BitString bits = BitString.decode(ext.getValue().getOctets());
						boolean[] usage = bits.toBooleanArray();
						// An array too short to hold the key agreement bit is rejected before
						// indexing it.
						if (usage.length <= UsageBits.KEY_AGREEMENT.getIndex() ||
								!usage[UsageBits.KEY_AGREEMENT.getIndex()])
							throw new PKIXException("Illegal certificate key usage");
					} catch (DecodingException e) {
						throw new PKIXException("Error decoding key usage bits");
					}
					// append end date
					endingDates.add(info.getValidityPeriod().getNotAfter().getDate());
				} else {
					throw new PKIXException("Unsupported CertificateChoices value");
				}
			}
		}
		// Second pass over the supplied certificates: for each recipient entry whose originator is
		// named by issuer and serial or by subject key identifier, every matching certificate in
		// _certificates is usage-checked and dated. A bare originator key adds nothing, and when
		// no supplied certificate matches, nothing is added and decryption is not blocked.
		for (int i = 0; i < this.recipientEncryptedKeys.size(); ++i) {
			RecipientInfo ri = (RecipientInfo) this.recipientEncryptedKeys.get(i);
			OriginatorIdentifierOrKey or = ri.getKeyAgreeInfo().getOriginator();
			if (or.isIssuerAndSerialNumber()) {
				IssuerAndSerialNumber iss = or.getIssuerAndSerialNumber();
				for (Iterator iterator = _certificates.iterator(); iterator.hasNext();) {
					Certificate cert = (Certificate) iterator.next();
					IssuerAndSerialNumber recipientID = new IssuerAndSerialNumber(cert);
					if (recipientID.equals(iss)) {
						checkKeyAgreementUsage(cert);
						endingDates.add(cert.getNotAfter());
					}
				}
			} else if (or.isSubjectKeyIdentifier()) {
				byte[] oid = or.getSubjectKeyIdentifier().getOctets();
				for (Iterator iterator = _certificates.iterator(); iterator.hasNext();) {
					Certificate cert = (Certificate) iterator.next();
					byte[] _oid;
					try {
						_oid = new SubjectKeyIdentifier(cert.getInfo().getExtensionValue(
								SubjectKeyIdentifier.OID)).getKeyIdentifierBytes();
					} catch (DecodingException e) {
						throw new PKIXException(e.getMessage());
					}
					if (Arrays.equals(_oid, oid)) {
						checkKeyAgreementUsage(cert);
						endingDates.add(cert.getNotAfter());
					}
				}
			} else if (!or.isOriginatorKey()) {
				throw new PKIXException("Unsupported OriginatorIdentifierOrKey type");
			}
		}
		// Expiry only compares at with each notAfter: if at is one second past a date, compareTo
		// returns a positive value and the call throws, while at equal to the date passes. An
		// empty list lets decryption proceed.
		for (Iterator iterator = endingDates.iterator(); iterator.hasNext();) {
			Date certDate = (Date) iterator.next();
			if (at.compareTo(certDate) > 0) {
				throw new PKIXException(
						"Issuer certificate is out of date");
			}
		}
		// The decrypted bytes come from keyEncryptionInfo, not from the per-recipient encrypted
		// key that getEncryptedSessionKey finds.
		return algor.decrypt(keyEncryptionInfo.getEncryptedData().getOctets());
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
		// Fields are written in this fixed order; version, recipientEncryptedKeys and
		// keyEncryptionInfo go in untagged.
		ASN1Sequence sequence = new ASN1Sequence();
		sequence.add(version);
		// Optional fields are tagged explicitly with [0] and [1], matching the ASN.1 definition.
		sequence.addTagged(Asn1Tag.valueOf(0), originator);
		sequence.add(recipientEncryptedKeys);
		sequence.add(keyEncryptionInfo);
		sequence.addTagged(Asn1Tag.valueOf(1), ukm);
		sequence.encode(tag, out);
	}

	/**
	 * Throws if cert has no key usage or its key agreement bit is clear. Arrays too short to hold
	 * that bit are rejected before indexing.
	 */
	public static void checkKeyAgreementUsage(Certificate cert) throws PKIXException {
		// A null key usage means the certificate states none, and that is rejected rather than
		// treated as unrestricted.
		boolean[] usage = cert.getKeyUsage();
		if (usage != null) {
			if (usage.length <= UsageBits.KEY_AGREEMENT.getIndex() || !usage[UsageBits.KEY_AGREEMENT.getIndex()])
				throw new PKIXException("Illegal certificate key usage");
		} else
			throw new PKIXException("Certificate key usage not specified");
	}
}
