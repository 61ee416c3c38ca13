package com.melrinia.security.pkix.x509;

import com.melrinia.security.asn1.ASN1ObjectIdentifier;

/**
 * Identifiers for directory name attributes; all share the arc 2.5.4 and differ only in the last
 * component.
 */
public final class X500AttributeOids {

	/** Common Name */
	public static final ASN1ObjectIdentifier COMMON_NAME = new ASN1ObjectIdentifier(
			new long[] { 2, 5, 4, 3 });

	/** Surname */
	public static final ASN1ObjectIdentifier SURNAME = new ASN1ObjectIdentifier(
			new long[] { 2, 5, 4, 4 });

	/** Serial Number */
	public static final ASN1ObjectIdentifier SERIALNUMBER = new ASN1ObjectIdentifier(
			new long[] { 2, 5, 4, 5 });

	/** Country */
	public static final ASN1ObjectIdentifier COUNTRY = new ASN1ObjectIdentifier(
			new long[] { 2, 5, 4, 6 });

	/** Locality */
	public static final ASN1ObjectIdentifier LOCALITY = new ASN1ObjectIdentifier(
			new long[] { 2, 5, 4, 7 });

	/** State or Province */
	public static final ASN1ObjectIdentifier STATE_OR_PROVINCE = new ASN1ObjectIdentifier(
			new long[] { 2, 5, 4, 8 });

	/** Organization */
	public static final ASN1ObjectIdentifier ORGANIZATION = new ASN1ObjectIdentifier(
			new long[] { 2, 5, 4, 10 });

	/** Organizational Unit */
	public static final ASN1ObjectIdentifier ORGANIZATIONAL_UNIT = new ASN1ObjectIdentifier(
			new long[] { 2, 5, 4, 11 });

	/** Title */
	public static final ASN1ObjectIdentifier TITLE = new ASN1ObjectIdentifier(
			new long[] { 2, 5, 4, 12 });

	/** Given Name */
	public static final ASN1ObjectIdentifier GIVEN_NAME = new ASN1ObjectIdentifier(
			new long[] { 2, 5, 4, 42 });

	// Cannot be instantiated by user
	private X500AttributeOids() {
	}

}
