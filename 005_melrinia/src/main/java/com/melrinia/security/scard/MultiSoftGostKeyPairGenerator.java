/*
 * Generates GOST key pairs on a device reached through the provider's URL. The device stores the
 * private key under a numeric slot and returns public-key bytes, which are split into X and Y
 * coordinates to build a public key object. A digest, fed by any caller seed and by 32 fresh
 * random bytes, supplies the value passed to the device. init may be called before generate, and
 * getPrivate and getPublic throw until generate succeeds. getPublic with a key reads that key's
 * public bytes back from the device.
 */
package com.melrinia.security.scard;

import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.EncodedKeyView;
import com.melrinia.security.GostAlgParams;
import com.melrinia.security.GostOids;
import com.melrinia.security.PublicKey;
import com.melrinia.security.provider.DigestBase;
import com.melrinia.security.provider.Gost2001PublicKey;
import com.melrinia.security.provider.GostCurveParams;
import com.melrinia.security.provider.GostParameterSet;
import com.melrinia.security.provider.GostPublicKey;
import com.melrinia.security.provider.KeyPairCrypto;
import com.melrinia.security.provider.SecureRandomBase;
import com.melrinia.security.icrypto.StandardCryptoCombine;

import java.net.URL;

final class MultiSoftGostKeyPairGenerator extends KeyPairCrypto {
   private URL deviceURL;
   private MultiSoftGOST3410ECPrivateKey privateKey;
   private PublicKey publicKey;
   private String curveName;
   private DigestBase digest = new StandardCryptoCombine().getDigestEngine(GOST28147CipherParams.DEFAULT_1);

   public MultiSoftGostKeyPairGenerator(SmartCardCryptoProvider provider, String curveName) {
      super(provider);
      this.deviceURL = provider.getDeviceURL();
      byte digestInitLength = 32;
      // The digest is initialized once here, so later seeds accumulate into the same running
      // state.
      this.digest.init(new byte[digestInitLength]);
      this.curveName = curveName;
   }

   @Override
   public final void init(byte[] seed) {
      // A null seed is ignored, and repeated calls keep adding input.
      if (seed != null) {
         this.digest.update(seed);
      }

   }

   @Override
   public final void generate() {
      // Clearing first means a failed generate leaves both getters throwing instead of returning
      // an older pair.
      this.privateKey = null;
      this.publicKey = null;
      if (this.curveName == null) {
         throw new IllegalStateException("illegal params");
      } else {
         MultiSoftToolkit toolkit = MultiSoftToolkit.getInstance(this.deviceURL);
         // The current key count is used as the new key's number on the device.
         int keyNumber = toolkit.getKeyCount();
         SecureRandomBase random = (new StandardCryptoCombine()).getRndGenerator();
         byte seedLength = 32;
         byte[] seed = new byte[seedLength];
         // Random bytes are mixed in after any seed, so the digest output differs on each call
         // even with no seed.
         random.nextBytes(seed);
         this.digest.update(seed);
         byte[] publicKeyBytes = toolkit.generateKeyPair(keyNumber, this.curveName, this.digest.doFinal());
         GostAlgParams params;
         // The private key object is built from the device URL, the curve's parameters and the key
         // number.
         this.privateKey = new MultiSoftGOST3410ECPrivateKey(this.deviceURL, params = GostOids.getAlgorithmParams(this.curveName), keyNumber, true);
         this.publicKey = this.makePublicKey(publicKeyBytes, params);
      }
   }

   @Override
   public final EncodedKeyView getPrivate() {
      if (this.privateKey == null) {
         throw new IllegalStateException("not generated");
      } else {
         return this.privateKey;
      }
   }

   @Override
   public final PublicKey getPublic() {
      if (this.publicKey == null) {
         throw new IllegalStateException("not generated");
      } else {
         return this.publicKey;
      }
   }

   // The key bytes hold the X coordinate followed by the Y coordinate
   private PublicKey makePublicKey(byte[] keyBytes, GostAlgParams params) {
      // For curve parameters each coordinate is 32 bytes, so a 64-byte input splits into bytes
      // 0–31 for X and 32–63 for Y. Shorter input throws.
      if (params instanceof GostCurveParams) {
         GostCurveParams curveParams = (GostCurveParams)params;
         byte[] source = keyBytes;
         byte[] x = new byte[32];
         byte[] y = new byte[32];
         System.arraycopy(source, 0, x, 0, 32);
         System.arraycopy(source, 32, y, 0, 32);
         return new Gost2001PublicKey(curveParams.getCurve(), x, y);
      } else if (params instanceof GostParameterSet) {
         GostParameterSet parameterSet = (GostParameterSet)params;
         byte[] source = keyBytes;
         // Here the coordinate size is keySize/8: a 512-bit set gives 64-byte halves, with Y
         // starting at offset 64.
         byte[] x = new byte[parameterSet.getKeySize() / 8];
         byte[] y = new byte[parameterSet.getKeySize() / 8];
         System.arraycopy(source, 0, x, 0, parameterSet.getKeySize() / 8);
         System.arraycopy(source, parameterSet.getKeySize() / 8, y, 0, parameterSet.getKeySize() / 8);
         return new GostPublicKey(parameterSet.getParams(), x, y);
      } else {
         throw new IllegalArgumentException("unknown params: " + params.getCurveName());
      }
   }

   @Override
   public final PublicKey getPublic(EncodedKeyView key) {
      // Only keys of this class can be looked up, since the device is addressed by their external
      // id.
      if (!(key instanceof MultiSoftGOST3410ECPrivateKey)) {
         throw new IllegalArgumentException("not MultiSoftGOST3410ECPrivateKey: " + key);
      } else {
         MultiSoftGOST3410ECPrivateKey multiSoftKey = (MultiSoftGOST3410ECPrivateKey)key;
         byte[] keyBytes = MultiSoftToolkit.getInstance(this.deviceURL).getPublicKey(multiSoftKey.getExternalId());
         return this.makePublicKey(keyBytes, key.getAlgParams());
      }
   }
}
