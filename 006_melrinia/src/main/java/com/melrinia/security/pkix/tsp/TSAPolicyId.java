/*
 * Three fixed policy identifiers offered as constants, each giving its PolicyOid through getOid;
 * copyValues returns a copy of the constant array.
 */
package com.melrinia.security.pkix.tsp;

import com.melrinia.util.PolicyOid;

public enum TSAPolicyId {

	TSPpolicyDSTU_PB(new PolicyOid("1.2.804.2.1.1.1.2.3.1")),
	TSPpolicyGOST(new PolicyOid("1.2.804.2.1.1.1.2.3.2")),
	TSPpolicyDSTU_ONB(new PolicyOid("1.2.804.2.1.1.1.2.3.3"));

	private PolicyOid oid;

	public static TSAPolicyId[] copyValues() {
		return TSAPolicyId.values().clone();
	}

	private TSAPolicyId(PolicyOid oid) {
		this.oid = oid;
	}

	public final PolicyOid getOid() {
		return oid;
	}
}
