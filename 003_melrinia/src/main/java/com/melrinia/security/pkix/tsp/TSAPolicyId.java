package com.melrinia.security.pkix.tsp;

import com.melrinia.util.PolicyOid;

/**
 * The enumeration of TSA policies.
 * 
 *
 */
public enum TSAPolicyId {
	/**
	 * Every constant wraps one fixed policy OID; the order carries no meaning.
	 */
	TSPpolicyDSTU_PB(new PolicyOid("1.2.804.2.1.1.1.2.3.1")),
	TSPpolicyGOST(new PolicyOid("1.2.804.2.1.1.1.2.3.2")),
	TSPpolicyDSTU_ONB(new PolicyOid("1.2.804.2.1.1.1.2.3.3")),

	;

	/**
	 * @return the copy of values.
	 */
	public static TSAPolicyId []copyValues() {
		return values().clone();
	}

	/**
	 * The policy OID.
	 */
	private PolicyOid oid;

	/**
	 * Ctor.
	 * @param oid the code to get.
	 */
	private TSAPolicyId(PolicyOid oid) {
		this.oid = oid;
	}

	/** @return the oid */
	public final PolicyOid getOid() {
		return oid;
	}
}
