/*
 * Forwards the whole buffer, IV followed by data, to the inherited processCipher together with the
 * raw key bytes, starting at offset 0 or at the caller's offset; the cipher underneath is a base
 * block cipher inside stream and block wrappers.
 */
package com.melrinia.security.core;

public final class CtrCipherEngine extends BaseCipherMode {

    public CtrCipherEngine() {
        super(new BlockCipherWrapper(new StreamCipherWrapper(new BaseBlockCipher())));
    }
   
    public final void processBlocks(int direction, CipherKey key, byte[] ivAndData) {
        this.processBlocksAt(direction, key, ivAndData, 0);
    }

    
    public final void processBlocksAt(int mode, CipherKey key, byte[] ivAndData, int offset) {
        this.processCipher(mode, key.getKey(), ivAndData, offset);
    }
}
