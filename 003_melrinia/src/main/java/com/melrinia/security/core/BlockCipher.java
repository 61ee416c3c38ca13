/*
 * Declares a block cipher interface: mode-based processing, offset-based processing and block
 * size.
 */
package com.melrinia.security.core;

interface BlockCipher
{
  void process(int mode, byte[] input, byte[] output);
  
  int getBlockSize();
  
  void process(byte[] input, int inputOffset, byte[] output, int outputOffset);
}
