/*
 * Computes a 4-byte code over input in 8-byte blocks using native CryptoC2 routines. The
 * constructor builds an expanded S-box table, and digestBlock must then install the 32-byte key
 * before update or digest is used. update feeds each full 8-byte block through cryptoc2__GOSTA
 * into the 8-byte running state and keeps leftover bytes in buffer. digest zero-pads a leftover
 * block, returns the first 4 state bytes and resets.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.SBox;

final class GostMac2 extends MessageDigestBase {

  private long cryptoHandle = 0L;
  private int bufferPos = 0;
  private byte[] key;

  private byte[] buffer = new byte[ 8 ];
  private byte[] state = new byte[ 8 ];
  private byte[] sBoxTable = new byte[ 64 * 64 ];
  private int tagLength;

  /**
   * S-box rows are copied in reverse order, row 7 first, into 128 bytes that cryptoc2__InitGost
   * expands into the 4096-byte sBoxTable.
   */
  public GostMac2( SBox sBox ) {
    this.cryptoHandle = CryptoRandom.getSeed();
    byte[] sBoxBytes = new byte[ 128 ];
    byte[][] sBoxCells = sBox.getCells();
    for( int i = 7, offset = 0; i >= 0; i-- ) {
      System.arraycopy( sBoxCells[ i ], 0, sBoxBytes, offset, 16 );
      offset += 16;
    }
    CryptoC2.cryptoc2__InitGost( sBoxBytes, sBoxTable );
  }

  @Override
  public void digestBlock( byte[] data ) {
    // Accepts only 32 bytes. The key is held in a 64-byte array that the native call masks in
    // place using cryptoHandle, and the buffer and state are then reset.
    if( data.length != 32 ) throw new IllegalArgumentException( "invalid key length: " + data.length );
    key = new byte[ 64 ];
    System.arraycopy( data, 0, key, 0, data.length );
    int result = CryptoC2.cryptoc2_Mask_SecretKey_( cryptoHandle, key );
    if( result != 0 ) throw new RuntimeException( "cryptoc2_Mask_SecretKey_: " + result );
    reset();
  }

  @Override
  public void update( byte[] data, int offset, int length ) {
    // check if current data is enough to calculate several blocks
    int dataLen = bufferPos + length;
    // Example: 3 buffered bytes plus 14 new bytes give dataLen 17, so two blocks (16 bytes) are
    // processed and 1 byte is kept in buffer.
    int extra = dataLen % 8;
    int alignedLen = dataLen - extra;
    int alignedLen2 = 0;
    if( alignedLen != 0 ) {
      // construct aligned buffer
      byte[] alignedData = new byte[ alignedLen ];
      ByteUtils.copyBytes( buffer, 0, alignedData, 0, bufferPos );
      alignedLen2 = alignedLen - bufferPos;
      ByteUtils.copyBytes( data, offset, alignedData, bufferPos, alignedLen2 );
      // encrypt 8-byte sections of given data
      byte[] data8 = new byte[ 8 ];
      for( int i = 0; i < alignedLen; i += 8 ) {
        System.arraycopy( alignedData, i, data8, 0, 8 );
        CryptoC2.cryptoc2__GOSTA( sBoxTable, key, state, data8 );
      }
      bufferPos = 0;
    }
    // store extra bytes to buffer
    if( extra != 0 ) {
      ByteUtils.copyBytes( data, offset + alignedLen2, buffer, bufferPos, extra - bufferPos );
      bufferPos = extra;
    }
  }

  @Override
  public byte[] digest() {
    byte[] data = new byte[ 8 ];
    if( bufferPos != 0 ) {
      for( int i = bufferPos; i < 8; i++ ) {
        buffer[ i ] = (byte)0;
      }
      CryptoC2.cryptoc2__GOSTA( sBoxTable, key, state, buffer );
    }
    byte[] result = new byte[ 4 ];
    ByteUtils.copyBytes( state, 0, result, 0, result.length );
    reset();
    return result;
  }

  private void reset() {
    this.bufferPos = 0;
    for( int i = 0; i < 8; i++ ) {
      buffer[ i ] = (byte)0;
    }
    for( int i = 0; i < 8; i++ ) {
      state[ i ] = (byte)0;
    }
  }

  @Override
  protected void finalize() {
    for( int i = 0; i < 64; i++ ) {
      key[ i ] = (byte)0;
    }
  }
}
