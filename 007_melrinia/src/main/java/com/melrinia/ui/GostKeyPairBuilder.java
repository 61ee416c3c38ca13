/*
 * Builds a key pair from fixed curve parameters and a seeded random generator, and can derive a
 * public key from any private key. generate fills 32 words from the generator using the order
 * words, wraps them as the private key and computes the matching public key. Both getters throw
 * IllegalStateException until generate has run, and each later call to generate replaces both
 * keys.
 */
package com.melrinia.ui;

import com.melrinia.security.core.MultiPrecisionMath;
import com.melrinia.security.core.SeededRandomGenerator;

/**
 * Генератор ключевой пары заданных параметров.
 */

public final class GostKeyPairBuilder {

   private DsaPrivateKey privateKey = null;
   private GostPublicKey publicKey = null;
   private final CurveParams parameters;
   /**
    * Despite its name, this field holds the random generator; the curve parameters are in
    * parameters.
    */
   private final SeededRandomGenerator params;

   public GostKeyPairBuilder(CurveParams curve, SeededRandomGenerator rnd) {

      this.params = rnd;
      this.parameters = curve;
   }

   public void generate() {

      int[] order = parameters.getOrderWords();
      // Works on 32-word values, the same width as the public key buffer in computePublicKey.
      MultiPrecisionMath priv = new MultiPrecisionMath(32);
      int[] rnd = new int[32];
      priv.randomBelowFrom(params, order, rnd);
      privateKey = new DsaPrivateKey(parameters, rnd);
      publicKey = computePublicKey(privateKey);
   }

   public DsaPrivateKey getPrivateKey() {

      if (privateKey == null) {
         throw new IllegalStateException("key pair were not generated");
      }
      return privateKey;
   }

   public GostPublicKey getPublicKey() {

      if (publicKey == null) {
         throw new IllegalStateException("key pair were not generated");
      }
      return publicKey;
   }

   public CurveParams getParameters() {
      return parameters;
   }

   /**
    * Вычисление открытого ключа по секретному ключу.
    *
    * @param privkey секретный ключ
    * @return открытый ключ
    */

   public static GostPublicKey computePublicKey(DsaPrivateKey privkey) {
      // Calls MontgomeryField.modExpWindow over the prime words with the generator words, the
      // private value and the precomputed table, and wraps the 32 result words as the public key.
      int[] k = privkey.getValue();
      CurveParams prms = privkey.getParams();
      MontgomeryField p = new MontgomeryField(prms.getPrimeWords());
      int[] basisX = prms.getGeneratorWords();
      int[] publicKey = new int[32];
      p.modExpWindow(basisX, k, prms.getPrecomputation(), null, null, (int[][]) null, publicKey);
      return new GostPublicKey(prms, publicKey);
   }
}
