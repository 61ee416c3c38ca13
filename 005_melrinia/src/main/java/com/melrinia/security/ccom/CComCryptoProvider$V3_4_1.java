package com.melrinia.security.ccom;

import com.melrinia.security.provider.GostAlgorithm;

/**
 * Like 3.4, except that 2001 key generation is unsupported, while 2001 signing stays supported.
 */
public class CComCryptoProvider$V3_4_1 extends CComCryptoProvider {
	public final static String ID = "ccom341";
	public final static String NAME = "СКЗИ \"Крипто-КОМ 3.4\" исп. 42, 43";

	CComCryptoProvider$V3_4_1() {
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
			return false;
		case Sign2001:
			return true;
		case RndGen:
			return true;
		case KeyGen2012:
			return true;
		case Digest2012:
			return true;
		case Sign2012:
			return true;
		}
		// This is reached only for algorithm constants not listed above, which are reported as
		// unsupported.
		return false;
	}
}
