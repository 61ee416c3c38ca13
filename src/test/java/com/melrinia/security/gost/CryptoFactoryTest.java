package com.melrinia.security.gost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;
import org.junit.jupiter.api.Test;

/** Without the native crypto libraries the client's preferred factory falls back to the pure-Java one, whose default (GOST R 34.10-2012) keys sign. */
class CryptoFactoryTest {

    @Test
    void preferredFactoryFallsBackToStandardAndSigns() {
        assertEquals(CryptoFactory.STANDARD, CryptoFactory.usePreferredInstance("ru"));
        CryptoFactory factory = CryptoFactory.getInstance();

        byte[] seed = new byte[64];
        new Random(7).nextBytes(seed);
        GostKeyHandler keys = factory.getKeyGenerator();
        keys.setEntropy(seed);
        keys.wipe();

        byte[] hash = new byte[64];
        new Random(9).nextBytes(hash);
        GostSignerBase signer = factory.getECSignEngine2012();
        signer.setPrivateKey(keys.getPrivateKey());
        byte[] signature = signer.sign(hash);

        GostSignerBase verifier = factory.getECSignEngine2012();
        verifier.setPublicKey(keys.getPublicKey());
        assertTrue(verifier.verify(hash, signature));
        hash[0] ^= 1;
        assertFalse(verifier.verify(hash, signature));
    }
}
