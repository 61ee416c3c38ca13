/*
 * Holds the parts of a smart-card command APDU: the four header values, an optional data window
 * given as array, offset and length, and the expected response length ne. Every constructor passes
 * its values to the eight-argument one, which keeps the data array reference without copying it.
 * The getters return the stored values unchanged.
 */
package com.melrinia.security.gost;

final class CommandApdu {

  private byte[] data;
  private int dataOffset;
  private int dataLength;
  private int cla, ins, p1, p2, ne;

  public CommandApdu( int a, int b, int c, int d ) {
    this( a, b, c, d, null, 0, 0, 0 );
  }

  public CommandApdu( int a, int b, int c, int d, int ne ) {
    this( a, b, c, d, null, 0, 0, ne );
  }

  public CommandApdu( int a, int b, int c, int d, byte[] data ) {
    this( a, b, c, d, data, 0, lengthOf( data ), 0 );
  }

  public CommandApdu( int a, int b, int c, int d, byte[] data, int dataOffset, int dataLength ) {
    this( a, b, c, d, data, dataOffset, dataLength, 0 );
  }

  public CommandApdu( int a, int b, int c, int d, byte[] data, int ne ) {
    this( a, b, c, d, data, 0, lengthOf( data ), ne );
  }

  public CommandApdu( String s ) {
    this( CardSession.fromHex( s ) );
  }

  /**
   * Parses a raw command: bytes 0 to 3 become the header, sign-extended so 0x80 is stored as -128.
   * Byte 4 is skipped and the rest becomes data, so a 7-byte vector gives offset 5 and length 2;
   * ne stays 0.
   */
  public CommandApdu( byte[] vector ) {
    this( vector[ 0 ], vector[ 1 ], vector[ 2 ], vector[ 3 ], ( vector.length > 4 ? vector : null ),
        vector.length > 4 ? 5 : 0, vector.length > 4 ? vector.length - 5 : 0 );
  }

  private static int lengthOf( byte[] data ) {
    return data == null ? 0 : data.length;
  }

  public CommandApdu( int a, int b, int c, int d, byte[] data, int dataOffset, int dataLength, int ne ) {
    this.cla = a;
    this.ins = b;
    this.p1 = c;
    this.p2 = d;
    this.data = data;
    this.dataOffset = dataOffset;
    this.dataLength = dataLength;
    this.ne = ne;
  }

  public int getCla() {
    return cla;
  }

  public int getIns() {
    return ins;
  }

  public int getP1() {
    return p1;
  }

  public int getP2() {
    return p2;
  }

  public byte[] getData() {
    return data;
  }

  public int getDataOffset() {
    return dataOffset;
  }

  public int getDataLength() {
    return dataLength;
  }

  public int getNe() {
    return ne;
  }

  @Override
  public String toString() {
    return "CommandAPDU: " + (data != null ? dataLength : 0) + " bytes, nc=" + dataLength + ", ne=" + ne;
  }
}
