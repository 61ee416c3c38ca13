package com.melrinia.security.ccom;

import com.melrinia.security.provider.GostAlgorithm;

/**
 * Version 3.3 drops the ciphers, MAC and 1994 keys and signing. It keeps the 1994 digest, 2001 key
 * generation and signing, and random generation.
 */
public class CComCryptoProvider$V3_3 extends CComCryptoProvider {
	public final static String ID = "ccom33";
	public final static String NAME = "СКЗИ \"Крипто-КОМ 3.3\"";

	CComCryptoProvider$V3_3() {
		super(ID, NAME);
	}

	@Override
	public boolean isSupported(GostAlgorithm paramGostAlgorithm) {
		switch (paramGostAlgorithm) {
		case CipherECB:
			return false;
		case CipherOFB:
			return false;
		case CipherCFB:
			return false;
		case Mac:
			return false;
		case KeyGen1994:
			return false;
		case Sign1994:
			return false;
		case Digest1994:
			return true;
		case KeyGen2001:
			return true;
		case Sign2001:
			return true;
		case RndGen:
			return true;
		case KeyGen2012:
			return false;
		case Digest2012:
			return false;
		case Sign2012:
			return false;
		}
		// This is reached only for algorithm constants not listed above, which are reported as
		// unsupported.
		return false;
	}
}
