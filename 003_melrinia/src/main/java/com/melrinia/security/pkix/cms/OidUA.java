/*
 * Holds a fixed table of object identifiers as PolicyOid constants, each built once when the class
 * is initialised from a long array of arcs in dotted order, so other code can name an identifier
 * instead of rebuilding its arcs. Every constant except CE_CRL_REASON begins with the arcs of PKI
 * (1.2.804.2.1.1.1), and together they form a tree. PKI_ALG heads the hash and asymmetric
 * branches, the PB and ONB curve branches with their numbered curves, and the cipher-mode entries.
 * PKI_CP heads the certificate and time-stamp policy branch, and PKI_EKU and PKI_DEV sit beside
 * it. The class has no methods and needs no call order.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.PolicyOid;

/**
 * No constant is built from another: each has its own array literal, so a child's arcs are written
 * out in full rather than derived from its parent's constant. The dotted comment above a constant
 * repeats its array, so changing one needs the matching change to the other.
 */
public final class OidUA {
	// 1.2.804.2.1.1.1
	public static final PolicyOid PKI = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L});

	// 1.2.804.2.1.1.1.1
	public static final PolicyOid PKI_ALG = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L});

	//1.2.804.2.1.1.1.1.2
	public static final PolicyOid PKI_HASH = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 2L});

	//ГОСТ-34.311
	public static final PolicyOid PKI_GOST3411 = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 2L, 1L});

	/**
	 * Arcs 1.2.804.2.1.1.1.1.3, one arc below PKI_ALG. The DSTU4145 constants (3.1 and below),
	 * PKI_GOST34310_WITH_GOST34311 (3.2) and the two DH scheme identifiers (3.4 and 3.5) all sit
	 * under it.
	 */
	public static final PolicyOid PKI_ASYM = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L});

	//1.2.804.2.1.1.1.1.3.1
	public static final PolicyOid PKI_DSTU4145_WITH_GOST3411 = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L,
			1L, 3L, 1L});

	//1.2.804.2.1.1.1.1.3.1.1
	public static final PolicyOid PKI_DSTU4145_PB_LE = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L,
			1L, 1L});

	//1.2.804.2.1.1.1.1.3.1.1.1
	public static final PolicyOid PKI_SPECIAL_CURVES_PB = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L,
			1L, 1L, 1L});

	//1.2.804.2.1.1.1.1.3.1.1.1.1
	public static final PolicyOid PKI_DSTU4145_PB_BE = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L,
			1L, 1L, 1L, 1L});

	//1.2.804.2.1.1.1.1.3.1.1.2
	public static final PolicyOid PKI_NAMED_CURVES_PB = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L,
			1L, 1L, 2L});

	//1.2.804.2.1.1.1.1.3.1.1.2.0
	public static final PolicyOid PKI_M163_PB = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L,
			2L, 0L});
	//1.2.804.2.1.1.1.1.3.1.1.2.1
	public static final PolicyOid PKI_M167_PB = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L,
			2L, 1L});
	//1.2.804.2.1.1.1.1.3.1.1.2.2
	public static final PolicyOid PKI_M173_PB = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L,
			2L, 2L});
	//1.2.804.2.1.1.1.1.3.1.1.2.3
	public static final PolicyOid PKI_M179_PB = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L,
			2L, 3L});
	//1.2.804.2.1.1.1.1.3.1.1.2.4
	public static final PolicyOid PKI_M191_PB = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L,
			2L, 4L});
	//1.2.804.2.1.1.1.1.3.1.1.2.5
	public static final PolicyOid PKI_M233_PB = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L,
			2L, 5L});
	//1.2.804.2.1.1.1.1.3.1.1.2.6
	public static final PolicyOid PKI_M257_PB = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L,
			2L, 6L});
	//1.2.804.2.1.1.1.1.3.1.1.2.7
	public static final PolicyOid PKI_M307_PB = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L,
			2L, 7L});
	//1.2.804.2.1.1.1.1.3.1.1.2.8
	public static final PolicyOid PKI_M367_PB = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L,
			2L, 8L});
	//1.2.804.2.1.1.1.1.3.1.1.2.9
	public static final PolicyOid PKI_M431_PB = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 1L,
			2L, 9L});
	//1.2.804.2.1.1.1.1.3.1.2
	public static final PolicyOid PKI_DSTU4145_ONB_LE = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L,
			1L, 2L});

	//1.2.804.2.1.1.1.1.3.1.2.1
	public static final PolicyOid PKI_SPECIAL_CURVES_ONB = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L,
			3L, 1L, 2L, 1L});

	//1.2.804.2.1.1.1.1.3.1.2.1.1
	public static final PolicyOid PKI_DSTU4145_ONB_BE = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L,
			1L, 2L, 1L, 1L});

	//1.2.804.2.1.1.1.1.3.1.2.2
	public static final PolicyOid PKI_NAMED_CURVES_ONB = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L,
			1L, 2L, 2L});

	//1.2.804.2.1.1.1.1.3.1.2.2.0
	public static final PolicyOid PKI_M173_ONB = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 2L,
			2L, 0L});
	//1.2.804.2.1.1.1.1.3.1.2.2.1
	public static final PolicyOid PKI_M179_ONB = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 2L,
			2L, 1L});
	//1.2.804.2.1.1.1.1.3.1.2.2.2
	public static final PolicyOid PKI_M191_ONB = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 2L,
			2L, 2L});
	//1.2.804.2.1.1.1.1.3.1.2.2.3
	public static final PolicyOid PKI_M233_ONB = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 2L,
			2L, 3L});
	//1.2.804.2.1.1.1.1.3.1.2.2.4
	public static final PolicyOid PKI_M431_ONB = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 3L, 1L, 2L,
			2L, 4L});

	//1.2.804.2.1.1.1.1.3.2
	public static final PolicyOid PKI_GOST34310_WITH_GOST34311 = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L,
			1L, 3L, 2L});

	// 1.2.804.2.1.1.1.2
	public static final PolicyOid PKI_CP = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 2L});

	// 1.2.804.2.1.1.1.2.1
	public static final PolicyOid PKI_UKR_EDS_CP = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 2L, 1L});

	//1.2.804.2.1.1.1.2.3
	public static final PolicyOid PKI_TSP_POLICY = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 2L, 3L});

	//1.2.804.2.1.1.1.2.3.1
	public static final PolicyOid PKI_TSP_POLICY_DSTU_PB = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 2L,
			3L, 1L});
	//1.2.804.2.1.1.1.2.3.2
	public static final PolicyOid PKI_TSP_POLICY_GOST = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 2L, 3L,
			2L});
	//1.2.804.2.1.1.1.2.3.3
	public static final PolicyOid PKI_TSP_POLICY_DSTU_ONB = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 2L,
			3L, 3L});

	// 1.2.804.2.1.1.1.3
	public static final PolicyOid PKI_EKU = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 3L});

	// 1.2.804.2.1.1.1.11
	public static final PolicyOid PKI_DEV = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 11L});

	/*CRL Reason extension id*/
	public static final PolicyOid CE_CRL_REASON = new PolicyOid(new long[]{2L, 5L, 29L, 21L});

	/* 1.2.804.2.1.1.1.1.3.4 */
	public static final PolicyOid DH_SINGLE_PASS_COFACTOR_DH_GOST34311KDF_SCHEME = new PolicyOid(new long[]{1L, 2L,
			804L, 2L, 1L, 1L, 1L, 1L, 3L, 4L});
	/* 1.2.804.2.1.1.1.1.3.5 */
	public static final PolicyOid DH_SINGLE_PASS_STD_DH_GOST34311KDF_SCHEME = new PolicyOid(new long[]{1L, 2L, 804L, 2L,
			1L, 1L, 1L, 1L, 3L, 5L});

	/**
	 * Arcs 1.2.804.2.1.1.1.1.1.1.5. Like GOST28147_OFB and GOST28147_CFB below, it sits under
	 * PKI_ALG.1.1, a node with no constant of its own here, and it differs from them only in the
	 * last arc.
	 */
	public static final PolicyOid GOST28147_WRAP = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 1L, 1L,
			5L});
	/**
	 * Arcs 1.2.804.2.1.1.1.1.1.1.2, a sibling of GOST28147_WRAP with last arc 2 instead of 5.
	 */
	public static final PolicyOid GOST28147_OFB = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 1L, 1L, 2L});
	/**
	 * Arcs 1.2.804.2.1.1.1.1.1.1.3; only the last arc, 3, separates it from the OFB entry above.
	 */
	public static final PolicyOid GOST28147_CFB = new PolicyOid(new long[]{1L, 2L, 804L, 2L, 1L, 1L, 1L, 1L, 1L, 1L, 3L});

	/**
	 * The private constructor, with the final class, means nothing outside can create or extend
	 * this holder of constants.
	 */
	private OidUA(){}
}
