package com.melrinia.security.core;

final public class EntropyMixer extends BaseCipherMode 
{
	public EntropyMixer()
	{
		//the mode works on a wrapped block cipher instance
		super(new BlockCipherWrapper(new BaseBlockCipher()));
	}
	
	   /**
	    * Initializes the mode with the key bytes and the default thread count of 0.
	    */
	   final public void mixInto(int mode, CipherKey key)
	   {
		   init(mode, key.getEncoded(), 0);
	   }
	   
	   final public void mixInto(int mode, CipherKey key, int threads)
	   {
		   init(mode, key.getEncoded(), threads);
	   }	
}
