/*
 * Converts GOST R 34.10-2012 keys to and from key specs, following the same instanceof dispatch as
 * the 2001 factory. engineGeneratePublic also accepts an X509EncodedKeySpec. For that spec it
 * walks the DER SubjectPublicKeyInfo and checks the algorithm OID. It then splits the key bytes
 * into two equal coordinates and looks the curve up by the parameter-set OID. IOExceptions from
 * DER parsing are turned into InvalidKeySpecException. No state is kept between calls.
 */
package com.melrinia.security.gost.server;

import com.melrinia.security.GOST3410ECParamsWrapper2012;
import com.melrinia.security.provider.GostParameterSet;
import com.melrinia.security.GOST3410ECPrivateKeyWrapper2012;
import com.melrinia.security.util.Utils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import sun.security.util.DerValue;

/**
 * A KeyFactory for the GOST3410EC algorithm.
 */
public final class GOST3410ECKeyFactory2012 extends KeyFactorySpi
{
	public GOST3410ECKeyFactory2012()
	{
		super();
	}

	@Override
	protected final Key engineTranslateKey(Key key) throws InvalidKeyException
	{
		if (key instanceof GOST3410ECPublicKey2012)
		{
			return new GOST3410ECPublicKey2012((GOST3410ECPublicKey2012) key);
		}
		else if (key instanceof GOST3410ECPrivateKey2012)
		{
			return new GOST3410ECPrivateKey2012(((GOST3410ECPrivateKey2012) key).getKey());
		}
		else
		{
			throw new InvalidKeyException("Only keys of type GOST3410ECPublicKey2012 and GOST3410ECPrivateKey2012 can be translated.");
		}
	}
	
	@Override
	protected final KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException
	{
		if (key instanceof GOST3410ECPublicKey2012)
		{
			GOST3410ECPublicKey2012 k = (GOST3410ECPublicKey2012) key;
			return new GOST3410ECPublicKeySpec2012(k.getParams(), k.getQx(), k.getQy());
		}
		else if (key instanceof GOST3410ECPrivateKey2012)
		{
			GOST3410ECPrivateKey2012 k = (GOST3410ECPrivateKey2012) key;
			// Assumes the inner key's algorithm parameters are a GostParameterSet; any other type
			// throws ClassCastException.
			return new GOST3410ECPrivateKeySpec2012(((GostParameterSet) k.getKey().getAlgParams()).getParams(), k.getEncoded());
		}
		else
		{
			throw new InvalidKeySpecException("Can only convert GOST3410ECKey2012 keys.");
		}
	}

	@Override
	protected final PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException
	{
		if (keySpec instanceof GOST3410ECPublicKeySpec2012)
		{
			GOST3410ECPublicKeySpec2012 k = (GOST3410ECPublicKeySpec2012) keySpec;
			return new GOST3410ECPublicKey2012(k.getParams(), k.getQx(), k.getQy());
		}
		else if (keySpec instanceof X509EncodedKeySpec) {
			try {
				DerValue subjectPublicKeyInfo = new DerValue(((X509EncodedKeySpec) keySpec).getEncoded());
				// Each getDerValue on a data stream reads the next element in order, so this call
				// takes the AlgorithmIdentifier and the call further down takes the
				// subjectPublicKey that follows it.
				DerValue algoritmIdentifier = subjectPublicKeyInfo.data.getDerValue();
				String algorithmOID = algoritmIdentifier.data.getDerValue().getOID().toString();
				// This second read from the same stream takes the parameters sequence that follows
				// the algorithm OID; its first element is the parameter-set OID. If the parameters
				// are absent the read fails with an IOException.
				String paramsOID = algoritmIdentifier.data.getDerValue().data.getDerValue().getOID().toString();
				// Only the two OIDs listed are accepted; any other algorithm is rejected before
				// the key bits are read.
				if (!"1.2.643.7.1.1.1.1".equals(algorithmOID) && !"1.2.643.7.1.1.1.2".equals(algorithmOID)) {
					throw new InvalidKeySpecException("Invalid algorithm OID: " + algorithmOID);
				}
				DerValue subjectPublicKey = subjectPublicKeyInfo.data.getDerValue();
				byte [] subjectPublicKeyBytes = subjectPublicKey.toByteArray();
				byte [] fullKeyBytes;
				// Keys of these encoded lengths hold an octet string whose coordinates are byte-reversed
				final boolean inverseByteOrder = subjectPublicKeyBytes.length == 69 || subjectPublicKeyBytes.length == 135;
				// In the octet-string case the bit string content is parsed again as a DER value
				// and its octets are used; otherwise the raw bits of the bit string are the key
				// bytes.
				if (inverseByteOrder) {
					DerValue tmp = new DerValue(subjectPublicKey.getBitString());
					fullKeyBytes = tmp.getOctetString();
				} else {
					fullKeyBytes = subjectPublicKey.getUnalignedBitString().toByteArray();
				}
				// The bytes must split into two equal halves; for example, 64 bytes give a 32-byte
				// qx from offsets 0 to 31 and a 32-byte qy from offsets 32 to 63.
				if (fullKeyBytes.length % 2 != 0)
					throw new InvalidKeySpecException("Invalid key length: " + fullKeyBytes.length);
				byte [] qx = new byte [fullKeyBytes.length / 2];
				byte [] qy = new byte [qx.length];
				System.arraycopy(fullKeyBytes, 0, qx, 0, qx.length);
				System.arraycopy(fullKeyBytes, qx.length, qy, 0, qy.length);
				if (inverseByteOrder) {
					// Only the octet-string case is passed through swapByteOrder, with each
					// coordinate array serving as both source and target.
					Utils.swapByteOrder(qx, 0, qx, 0, qx.length, qx.length);
					Utils.swapByteOrder(qy, 0, qy, 0, qy.length, qy.length);
				}
				// The curve parameters come from the parameter-set OID read earlier, not from the
				// algorithm OID.
				return new GOST3410ECPublicKey2012(GOST3410ECParamsWrapper2012.getParams(paramsOID), qx, qy);
			}
			catch (IOException e) {
				// Only the message is kept; the original IOException is not attached as the cause.
				throw new InvalidKeySpecException("IOException: " + e.getMessage());
			}
		} else {
			throw new InvalidKeySpecException("Only GOST3410ECKey2012 key specs allowed.");
		}
	}

	@Override
	protected final java.security.PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException
	{
		if (keySpec instanceof GOST3410ECPrivateKeySpec2012)
		{
			GOST3410ECPrivateKeySpec2012 k = (GOST3410ECPrivateKeySpec2012) keySpec;
			// The spec's getD returns a clone, so the wrapper gets its own copy of d.
			return new GOST3410ECPrivateKey2012(new GOST3410ECPrivateKeyWrapper2012(k.getParams(), k.getD()));
		}
		else
		{
			throw new InvalidKeySpecException("Only GOST3410ECKey2012 key specs allowed.");
		}
	}
}
