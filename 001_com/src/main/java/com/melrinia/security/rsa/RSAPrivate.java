/*
 * Decrypts with the RSA private exponent by the Chinese remainder theorem: it raises the
 * ciphertext to reduced exponents modulo p and modulo q separately and joins the two residues with
 * the stored inverse of p modulo q. The output is fixed to the byte length of the modulus.
 */
package com.melrinia.security.rsa;

import com.melrinia.security.util.MathUtils;

import java.math.BigInteger;

public class RSAPrivate {
    private BigInteger privateExponent;
    private RSAKeyParam params;

    public RSAPrivate(byte[] bytes, RSAKeyParam rsaKeyParam) {
        this(new BigInteger(1, bytes), rsaKeyParam);
    }

    public RSAPrivate(BigInteger d, RSAKeyParam rsaKeyParam) {
        this.privateExponent = d;
        this.params = rsaKeyParam;
    }

    public byte[] decrypt(byte[] encrypted) {
        BigInteger data = new BigInteger(1, encrypted);
        BigInteger p = params.getP();
        BigInteger q = params.getQ();
        BigInteger qInv = params.getInversePModQ();
        // By Fermat's little theorem the exponent can be reduced mod p-1 and mod q-1, so both
        // modPow calls work with half-size moduli.
        BigInteger dp = privateExponent.mod(p.subtract(MathUtils.ONE));
        BigInteger dq = privateExponent.mod(q.subtract(MathUtils.ONE));
        BigInteger residueP = data.mod(p).modPow(dp, p);
        BigInteger residueQ = data.mod(q).modPow(dq, q);
        BigInteger difference = residueQ.subtract(residueP);

        BigInteger s;
        if(difference.signum() < 0){
            s = difference.add(q);
        } else {
            s = difference;
        }

        // Garner recombination, for example: with p=3 and q=5, the inverse of 3 mod 5 is 2.
        // Residues 2 and 1 give a difference of -1, so s=4. Then 4*2 mod 5 = 3, and 3*3+2 = 11,
        // which is 2 mod 3 and 1 mod 5.
        BigInteger result = s.multiply(qInv).mod(q).multiply(p).add(residueP);

        byte[] out = result.toByteArray();
        int k = (p.multiply(q).bitLength() + 7) / 8;
        // toByteArray adds a zero sign byte when the top bit is set and drops leading zeros, so a
        // 1024-bit modulus can yield 129 bytes or fewer than 128.
        if (out.length == k) {
            return out;
        }
        byte[] fixed = new byte[k];
        if (out.length > k) {
            System.arraycopy(out, out.length - k, fixed, 0, k);
        } else {
            System.arraycopy(out, 0, fixed, k - out.length, out.length);
        }
        return fixed;
    }

    public BigInteger getModulus() {
        return null;
    }

    public BigInteger getPrivateExponent() {
        return privateExponent;
    }

    public RSAKeyParam getParams() {
        return params;
    }

    public byte[] getEncoded() {
        return null;
    }

    public String getAlgorithm() {
        return "RSA";
    }

    public String getFormat() {
        return null;
    }

}
