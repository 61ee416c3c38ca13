/*
 * Converts GOST R 34.10-2001 keys to and from key specs for the JCA KeyFactory framework. Each
 * engine method checks the runtime type of its argument with instanceof and throws the checked
 * exception for any other type. Public keys move as curve parameters plus the Qx and Qy
 * coordinates. Private keys move as parameters plus the value d, wrapped in a
 * GOST3410ECPrivateKeyWrapper. No state is kept between calls, so one instance can serve any
 * number of conversions.
 */
package com.melrinia.security.gost.server;

import com.melrinia.security.provider.GostCurveParams;
import com.melrinia.security.GOST3410ECPrivateKeyWrapper;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * A KeyFactory for the GOST3410EC algorithm.
 */
public final class GOST3410ECKeyFactory extends KeyFactorySpi
{
	public GOST3410ECKeyFactory()
	{
		super();
	}

	@Override
	protected final Key engineTranslateKey(Key key) throws InvalidKeyException
	{
		if (key instanceof GOST3410ECPublicKey)
		{
			return new GOST3410ECPublicKey((GOST3410ECPublicKey) key);
		}
		else if (key instanceof GOST3410ECPrivateKey)
		{
			// The new private key wraps the same inner key object that getKey returns, so the
			// original and the translated key share key material rather than holding copies.
			return new GOST3410ECPrivateKey(((GOST3410ECPrivateKey) key).getKey());
		}
		else
		{
			throw new InvalidKeyException("Only keys of type GOST3410ECPublicKey and GOST3410ECPrivateKey can be translated.");
		}
	}
	
	@Override
	protected final KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException
	{
		if (key instanceof GOST3410ECPublicKey)
		{
			GOST3410ECPublicKey k = (GOST3410ECPublicKey) key;
			// The spec constructor clones the coordinate arrays, so later changes to the spec's
			// arrays do not reach the key.
			return new GOST3410ECPublicKeySpec(k.getParams(), k.getQx(), k.getQy());
		}
		else if (key instanceof GOST3410ECPrivateKey)
		{
			GOST3410ECPrivateKey k = (GOST3410ECPrivateKey) key;
			// Assumes the inner key's algorithm parameters are a GostCurveParams; any
			// other type throws ClassCastException.
			return new GOST3410ECPrivateKeySpec(((GostCurveParams) k.getKey().getAlgParams()).getCurve(), k.getEncoded());
		}
		else
		{
			throw new InvalidKeySpecException("Can only convert GOST3410ECKey keys.");
		}
	}

	@Override
	protected final PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException
	{
		if (keySpec instanceof GOST3410ECPublicKeySpec)
		{
			GOST3410ECPublicKeySpec k = (GOST3410ECPublicKeySpec) keySpec;
			// Params and coordinates are read through the spec getters, which hand back clones of
			// the stored coordinates.
			return new GOST3410ECPublicKey(k.getParams(), k.getQx(), k.getQy());
		}
		else
		{
			throw new InvalidKeySpecException("Only GOST3410ECKey key specs allowed.");
		}
	}

	@Override
	protected final java.security.PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException
	{
		if (keySpec instanceof GOST3410ECPrivateKeySpec)
		{
			GOST3410ECPrivateKeySpec k = (GOST3410ECPrivateKeySpec) keySpec;
			// The spec's getD returns a clone, so the wrapper receives its own copy of d.
			return new GOST3410ECPrivateKey(new GOST3410ECPrivateKeyWrapper(k.getParams(), k.getD()));
		}
		else
		{
			throw new InvalidKeySpecException("Only GOST3410ECKey key specs allowed.");
		}
	}
}
