/*
 * Holds a private value as words sized to the domain order q and checks 0 < x < q when built from
 * bytes. destroy zeroes and drops the words, after which getEncoded and getValueArray throw.
 */
package com.melrinia.security.core;

public final class PrivateKey2
{
  private Gost3410DomainParams params;
  private int[] value;
  private static int KEY_LENGTH;
  
  public PrivateKey2(Gost3410DomainParams params, byte[] value)
  {
    int[] qvec = params.getOrderWords();
    int[] bigVal = Utils.fromByteArray(value, qvec.length);
    // Rejects zero, input wider than four bytes per word of q, or any value not below q; e.g. a
    // value equal to q fails the last test.
    if ((MultiPrecisionMath.bitLength(bigVal) == 0) || (
      Utils.byteLength(value) > 4 * Utils.wordLength(qvec)) || (
      MultiPrecisionMath.compareMagnitude(bigVal, qvec) >= 0))
    {
      Utils.clean(bigVal);
      throw new IllegalArgumentException("condition 0 < x < q is not met");
    }
    this.params = params;
    this.value = bigVal;
  }
  
  PrivateKey2(Gost3410DomainParams params, int[] value)
  {
    this.params = params;
    this.value = value;
  }
  
  public final byte[] getEncoded()
  {
    if (value == null) {
      throw new IllegalStateException("key was deallocated");
    }
    // Always encodes to KEY_LENGTH, 32 bytes, whatever q's length.
    return Utils.toByteArray(value, KEY_LENGTH);
  }
  
  public final void destroy()
  {
    Utils.clean(value);
    value = null;
  }
  
  public final Gost3410DomainParams getParameters()
  {
    return params;
  }
  
  final int[] getValueArray()
  {
    if (value == null) {
      throw new IllegalStateException("key was deallocated");
    }
    return value;
  }
  
  static
  {
    KEY_LENGTH = 32;
  }
}
