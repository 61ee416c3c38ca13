/*
 * Wraps either a GOST public key or curve parameters plus an OID in the base key type, and exposes
 * them as a GOST 2001 parameter spec.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.BaseKey;
import com.melrinia.ui.CurveParams;
import com.melrinia.ui.GostPublicKey;
import com.melrinia.security.AlgParamSpec;

public class GostAlgParameters extends BaseKey {

	public GostAlgParameters(GostPublicKey key) {
		super(key);
	}

	public GostAlgParameters(CurveParams params, byte[] oid) {
		super(params, oid);
	}
	
	/**
	 * Builds a new spec from the base class parameters on each call.
	 */
	public AlgParamSpec getAlgParams() {
		return new Gost2001ParamSet(super.getParameters());
	}
}
