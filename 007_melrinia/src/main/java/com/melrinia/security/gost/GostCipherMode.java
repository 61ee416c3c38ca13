/*
 * Subclasses supply init and the array-to-array transform. The two convenience overloads allocate
 * an output array of exactly the requested length and delegate to that transform, so a null input
 * fails on input.length.
 */
package com.melrinia.security.gost;

/*
 * Base class for GOST cipher mode implementations.
 */
public abstract class GostCipherMode {

  static public final int MODE_ENCRYPT = 0;
  static public final int MODE_DECRYPT = 1;

  public abstract void init( int mode, byte[] key, byte[] ukm );

  public byte[] transform( byte[] input ) {
    return transform( input, 0, input.length );
  }

  public byte[] transform( byte[] input, int offset, int length ) {
    byte[] output = new byte[ length ];
    transform( input, offset, output, 0, length );
    return output;
  }

  public abstract void transform( byte[] input, int inOffset, byte[] output, int outOffset, int length );
}
