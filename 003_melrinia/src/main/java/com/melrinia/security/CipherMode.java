/*
 * Names the two GOST 28147 modes that the cipher adapter can run in.
 */
package com.melrinia.security;

enum CipherMode {
    GOST28147_CFB,
    GOST28147_OFB;

	public static CipherMode[] copyValues() {
		return values().clone();
	}

}
