package com.melrinia.security.gost.server;

import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.GOST3410ECPublicKeyWrapper;
import com.melrinia.security.provider.Gost2001PublicKey;
import com.melrinia.security.util.Utils;

import java.security.PublicKey;

/**
 * GOST public keys for Elliptic Curve encryption.
 */
public class GOST3410ECPublicKey extends GOST3410ECPublicKeyWrapper implements PublicKey
{
	/**
	 * Copy constructor: the parameters and coordinates are taken from the wrapper's getters.
	 */
	public GOST3410ECPublicKey(Gost2001PublicKey keyWrapper) {
		super(keyWrapper.getCurve(), keyWrapper.getX(), keyWrapper.getY());
	}

    /**
     * Builds the key from a single encoded point instead of separate coordinates.
     */
    public GOST3410ECPublicKey(GOST3410ECParams params, byte[] encoded) {
        super(params, encoded);
    }

	public GOST3410ECPublicKey(GOST3410ECParams params, byte[] x, byte[] y)
	{
	    super(params, x, y);
	}

	@Override
	public String getAlgorithm()
	{
		// The algorithm name is fixed, unlike the 2012 variant, which derives it from its
		// parameters.
		return "GOST R 34.10-2001";
	}

	@Override
	public String getFormat()
	{
		return "RAW";
	}

	/**
	 * Returns the key in the native encoding as hexadecimal string.
	 * 
	 * @return the key in the native encoding as hexadecimal string.
	 */
	@Override
	public String toString()
	{
		// The hex string comes from the inherited getEncoded.
		return Utils.bytesToHex(getEncoded());
	}
}
