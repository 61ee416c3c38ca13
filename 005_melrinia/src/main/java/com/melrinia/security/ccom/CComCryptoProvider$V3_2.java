package com.melrinia.security.ccom;

import com.melrinia.security.provider.GostAlgorithm;

/**
 * The capability table must match the version checks in CComCryptoCombine. Version 3.2 offers
 * everything except the 2012 algorithms.
 */
public class CComCryptoProvider$V3_2 extends CComCryptoProvider {
	public final static String ID = "ccom";
	public final static String NAME = "СКЗИ \"Крипто-КОМ 3.2\"";

	CComCryptoProvider$V3_2() {
		super(ID, NAME);
	}

	@Override
	public boolean isSupported(GostAlgorithm paramGostAlgorithm) {
		switch (paramGostAlgorithm) {
		case CipherECB:
			return true;
		case CipherOFB:
			return true;
		case CipherCFB:
			return true;
		case Mac:
			return true;
		case KeyGen1994:
			return true;
		case Sign1994:
			return true;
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
