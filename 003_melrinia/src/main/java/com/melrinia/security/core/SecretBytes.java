/*
 * Keeps its own copy of a byte array and hands out copies; getKey works only while deallocated is
 * true, which setKey sets and destroy clears after overwriting the bytes with -1.
 */
package com.melrinia.security.core;

import java.util.Arrays;

public class SecretBytes
{
  private boolean deallocated;
  private byte[] key;
  
  public SecretBytes() {}
  
  public SecretBytes(byte[] source)
  {
    setKey(source);
  }
  
  public void setKey(byte[] source)
  {
    key = new byte[source.length];
    System.arraycopy(source, 0, key, 0, source.length);
    deallocated = true;
  }
  
  public byte[] getKey()
  {
    if (!deallocated) {
      throw new IllegalStateException("key is deallocated");
    }
    byte[] key2 = new byte[key.length];
    System.arraycopy(key, 0, key2, 0, key.length);
    return key2;
  }
  
  public void destroy()
  {
    if (key != null) {
      Arrays.fill(key, (byte)-1);
    }
    key = null;
    deallocated = false;
  }
}
