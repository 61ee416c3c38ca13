package com.melrinia.util;

import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * Holds a generated RSA key pair together with the result of its
 * verification.
 */

public class SignatureKeyHolder {
  private KeyPair keyPair;
  private boolean verified;
  private SecureRandom random;

  /**
   * Key length for asymmetric keying.
   */
  static final int KEY_SIZE = 2048;

  /**
   * Creates a new signature key holder with its own secure random
   * generator. The generator is not seeded explicitly.
   */
  public SignatureKeyHolder() {
    random = new SecureRandom();
  }

  /**
   * Generates an RSA key pair of the given size. The internal
   * random number generator is used to produce the keys.
   */
  private KeyPair generateKeyPair(int keySize) {
    // Initialised with the holder's own random source.
    RsaKeyPairGenerator generator = new RsaKeyPairGenerator();
    generator.initialize(keySize, random);
    return generator.generateKeyPair();
  }

  /**
   * Throws away current key pair and generates a new one.
   */
  void regenerate() {
    // Clears the verified flag, so getKeyPair returns null until verify() succeeds on the new
    // pair.
    keyPair = null;
    verified = false;
    keyPair = generateKeyPair(KEY_SIZE);
  }

  /**
   * Verify key by encrypting and decrypting random data. If
   * everything went right, the result must coincide with the
   * source.
   */
  private boolean verifyKeyPair(KeyPair theKeyPair) {
    if (theKeyPair == null) return false;

    RsaPublicKey2 pubKey = (RsaPublicKey2) theKeyPair.getPublic();
    RsaPrivateKey privKey = (RsaPrivateKey) theKeyPair.getPrivate();

    byte[] source = new byte[64];
    byte[] encrypted;
    byte[] destination;

    // Fresh random data on each check, so a pair cannot pass just by handling one fixed input.
    random.nextBytes(source);

    encrypted = pubKey.encrypt(source);
    destination = privKey.decrypt(encrypted);

    // Returns true only when the 64 decrypted bytes match the originals.
    return CodecUtils.arrayEquals(source, destination);
  }

  /**
   * Verifies the current key pair and remembers the result.
   */
  boolean verify() {
    verified = verifyKeyPair(keyPair);
    return verified;
  }

  /**
   * Returns true if the key has already been verified.
   */
  boolean isVerified() {
    return verified;
  }

  /**
   * Returns the public/private key pair, or null if it has not been
   * verified.
   */
  KeyPair getKeyPair() {
    // Returns null both before generation and after a failed or missing verification.
    return verified ? keyPair : null;
  }

}
