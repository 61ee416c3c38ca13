package com.melrinia.security.gost;

import com.melrinia.ui.SBox;

/**
 * Byte-wise cipher feedback over the native block cipher: each 8-byte keystream block is the
 * encrypted feedback register, which is refilled with ciphertext bytes.
 */
final class Gost28147OfbCipher extends GostCipherMode {

  private Gost28147BlockCipher blockCipher;
  private byte[] feedback = new byte[8];
  private byte[] keystream = new byte[8];
  private int keystreamPos = 8;
  private int mode;

  public Gost28147OfbCipher( SBox sBox ) {
    this.blockCipher = new Gost28147BlockCipher( sBox );
  }

  @Override
  public void init( int mode, byte[] key, byte[] iv ) {
    if( mode != MODE_ENCRYPT && mode != MODE_DECRYPT ) throw new IllegalArgumentException( "invalid mode: " + mode );
    if( iv.length != 8 ) throw new IllegalArgumentException( "invalid sync length: " + iv.length );
    this.mode = mode;
    // both directions encrypt the feedback register
    blockCipher.init( Gost28147BlockCipher.ENCRYPT, key );
    System.arraycopy( iv, 0, feedback, 0, 8 );
    keystreamPos = 8;
  }

  @Override
  public void transform( byte[] input, int inOffset, byte[] output, int outOffset, int length ) {
    for( int i = 0; i < length; i++ ) {
      if( keystreamPos == 8 ) {
        blockCipher.transform( feedback, 0, keystream, 0, 8 );
        keystreamPos = 0;
      }
      byte in = input[ inOffset + i ];
      byte out = (byte)(in ^ keystream[ keystreamPos ]);
      feedback[ keystreamPos++ ] = mode == MODE_ENCRYPT ? out : in;
      output[ outOffset + i ] = out;
    }
  }
}
