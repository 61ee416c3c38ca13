package com.melrinia.security.gost;

import com.melrinia.ui.ByteSize;
import com.melrinia.ui.StreebogEngine;

final class StreebogDigest extends GostHash {

  private ByteSize digestType;
  private StreebogEngine digest;

  /**
   * Only 32 and 64 byte outputs are supported; the engine is initialised by init, not here.
   */
  public StreebogDigest( int digestSize ) {
    switch( digestSize ) {
      case 32:
        digestType = ByteSize.BYTES_32;
        break;
      case 64:
        digestType = ByteSize.BYTES_64;
        break;
      default:
        throw new IllegalArgumentException( "outputLen!=32 || outpuLen!=64" );
    }
    digest = new StreebogEngine();
  }

  /**
   * The params are ignored; each call restarts the hash at the chosen size.
   */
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
    return digestType.getValue();
  }
}
