package com.melrinia.security.pkix.tsp;

import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.log.LogField;
import com.melrinia.security.pkix.log.LogKey;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Decoder2;
import com.melrinia.util.OctetStringValue;

import java.io.IOException;
import java.io.OutputStream;

//MessageImprint ::= SEQUENCE {
//	hashAlgorithm AlgorithmIdentifier,
//	hashedMessage OCTET STRING
//	}
public class MessageImprint extends PrimitiveBase {

	/** The parser. */
	public static final Decoder2 PARSER = new AlgorithmIdentifierDecoder();

	/**
	 * The algorithm to hash document.
	 */
	private AlgorithmIdentifier hashAlgorithm;

	/**
	 * The value of hashed document.
	 */
	private OctetStringValue hashedMessage;

	/**
	 * Ctor.
	 */
	public MessageImprint(AlgorithmIdentifier hashAlgorithm,
			OctetStringValue hashedMessage) {
		super(MessageImprint.class);
		// These log fields dereference both arguments before verifyNotNull runs, so a null
		// argument fails here first.
		LogField algField = new LogField(LogKey.HASH_ALG, hashAlgorithm.getAlgorithm());
		LogField hashField = new LogField(LogKey.HASH, PKIXUtils.arrayToString(hashedMessage.getBytes()));
		debug(LogField.formatFields(algField, hashField));
		// The null check runs only after the logging above.
		PKIXUtils.verifyNotNull(hashAlgorithm, hashedMessage);
		this.hashAlgorithm = hashAlgorithm;
		this.hashedMessage = hashedMessage;
	}

	/**
	 * Creates imprint from calculating digest on the data.
	 * @param data the source data.
	 * @param digestAdapter digest adapter.
	 */
	public MessageImprint(byte []data, DigestAdapter digestAdapter) {
		// This constructor does no null check; a null adapter fails on getDigestAlgorithm.
		super(MessageImprint.class);
		this.hashAlgorithm = digestAdapter.getDigestAlgorithm();
		// The stored hash is digestAdapter.digest(data) for the adapter's own algorithm, so the
		// algorithm and the hash always match.
		this.hashedMessage = new OctetStringValue(digestAdapter.digest(data));
	}

	/**
	 * @return the hashAlgorithm
	 */
	public AlgorithmIdentifier getHashAlgorithm() {
		return hashAlgorithm;
	}

	/**
	 * @param hashAlgorithm the hashAlgorithm to set
	 */
	public void setHashAlgorithm(AlgorithmIdentifier hashAlgorithm) {
		// The debug line dereferences the argument before the null check below.
		debug("HASH_ALG = " + hashAlgorithm.getAlgorithm()); //$NON-NLS-1$
		PKIXUtils.verifyNotNull(hashAlgorithm);
		this.hashAlgorithm = hashAlgorithm;
	}

	/**
	 * @return the hashedMessage
	 */
	public OctetStringValue getHashedMessage() {
		return hashedMessage;
	}

	/**
	 * @param hashedMessage the hashedMessage to set
	 */
	public void setHashedMessage(OctetStringValue hashedMessage) {
		// A null argument fails in getOctets() before the verifyNotNull call.
		debug("HASH = " + PKIXUtils.arrayToString(hashedMessage.getBytes())); //$NON-NLS-1$
		PKIXUtils.verifyNotNull(hashedMessage);
		this.hashedMessage = hashedMessage;
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
		ASN1Sequence seq = new ASN1Sequence();
		// Field order must follow MessageImprint: the algorithm first, then the hash.
		seq.add(hashAlgorithm);
		seq.add(hashedMessage);
		seq.encode(tag, out);
	}

	@Override
	public String toString() {
		return "MessageImprint [hashAlgorithm=" + hashAlgorithm //$NON-NLS-1$
				+ ", hashedMessage=" + hashedMessage + "]"; //$NON-NLS-1$//$NON-NLS-2$
	}
}
