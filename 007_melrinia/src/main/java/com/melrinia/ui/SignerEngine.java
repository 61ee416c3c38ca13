/*
 * Declares what a concrete engine must supply: wrapping a key under a password spec, encrypting
 * data for an X.500 subject or with a password, decoding a public key from encoded bytes, and
 * reporting its algorithm name.
 */
package com.melrinia.ui;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

public abstract class SignerEngine {
  public abstract byte[] wrapKey(String passSpec, 
                                 String keyPass, char[] passplain) 
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException;
  public abstract byte[] encryptForSubject(byte[] data, char[] plain,
                                           X500Principal x500Spec)
    throws IOException;
  public abstract byte[] encryptWithPassword(byte[] data, char[] plain,
                                             char[] password);
  public abstract PublicKey decodePublicKey(byte[] keyInfo, char[] plain);

  public abstract String getAlgorithmName();
}
