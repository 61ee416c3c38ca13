/*
 * Holds a private scalar x for a parameter set, accepted only when 0 < x < q and stored at the
 * width of q's word array so that GostSigner can read it.
 */
package com.melrinia.security.file.iit;

import com.melrinia.security.core.MultiPrecisionMath;

public final class GostPrivateKey {

   private CurveOrder params;
   private int[] privateValue;

   public GostPrivateKey(final CurveOrder params, final byte[] privateValue) {
      int[] order = params.getOrderWords();
      int[] privateValueInts = Asn1Codec.bytesToInts(privateValue, order.length);
      // bitLength 0 means x is zero; the byte count may not exceed four per significant word of q
      // (32 bytes for a q with 8 significant words); and x must compare below q.
      if (MultiPrecisionMath.bitLength(privateValueInts) != 0 && Asn1Codec.significantByteCount(privateValue) <= 4 * Asn1Codec.significantIntCount(order) && MultiPrecisionMath.compareMagnitude(privateValueInts, order) < 0) {
         this.params = params;
         this.privateValue = privateValueInts;
      } else {
         // The converted words are wiped before the exception is thrown.
         Asn1Codec.clearInts(privateValueInts);
         throw new IllegalArgumentException("condition 0 < x < q is not met");
      }
   }

   public final CurveOrder getParams() {
      return this.params;
   }

   final int[] getValueWords() {
      if (this.privateValue == null) {
         throw new IllegalStateException("key was deallocated");
      } else {
         return this.privateValue;
      }
   }
}
