/*
 * Holds key bytes, copying the array on set but returning it directly.
 */
package com.melrinia.ui;

import com.melrinia.security.gost.GostKeyStore;

class KeyBytesHolder extends GostKeyStore {
   byte[] key;

   byte[] getKey() {
      return key;
   }

   void setKey(byte[]b) {
      key = b.clone();
   }
}
