/*
 * Signs and verifies data with GOST R 34.10 keys, either as a raw signature or as a detached CMS
 * SignedData structure whose encapsulated content is an empty octet string. The caller runs
 * initSign, initCmsSign, initVerify or initCmsVerify, feeds the content through update, then calls
 * one finishing method: sign or cmsSign in signing mode, verify or cmsVerify in verifying mode.
 * Initialization picks the digest engine, the algorithm identifiers and the byte-order flag from
 * the key's parameter class, while signEngine and state come from DelegatedSign. Each finishing
 * method finalizes the content digest and passes it through Utils.swapByteOrder for legacy keys
 * before use.
 */
package com.melrinia.security;

import com.melrinia.security.provider.CryptoException;
import com.melrinia.security.pkcs.ContentInfo;
import com.melrinia.security.pkcs.PKCS7;
import com.melrinia.security.pkcs.PKCS9Attribute;
import com.melrinia.security.pkcs.PKCS9Attributes;
import com.melrinia.security.pkcs.SignerInfo;
import com.melrinia.security.util.Utils;
import com.melrinia.security.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

/**
 * Produces RFC5652-compatible digital signature.
 * <p>
 * This wrapper prepends internal Sun's PKCS conversion routines for 
 * <code>melrinia</code> <code>GOSTCrypto</code> signature implementation.
 * It supports both legacy and up-to-date signature algorithms.
 */
public class CmsDetachedSign extends DelegatedSign {

	/**
	 * Hashes the content passed to update; every init call creates a new one matched to the key,
	 * sized from the key bits for 2012 keys.
	 */
	protected Digest digestEngine;

	/**
	 * Serial number written into the SignerInfo; set only by initCmsSign.
	 */
	protected BigInteger serial;
	
	/**
	 * Identifiers written into the CMS output; only the signing path sets them, and initVerify
	 * leaves them untouched.
	 */
	protected AlgorithmId digestAlgorithmId;
	protected AlgorithmId digestEncryptionAlgorithmId;
	
	/**
	 * Extra signed attributes for the next cmsSign only; cmsSign clears the map once the attribute
	 * set is built, and putting an OID again replaces its earlier value.
	 */
	protected final Map<ObjectIdentifier, Object> additionalSignedAttributes = new HashMap<>();
	/**
	 * True for legacy GOST3410ECParamsWrapper keys, whose digests go through Utils.swapByteOrder
	 * before being signed, verified or embedded.
	 */
	protected boolean swapDigestByteOrder;

	public CmsDetachedSign(AlgParamSpec spec) throws CryptoException {
		super(spec);
	}

	@Override
	public void initSign(PrivateKey key) {
		// The parent selects and initializes the sign engine and sets state to SIGN before the
		// digest setup below.
		super.initSign(key);
		AlgParamSpec spec = key.getAlgParams();
		CryptoFactory cf = CryptoFactory.getInstance();
		
		try {
			if (spec instanceof GOST3410ECParamsWrapper2012) {
				int nbits = spec.getNBits();
					
				// nbits/8 turns the key size into the digest size: a 512-bit key gives 64, a
				// 256-bit key gives 32.
				digestEngine = cf.getDigestEngine2012(nbits/8);
				// Only 512 gets the larger identifier pair; any other size falls through to the
				// 256-bit pair.
				if (nbits == 512) {
					digestAlgorithmId = new AlgorithmId(new ObjectIdentifier("1.2.643.7.1.1.2.3"));
					digestEncryptionAlgorithmId = new AlgorithmId(new ObjectIdentifier("1.2.643.7.1.1.3.3"));
				}
				else {
					digestAlgorithmId = new AlgorithmId(new ObjectIdentifier("1.2.643.7.1.1.2.2"));
					digestEncryptionAlgorithmId = new AlgorithmId(new ObjectIdentifier("1.2.643.7.1.1.3.2"));
				}
				swapDigestByteOrder = false;
			}
			else if (spec instanceof GOST3410ECParamsWrapper) {
				// legacy algorithm
				digestEngine = cf.getDigestEngine();
				digestAlgorithmId = new AlgorithmId(new ObjectIdentifier("1.2.643.2.2.9"));
				digestEncryptionAlgorithmId = new AlgorithmId(new ObjectIdentifier("1.2.643.2.2.3"));
				swapDigestByteOrder = true;
			}
			else {
				throw new IllegalArgumentException("unsupported params type: " + spec);
			}
		}
		catch (IOException | CryptoException ex) {
			// IOException can come from the ObjectIdentifier constructors; both checked types are
			// rethrown wrapped in RuntimeException.
			throw new RuntimeException(ex);
		}

		// The new engine must be initialized before update feeds it content.
		digestEngine.init(new byte[32]);
	}
	
	/**
	 * Generates raw signature according to GOST34.10.
	 * @return raw signature bytes.
	 */
	public byte[] sign() {
		if (state != SIGN)
			throw new IllegalStateException("not in signing mode");
		
		// Per the Digest contract, doFinal leaves the engine reset, so another round of update
		// calls starts a new hash.
		byte[] digest = digestEngine.doFinal();
		
		if (swapDigestByteOrder)
			Utils.swapByteOrder(digest, 0, digest, 0, digest.length, digest.length);

		return signEngine.sign(digest);
	}

	/**
	 * CMS signing init.
	 * @see {@link #initSign(PrivateKey)} 
	 * 
	 * @param key signing key.
	 * @param keyId certificate serial number.
	 */
	public void initCmsSign(PrivateKey key, String keyId) {
		// keyId is parsed as a decimal number, so a non-numeric string throws
		// NumberFormatException before any key setup.
		serial = new BigInteger(keyId);
		initSign(key);
	}

	/**
	 * Adds additional signed attribute to signature CMS object.
	 * @param oid attribute object identifier
	 * @param value attribute value.
	 */
	public void setAdditionalSignedAttribute(ObjectIdentifier oid, Object value) {
		if (oid == null)
			throw new IllegalArgumentException("id");
		additionalSignedAttributes.put(oid, value);
	}

	/**
	 * Builds CMS signing structure according to RFC5652.
	 * @return DER-encoded PKCS#7 signature.
	 */
	public byte[] cmsSign() {
		if (state != SIGN)
			throw new IllegalStateException("not in signing mode");
		
		
		// Finalizing the content digest also resets the engine, which lets the same engine hash
		// the signed attributes below.
		byte[] digest = digestEngine.doFinal();
		
		if (swapDigestByteOrder)
			Utils.swapByteOrder(digest, 0, digest, 0, digest.length, digest.length);
		
		try {
			// create signed attributes
			PKCS9Attributes signed = generateSignedAttrs(digest);
			
			additionalSignedAttributes.clear();
			
			// encapsulated content
			ContentInfo ci = new ContentInfo(ContentInfo.DATA_OID, new DerValue((byte) DerValue.tag_OctetString, new byte[0]));
			
			// sign signed attributes
			byte[] encodedAttributes = signed.getDerEncoding();
			// The signature covers the DER encoding of the signed attributes rather than the
			// content; the content is bound through the message-digest attribute built above.
			digestEngine.update(encodedAttributes);
			byte[] attributesDigest = digestEngine.doFinal();
			
			if (swapDigestByteOrder)
				Utils.swapByteOrder(attributesDigest, 0, attributesDigest,
						0, attributesDigest.length, attributesDigest.length);
	
			byte[] signedHash = signEngine.sign(attributesDigest);

			// issuer
			X500Name serialSource = new X500Name("");
			
			// alg ids
			AlgorithmId[] digestAlgorithms = { digestAlgorithmId };

			SignerInfo signerInfo = new SignerInfo(serialSource, serial, 
					digestAlgorithmId, signed, digestEncryptionAlgorithmId, signedHash, null);
			SignerInfo[] signerInfos = { signerInfo };

			// create PKCS7
			PKCS7 p7 = new PKCS7(digestAlgorithms, ci, null, null, signerInfos);
			return p7.getDerEncoding();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void initVerify(PublicKey key) {
		// Verification needs only the digest choice; cmsVerify does not compare algorithm
		// identifiers.
		super.initVerify(key);
		AlgParamSpec spec = key.getAlgParams();
		CryptoFactory cf = CryptoFactory.getInstance();

		try {
			if (spec instanceof GOST3410ECParamsWrapper2012) {
				int nbits = spec.getNBits();
				digestEngine = cf.getDigestEngine2012(nbits/8);
				swapDigestByteOrder = false;
			}
			else if (spec instanceof GOST3410ECParamsWrapper) {
				// legacy algorithm
				digestEngine = cf.getDigestEngine();
				swapDigestByteOrder = true;
			}
			else {
				throw new IllegalArgumentException("unsupported params type: " + spec);
			}
		}
		catch (CryptoException ex) {
			throw new RuntimeException(ex);
		}
	
		digestEngine.init(new byte[32]);
	}

	/**
	 * Checks raw signature against the computed hash.
	 * @param signature signature to check.
	 * @return <code>true</code> if signature is correct.
	 */
	public boolean verify(byte[] signature) {
		if (state != VERIFY)
			throw new IllegalStateException("not in verifying mode");
		
		byte[] digest = digestEngine.doFinal();
		
		if (swapDigestByteOrder)
			Utils.swapByteOrder(digest, 0, digest, 0, digest.length, digest.length);
		
		return signEngine.verify(digest, signature);
	}

	public void initCmsVerify(PublicKey key) {
		initVerify(key);
	}

	public boolean cmsVerify(byte[] cmsSignature) {
		if (state != VERIFY)
			throw new IllegalStateException("not in verifying mode");
		
		// Because the structure is detached, the content must already have been fed through
		// update; the signature bytes carry none.
		byte[] digest = digestEngine.doFinal();
		
		if (swapDigestByteOrder)
			Utils.swapByteOrder(digest, 0, digest, 0, digest.length, digest.length);

		try {
			PKCS7 p7 = new PKCS7(new ByteArrayInputStream(cmsSignature));
			SignerInfo[] sis = p7.getSignerInfos();
			
			// Only a structure with exactly one signer is accepted; a missing signer array, extra
			// signers, a missing signature value or missing signed attributes all yield false.
			if (sis == null)
				return false;
			if (sis.length != 1)
				return false;
	
			if (sis[0].getEncryptedDigest() == null)
				return false;
			
			PKCS9Attributes pkcs9Attrs = sis[0].getAuthenticatedAttributes();
			
			if (pkcs9Attrs == null)
				return false;
			
			// check digests equality
			byte[] attrDigest = (byte[])pkcs9Attrs.getAttributeValue(PKCS9Attribute.MESSAGE_DIGEST_OID);
			if (attrDigest == null)
				return false;
			
			if (attrDigest.length != digest.length)
				return false;
			
			// The messageDigest attribute must match the digest just computed, byte order already
			// adjusted the same way cmsSign did, which ties the signature to this content.
			if (!Arrays.equals(attrDigest, digest))
				return false;
			
			// Rehashing the encoded signed attributes reproduces the bytes cmsSign signed, so the
			// check below compares like with like.
			byte[] encodedAttrs = pkcs9Attrs.getDerEncoding();
			digestEngine.update(encodedAttrs, 0, encodedAttrs.length);
			attrDigest = digestEngine.doFinal();

			if (swapDigestByteOrder)
				Utils.swapByteOrder(attrDigest, 0, attrDigest, 0, attrDigest.length, attrDigest.length);

			return signEngine.verify(attrDigest, sis[0].getEncryptedDigest());
		}
		catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Provide additional update access to internal signature hash engine.
	 */
	public void update(byte[] data, int ofs, int len) {
		// Call only after one of the init methods, which create digestEngine; data accumulates
		// until a finishing method calls doFinal.
		digestEngine.update(data, ofs, len);
	}


	/**
	 * Content type and message digest fill the first two slots, then each additional attribute
	 * follows in HashMap iteration order, which is unspecified; the array is sized 2 plus the map
	 * size, so every slot gets filled.
	 */
	protected PKCS9Attributes generateSignedAttrs(byte[] digest) throws IOException  {	
		PKCS9Attribute[] attrs = new PKCS9Attribute[2 + additionalSignedAttributes.size()];
		
		attrs[0] = new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID);
		attrs[1] = new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, digest);
		
		int n = 2;
		for (Map.Entry<ObjectIdentifier, Object> e: additionalSignedAttributes.entrySet()) {
			attrs[n] = new PKCS9Attribute(e.getKey(), e.getValue());
			n++;
		}
		
		return new PKCS9Attributes(attrs);
	}
}
