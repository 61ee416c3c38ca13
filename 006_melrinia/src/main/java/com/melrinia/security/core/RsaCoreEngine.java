/*
 * Raw RSA on multi-word integers. init stores the key and a mode of 0 or 1. processBlock turns
 * input bytes into a number below the modulus, convertInput runs it through
 * MontgomeryField.multiplySimultaneous with the key's exponent, and convertOutput turns the result
 * into bytes sized by mode.
 */
package com.melrinia.security.core;

/**
 * RSA core engine.
 */
final
class RsaCoreEngine
{

	private RsaKeyParams key;
	private int mode;
	private int bitLength;


	RsaCoreEngine ()
	{
	}

	final
	void init (int forEncryption, RsaKeyParams param)
	{
		// The mode must be set before the block-size methods work, because they read mode and
		// bitLength.
		if ((forEncryption != 0) && (forEncryption != 1)) {
			throw new IllegalArgumentException("invalid mode specified");
		}

		if (param == null) {
			throw new IllegalStateException("invalid key");
		}

		key = param;
		mode = forEncryption;
		bitLength = IntArrayMath.bitLength(key.getModulus());
	}

	final
	int getInputBlockSize ()
	{
		// For a 2048-bit modulus, mode 0 takes 255 bytes and gives 256; mode 1 does the reverse.
		if (mode == 0) {
			return (bitLength + 7) / 8 - 1;
		}
		return (bitLength + 7) / 8;
	}

	final
	int getOutputBlockSize ()
	{
		if (mode == 0) {
			return (bitLength + 7) / 8;
		}
		return (bitLength + 7) / 8 - 1;
	}

	/**
	 * Блок шифруемых данных
	 */
	final
	int[] processBlock (byte[] in, int inOff, int inLen)
	{
		byte[] newData = new byte[inLen];
		System.arraycopy(in, inOff, newData, 0, inLen);
		in = newData;
		// Both modes accept up to the full modulus byte length (256 bytes for 2048 bits); the
		// value must then still be below the modulus.
		if (in.length > getInputBlockSize() + 1) {
			throw new RuntimeException("input too large for RSA cipher.");
		}
		if ((in.length == getInputBlockSize() + 1) && (mode != 0)) {
			throw new RuntimeException("input too large for RSA cipher.");
		}

		// decode integer
		final int[] M = ByteIntPack.toIntArray(in, key.getWordCount());

		if (IntArrayMath.compare(M, key.getModulus()) >= 0) {
			throw new RuntimeException("input too large for RSA cipher.");
		}
		return M;
	}

	final
	byte[] convertOutput (int[] result)
	{
		// Gives the shortest byte form; mode 0 then drops a leading zero or left-pads to the
		// output size, and mode 1 drops one leading zero.
		final byte[] data = ByteIntPack.toByteArray(result, IntArrayMath.bitLength(result) + 7 >>> 3);

		if (mode == 0) {
			if ((data[0] == 0) && (data.length > getOutputBlockSize())) {
				byte[] tmp = new byte[data.length - 1];
				System.arraycopy(data, 1, tmp, 0, tmp.length);
				return tmp;
			}
			if (data.length < getOutputBlockSize()) {
				byte[] tmp = new byte[getOutputBlockSize()];
				System.arraycopy(data, 0, tmp, tmp.length - data.length, data.length);
				return tmp;
			}

		} else if (data[0] == 0) {
			byte[] tmp = new byte[data.length - 1];
			System.arraycopy(data, 1, tmp, 0, tmp.length);
			return tmp;
		}
		return data;
	}

	final
	int[] convertInput (int[] input)
	{
		final int[] ret = new int[key.getWordCount()];

		// A private key uses its private exponent, and any other key uses getExponent().
		if (key instanceof RsaPrivateKeyParams) {
			final MontgomeryField fieldM = new MontgomeryField(key.getModulus());
			fieldM.multiplySimultaneous (input, ((RsaPrivateKeyParams)key).getPrivateExponent(), ret);
		} else {
			final MontgomeryField fieldM = new MontgomeryField(key.getModulus());
			fieldM.multiplySimultaneous (input, key.getExponent(), ret);
		}
		return ret;
	}

}
