package com.melrinia.security.rsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import org.junit.jupiter.api.Test;

class RsaKeyPairTest {

    @Test
    void generatedPairEncryptsWithPublicAndDecryptsWithCrtPrivate() {
        RSAKeyPairGen gen = new RSAKeyPairGen();
        gen.init(768, new Random(42));
        RSAKeyHolder pair = gen.genKeyPair();
        assertEquals(768, pair.getPublic().getModulus().bitLength());

        byte[] message = "session key for the bank's secure socket".getBytes(StandardCharsets.US_ASCII);
        byte[] encrypted = pair.getPublic().encrypt(message);
        byte[] decrypted = pair.getPrivate().decrypt(encrypted);
        assertEquals(new BigInteger(1, message), new BigInteger(1, decrypted));
    }

    @Test
    void keyParamsRefuseCompositeFactors() {
        BigInteger prime = BigInteger.valueOf(1000003);
        assertThrows(IllegalArgumentException.class,
                () -> new RSAKeyParam(BigInteger.valueOf(1000001), prime));
        assertThrows(IllegalArgumentException.class,
                () -> new RSAKeyParam(prime, BigInteger.valueOf(1000001).multiply(BigInteger.valueOf(3))));
    }
}
