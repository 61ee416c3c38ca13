/*
 * Adapts a parsed X.509 certificate, made of its to-be-signed part, signature algorithm and
 * signature bits, to the JDK X509Certificate API while also encoding itself as an ASN.1 SEQUENCE.
 * Getters for version, serial number, names, validity, unique IDs and extensions delegate to
 * TBSCertificate, and extension lookups by dotted OID string go through PolicyOid. The nested
 * decoder reads the three elements in the order encode writes them and checks that the signature
 * has no pad bits before building an instance. parse is the byte-array entry point around that
 * decoder. All three fields are final and are checked to be non-null.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.BerUtil;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.PolicyOid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

public class Certificate extends X509Certificate implements TaggedEncodable {

	/**
	 * Source of the version, serial number, issuer, subject, validity, unique IDs and extensions
	 * that the getters report.
	 */
	private final TBSCertificate info;
	private final AlgorithmIdentifier algId;
	/**
	 * The decoder only accepts this BIT STRING with zero pad bits, so getSignature returns whole
	 * signature octets.
	 */
	private final BitStringValue signature;
	

	public Certificate(TBSCertificate info, AlgorithmIdentifier algId,
			BitStringValue signature) {
		LOG.debug("info = " + info + ", algId = " + algId + ", signature = " + signature);
		// All three parts are mandatory, so a certificate always encodes as a three-element
		// SEQUENCE.
		Asn1Checks.requireNonNull(info, algId, signature);
		this.info = info;
		this.algId = algId;
		this.signature = signature;
	}

	@Override
	public boolean hasUnsupportedCriticalExtension() {
		// Only extensions held as UnsupportedExtension are checked, and only their critical flag
		// counts; any exception while walking the list gives true, so a certificate whose
		// extensions cannot be read is treated as carrying an unsupported critical one.
		try {
			Iterator iterator = info.getExtensions().iterator();
			while (iterator.hasNext()) {
				Asn1Extension extension = (Asn1Extension) iterator.next();
				if(extension instanceof UnsupportedExtension) {
					if(((UnsupportedExtension) extension).getExtension().isCritical()) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
		return false;
	}

	@Override
	public Set getCriticalExtensionOIDs() {
		// The boolean selects the criticality of the returned OIDs; getNonCriticalExtensionOIDs
		// passes false to the same method.
		return info.getCriticalExtensionOids(true);
	}

	@Override
	public Set getNonCriticalExtensionOIDs() {
		return info.getCriticalExtensionOids(false);
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		LOG.debug("oid = " + oid);
		Asn1Checks.requireNonNull(oid);
		// The dotted-string OID is turned into a PolicyOid so it can be looked up among the TBS
		// extensions.
		PolicyOid extensionOid = new PolicyOid(oid);
		if(info.hasExtension(extensionOid)) {
			// Returns the bytes held in extnValue, which getKeyUsage feeds straight to
			// BitStringValue.fromBytes; null means the extension is absent.
			return info.getExtension(extensionOid).getExtnValue().getBytes();
		}
		return null;
	}

	@Override
	public void checkValidity() throws CertificateExpiredException,
			CertificateNotYetValidException {
		Calendar cal = Calendar.getInstance();
		// Milliseconds are cleared so the current instant is compared at whole-second granularity.
		cal.set(Calendar.MILLISECOND, 0);
		checkValidity(cal.getTime());
	}

	@Override
	public void checkValidity(Date date) throws CertificateExpiredException,
			CertificateNotYetValidException {
		LOG.debug("date = " + date);
		Asn1Checks.requireNonNull(date);
		// The comparison against notBefore and notAfter, and the choice of which exception to
		// throw, are left to the Validity object.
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
		return info.encode();
	}

	@Override
	public String getSigAlgName() {
		return algId.getAlgorithmName().toString();
	}

	@Override
	public String getSigAlgOID() {
		return algId.getAlgorithm().toString();
	}

	@Override
	public byte[] getSigAlgParams() {
		return BerUtil.getEncoded(algId.getParameters());
	}

	@Override
	public PublicKey getPublicKey() {
		return null;
	}

	@Override
	public byte[] getSignature() {
		return signature.getBytes();
	}

	@Override
	public boolean[] getIssuerUniqueID() {
		if (info.hasIssuerUID())
			return info.getIssuerUID().toBooleanArray();
		return null;
	}

	@Override
	public boolean[] getSubjectUniqueID() {
		if (info.hasSubjectUID())
			return info.getSubjectUID().toBooleanArray();
		return null;
	}

	@Override
	public boolean[] getKeyUsage() {
		// The extension bytes are parsed as a BIT STRING; an absent extension and a decode failure
		// both give null.
		byte[] oid = getExtensionValue(KeyUsageExtension.oid.toString());
		if (oid == null)
			return null;
		boolean[] result;
		try {
			result = BitStringValue.fromBytes(oid).toBooleanArray();
		} catch (DecodingException ex) {
			return null;
		}
		return result;
	}

	@Override
	public int getBasicConstraints() {
		Extension extension = info.getExtension(BasicConstraints.oid);
		// -1 is returned both when the extension is absent and when BasicConstraints cannot be
		// built from it; only the second case is logged.
		int pathLen = -1;
		if (extension != null) {
			try {
				BasicConstraints basicConstraints = new BasicConstraints(
						extension);
				pathLen = basicConstraints.getPathLenConstraint();
			} catch (WrappedException e) {
				LOG.warnWithCause("Gerring pathlenconstraint error", e);
			}
		}
		return pathLen;
	}

	@Override
	public byte[] getEncoded() {
		Certificate cert = this;		
		return BerUtil.getEncoded(this);
	}

	@Override
	public final byte[] encode() {
		return BerUtil.getEncoded(this);
	}

	@Override
	public void verify(PublicKey key) throws CertificateException {
		throw new CertificateException("Unsupported method");
	}

	@Override
	public void verify(PublicKey key, String sigProvider)
			throws CertificateException {
		throw new CertificateException("Unsupported method");
	}

	@Override
	public String toString() {
		return "Certificate [info=" + info + ", algId=" + algId
				+ ", signature=" + signature + "]";
	}

	/**
	 * Default tag for this type: a certificate is a plain universal SEQUENCE.
	 */
	public final static Asn1Tag encodingType = ASN1Sequence.SEQUENCE_TAG;
	
	@Override
	public final Asn1Tag getTag() {
		return encodingType;
	}

	@Override
	public final void encode(OutputStream out) throws IOException {
		// Uses the default SEQUENCE tag; encode(tag, stream) lets an enclosing structure
		// substitute an implicit tag.
		encode(encodingType, out);
	}

	@Override
	public final void encode(Asn1Tag tag, OutputStream stream) throws IOException {
		// Element order info, algId, signature is the order the decoder reads back by index 0, 1
		// and 2.
		ASN1Sequence encoder = new ASN1Sequence();
		encoder.add(this.info);
		encoder.add(this.algId);
		encoder.add(this.signature);
		encoder.encode(tag, stream);
	} 
	
	final static class CertificateDecoder implements Decoder2 {
		/**
		 * Holds the three element decoders in the order they must appear inside the SEQUENCE.
		 */
		private final TagTypeMap builder = new TagTypeMap();

		public CertificateDecoder() {
			builder.add(TBSCertificate.codec);
			builder.add(AlgorithmIdentifier.PARSER);
			builder.add(BitStringValue.parser);
		}

		@Override
		public final boolean matchesTag(Asn1Tag tag) {
			return encodingType.equals(tag);
		}

		@Override
		public final TaggedEncodable decode(InputStream in) throws DecodingException,
				IOException {
			return decode(encodingType, in);
		}

		@Override
		public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
				throws DecodingException, IOException {
			ASN1Sequence seq = (ASN1Sequence) builder.decode(tag, in);
			BitStringValue signature = (BitStringValue) seq.get(2);
			// getSignature hands out whole bytes, so a BIT STRING with unused trailing bits is
			// rejected; for example, a 255-bit signature encoded with padBits 1 fails here.
			if (signature.getPadBits() != 0)
				throw new DecodingException(
						"Signature does not fall into an integral number of bytes");
			TBSCertificate info = (TBSCertificate) seq.get(0);
			AlgorithmIdentifier algId = (AlgorithmIdentifier) seq.get(1);
			return new Certificate(info, algId, signature);
		}
	}

	/**
	 * Private, so parse is the only entry point into this decoder.
	 */
	private static Decoder2 DECODER = new CertificateDecoder();

	public final TBSCertificate getInfo() {
		return info;
	}

	public final AlgorithmIdentifier getAlgId() {
		return algId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// super.hashCode from java.security.cert.Certificate hashes the encoded form, which
		// getEncoded here builds from the same three fields.
		int result = super.hashCode();
		result = prime * result + ((algId == null) ? 0 : algId.hashCode());
		result = prime * result + ((info == null) ? 0 : info.hashCode());
		result = prime * result
				+ ((signature == null) ? 0 : signature.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The superclass check compares encoded forms obtained through getEncoded; the field
		// comparisons that follow then compare the parsed parts.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		Certificate other = (Certificate) obj;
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

	private static final Logger2 LOG = LoggerProvider
			.createLogger(Certificate.class);

	public static Certificate parse(byte[] certEncode)
			throws IntegraException {
		try {
			// Decode errors are wrapped in IntegraException with code 2, the same code
			// GeneralNames.parse uses.
			return (Certificate) BerUtil.decode(DECODER, certEncode);
		} catch (DecodingException ex) {
			throw new IntegraException(2, ex);
		}
	}


}
