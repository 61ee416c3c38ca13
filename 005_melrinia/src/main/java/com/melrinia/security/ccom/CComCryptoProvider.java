/*
 * Defines one provider subclass per supported Crypto-COM version, each with a fixed id, a display
 * name and a table of the GOST algorithms that version offers. The active instance is not chosen
 * here; it is taken from CComCryptoCombine, whose static initializer picks the variant.
 * createCryptoCombine returns a new factory bound to that same shared instance. Any algorithm not
 * listed in a switch falls through to false.
 */
package com.melrinia.security.ccom;

import com.melrinia.security.provider.AbstractCryptoFactory;
import com.melrinia.security.provider.CryptoProvider;
import com.melrinia.security.provider.FaultyCryptoException;
import com.melrinia.security.provider.GostAlgorithm;

public abstract class CComCryptoProvider extends CryptoProvider {

	/**
	 * Package-private, so only the nested variants can call it.
	 */
	CComCryptoProvider(String id, String name){
		super(id,name);
	}

	public static CComCryptoProvider getInstance() throws FaultyCryptoException {
		// Reading this field runs CComCryptoCombine's static initializer on first use. If the
		// version is unknown, that fails with an Error, which is caught here as a Throwable and
		// wrapped in FaultyCryptoException together with a V3_4_1 instance.
		try {
			return CComCryptoCombine.provider2;
		} catch(Throwable thr){
			throw new FaultyCryptoException(new CComCryptoProvider.V3_4_1(),thr);
		}
	}

	@Override
	public AbstractCryptoFactory createCryptoCombine() {
		// Each call builds a fresh factory, but every factory uses the provider held statically by
		// CComCryptoCombine, not this instance.
		return new CComCryptoCombine();
	}

	public static class V3_2 extends CComCryptoProvider {
		public final static String ID = "ccom";
		public final static String NAME = "СКЗИ \"Крипто-КОМ 3.2\"";

		V3_2() {
			super(ID, NAME);
		}

		@Override
		public boolean isSupported(GostAlgorithm paramGostAlgorithm) {
			// 3.2 is the only variant that offers the GOST 28147 ciphers, the MAC and 1994 key
			// generation and signing, and it has no 2012 algorithms.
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
			// Reached for any enum constant not listed in the switch.
			return false;
		}
	}

	public static class V3_3 extends CComCryptoProvider {
		public final static String ID = "ccom33";
		public final static String NAME = "СКЗИ \"Крипто-КОМ 3.3\"";

		V3_3() {
			super(ID, NAME);
		}

		@Override
		public boolean isSupported(GostAlgorithm paramGostAlgorithm) {
			// Drops every 28147 and 1994 operation except the 1994 digest, and still has none of
			// the 2012 algorithms.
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
			return false;
		}
	}

	public static class V3_3_4 extends CComCryptoProvider {
		/**
		 * Shares its ID with V3_3, so only the name tells the two apart.
		 */
		public final static String ID = "ccom33";
		public final static String NAME = "СКЗИ \"Крипто-КОМ 3.3\" исп. 40, 41";

		V3_3_4() {
			super(ID, NAME);
		}

		@Override
		public boolean isSupported(GostAlgorithm paramGostAlgorithm) {
			// Same table as V3_3 plus the three 2012 algorithms.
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
			return false;
		}
	}

	public static class V3_4 extends CComCryptoProvider {
		public final static String ID = "ccom34";
		public final static String NAME = "СКЗИ \"Крипто-КОМ 3.4\" исп. 40, 41";

		V3_4() {
			super(ID, NAME);
		}

		@Override
		public boolean isSupported(GostAlgorithm paramGostAlgorithm) {
			// Same table as V3_3_4.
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
			return false;
		}
	}

	public static class V3_4_1 extends CComCryptoProvider {
		public final static String ID = "ccom341";
		public final static String NAME = "СКЗИ \"Крипто-КОМ 3.4\" исп. 42, 43";

		V3_4_1() {
			super(ID, NAME);
		}

		@Override
		public boolean isSupported(GostAlgorithm paramGostAlgorithm) {
			// Differs from V3_4 only by refusing 2001 key generation while still allowing 2001
			// signing.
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
			return false;
		}
	}
}
