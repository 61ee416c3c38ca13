/*
 * Adapts GOST3411Digest2012 to GostHash for 32- or 64-byte output, and the constructor rejects any
 * other size. Only init passes the chosen hash type to the underlying digest, and the constructor
 * does not call init. doFinal and getDigestSize report that digest's result and length.
 */
package com.melrinia.security.gost;

import com.melrinia.security.core.GOST3411Digest2012.HashType;
import com.melrinia.security.core.GOST3411Digest2012;

final class StreebogDigest extends GostHash {

  private HashType digestType;
  private GOST3411Digest2012 digest;

  public StreebogDigest( int digestSize ) {
    switch( digestSize ) {
      case 32:
        digestType = HashType.DIGEST256;
        break;
      case 64:
        digestType = HashType.DIGEST512;
        break;
      default:
        throw new IllegalArgumentException( "outputLen!=32 || outpuLen!=64" );
    }
    digest = new GOST3411Digest2012();
  }

  @Override
  public void init( byte[] params ) {
    digest.init( digestType );
  }

  @Override
  public void update( byte[] in, int inOffset, int inLen ) {
    digest.update( in, inOffset, inLen );
  }

  @Override
  public byte[] doFinal() {
    return digest.doFinal();
  }

  @Override
  public int getDigestSize() {
    return digestType.getLength();
  }
}
