/*
 * Wraps a cloned StreamTransform as an encodable entry. Its encoding is one byte, the delegate's
 * block size minus one, and transform hands streams to the clone.
 */
package com.melrinia.util;

class PriorityDelegate extends DefaultFlags implements Encodable {
   private final StreamTransform delegate;
   private final byte[] seed = new byte[1];

   PriorityDelegate(StreamTransform delegate) {
      // For example, a block size of 16 stores the byte 15.
      this.seed[0] = (byte)(delegate.getBlockSize() - 1);
      this.delegate = (StreamTransform)delegate.clone();
   }

   @Override
   public long getTimestamp() {
      return 3L;
   }

   @Override
   public byte[] getEncodedBytes() {
      // Returns the internal array itself, so every caller shares the same byte.
      return this.seed;
   }

   @Override
   public boolean isDefinite() {
      return true;
   }

   @Override
   public FinishableOutputStream transform(FinishableOutputStream stream) {
      return this.delegate.transform(stream);
   }
}
