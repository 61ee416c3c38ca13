/*
 * Produces and checks 64-byte signatures (r, s) over a 32-byte hash, using one parameter set with
 * Montgomery fields for p and for q. init puts the instance into signing mode with a private key
 * and a random source, and initVerify puts it into verification mode with a public key. Each of
 * them clears the other mode's key field, and sign and verify throw IllegalStateException when
 * their own mode is not set. Fields are rebuilt only when the parameter set changes. All
 * intermediate values live in scratch arrays owned by the instance, so one instance must not serve
 * two calls at once.
 */
package com.melrinia.security.file.iit;

import com.melrinia.security.core.MontgomeryField;
import com.melrinia.security.core.MultiPrecisionMath;
import com.melrinia.security.core.SeededRandomGenerator;

public final class GostSigner {

   private CurveOrder params;
   private SeededRandomGenerator random;
   private GostPrivateKey privateKey = null;
   private int[] publicValue = null;
   private int[][] precomputed = null;
   private MontgomeryField primeField;
   private MontgomeryField orderField;
   /**
    * These scratch arrays are reused on every call; wideBuffer has 64 words so that a 32-word
    * value can be right-aligned in it as a double-width input for reduction or division.
    */
   private final int[] r;
   private final int[] s;
   private final int[] hashScalar;
   private final int[] nonce;
   private final int[] combinedScalar;
   private final int[] intermediate;
   private final int[] wideBuffer;
   private final int[] hashInverse;
   private final int[] point;
   private final byte[] rBytes;
   private final byte[] sBytes;

   public GostSigner() {
      this.r = new int[32];
      this.s = new int[32];
      this.hashScalar = new int[32];
      this.nonce = new int[32];
      this.combinedScalar = new int[32];
      this.intermediate = new int[32];
      this.wideBuffer = new int[64];
      this.hashInverse = new int[32];
      this.point = new int[32];
      this.rBytes = new byte[32];
      this.sBytes = new byte[32];
   }

   public final void init(final GostPrivateKey privateKey, final SeededRandomGenerator random) {
      // On the first call this.params is null, equals returns false and both fields are built; a
      // key with an equal parameter set keeps the existing fields.
      if (!privateKey.getParams().equals(this.params)) {
         this.params = privateKey.getParams();
         this.primeField = new MontgomeryField(this.params.getPrimeWords());
         this.orderField = new MontgomeryField(this.params.getOrderWords());
      }

      this.random = random;
      this.privateKey = privateKey;
      this.publicValue = null;
      this.precomputed = null;
   }

   public final byte[] sign(final byte[] hash) {
      if (this.privateKey == null) {
         if (this.publicValue == null) {
            throw new IllegalStateException("instance was not initialized");
         } else {
            throw new IllegalStateException("instance is initialized for verification of digital signature");
         }
      } else if (hash.length != 32) {
         throw new IllegalArgumentException("wrong hash length");
      } else {
         int[] generator = this.params.getGeneratorWords();
         MultiPrecisionMath primeMath = this.primeField.getNatOps();
         // The 32-byte hash is loaded into the wide buffer and reduced by the order field into
         // hashScalar.
         Asn1Codec.bytesToIntsInto(hash, this.wideBuffer);
         this.orderField.montgomeryReduce(this.wideBuffer, this.hashScalar);
         // A hash that reduces to the primeMath.getZeroVec() value is replaced by one. verify
         // applies the same rule, and both sides must stay in step.
         if (MultiPrecisionMath.equals(this.hashScalar, primeMath.getZeroVec())) {
            Asn1Codec.copyRightAligned(primeMath.getOneVec(), this.hashScalar);
         }

         // draw fresh nonces until both r and s are non-zero
         do {
            do {
               // The nonce is drawn from this.random below q, which is the modulus of orderField.
               primeMath.randomBelowFrom(this.random, this.orderField.getModulus(), this.nonce);
               // modPowDual gets only the generator and the nonce, with the second base and
               // exponent left null; its result is right-aligned in the wide buffer, and
               // divideWords by q keeps only the remainder as r.
               this.primeField.modPowDual(generator, this.nonce, this.params.getPrecomputed(), null, null, null, this.r);
               Asn1Codec.copyRightAligned(this.r, this.wideBuffer);
               primeMath.divideWords(this.wideBuffer, this.orderField.getModulus(), null, this.r);
            } while (MultiPrecisionMath.equals(this.r, primeMath.getZeroVec()));

            // s becomes r times x plus nonce times hashScalar, each step done in orderField; the
            // second product overwrites nonce, so the plain nonce is gone after it and the clear
            // below wipes that product.
            this.orderField.multiplyAndReduce(this.r, this.privateKey.getValueWords(), this.s);
            this.orderField.multiplyAndReduce(this.nonce, this.hashScalar, this.nonce);
            this.orderField.addMod(this.s, this.nonce, this.s);
            Asn1Codec.clearInts(this.nonce);
         } while (MultiPrecisionMath.equals(this.s, primeMath.getZeroVec()));

         byte[] result = new byte[64];
         // r fills bytes 0 to 31 and s fills bytes 32 to 63; verify splits the signature at the
         // same offset.
         Asn1Codec.intsToBytesInto(this.r, this.rBytes);
         Asn1Codec.intsToBytesInto(this.s, this.sBytes);
         System.arraycopy(this.rBytes, 0, result, 0, 32);
         System.arraycopy(this.sBytes, 0, result, 32, 32);
         return result;
      }
   }

   public final void initVerify(final GostPublicKey publicKey) {
      if (!publicKey.getParams().equals(this.params)) {
         this.params = publicKey.getParams();
         this.primeField = new MontgomeryField(this.params.getPrimeWords());
         this.orderField = new MontgomeryField(this.params.getOrderWords());
      }

      this.publicValue = publicKey.getValueWords();
      // precomputed comes from the public key and is passed to modPowDual alongside the public
      // value.
      this.precomputed = publicKey.getPrecomputed();
      this.privateKey = null;
   }

   public final boolean verify(final byte[] hash, final byte[] signature) {
      if (this.publicValue == null) {
         if (this.privateKey == null) {
            throw new IllegalStateException("instance was not initialized");
         } else {
            throw new IllegalStateException("instance is initialized for generation of digital signature");
         }
      } else if (hash.length != 32) {
         throw new IllegalArgumentException("wrong hash length");
      } else if (signature.length != 64) {
         throw new IllegalArgumentException("wrong sign length");
      } else {
         int[] generator = this.params.getGeneratorWords();
         MultiPrecisionMath primeMath = this.primeField.getNatOps();
         System.arraycopy(signature, 0, this.rBytes, 0, 32);
         Asn1Codec.bytesToIntsInto(this.rBytes, this.r);
         System.arraycopy(signature, 32, this.sBytes, 0, 32);
         Asn1Codec.bytesToIntsInto(this.sBytes, this.s);
         // An out-of-range r or s returns false rather than throwing. Both must lie above the
         // primeMath.getZeroVec() value and below q.
         if (MultiPrecisionMath.compareMagnitude(this.r, this.orderField.getModulus()) >= 0 || MultiPrecisionMath.compareMagnitude(this.s, this.orderField.getModulus()) >= 0 || MultiPrecisionMath.compareMagnitude(this.r, primeMath.getZeroVec()) <= 0 || MultiPrecisionMath.compareMagnitude(this.s, primeMath.getZeroVec()) <= 0) {
            return false;
         } else {
            Asn1Codec.bytesToIntsInto(hash, this.wideBuffer);
            this.orderField.montgomeryReduce(this.wideBuffer, this.hashScalar);
            if (MultiPrecisionMath.equals(this.hashScalar, primeMath.getZeroVec())) {
               Asn1Codec.copyRightAligned(primeMath.getOneVec(), this.hashScalar);
            }

            // With v the inverse of the hash scalar modulo q, intermediate becomes (q - r) * v and
            // combinedScalar becomes s * v; for example, q = 11 and r = 3 give q - r = 8, which is
            // -3 modulo 11.
            this.orderField.modInverse(this.hashScalar, this.hashInverse);
            this.orderField.subMod(this.orderField.getModulus(), this.r, this.intermediate);
            this.orderField.multiplyMod(this.hashInverse, this.intermediate, this.intermediate);
            this.orderField.multiplyMod(this.hashInverse, this.s, this.combinedScalar);
            // modPowDual is given the generator with combinedScalar and the public value with
            // intermediate, each with its precomputed argument, and writes the result to point.
            this.primeField.modPowDual(generator, this.combinedScalar, this.params.getPrecomputed(), this.publicValue, this.intermediate, this.precomputed, this.point);
            Asn1Codec.copyRightAligned(this.point, this.wideBuffer);
            // point is reduced modulo q the same way sign reduces r, and the signature holds only
            // when the result equals r.
            primeMath.divideWords(this.wideBuffer, this.orderField.getModulus(), null, this.point);
            return MultiPrecisionMath.equals(this.point, this.r);
         }
      }
   }
}
