/*
 * Lists the two asymmetric algorithms and hands callers a fresh array of them.
 */
package com.melrinia.security;

enum AsymmetricAlgorithm {

	DSTU4145,
	GOST3410;

	public static AsymmetricAlgorithm[] getValuesCopy() {
		return values().clone();
	}

}
