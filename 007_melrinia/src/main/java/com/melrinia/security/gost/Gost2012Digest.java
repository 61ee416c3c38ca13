/*
 * Computes a GOST 2012 hash through a native context held in handle, sized by the constructor (64
 * bytes by default). Each doFinal returns the native digest with its bytes reversed as one block
 * and reinitialises the context so the object can be reused. finalize frees the native context.
 */
package com.melrinia.security.gost;

final class Gost2012Digest extends GostHash {

  private long handle = 0L;

  public Gost2012Digest() {
    this( 64 );
  }

  public Gost2012Digest( int digestSize ) {
    handle = CryptoCom.GOSTH2012_new( digestSize );
    init( null );
  }

  @Override
  public void init( byte[] params ) {
    resetState();
  }

  @Override
  public void update( byte[] in, int inOffset, int inLen ) {
    CryptoCom.GOSTH_update( handle, in, inOffset, inLen );
  }

  @Override
  public byte[] doFinal() {
    byte[] digest = CryptoCom.GOSTH_final( handle );
    resetState();
    ByteUtils.reverseBlocks( digest, 0, digest, 0, digest.length, digest.length );
    return digest;
  }

  @Override
  protected void finalize() {
    CryptoCom.GOSTH_free( handle );
  }

  private void resetState() {
    CryptoCom.GOSTH_clean( handle );
    CryptoCom.GOSTH2012_init( handle );
  }
}
