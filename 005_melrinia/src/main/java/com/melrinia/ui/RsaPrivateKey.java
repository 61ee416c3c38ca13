/*
 * Holds an RSA private exponent with its prime parameters and decrypts single blocks using the
 * Chinese remainder theorem. It works modulo each prime separately instead of modulo the full
 * modulus.
 */
package com.melrinia.ui;

import java.math.BigInteger;

public class RsaPrivateKey
{
  private BigInteger privateExponent;
  private RsaKeyParams keyParams;

  public RsaPrivateKey(byte[] privateKey, RsaKeyParams params)
  {
    this(new BigInteger(1, privateKey), params);
  }

  public RsaPrivateKey(BigInteger privateExponent, RsaKeyParams keyParams)
  {
    this.privateExponent = privateExponent;
    this.keyParams = keyParams;
  }

  // CRT-based RSA decryption of a single block
  public byte[] decryptBlock(byte[] ciphertext)
  {
    BigInteger c = new BigInteger(1, ciphertext);

    BigInteger p = keyParams.getPrimeP();
    BigInteger q = keyParams.getPrimeQ();
    BigInteger qInv = keyParams.getCrtCoefficient();

    BigInteger d = privateExponent;

    // Reducing the exponent mod p-1 and mod q-1 is allowed by Fermat's little theorem, and it
    // gives each modPow a half-size exponent.
    BigInteger d1 = d.mod(p.subtract(MathConstants.ONE));
    BigInteger d2 = d.mod(q.subtract(MathConstants.ONE));

    BigInteger m1 = c.mod(p).modPow(d1, p);
    BigInteger m2 = c.mod(q).modPow(d2, q);

    // Recombines the two halves as h = (m2 - m1) * coefficient mod q, then m = m1 + h * p. Adding
    // q first keeps the difference non-negative.
    BigInteger h = m2.subtract(m1);
    if (h.signum() < 0)
    {
      h = h.add(q);
    }

    h = h.multiply(qInv);
    h = h.mod(q);

    h = h.multiply(p);
    h = h.add(m1);

    // toByteArray yields a minimal two's-complement form, which can gain a leading zero byte or
    // come out shorter than the modulus.
    return h.toByteArray();
  }

  public BigInteger getModulus()
  {
    return null;
  }

  public BigInteger getPrivateExponent()
  {
    return privateExponent;
  }

  public RsaKeyParams getKeyParams()
  {
    return keyParams;
  }

  public byte[] getEncoded()
  {
    return null;
  }

  public String getAlgorithm()
  {
    return "RSA";
  }

  public String getFormat()
  {
    return null;
  }
}
