package com.melrinia.util;

import java.math.BigInteger;

/**
 * A P.V.K. RSA private Key Holder
 */
public class PrivateKeyHolder {

private BigInteger modulus;
private BigInteger privateExponent;

private RsaPrimePair crtParams;

public PrivateKeyHolder(byte[] prvKey, RsaPrimePair crtParams) {
    this(new BigInteger(1, prvKey), crtParams);
}

public PrivateKeyHolder(BigInteger prvKey, RsaPrimePair crtParams) {
    this.privateExponent = prvKey;
    this.crtParams = crtParams;
}

/*
* m1 = (cipher mod p)exp (d mod(p-1)) mod p
* m2 = (cipher mod q)exp (d mod(q-1)) mod q
* m  = [ ((m2 - m1) * qinv) mod q ] * p + m1
*/
public byte[] decrypt(byte[] cipherInput) {
    BigInteger cipher = new BigInteger(1, cipherInput);
    BigInteger p = crtParams.getPrimeP();
    BigInteger q = crtParams.getPrimeQ();
    BigInteger qinv = crtParams.getQInverse();
	
    BigInteger d = privateExponent;
    BigInteger dP = d.mod(p.subtract(BigIntUtils.ONE));
    BigInteger dQ = d.mod(q.subtract(BigIntUtils.ONE));

    BigInteger m1 = cipher.mod(p).modPow(dP, p);
    BigInteger m2 = cipher.mod(q).modPow(dQ, q);
    BigInteger h = m2.subtract(m1);

    // The subtraction can go negative; adding q keeps h non-negative before the final mod.
    if (h.signum() < 0) {
        h = h.add(q);
    }
    BigInteger m = h.multiply(qinv).mod(q).multiply(p).add(m1);
    // Result length follows the value: no padding to the modulus, and a leading zero byte appears
    // when the top bit is set.
    return m.toByteArray();
}

public BigInteger getModulus() {
    return modulus;
}

public BigInteger getPrivateExponent() {
    return privateExponent;
}

public RsaPrimePair getCrtParams() {
    return crtParams;
}

public byte [] getEncoded() {
    return null;
}

public String getAlgorithm() {
    return "RSA";
}

public String getFormat() {
    return null;
}

}
