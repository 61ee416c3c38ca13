/*
 * Wraps a native GOST 28147-89 gamma-mode context behind GostCipherMode. The constructor gets a
 * native parameter handle for the given S-box, creates a native random state and allocates the
 * gamma context. initKeyStream checks the lengths, clears the context and then initializes it.
 * transform runs the native crypt over whole blocks, and finalize clears and frees the context and
 * the random state.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.SBox;

// GOST 28147-89 gamma mode backed by the native Agava library
final class GostGammaCipher4 extends GostCipherMode {

  private long ctxAddress = 0;
  private long ackumOfs = 0;
  private long gammaS = 0; // native gamma context

  public GostGammaCipher4(SBox sbox) {
    ctxAddress = AgavaParamsCache.getNativeHandle(sbox);
    ackumOfs = AgavaRandom.createState();
    gammaS = AgavaC.agava_GOST_28147_Gamma();
  }

  /**
   * Both lengths are checked before any native call: the sync must be 8 bytes and the key 32
   * bytes. Clearing the context first means a repeated call replaces the previous key stream.
   */
  public void initKeyStream(byte[] key, byte[] sync) {
      if (sync.length != 8) {
	  throw new IllegalArgumentException("invalid sync length: " + sync.length);
      }
      if (key.length != 32) {
	  throw new IllegalArgumentException("invalid key length: " + key.length);
      }
      int result = AgavaC.agava_GOST_28147_gamma_clear(gammaS);
      if (result != 0) {
	  throw new RuntimeException("Agava_GOST_28147_gamma_clear: " + result);
      }
      result = AgavaC.agava_GOST_28147_gamma_init(gammaS, ctxAddress, ackumOfs, key, sync);
      if (result != 0) {
	  throw new RuntimeException("Agava_GOST_28147_gamma_init: " + result);
      }
  }

  @Override
  public void init(int encryptMode, byte[] key, byte[] sync) {
      initKeyStream(key, sync);
  }

  @Override
  public void transform(byte[] inData, int inpos, byte[] outData, int outpos, int blocksNum) {
      int result = AgavaC.agava_GOST_28147_gamma_crypt(gammaS, inData, inpos, outData, outpos, blocksNum);
      if (result != 0) {
	  throw new RuntimeException("Agava_GOST_28147_gamma_crypt: " + result);
      }
  }

  @Override
  protected void finalize() {
    AgavaC.agava_GOST_28147_gamma_clear(gammaS);
    AgavaC.mem_free(gammaS);
    AgavaC.mem_free(ackumOfs);
  }

}
