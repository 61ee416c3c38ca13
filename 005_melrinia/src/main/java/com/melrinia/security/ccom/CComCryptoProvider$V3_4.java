package com.melrinia.security.ccom;

import com.melrinia.security.provider.GostAlgorithm;

/**
 * The capability set is the same as 3.3.4; only the ID and name differ.
 */
public class CComCryptoProvider$V3_4 extends CComCryptoProvider {
	public final static String ID = "ccom34";
	public final static String NAME = "СКЗИ \"Крипто-КОМ 3.4\" исп. 40, 41";

	CComCryptoProvider$V3_4() {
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
