package com.melrinia.security.core;

/**
 * Block cipher, parameterised version.
 * <p>This class processes blocks with the key taken from
 * <code>KdfParameters</code>.</p>
 * 
 * @see KdfParameters
 */

public final class ParameterisedCipher extends BaseCipherMode {	 
	public ParameterisedCipher() {		
		// The block cipher is assembled from nested wrappers; modes and block processing come from
		// BaseCipherMode.
		super(new BlockCipherWrapper(new CipherCoreAdapter(new BlockCipherCore())));
	}
	
    /**
     * Process a single block of data.
     * 
     * @param   mode            operation mode
     * @param   key             parameterised key
     * @param   block           block of data 
     */
    
	public final void processBlock(int mode, KdfParameters key, byte[] block) {
		// Processes the block in place, starting at offset zero.
		processBlockAt(mode, key, block, 0);
	}

    /**
     * Process a single block of data located anywhere in buffer.
     * 
     * @param   mode            operation mode
     * @param   key             parameterised key
     * @param   inBuffer        buffer containing block of data 
     * @param   inOffset        data offset in buffer
     */
    
	public final void processBlockAt(int mode, KdfParameters key, byte[] inBuffer, int inOffset) {
		// Takes only the key from the parameter object; the block is processed in place at the
		// given offset.
		processBlocks(mode, key.getKey(), inBuffer, inOffset);
	}
}
