package com.melrinia.ui;

/**
 * Two 32-bit values packed as eight little-endian bytes.
 */
final class IntPair
{
  private int low;
  private int high;

  /**
   * Reads two little-endian 4-byte integers from 8 bytes starting at pos.
   */
  public final void readFrom(byte[] src, int pos)
  {
    // The top byte is not masked so its sign carries into bit 31; bytes 01 00 00 80 read as
    // 0x80000001.
    low = (src[pos++] & 0xff) | ((src[pos++] & 0xff) << 8) | ((src[pos++] & 0xff) << 16) | (src[pos++] << 24);
    high = (src[pos++] & 0xff) | ((src[pos++] & 0xff) << 8) | ((src[pos++] & 0xff) << 16) | (src[pos] << 24);
  }

  /**
   * Writes both integers in little-endian order into the first 8 bytes of the target; pos is not used.
   */
  public final void writeTo(byte[] tgt, int pos)
  {
    tgt[0] = (byte)low;
    tgt[1] = (byte)(low >> 8);
    tgt[2] = (byte)(low >> 16);
    tgt[3] = (byte)(low >> 24);

    tgt[4] = (byte)high;
    tgt[5] = (byte)(high >> 8);
    tgt[6] = (byte)(high >> 16);
    tgt[7] = (byte)(high >> 24);
  }

  final int getLow()
  {
    return low;
  }

  final void setLow(int low)
  {
    this.low = low;
  }

  final int getHigh()
  {
    return high;
  }

  final void setHigh(int high)
  {
    this.high = high;
  }

  final void reset()
  {
    low = 0;
    high = 0;
  }
}
