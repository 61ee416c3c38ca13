package com.melrinia.security.provider;

import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.EncodedKeyView;
import com.melrinia.security.GostAlgParams;

public class GostEngineFactory {
	/**
	 * Dispatches on the runtime parameter type; a null params throws NullPointerException from
	 * getCurveName.
	 */
	public static EncodedKeyView createContext(GostAlgParams params, byte[] keyValue) {
		if (params instanceof GostParameterSet) {
			return createContext((GostParameterSet) params, keyValue);
		} else if (params instanceof GostCurveParams) {
			return createContext((GostCurveParams) params, keyValue);
		} else if (params instanceof GostParameterSpec) {
			return createContext((GostParameterSpec) params, keyValue);
		} else {
			throw new IllegalArgumentException("unknown params: " + params.getCurveName());
		}
	}
	public static EncodedKeyView createContext(GOST3410ECParams2012 params, byte[] keyValue) {
		return new Gost2012PublicKey(params, keyValue);
	}

	/**
	 * Builds a private-key context for 2001 parameters, while the 2012 and 1994 overloads build
	 * public-key contexts.
	 */
	public static EncodedKeyView createContext(GOST3410ECParams params, byte[] keyValue) {
		return new GostPrivateKey(params, keyValue);
	}

	public static EncodedKeyView createContext(GostParameterSet gostParameterSet2012, byte[] keyValue) {
		return new Gost2012PublicKey(gostParameterSet2012.getParams(), keyValue);
	}

	public static EncodedKeyView createContext(GostCurveParams gostCurveParams2001, byte[] keyValue) {
		return new GostPrivateKey(gostCurveParams2001.getCurve(), keyValue);
	}

	/**
	 * Order of instanceof checks above matters only if a class implements more than one of these
	 * types.
	 */
	public static EncodedKeyView createContext(GostParameterSpec gostParameterSpec1994, byte[] keyValue) {
		return new GostPublicKey2(gostParameterSpec1994.getParams(), keyValue);
	}
}
