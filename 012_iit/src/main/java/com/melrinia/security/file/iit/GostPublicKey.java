/*
 * Holds a public value y for a parameter set, accepted only when 1 < y < p and stored at the width
 * of p's word array for use by GostSigner.verify.
 */
package com.melrinia.security.file.iit;

import com.melrinia.security.core.MultiPrecisionMath;

public final class GostPublicKey {

   private final CurveOrder params;
   private final int[] publicValue;

   public GostPublicKey(final CurveOrder params, final byte[] publicValue) {
      int[] prime = params.getPrimeWords();
      int[] publicValueInts = Asn1Codec.bytesToInts(publicValue, prime.length);
      // bitLength above 1 rejects 0 and 1, the byte count may not exceed four per significant word
      // of p (64 bytes for a p with 16 significant words), and y must compare below p.
      if (MultiPrecisionMath.bitLength(publicValueInts) > 1 && Asn1Codec.significantByteCount(publicValue) <= 4 * Asn1Codec.significantIntCount(prime) && MultiPrecisionMath.compareMagnitude(publicValueInts, prime) < 0) {
         this.params = params;
         this.publicValue = publicValueInts;
      } else {
         throw new IllegalArgumentException("condition 1 < y < p is not met");
      }
   }

   public final CurveOrder getParams() {
      return this.params;
   }

   final int[] getValueWords() {
      return this.publicValue;
   }

   final synchronized int[][] getPrecomputed() {
      return null;
   }
}
