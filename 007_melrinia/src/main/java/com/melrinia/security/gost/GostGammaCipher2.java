/*
 * Runs GOST 28147-89 gamma mode through native crypto-c functions, keeping the native context,
 * S-box and table buffers in CMalloc memory for the object's lifetime. setKeyAndIv clears and
 * initialises the context and must come before transform. transform XORs data with the gamma
 * stream and carries unused gamma bytes of a partial block over to the next call. finalize clears
 * the context and frees the three buffers.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.SBox;
import com.melrinia.jni.CFunc;
import com.melrinia.jni.CMalloc;

final class GostGammaCipher2 extends GostCipherMode {

  private CFunc gammaClearFn = new CFunc( "crypto-c", "CrypC_G28147_1989_gamma_clear" );
  private CFunc gammaInitFn = new CFunc( "crypto-c", "CrypC_G28147_1989_gamma_init" );
  private CFunc gammaCryptFn = new CFunc( "crypto-c", "CrypC_G28147_1989_gamma_crypt" );

  private CMalloc contextMem;
  private CMalloc keyMem;
  private CMalloc tableMem;

  /**
   * The S-box rows are written into keyMem in reverse row order, row 7 first, 16 bytes each,
   * filling bytes 0 to 127.
   */
  public GostGammaCipher2( SBox sBox ) {
    this.contextMem = CryptoBuffers.allocateWorkBuffer();
    this.keyMem = CryptoBuffers.allocateBuffer4225();
    this.tableMem = CryptoBuffers.allocateBuffer76();

    byte[][] sBoxTable = sBox.getCells();
    for( int i = 7, pos = 0; i >= 0; i-- ) {
      for( int j = 0; j < 16; j++, pos++ ) {
        byte value = sBoxTable[ i ][ j ];
        keyMem.setByte( pos, value );
      }
    }
  }

  /**
   * Key and IV are copied into temporary native buffers of 32 and 8 bytes and passed through
   * reverseBlocks before init. Those buffers are freed in finally, even when a native call returns
   * a nonzero code and a RuntimeException is thrown.
   */
  public void setKeyAndIv( byte[] key, byte[] iv ) {
    CMalloc keyArray = null;
    CMalloc ivArray = null;
    try {
      keyArray = new CMalloc( 32 );
      ivArray = new CMalloc( 8 );
      keyArray.copyIn( 0, key, 0, key.length );
      CryptoBuffers.reverseBlocks( keyArray, 0, key.length );

      ivArray.copyIn( 0, iv, 0, iv.length );
      CryptoBuffers.reverseBlocks( ivArray, 0, iv.length );

      int result = gammaClearFn.callInt( new Object[]{ contextMem } );
      if( result != 0 ) throw new RuntimeException( "CrypC_G28147_1989_gamma_clear: " + result );
      result = gammaInitFn.callInt( new Object[]{ contextMem, keyMem, tableMem, keyArray, ivArray } );
      if( result != 0 ) throw new RuntimeException( "CrypC_G28147_1989_gamma_init: " + result );
    } finally {
      if( keyArray != null ) keyArray.free();
      if( ivArray != null ) ivArray.free();
    }
  }

  /**
   * mode is unused, because XOR with the same gamma both encrypts and decrypts.
   */
  @Override
  public void init( int mode, byte[] key, byte[] iv ) {
    setKeyAndIv( key, iv );
  }

  @Override
  public void transform( byte[] input, int inOffset, byte[] output, int outOffset, int length ) {
    CMalloc blocks = null;
    CMalloc gamma = null;
    try {
      int[] mrWord = new int[1];
      // The int at context offset 84 is the index of the next unused gamma byte among the 8 bytes
      // at offset 76; a value of 8 means none are left.
      contextMem.copyOut( 84, mrWord, 0, 1 );
      int mrStart = mrWord[0];
      int inPos = inOffset;
      int outPos = outOffset;
      int len = length;
      // use the gamma bytes left over from the previous call first
      if( mrStart != 8 ) {
        // Example: with index 5 and length 10, gamma bytes 81 to 83 cover 3 bytes, index 8 is
        // stored, and 7 bytes are left for the native call.
        int mrLen = 8 - mrStart;
        if( mrLen > len ) mrLen = len;
        int pos1 = mrStart + 76;
        for( int i = 0; i < mrLen; i++ ) {
          output[ outPos++ ] = (byte)(input[ inPos++ ] ^ contextMem.getByte( pos1++ ));
        }
        contextMem.copyIn( 84, new int[] { pos1 - 76 }, 0, 1 );
        if( mrLen == len ) return;
        len -= mrLen;
      }
      int over = len % 8;
      int len8 = len - over;
      blocks = new CMalloc( len );
      gamma = new CMalloc( len );
      blocks.copyIn( 0, input, inPos, len );
      // Only the whole-block prefix len8 goes through reverseBlocks; the trailing over bytes are
      // passed as they are, both before and after the native call.
      CryptoBuffers.reverseBlocks( blocks, 0, len8 );
      int result = gammaCryptFn.callInt( new Object[]{ contextMem, blocks, gamma, new Integer( len ) } );
      if( result != 0 ) throw new RuntimeException( "CrypC_G28147_1989_gamma_crypt: " + result );
      CryptoBuffers.reverseBlocks( gamma, 0, len8 );
      // The tail's gamma bytes are XORed with the 8 context bytes at offset 76 twice: once in
      // stored order, then again after those bytes are reversed in place, which leaves them
      // reversed for the next call.
      if( over > 0 ) {
        int pos2 = 76;
        for( int i = len8; i < len; i++ ) {
          byte gamby = contextMem.getByte( pos2++ );
          gamma.setByte( i, (byte)(gamma.getByte( i ) ^ gamby) );
        }
        CryptoBuffers.reverseBlocks( contextMem, 76, 8 );
        pos2 = 76;
        for( int i = len8; i < len; i++ ) {
          byte gamby = contextMem.getByte( pos2++ );
          gamma.setByte( i, (byte)(gamma.getByte( i ) ^ gamby) );
        }
      }
      gamma.copyOut( 0, output, outPos, len );
    } finally {
      if( blocks != null ) {
        blocks.free();
      }
      if( gamma != null ) {
        gamma.free();
      }
    }
  }

  @Override
  protected void finalize() {
    gammaClearFn.callInt( new Object[]{ contextMem } );
    tableMem.free();
    keyMem.free();
    contextMem.free();
  }
}
