/*
 * Holds a hash algorithm identifier together with the hash value it produced, and encodes the pair
 * as a two-element sequence. An instance comes either from an existing HashValue, which is logged
 * and null-checked, or from raw bytes that a DigestAdapter hashes. The setters follow the same
 * rule as the first constructor: they log the new value and reject null. PARSER is the decoder
 * that other parsers register for this structure.
 */
package com.melrinia.security.pkix.tsp;

import com.melrinia.asn1.Asn1Parser;
import com.melrinia.crl.HashValue;
import com.melrinia.asn1.Sequence;
import com.melrinia.asn1.Tag;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.log.LogEntry;
import com.melrinia.security.pkix.log.LogKey;
import com.melrinia.security.pkix.primitive.PkixObject;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.OutputStream;

public class MessageImprint extends PkixObject {

	private AlgorithmIdentifier hashAlgorithm;
	private HashValue hashedMessage;
	/**
	 * Shared decoder instance; TstInfoParser registers it as the third field of a time-stamp
	 * token.
	 */
	public static final Asn1Parser PARSER = new MessageImprintParser();

	public MessageImprint(AlgorithmIdentifier hashAlgId, HashValue hashedMessage) {
		super(MessageImprint.class);

		LogEntry hashAlg = new LogEntry(LogKey.HASH_ALG, hashAlgId.getAlgorithm());
		LogEntry hash = new LogEntry(LogKey.HASH, PKIXUtils.arrayToString(hashedMessage.getOctets()));
		// Both values go out as one joined entry, with the hash octets turned into text by
		// PKIXUtils.arrayToString.
		log(LogEntry.join(hashAlg, hash));

		PKIXUtils.verifyNotNull(hashAlgId, hashedMessage);
		this.hashAlgorithm = hashAlgId;
		this.hashedMessage = hashedMessage;
	}

	/**
	 * The adapter supplies both the algorithm identifier and the digest of toBeHashed, so the two
	 * fields always describe the same hash.
	 */
	public MessageImprint(byte[] toBeHashed, DigestAdapter hashAlg) {
		super(MessageImprint.class);
		this.hashAlgorithm = hashAlg.getAlgorithmIdentifier();
		this.hashedMessage = new HashValue(hashAlg.digest(toBeHashed));
	}

	public AlgorithmIdentifier getHashAlgorithm() {
		return hashAlgorithm;
	}

	public void setHashAlgorithm(AlgorithmIdentifier hashAlgorithm) {
		log("HASH_ALG = " + hashAlgorithm.getAlgorithm());
		PKIXUtils.verifyNotNull(hashAlgorithm);
		this.hashAlgorithm = hashAlgorithm;
	}

	public HashValue getHashedMessage() {
		return hashedMessage;
	}

	public void setHashedMessage(HashValue hashedMessage) {
		log("HASH = " + PKIXUtils.arrayToString(hashedMessage.getOctets()));
		PKIXUtils.verifyNotNull(hashedMessage);
		this.hashedMessage = hashedMessage;
	}

	@Override
	public void encode(Tag piTag, OutputStream poS) throws IOException {
		// The order of the adds fixes the encoded layout: the algorithm comes first and the hash
		// octets second.
		Sequence mesImprIntAsn1 = new Sequence();
		mesImprIntAsn1.add(hashAlgorithm);
		mesImprIntAsn1.add(hashedMessage);
		mesImprIntAsn1.encode(piTag, poS);
	}

	@Override
	public String toString() {
		return "MessageImprint [hashAlgorithm=" + hashAlgorithm + ", hashedMessage=" + hashedMessage + "]";
	}

}
