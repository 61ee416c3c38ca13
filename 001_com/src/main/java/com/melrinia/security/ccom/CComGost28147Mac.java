/*
 * Computes a GOST28147 MAC through a native handle. It also keeps a copy of short inputs, so that
 * messages of at most 8 bytes are MACed by the Java GOST28147CipherMAC instead. init copies the
 * key and then resets and keys the native handle. Each update feeds the native handle and tracks
 * the buffered length. doFinal picks one path, then resets, so the same key can be reused for the
 * next message.
 */
package com.melrinia.security.ccom;

import com.melrinia.security.core.GOST28147CipherMAC;
import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GOST28147SecretKey;
import com.melrinia.security.Mac;

final class CComGost28147Mac extends Mac {
  private long handle = 0;
  private int paramId;
  /**
   * A private copy of the key, kept so the handle can be keyed again on every reset and the Java
   * path can use it. finalize zeroes it.
   */
  private byte[] key = new byte[32];
  private byte[] buffer = new byte[8];
  /**
   * Ranges from 0 to 8 while all input still fits in buffer. The value 9 marks that the input grew
   * past one block.
   */
  private int bufferLength;
  private GOST28147CipherParams cipherParams;

  public CComGost28147Mac(GOST28147CipherParams params) {
    super(CComCryptoCombine.provider);
    this.paramId = CComParam.getParam(params);
    handle = CryptoCom.GOSTE_new();
    cipherParams = params;
  }

  @Override
  public final void init(byte[] key) {
    if (key.length != 32) {
      throw new IllegalArgumentException("invalid key length: " + key.length);
    }
    System.arraycopy(key, 0, this.key, 0, this.key.length);
    resetState();
  }

  @Override
  public final void update(byte[] input, int start, int len) {
    CryptoCom.GOSTE_mac_update(handle, input, start, len);
    // Short inputs (up to one block) are kept for the Java MAC fallback
    if (bufferLength + len <= 8) {
      System.arraycopy(input, start, buffer, bufferLength, len);
      bufferLength += len;
    }
    else {
      // For example, updates of 3 and then 5 bytes fill all 8 bytes of the buffer, and a further
      // 1-byte update gives 9 > 8. Once the value is 9, every later update stays on this branch,
      // even when it has length 0.
      bufferLength = 9;
    }
  }

  @Override
  public final byte[] doFinal() {
    byte[] result;
    if (bufferLength <= 8) {
      GOST28147CipherMAC mac = new GOST28147CipherMAC(cipherParams);
      mac.init(new GOST28147SecretKey(key));
      // The whole 8-byte buffer is MACed, including any bytes left zero by resetState.
      mac.update(buffer, 0, buffer.length);
      result = mac.doFinal();
    }
    else {
      result = CryptoCom.GOSTE_mac_final(handle);
    }
    resetState();
    return result;
  }

  @Override
  protected final void finalize() {
    CryptoCom.GOSTE_free(handle);
    for (int i = 0; i < key.length; i++) {
      key[i] = 0;
    }
  }

  private void resetState() {
    bufferLength = 0;
    for (int i = 0 ; i < buffer.length; i++) {
      buffer[i] = 0;
    }
    CryptoCom.GOSTE_clean(handle);
    // Clears the handle and keys it again with the stored key, so init must copy the key before it
    // calls this.
    CryptoCom.GOSTE_init(handle, 3, 0, key, null, paramId);
  }
}
