/*
 * Holds PolicyOid constants for X.500 attribute types, each built from an arc array under 2, 5, 4;
 * for example, { 2, 5, 4, 3 } is the common name. The private constructor stops the class from
 * being instantiated, so it only serves as a holder for these constants.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.PolicyOid;

/**
 * The class is final and has no instances, so the constants are reached only as static fields.
 */
public final class X500AttributeOids {

	/** Common Name */
	public static final PolicyOid COMMON_NAME = new PolicyOid(
			new long[] { 2, 5, 4, 3 });

	/** Surname */
	public static final PolicyOid SURNAME = new PolicyOid(
			new long[] { 2, 5, 4, 4 });

	/** Serial Number */
	public static final PolicyOid SERIALNUMBER = new PolicyOid(
			new long[] { 2, 5, 4, 5 });

	/** Country */
	public static final PolicyOid COUNTRY = new PolicyOid(
			new long[] { 2, 5, 4, 6 });

	/** Locality */
	public static final PolicyOid LOCALITY = new PolicyOid(
			new long[] { 2, 5, 4, 7 });

	/** State or Province */
	public static final PolicyOid STATE_OR_PROVINCE = new PolicyOid(
			new long[] { 2, 5, 4, 8 });

	/** Organization */
	public static final PolicyOid ORGANIZATION = new PolicyOid(
			new long[] { 2, 5, 4, 10 });

	/** Organizational Unit */
	public static final PolicyOid ORGANIZATIONAL_UNIT = new PolicyOid(
			new long[] { 2, 5, 4, 11 });

	/** Title */
	public static final PolicyOid TITLE = new PolicyOid(
			new long[] { 2, 5, 4, 12 });

	/** Given Name */
	public static final PolicyOid GIVEN_NAME = new PolicyOid(
			new long[] { 2, 5, 4, 42 });

	// Cannot be instantiated by user
	private X500AttributeOids() {
	}

}
