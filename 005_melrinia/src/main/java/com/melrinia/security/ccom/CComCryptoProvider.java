package com.melrinia.security.ccom;

import com.melrinia.security.provider.AbstractCryptoFactory;
import com.melrinia.security.provider.CryptoProvider;
import com.melrinia.security.provider.FaultyCryptoException;

public abstract class CComCryptoProvider extends CryptoProvider {

	CComCryptoProvider(String id, String name){
		super(id,name);
	}

	public static CComCryptoProvider getInstance() throws FaultyCryptoException {
		try {
			// Reading this field triggers the static initialisation of CComCryptoCombine. Failure
			// there is caught and wrapped, with a 3.4.1 provider instance attached.
			return CComCryptoCombine.provider2;
		} catch(Throwable thr){
			throw new FaultyCryptoException(new CComCryptoProvider$V3_4_1(),thr);
		}
	}

	@Override
	public AbstractCryptoFactory createCryptoCombine() {
		// Each call builds a new factory, bound to the provider chosen at class initialisation.
		AbstractCryptoFactory result = new CComCryptoCombine();
		return result;
	}
}
