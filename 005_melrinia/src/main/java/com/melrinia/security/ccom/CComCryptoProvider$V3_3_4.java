package com.melrinia.security.ccom;

import com.melrinia.security.provider.GostAlgorithm;

/**
 * This uses the same ID as the 3.3 provider, so the ID alone cannot tell them apart. It adds the
 * 2012 algorithms to the 3.3 set.
 */
public class CComCryptoProvider$V3_3_4 extends CComCryptoProvider {
	public final static String ID = "ccom33";
	public final static String NAME = "СКЗИ \"Крипто-КОМ 3.3\" исп. 40, 41";

	CComCryptoProvider$V3_3_4() {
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
