/*
 * Registers a key pair generator under the name GOST that refuses all use. The constructor calls
 * the superclass constructor and then throws RuntimeException. Creating an instance, directly or
 * through a subclass, therefore always ends in that exception.
 */
package com.melrinia.security.gost.server;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Класс <code>GOSTKeyPairGenerator</code> не поддерживает генерацию пар ключей: все операции выбрасывают исключение.
 */
public class GOSTKeyPairGenerator extends KeyPairGenerator
{

  public GOSTKeyPairGenerator() {
    super("GOST");
    throw new RuntimeException("operation not supported: gost3410-initialize");
  }

  public void initialize(int keySize, SecureRandom rng) {
    throw new RuntimeException("operation not supported: gost3410-initialize");
  }

  public void initialize(AlgorithmParameterSpec params, SecureRandom rng) throws InvalidAlgorithmParameterException {
    throw new RuntimeException("operation not supported: gost3410-initialize");
  }


  /**
   * Key generation throws with its own message, separate from the one the initialize overloads
   * share.
   */
  public KeyPair generateKeyPair() {
    throw new RuntimeException("operation not supported: gost3410-generateKeyPair");
  }
}
