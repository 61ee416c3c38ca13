package com.melrinia.security.pkix.tsp;

/**
 * The enumeration of keys for {@link PKIFailureInfo}.
 *
 */
public enum PKIFailureKey {
	
	// badAlg (bit 0),
	// unrecognized or unsupported Algorithm Identifier
	BAD_ALG(0),

	// badMessageCheck (bit 1)
	//    integrity check failed (e.g., signature did not verify)
	BAD_MESSAGE_CHECK(1),

	// badRequest (bit 2)
	//   transaction not permitted or supported
	BAD_REQUEST(2),

	// badTime (bit 3)
	//   messageTime was not sufficiently close to the system time,
	//   as defined by local policy
	BAD_TIME(3),

	// badCertId (bit 4)
	//  no certificate could be found matching the provided criteria
	BAD_CERT_ID(4),

	// badDataFormat (bit 5)
	//  the data submitted has the wrong format
	BAD_DATA_FORMAT(5),

	// wrongAuthority (bit 6)
	//  the authority indicated in the request is different from the
	//  one creating the response token
	WRONG_AUTHORITY(6),

	// incorrectData (bit 7)
	//  the requester's data is incorrect (for notary services)
	INCORRECT_DATA(7),

	// missingTimeStamp (bit 8)
	//  when the timestamp is missing but should be there (by policy)
	MISSING_TIMESTAMP(8),

	// badPOP (bit 9)
	//  the proof-of-possession failed
	BAD_POP(9),

	// certRevoked (bit 10),
	//  the certificate has already been revoked
	CERT_REVOKED(10),

	// certConfirmed (bit 11),
	//  the certificate has already been confirmed
	CERT_CONFIRMED(11),

	// wrongIntegrity (bit 12),
	//  invalid integrity, password based instead of signature or
	// vice versa
	WRONG_INTEGRITY(12),

	// badRecipientNonce (bit 13),
	//  invalid recipient nonce, either missing or wrong value
	BAD_RECIPIENT_NONCE(13),

	// timeNotAvailable (bit 14),
	//  the TSA's time source is not available
	TIME_NOT_AVAILABLE(14),

	// unacceptedPolicy (bit 15),
	//  the requested TSA policy is not supported by the TSA.
	UNACCEPTED_POLICY(15),

	// unacceptedExtension (bit 16),
	//  the requested extension is not supported by the TSA.
	UNACCEPTED_EXTENSION(16),

	// addInfoNotAvailable (bit 17)
	//  the additional information requested could not be understood
	// or is not available
	ADD_INFO_NOT_AVAILABLE(17),

	/**
	 * Codes 18 to 24 carry no description here, but fromCode still maps them by bit number.
	 */
	BAD_SENDER_NONCE(18),

	BAD_CERT_TEMPLATE(19),

	SIGNER_NOT_TRUSTED(20),

	TRANSACTION_ID_IN_USE(21),

	UNSUPPORTED_VERSION(22),

	NOT_AUTHORIZED(23),

	SYSTEM_UNAVAIL(24),

	//  systemFailure (bit 25)
	//     the request cannot be handled due to system failure
	SYSTEM_FAILURE(25),

	//  duplicateCertReq (bit 26),
	//     certificate cannot be issued because a duplicate
	//     certificate already exists
	DUPLICATE_CERTREQ(26);

	/**
	 * Returns a copy of values array.
	 */
	public static PKIFailureKey []copyValues() {
		// values() is cloned so callers cannot change the shared array behind fromCode.
		return values().clone();
	}

	/** The code. */
	private int code;

	/**
	 * Ctor.
	 * @param code the code of key to get.
	 */
	private PKIFailureKey(int code) {
		// The code is the bit index in the PKIFailureInfo BIT STRING, so each constant must keep a
		// distinct code.
		this.code = code;
	}

	/** @return the code of key */
	public final int getCode() {
		return code;
	}

	/**
	 * Converts int code to enumerable code.
	 * @param code the code to convert.
	 * @return the constant that corresponds to the code.
	 */
	public static PKIFailureKey fromCode(int code) {
		// Linear search over 27 constants; the code is matched by value, not by ordinal.
		for (PKIFailureKey each : copyValues())
			if (each.code == code)
				return each;
		// Any bit number with no constant, such as 27 or -1, is rejected.
		throw new IllegalArgumentException("Unknown PKIFailure key"); //$NON-NLS-1$
	}
}
