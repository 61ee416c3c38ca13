/*
 * Verifies signatures through CFunc handles bound to functions of the "crypto-c" library, all
 * working on one native context buffer owned by each instance. Signing is not offered, since
 * setPrivateKey and sign always throw. A caller first passes a public key to setPublicKey, which
 * resets the context, loads the key's curve parameters and then the key itself. verify then checks
 * data against a signature in that prepared context, and finalize clears the context and frees
 * both native buffers.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.ParamCodec;
import com.melrinia.security.GostKeyBase;
import com.melrinia.security.PublicKey;
import com.melrinia.jni.CFunc;
import com.melrinia.jni.CMalloc;
import com.melrinia.ui.ByteUtils;
import com.melrinia.ui.CurveParams;
import com.melrinia.ui.GostPublicKey;

final class Gost3410Signer extends GostSignerBase
{
	private CFunc clearFunc = new CFunc(
	  "crypto-c", "CrypC_LR34_10_1994_clear");
	private CFunc setParmsFunc = new CFunc(
	  "crypto-c", "CrypC_LR34_10_1994_set_parms");
    private CFunc clearSecretKeyFunc = new CFunc(
	  "crypto-c", "CrypC_LR34_10_1994_clear_secret_key");
    private CFunc setSecretKeyFunc = new CFunc(
	  "crypto-c", "CrypC_LR34_10_1994_set_secret_key");
	private CFunc signFunc = new CFunc(
	  "crypto-c", "CrypC_LR34_10_1994_sign");
    private CFunc clearPublicKeyFunc = new CFunc(
	  "crypto-c", "CrypC_LR34_10_1994_clear_public_key");
	private CFunc setPublicKeyFunc = new CFunc(
	  "crypto-c", "CrypC_LR34_10_1994_set_public_key");
	private CFunc verifyFunc = new CFunc(
	  "crypto-c", "CrypC_LR34_10_1994_verify");

	/**
	 * Native context shared by every call on this instance; it is freed only in finalize, so it
	 * outlives individual setPublicKey and verify calls.
	 */
	private CMalloc contextBuffer = CryptoBuffers.allocateBuffer1220();
	private CMalloc parmsBuffer = CryptoBuffers.allocateBuffer76();

	public static final int KEY_BITS = 64;

	public Gost3410Signer() {}

    @Override
    public void setPrivateKey(GostKeyBase key) 
    {
        throw new RuntimeException("operation not supported: gost3410-initSign");
    }

	@Override
	public byte[] sign(byte[] hash)
	{
        throw new RuntimeException("operation not supported: gost3410-sign");
    }

	@Override
	public void setPublicKey(PublicKey key)
    {
		// Only keys that also implement GostAlgParameters carry the curve and key data used here;
		// any other key is rejected with its string form as the message.
		if (!(key instanceof GostAlgParameters))
        {
			throw new IllegalArgumentException("" + key);
        }
		
		GostPublicKey gostKey = ((GostAlgParameters) key).getKeyData();
		
		CurveParams params = gostKey.getCurve();
		// Parameters are loaded before the key, and setParams begins with the native clear call on
		// the whole context.
		setParams(params);
		
		int ret = clearPublicKeyFunc.callInt(new Object[] {contextBuffer});
        if (ret != 0)
        {
			throw new RuntimeException(
			  "CrypC_LR34_10_1994_clear_public_key: " + ret);
        }
		
		// The target length is the byte length of the curve prime; the encoded key goes through
		// ParamCodec.padLeft with that length before it is copied to native memory.
		int keySize = params.getPrime().length;
		
		byte[] keyBytes = gostKey.encode();
		keyBytes = ParamCodec.padLeft(keyBytes, keySize);
		
		// Temporary native copy of the key; the finally block frees it whether or not the native
		// call succeeds.
		CMalloc keyBuffer = new CMalloc(keyBytes.length);
		try
        {
			keyBuffer.copyIn(0, keyBytes, 0, keyBytes.length);
			
			ret = setPublicKeyFunc.callInt(new Object[] {
			  contextBuffer,
			  keyBuffer});
			
			if (ret != 0)
            {
				throw new RuntimeException(
				"CrypC_LR34_10_1994_set_public_key: " + ret);
            }
        }
		finally
        {
			keyBuffer.free();
        }
    }

	@Override
	public boolean verify(byte[] data, byte[] expectedSign)
    {
		CMalloc dataBuffer = new CMalloc(data.length);
		CMalloc signBuffer = new CMalloc(expectedSign.length);

		try
        {
			dataBuffer.copyIn(0, data, 0, data.length);
			signBuffer.copyIn(0, expectedSign, 0, expectedSign.length);

			int ret = verifyFunc.callInt(new Object[] {
			  contextBuffer,
			  dataBuffer,
			  signBuffer
			});
			
			// Native result 0 means the signature matches and 5 means it does not; any other code
			// goes to the exception below with the code appended.
			switch(ret)
            {
			case 0: return true;
			// signature does not match
			case 5: return false;
			default:
            }
        
			throw new RuntimeException("CrypC_LR34_10_1994_verify: " + ret);
        }
		finally
        {
			signBuffer.free();
			dataBuffer.free();
        }
    }

	private void setParams(CurveParams params)
    {
		int ret = clearFunc.callInt(new Object[] {contextBuffer});
        if(ret != 0)
        {
             throw new RuntimeException("CrypC_LR34_10_1994_clear: " + ret);
        }

		// The prime, order and generator buffers come from NativeParams for these curve
		// parameters; prime and order are passed with their sizes, the generator without one.
		NativeParams nativeParams = NativeParams.getOrCreateParams(params);
		CMalloc primeBuffer = nativeParams.getPrimeBuffer();
		CMalloc orderBuffer = nativeParams.getOrderBuffer();
		CMalloc generatorBuffer = nativeParams.getGeneratorBuffer();
		ret = setParmsFunc.callInt(new Object[] {
          contextBuffer,
          parmsBuffer,
          primeBuffer, new Integer(primeBuffer.getSize()),
          orderBuffer, new Integer(orderBuffer.getSize()),
          generatorBuffer
          });

		if (ret != 0)
        {
			throw new RuntimeException(
			  "CrypC_LR34_10_1994_set_parms: " + ret);
        }
    }

	@Override
	protected void finalize()
    {
		// The return code of the clear call is ignored here, and the buffers are freed only after
		// the clear call has used the context.
		clearFunc.callInt(new Object[] {contextBuffer});
		parmsBuffer.free();
		contextBuffer.free();
    }
}
