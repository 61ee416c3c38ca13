/*
 * Holds constant object identifiers under the arc 2.5.4, each named after its last two arcs; the
 * private constructor stops the class from being instantiated.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.PolicyOid;

public final class X500AttributeTypes {
	private X500AttributeTypes() {
		// EMPTY;
	}

	public static final PolicyOid ATTRIBUTE_TYPE_4_3 = new PolicyOid(new long[] {
			2, 5, 4, 3 });

	public static final PolicyOid ATTRIBUTE_TYPE_4_4 = new PolicyOid(new long[] {
			2, 5, 4, 4 });

	public static final PolicyOid ATTRIBUTE_TYPE_4_5 = new PolicyOid(new long[] {
			2, 5, 4, 5 });

	public static final PolicyOid ATTRIBUTE_TYPE_4_6 = new PolicyOid(new long[] {
			2, 5, 4, 6 });

	public static final PolicyOid ATTRIBUTE_TYPE_4_7 = new PolicyOid(new long[] {
			2, 5, 4, 7 });

	public static final PolicyOid ATTRIBUTE_TYPE_4_8 = new PolicyOid(new long[] {
			2, 5, 4, 8 });

	public static final PolicyOid ATTRIBUTE_TYPE_4_10 = new PolicyOid(
			new long[] { 2, 5, 4, 10 });

	public static final PolicyOid ATTRIBUTE_TYPE_4_11 = new PolicyOid(
			new long[] { 2, 5, 4, 11 });

	public static final PolicyOid ATTRIBUTE_TYPE_4_12 = new PolicyOid(
			new long[] { 2, 5, 4, 12 });

	public static final PolicyOid ATTRIBUTE_TYPE_4_42 = new PolicyOid(
			new long[] { 2, 5, 4, 42 });
}
