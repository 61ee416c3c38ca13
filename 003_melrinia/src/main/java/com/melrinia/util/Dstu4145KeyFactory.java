/*
 * Key factory provider for DSTU 4145 keys that converts between key objects and specs through
 * their encoded bytes. Public keys map to and from Dstu4145PublicKeySpec, and private keys map to
 * and from RawKeySpec. Any other key or spec type is rejected with the matching checked exception.
 */
package com.melrinia.util;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

public final class Dstu4145KeyFactory extends KeyFactorySpi {
   @Override
   protected Key engineTranslateKey(Key key) throws InvalidKeyException {
      if (key instanceof Dstu4145PublicKey) {
         return new Dstu4145PublicKey(key.getEncoded());
      } else if (key instanceof Dstu4145PrivateKey) {
         return new Dstu4145PrivateKey(key.getEncoded());
      } else {
         throw new InvalidKeyException("Only keys of type DSTU4145ECPublicKey and DSTU4145ECPrivateKey can be translated.");
      }
   }

   @Override
   protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
      if (key instanceof Dstu4145PublicKey) {
         return new Dstu4145PublicKeySpec(key.getEncoded());
      } else if (key instanceof Dstu4145PrivateKey) {
         return new RawKeySpec(key.getEncoded());
      } else {
         throw new InvalidKeySpecException("Can only convert DSTU 4145-2002 keys.");
      }
   }

   @Override
   protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
      if (keySpec instanceof Dstu4145PublicKeySpec) {
         Dstu4145PublicKeySpec dstu4145KeySpec = (Dstu4145PublicKeySpec)keySpec;
         return new Dstu4145PublicKey(dstu4145KeySpec.getEncoded());
      } else {
         throw new InvalidKeySpecException("Only GOST key specs allowed.");
      }
   }

   @Override
   protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
      // Private keys are accepted only as RawKeySpec, the same form engineGetKeySpec produces for
      // them.
      if (keySpec instanceof RawKeySpec) {
         return new Dstu4145PrivateKey(((RawKeySpec)keySpec).getEncoded());
      } else {
         throw new InvalidKeySpecException("Only GOST key specs allowed.");
      }
   }
}
