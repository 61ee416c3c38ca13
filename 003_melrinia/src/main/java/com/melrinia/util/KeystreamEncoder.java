package com.melrinia.util;

public class KeystreamEncoder extends SboxState {
  public KeystreamEncoder(int size) {
    super(size);
  }
    
  /**
   * Works in place on text[pos, pos+len). The index wraps through & 0xFF, so the table is read
   * with 256 slots at most.
   */
  public void encryptBytes(byte[] text, int pos, int len) {
    int end = pos+len;
    // each output byte is fed back into the table at a decreasing index
    for (int p = pos; p<end; p++) {
      // Adds keystream bytes modulo 256, since byte addition wraps.
      text[p] += table[(index+size) & 0xFF];
      table[(index--) & 0xFF] = text[p];
    }
  }
}
