/*
 * Produces a 32-byte digest using Sha256DigestBase, seeded with eight fixed starting state words.
 * doFinal pads through the base class, writes the state big-endian and resets, so the instance can
 * start a new message.
 */
package com.melrinia.security.core;

public final class SHA256Digest
  extends Sha256DigestBase
{
  public static final int DIGEST_LENGTH = 32;
  
  public SHA256Digest()
  {
    super(new int[] { 1779033703, -1150833019, 
      1013904242, -1521486534, 1359893119, -1694144372, 
      528734635, 1541459225 });
  }
  
  @Override
  public final void reset()
  {
    super.reset();
    resetBuffer();
  }
  
  public final void doFinal(byte[] out, int outOff)
  {
    if (!isInitialized()) {
      throw new IllegalStateException("digest was not initialized");
    }
    if (out.length < outOff + DIGEST_LENGTH) {
      throw new IllegalArgumentException("output buffer too short");
    }
    padAndFinish();
    
    int[] state = getState();
    for (int i = 7; i >= 0; i--)
    {
      // Word i goes to outOff + 4i high byte first, so 0x01020304 becomes bytes 01 02 03 04.
      out[(outOff + (i << 2))] = ((byte)(state[i] >> 24));
      out[(outOff + (i << 2) + 1)] = ((byte)(state[i] >>> 16));
      out[(outOff + (i << 2) + 2)] = ((byte)(state[i] >>> 8));
      out[(outOff + (i << 2) + 3)] = ((byte)state[i]);
    }
    reset();
  }
  
  public final int getDigestSize()
  {
    return DIGEST_LENGTH;
  }
}
