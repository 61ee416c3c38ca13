package com.melrinia.security.pkix.tsp;

import com.melrinia.security.asn1.ASN1ObjectIdentifier;

/**
 * Each constant holds its fixed policy OID; there is no lookup from OID back to constant.
 */
public enum TSAPolicyId {

	TSPpolicyDSTU_PB(new ASN1ObjectIdentifier("1.2.804.2.1.1.1.2.3.1")),
	TSPpolicyGOST(new ASN1ObjectIdentifier("1.2.804.2.1.1.1.2.3.2")),
	TSPpolicyDSTU_ONB(new ASN1ObjectIdentifier("1.2.804.2.1.1.1.2.3.3"));

	private ASN1ObjectIdentifier oid;

	public static TSAPolicyId[] copyValues() {
		return TSAPolicyId.values().clone();
	}

	private TSAPolicyId(ASN1ObjectIdentifier oid) {
		this.oid = oid;
	}

	public final ASN1ObjectIdentifier getOid() {
		return oid;
	}
}
