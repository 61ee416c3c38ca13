package com.melrinia.security.rsa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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
    void blockOfModulusLengthComesBackWithItsLeadingBytes() {
        RSAKeyPairGen gen = new RSAKeyPairGen();
        gen.init(1024, new Random(7));
        RSAKeyHolder pair = gen.genKeyPair();
        // The GSL handshake seals a 128-byte block and reads the session id at offset 0.
        for (byte first : new byte[] {(byte) 0x80, 0x00}) {
            byte[] block = new byte[128];
            new Random(first).nextBytes(block);
            block[0] = first;
            assertArrayEquals(block, pair.getPrivate().decrypt(pair.getPublic().encrypt(block)));
        }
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
