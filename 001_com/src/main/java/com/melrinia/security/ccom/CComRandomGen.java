package com.melrinia.security.ccom;

import com.melrinia.security.KeyboardRandomCallback;
import com.melrinia.security.RandomCallback;
import com.melrinia.security.RndGen;

/* Package local class */
final class CComRandomGen extends RndGen {
  private CComKeyContainer rngContainer;

  public CComRandomGen() {
    super(CComCryptoCombine.provider2);
  }

  /**
   * Only KeyboardRandomCallback is accepted; other callbacks throw IllegalArgumentException.
   */
  @Override
  public final void init(RandomCallback rc) {
    if (!(rc instanceof KeyboardRandomCallback)) {
      throw new IllegalArgumentException("not instance of KeyboardRandomCallback");
    }
    KeyboardRandomCallback krc = (KeyboardRandomCallback)rc;
    // The returned container owns the native RNG context; it is held so its finalizer does not
    // free that context while nextBytes still uses it.
    rngContainer = CryptoCom.initRNG(krc);
  }

  /**
   * Seeds are ignored; all bytes come from the native generator.
   */
  @Override
  public final void setSeed(byte[] seed) {} // Do nothing

  @Override
  public final void nextBytes(byte[] bytes) {
    CryptoCom.RAND_bytes(bytes);
  }
}
