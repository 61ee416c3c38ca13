/*
 * Models an X.509 certificate as three parts (the to-be-signed body, the signature algorithm and
 * the signature bit string) and exposes them through the standard X509Certificate accessors,
 * mostly by reading from the body. Instances come either from decoding BER bytes through TEMPLATE
 * or from a body plus a SignatureAdapter that signs the body's encoding. Encoding writes the three
 * parts as one SEQUENCE, so getEncoded, writeFile and the TaggedEncodable methods all emit the
 * same bytes. For chains, getCertificateChain follows authority key identifiers to matching
 * subject key identifiers among the given roots. The verify-chain methods walk a list of
 * VerifyAdapters and check each certificate's validity date, issuer name and signature against the
 * next entry.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.security.pkix.crypto.CryptoConverter;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.CertificateChainException;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.ExtensionException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.log.Logger;
import com.melrinia.security.pkix.log.LoggerFactory;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.ext.AuthorityKeyIdentifier;
import com.melrinia.security.pkix.x509.ext.BasicConstraints;
import com.melrinia.security.pkix.x509.ext.ExtendedKeyUsage;
import com.melrinia.security.pkix.x509.ext.ExtensionBase;
import com.melrinia.security.pkix.x509.ext.KeyUsage;
import com.melrinia.security.pkix.x509.ext.SubjectKeyIdentifier;
import com.melrinia.security.pkix.x509.ext.UnsupportedExtension;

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

/**
 * Certificate ::= SEQUENCE  {  
 *         tbsCertificate       TBSCertificate,  
 *         signatureAlgorithm   AlgorithmIdentifier,  
 *         signature            BIT STRING  
 *         }
 */
public class Certificate extends X509Certificate implements TaggedEncodable {
	
	/**
	 * Outer tag used by encode(OutputStream) and returned by getTag; it is the universal SEQUENCE
	 * tag, so a plain encoding is a bare SEQUENCE.
	 */
	public static final Asn1Tag TAG = ASN1Sequence.SEQUENCE_TAG;
	
	/**
	 * Decoder that getInstance(byte[]) hands to BerUtil to turn BER data back into a Certificate.
	 */
	public static final Decoder2 TEMPLATE = new CertificateParser();
	
	private static final Logger logger = LoggerFactory.getLogger(Certificate.class);
	/**
	 * Certificate data structure
	 */
	private final TBSCertificate info;
	/**
	 * Signing algorithm identifier
	 */
	private final AlgorithmIdentifier algorithmIdentifier;
	/**
	 * Certificate signature
	 */
	private final BitString signature;
	
	/**
	 * Constructor
	 * @param info certificate data structure
	 * @param algId signing algorithm identifier
	 * @param signature certificate signature
	 */
	public Certificate(TBSCertificate info, AlgorithmIdentifier algId, BitString signature) {
		logger.debug("info = " + info + ", algId = " + algId + ", signature = " + signature);
		// Rejects null parts up front; the fields are final and every accessor below dereferences
		// them without further checks.
		PKIXUtils.verifyNotNull(info, algId, signature);
		this.info = info;
		this.algorithmIdentifier = algId;
		this.signature = signature;
	}
	
	/**
	 * Constructor
	 * @param info certificate data structure
	 * @param signAdapter signature adapter
	 * @throws CryptoException
	 */
	public Certificate(TBSCertificate info, SignatureAdapter signAdapter) throws CryptoException {
		logger.debug("info = " + info + ", adapter = " + signAdapter);
		PKIXUtils.verifyNotNull(info, signAdapter);
		this.info = info;
		this.algorithmIdentifier = signAdapter.getSignatureAlgorithm();
		// Signs the encoding of the body alone, not the whole certificate, and turns the raw
		// signature bytes into a BIT STRING for that algorithm; verify(VerifyAdapter) reverses
		// this with signBitString2Bytes. The stored algorithm comes from the same adapter, so it
		// matches the one actually used.
		this.signature = CryptoConverter.signBytes2BitString(signAdapter.getSignatureAlgorithm(), signAdapter.sign(info.encode()));
	}
	
	@Override
	public boolean hasUnsupportedCriticalExtension() {
		// Only extensions that decode as UnsupportedExtension count, so a recognised extension
		// marked critical does not make this true; if reading the extension list throws, the
		// result is true.
		try {
			List<ExtensionBase> exts = info.getDecodedExtensions();
			for(ExtensionBase ext: exts) {
				if(ext instanceof UnsupportedExtension) {
					UnsupportedExtension unExt = (UnsupportedExtension)ext;
					if(unExt.getWrapped().isCritical()) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}		
	}

	@Override
	public Set getCriticalExtensionOIDs() {
		// The boolean selects the set: true yields the critical extension OIDs, false (below) the
		// non-critical ones.
		return info.getCriticalExtensionOids(true);
	}

	@Override
	public Set getNonCriticalExtensionOIDs() {
		return info.getCriticalExtensionOids(false);
	}

	@Override
	public byte[] getExtensionValue(String oid) {
		logger.debug("oid = " + oid);
		PKIXUtils.verifyNotNull(oid);
		// Parses the dotted string into a PolicyOid for comparison with stored IDs, then returns
		// the contents of extnValue's octet string; getKeyUsage decodes those contents directly as
		// a BIT STRING.
		PolicyOid id = new PolicyOid(oid);
		if(info.hasExtension(id)) {
			return info.getExtension(id).getExtnValue().getOctets();
		}
		return null;
	}

	/**
	 * The returned list starts with this certificate, followed by each issuer in the order
	 * buildChain finds it.
	 */
	public List getCertificateChain(List rootCerts) throws CertificateChainException {
		List certs = new ArrayList(); 
		certs.add(this);
		
		if(!buildChain(rootCerts, certs)) {
			throw new CertificateChainException(7, this);
		}
		return certs;
	}
	
	/**
	 * Builds list of certificates
	 * @param rootCerts for verification
	 * @param builtCerts list of chain
	 * @return true if chain was constructed
	 * @throws CertificateChainException
	 */
	private boolean buildChain(List rootCerts, List builtCerts) throws CertificateChainException {
		// Walks upward from this certificate: each pass matches the current authority key
		// identifier (AKI) against the subject key identifiers (SKI) of rootCerts, appends the
		// match and moves on to it. It ends with true when the matched certificate has no AKI or
		// its AKI equals its own SKI.
		Certificate issuerCert = this;
		Extensions exts = null;
		//iterate until topmost certificate or finish when err occures
		while((exts = issuerCert.info.getExtensions()) != null) {
			AuthorityKeyIdentifier authKI = (AuthorityKeyIdentifier) exts.getDecoded(AuthorityKeyIdentifier.oid);
			if(authKI == null) {
				throw new CertificateChainException(5, issuerCert);
			}

			byte[] authKIVal = authKI.getKeyIdentifier().getOctetString().getOctets();
			boolean isTrusted = false;
			//search for issuer certificate
			for (Iterator i = rootCerts.iterator(); i.hasNext();) {
				Certificate cert = (Certificate) i.next();
				Extensions certExt = cert.info.getExtensions();
				if(certExt != null) {
					SubjectKeyIdentifier subKI = (SubjectKeyIdentifier) certExt.getDecoded(SubjectKeyIdentifier.OID);
					byte[] subKIVal = subKI.getKeyIdentifierBytes();
					//if authority key identifier[AKI] and subject key identifier[SKI] eq issuer cert is found
					if(Arrays.equals(authKIVal, subKIVal)) {
						isTrusted = true;
						// The contains check keeps a root from being appended twice when it is
						// matched again.
						if(!builtCerts.contains(cert)) {
							builtCerts.add(cert);
						}
						
						AuthorityKeyIdentifier certAutKI = (AuthorityKeyIdentifier) certExt.getDecoded(AuthorityKeyIdentifier.oid);
						if(certAutKI == null) {
							return true;
						}
						byte[] certAuthKIVal = certAutKI.getKeyIdentifier().getOctetString().getOctets();
						//if current cert is self-signed cert is found
						if(Arrays.equals(subKIVal, certAuthKIVal)) {
							return true;
						}
						issuerCert = cert;
						break;
					}
				} else {
					throw new CertificateChainException(6, cert);
				}
			}
			// No candidate's SKI matched the current AKI, so the chain cannot be extended.
			if(!isTrusted) {
				throw new CertificateChainException(3, issuerCert);
			}
		}
		throw new CertificateChainException(6, issuerCert);
	}
	
	/**
	 * Confirms that cert was issued by the adapter's certificate. The issuer name must equal that
	 * certificate's subject name, and the signature must verify through the adapter. The name
	 * check comes first, so a mismatched pair fails without any signature work.
	 */
	private static void verifyChainLink(Certificate cert, VerifyAdapter adapter) throws PKIXException, CertificateChainException {
		if(!adapter.hasCertificate()) {
			throw new PKIXException("VerifyAdapter does not have certificate");
		}
		if(!cert.getInfo().getIssuer().equals(adapter.getCertificate().getInfo().getSubject())) {
			throw new CertificateChainException(3, cert);
		}
		if(!cert.verify(adapter)) {
			throw new CertificateChainException(4, cert);
		}
	}

	/**
	 * trustChain holds VerifyAdapters: the first must wrap this certificate and each later one the
	 * issuer of its predecessor. A null onDate means the current time.
	 */
	public void verifyWithValidateCertsChain(List trustChain, Date onDate) throws PKIXException, CertificateChainException {
		if(trustChain == null || trustChain.size() == 0) {
			throw new PKIXException("Empty certificates chain");
		}
		
		if(!((VerifyAdapter)trustChain.get(0)).hasCertificate() || !((VerifyAdapter)trustChain.get(0)).getCertificate().equals(this)) {
			throw new PKIXException("Invalid certificates chain");
		}
		
		if(onDate == null) {
			Calendar c = Calendar.getInstance();
			// Clearing milliseconds makes the validity comparison work at whole-second precision.
			c.set(Calendar.MILLISECOND, 0);
			onDate = c.getTime();
		}
		Certificate previous = null;
		for(Iterator i = trustChain.iterator(); i.hasNext(); ) {
			VerifyAdapter adapter = (VerifyAdapter) i.next();
			if(!adapter.hasCertificate()) {
				throw new PKIXException("VerifyAdapter does not have certificate");
			}
			Certificate current = adapter.getCertificate();
			try {
				current.checkValidity(onDate);
			} catch (CertificateExpiredException e1) {
				throw new CertificateChainException(1, current);
			} catch (CertificateNotYetValidException e1) {
				throw new CertificateChainException(2, current);
			}
			// From the second entry on, each adapter verifies the previous certificate; for [leaf,
			// intermediate, root] the leaf is checked by the intermediate and the intermediate by
			// the root.
			if(previous != null) {
				verifyChainLink(previous, adapter);
			}
			previous = current;
		}
		// The last certificate is then checked against its own adapter, so it must be self-issued
		// and self-verifying; for a one-element chain this is the only link check.
		verifyChainLink(previous, (VerifyAdapter) trustChain.get(trustChain.size() - 1));
	}

	/**
	 * Same walk as verifyWithValidateCertsChain, fixed to the current time with milliseconds
	 * cleared.
	 */
	public void verifyCertsChain(List trustChain) throws PKIXException, CertificateChainException {
		if(trustChain == null || trustChain.size() == 0) {
			throw new PKIXException("Empty certificates chain");
		}
		
		if(!((VerifyAdapter)trustChain.get(0)).hasCertificate() || !((VerifyAdapter)trustChain.get(0)).getCertificate().equals(this)) {
			throw new PKIXException("Invalid certificates chain");
		}
		
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MILLISECOND, 0);
		Date currentDate = c.getTime();
		
		Certificate previous = null;
		for(Iterator i = trustChain.iterator(); i.hasNext(); ) {
			VerifyAdapter adapter = (VerifyAdapter) i.next();
			if(!adapter.hasCertificate()) {
				throw new PKIXException("VerifyAdapter does not have certificate");
			}
			Certificate current = adapter.getCertificate();
			try {
				current.checkValidity(currentDate);
			} catch (CertificateExpiredException e1) {
				throw new CertificateChainException(1, current);
			} catch (CertificateNotYetValidException e1) {
				throw new CertificateChainException(2, current);
			}
			if(previous != null) {
				verifyChainLink(previous, adapter);
			}
			previous = current;
		}
		verifyChainLink(previous, (VerifyAdapter) trustChain.get(trustChain.size() - 1));
	}

	@Override
	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MILLISECOND, 0);
		// Truncates the current time to whole seconds, matching the chain methods, then delegates.
		checkValidity(c.getTime());
	}

	@Override
	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		logger.debug("date = " + date);
		PKIXUtils.verifyNotNull(date);
		// Validity does the date comparison; its expired and not-yet-valid exceptions are what the
		// chain methods turn into CertificateChainException.
		info.getValidity().checkValidity(date);
	}

	@Override
	public int getVersion() {
		return info.getVersion().getValue();
	}

	@Override
	public BigInteger getSerialNumber() {
		return info.getSerialNumber();
	}

	@Override
	public Principal getIssuerDN() {
		return info.getIssuer().asPrincipal();
	}

	@Override
	public Principal getSubjectDN() {
		return info.getSubject().asPrincipal();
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
		// Re-encodes the body on each call; these are the bytes that the constructor signs and
		// verify checks.
		return info.encode();
	}

	@Override
	public String getSigAlgName() {
		return algorithmIdentifier.getOID().toString();
	}

	@Override
	public String getSigAlgOID() {
		return algorithmIdentifier.getAlgorithm().toString();
	}

	@Override
	public byte[] getSigAlgParams() {
		// Parameters are returned as their BER encoding.
		return BerUtil.encode(algorithmIdentifier.getParameters());
	}

	@Override
	public byte[] getSignature() {
		return signature.getBytes();
	}

	@Override
	public boolean[] getIssuerUniqueID() {
		if(info.hasIssuerUniqueID()) {
			return info.getIssuerUniqueID().getBits();
		}
		return null;
	}

	@Override
	public boolean[] getSubjectUniqueID() {
		if(info.hasSubjectUniqueID()) {
			return info.getSubjectUniqueID().getBits();
		}
		return null;
	}
	
	@Override
	public boolean[] getKeyUsage() {
		// Reuses getExtensionValue and decodes the contents as a BIT STRING; null when the
		// extension is absent or its contents fail to decode.
		byte[] val = getExtensionValue(KeyUsage.oid.toString());
		if(val == null)
			return null;
		try {
			BitString bs = BitString.decode(val);
			return bs.getBits();
		} catch (DecodingException e) {
			return null;
		}
	}

	@Override
	public int getBasicConstraints() {
		// Yields the path length constraint from BasicConstraints, or -1 when the extension is
		// absent or cannot be parsed.
		Extension ext = info.getExtension(BasicConstraints.oid);
		if(ext != null) {
			try {
				BasicConstraints constrs = new BasicConstraints(ext);
				return constrs.getPathLenConstraint();
			} catch (ExtensionException e) {
				logger.error("Gerring pathlenconstraint error", e);
				return -1;
			}
		}
		return -1;
	}
	
	public String printSerialNumber() {
		// BigInteger.toByteArray gives two's-complement bytes, so a serial with its top bit set
		// gains a leading zero byte.
		return PKIXUtils.arrayToString(info.getSerialNumber().toByteArray());
	}

	public boolean isOCSPCertificate() {
		// Delegates to hasExtendedKeyUsage, which requires the extended key usage to list exactly
		// this one purpose.
		return hasExtendedKeyUsage("1.3.6.1.5.5.7.3.9");
	}

	public boolean isTSPCertificate() {
		return hasExtendedKeyUsage("1.3.6.1.5.5.7.3.8");
	}
	
	/**
	 * Write certificate to disk
	 * @param certPath
	 * @throws IOException 
	 */
	public void writeFile(File certPath) throws IOException {
		logger.debug("PATH = " + certPath.getAbsoluteFile());
		// Writes the same bytes that getEncoded returns.
		PKIXUtils.writeFile(encode(), certPath);
	}
	
	@Override
	public byte[] getEncoded() {
		return encode();
	}
	
	@Override
	public byte[] encode() {
		return BerUtil.encode(this);
	}
	
	public static Certificate getInstance(byte[] data) throws PKIXException {
		try {
			// Decoding failures are wrapped as PKIXException; the File overload wraps that again
			// as IOException.
			return (Certificate) BerUtil.decode(TEMPLATE, data);
		} catch (DecodingException e) {
			throw new PKIXException(2, e);
		}
	}

	public static Certificate getInstance(File certFile) throws IOException {
		logger.debug("certFile = " + certFile);
		try {
			return getInstance(PKIXUtils.readFile(certFile));
		} catch (PKIXException e) {
			throw new IOException("Error reading certificate", e);
		}
	}
	
	@Override
	public void verify(PublicKey key) throws CertificateException {
		// The PublicKey overloads always throw; verification goes only through
		// verify(VerifyAdapter).
		throw new CertificateException("Unsupported method");
	}

	@Override
	public void verify(PublicKey key, String sigProvider) throws CertificateException {
		throw new CertificateException("Unsupported method");
	}
	
	/**
	 * Verifies certificate with appropriate VerifyAdapter 
	 * @param adapter
	 * @return true if verification succeeded
	 * @throws CryptoException
	 */
	public boolean verify(VerifyAdapter adapter) throws CryptoException {
		try {
			// Converts the stored bit string back to raw signature bytes for the adapter's
			// algorithm, so that algorithm must match the one that produced the signature.
			return adapter.verify(info.encode(), CryptoConverter.signBitString2Bytes(adapter.getSignatureAlgorithm(), signature));
		} catch (DecodingException e) {
			throw new CryptoException(e);
		}
	}
	
	@Override
	public PublicKey getPublicKey() {
		//public key extraction is not supported
		return null;
	}

	public TBSCertificate getInfo() {
		return info;
	}
	
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return algorithmIdentifier;
	}
	
	@Override
	public Asn1Tag getTag() {
		return TAG;
	}
	
	@Override
	public void encode(OutputStream out) throws IOException {
		encode(TAG, out);
	}
	
	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
		// Element order follows the ASN.1 definition; the tag parameter lets a caller encode the
		// certificate under an implicit tag.
		ASN1Sequence encoder = new ASN1Sequence();
		encoder.add(info);
		encoder.add(algorithmIdentifier);
		encoder.add(signature);
		encoder.encode(tag, out);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		// Mixes the superclass hash with the three parts, in line with equals, which also requires
		// super.equals.
		int result = super.hashCode();
		result = prime * result + ((algorithmIdentifier == null) ? 0 : algorithmIdentifier.hashCode());
		result = prime * result + ((info == null) ? 0 : info.hashCode());
		result = prime * result + ((signature == null) ? 0 : signature.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		Certificate other = (Certificate) obj;
		if (algorithmIdentifier == null) {
			if (other.algorithmIdentifier != null)
				return false;
		} else if (!algorithmIdentifier.equals(other.algorithmIdentifier))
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
		return "Certificate [info=" + info + ", algId=" + algorithmIdentifier + ", signature=" + signature + "]";
	}

	/**
	 * Checks whether the certificate has exactly one extended key usage equal to the target
	 * @param target key purpose OID
	 * @return true if the only extended key usage matches the target
	 */
	private boolean hasExtendedKeyUsage(String target) {
		// Any exception while decoding gives false. Example: an extended key usage listing two
		// purposes, one of them the target, also gives false.
		Extensions exts = info.getExtensions();
		if(exts != null) {
			try {
				ExtensionBase bExts = exts.getDecoded(ExtendedKeyUsage.OID);
				if(bExts == null) {
					return false;
				}
				
				ExtendedKeyUsage extUsage = (ExtendedKeyUsage)bExts;
				if(extUsage.size() != 1) {
					return false;
				}
				
				if(target.equals(extUsage.getKeyPurposeId(0).toString())) {
					return true;
				}
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}
}
