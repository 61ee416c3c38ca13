/*
 * Holds a GOST R 34.10 private key as raw bytes, along with its parameter set and the key
 * container it came from. The three typed constructors wrap their parameter set in the matching
 * GostAlgParams class and delegate to the general constructor. The general constructor accepts
 * only those three wrapper types.
 */
package com.melrinia.security.ccom;

import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.core.GOST3410Params;
import com.melrinia.security.EncodedKeyView;
import com.melrinia.security.GostAlgParams;
import com.melrinia.security.provider.GostCurveParams;
import com.melrinia.security.provider.GostParameterSet;
import com.melrinia.security.provider.GostParameterSpec;

public class CComGOST3410PrivateKey implements EncodedKeyView {

	public CComGOST3410PrivateKey(GOST3410Params pSet, byte[] key, CComKeyContainer kc) {
		this(new GostParameterSpec(pSet),key,kc);
	}

	public CComGOST3410PrivateKey(GOST3410ECParams pSet, byte[] key, CComKeyContainer kc) {
		this(new GostCurveParams(pSet),key,kc);
	}

	public CComGOST3410PrivateKey(GOST3410ECParams2012 pSet, byte[] key, CComKeyContainer kc) {
		this(new GostParameterSet(pSet),key,kc);
	}
	
	private GostAlgParams algParams;
    private byte[] key;
    private CComKeyContainer keyContainer;
    
	public CComGOST3410PrivateKey(GostAlgParams params, byte[] key, CComKeyContainer kc) {
        // Any other GostAlgParams, including null, is rejected with IllegalArgumentException
        // carrying its string form.
        if (!(params instanceof GostParameterSpec) && !(params instanceof GostCurveParams) && !(params instanceof GostParameterSet))
            throw new IllegalArgumentException(String.valueOf(params));
        this.algParams = params;
        // The array is copied on the way in and again by getKey and getEncoded, so callers cannot
        // change the stored key. The container is kept by reference.
        this.key = key.clone();
        this.keyContainer = kc;
	}

	public byte[] getKey() {
		return this.key.clone();
	}

	@Override
	public GostAlgParams getAlgParams() {
		return this.algParams;
	}

	public CComKeyContainer getKeyContainer() {
		return this.keyContainer;
	}

	@Override
	public byte[] getEncoded(){
		return this.key.clone();
	}
}
