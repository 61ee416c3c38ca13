/*
 * Contract for a keyed transform: init takes mode, key and IV, then update processes blocks.
 */
package com.melrinia.security.core;

interface CryptoTransform
{

	void init (int mode, byte[] key, byte[] iv);

	void update (byte[] input, int inOff, byte[] output, int outOff);

	int getLength ();

}
