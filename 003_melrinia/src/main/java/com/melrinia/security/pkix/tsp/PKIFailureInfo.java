package com.melrinia.security.pkix.tsp;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.Decoder2;
import com.melrinia.util.AbstractEncodable;

import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;

/**
 * A Failure Info bit string.
 *<pre>
PKIFailureInfo ::= BIT STRING {
	badAlg (0),
	-- unrecognized or unsupported Algorithm Identifier
	-- for this CA
	badMessageCheck (1),
	-- integrity check failed (e.g., signature did not verify)
	badRequest (2),
	-- transaction not permitted or supported
	badTime (3),
	-- messageTime was not sufficiently close to the system time,
	-- as defined by local policy
	badCertId (4),
	-- no certificate could be found matching the provided criteria
	badDataFormat (5),
	-- the data submitted has the wrong format
	wrongAuthority (6),
	-- the authority indicated in the request is different from the
	-- one creating the response token
	incorrectData (7),
	-- the requester's data is incorrect (for notary services)
	missingTimeStamp (8),
	-- when the timestamp is missing but should be there (by policy)
	badPOP (9)
	-- the proof-of-possession failed
	certRevoked(10),
	-- the certificate has already been revoked
	certConfirmed(11),
	-- the certificate has already been confirmed
	wrongIntegrity(12),
	-- invalid integrity, password based instead of signature or
	-- vice versa
	badRecipientNonce(13),
	-- invalid recipient nonce, either missing or wrong value
	timeNotAvailable(14),
	-- the TSA's time source is not available
	unacceptedPolicy(15),
	-- the requested TSA policy is not supported by the TSA.
	unacceptedExtension(16),
	-- the requested extension is not supported by the TSA.
	addInfoNotAvailable(17)
	-- the additional information requested could not be understood
	-- or is not available
	systemFailure(25)
	-- the request cannot be handled due to system failure
	}
 * </pre>
 *
 */
public class PKIFailureInfo extends AbstractEncodable {

	/** The tag bit string in implicit context. */
	public static final Asn1Tag TAG = BitString.TAG;

	/** The parser. */
	public static final Decoder2 PARSER = new PKIFailureInfoParser((byte) 0);

	/** The vector of Bits. */
	private final BitSet bits;

	/**
	 * Ctor.
	 * @param keys the keys to set.
	 */
	public PKIFailureInfo(PKIFailureKey... keys) {
		// The initial size is only a capacity hint; bit 26 (DUPLICATE_CERTREQ) still fits because
		// BitSet grows.
		bits = new BitSet(25);
		for (PKIFailureKey each : keys)
			bits.set(each.getCode());
	}

	/**
	 * Ctor.
	 */
	/* package */PKIFailureInfo(BitSet bits) {
		// The decoded BitSet is stored as given, not copied.
		this.bits = bits;
	}

	/**
	 * Sets bit value.
	 * @param which the key to set or reset.
	 * @param isSet the new value
	 */
	public void setBit(PKIFailureKey which, boolean isSet) {
		// Clearing a bit may shorten bits.length(), which changes the encoded length.
		bits.set(which.getCode(), isSet);
	}

	/**
	 * Checks up the bit value.
	 * @param which the key to check up.
	 * @return {@code true} if bit set.
	 */
	public boolean isSet(PKIFailureKey which) {
		return bits.get(which.getCode());
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
		(new BitString(bits, bits.length())).encode(tag, out);
	}

	@Override
	public Asn1Tag getTag() {
		// Always the universal BIT STRING tag, whatever tag encode was given.
		return TAG;
	}

	@Override
	public String toString() {
		return "PKIFailureInfo [bits=" + bits + "]"; //$NON-NLS-1$//$NON-NLS-2$
	}
}
