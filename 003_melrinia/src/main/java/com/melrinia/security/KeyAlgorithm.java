/*
 * Names the two key algorithms; copyValues returns a fresh array.
 */
package com.melrinia.security;

enum KeyAlgorithm {
	
	DSTU4145,
	GOST3410;
	
	public static KeyAlgorithm[] copyValues() {
		return values().clone();
	}
}
