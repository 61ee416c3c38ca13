package com.melrinia.security.gost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.core.GOST3410ECParams2012;
import java.util.Random;
import org.junit.jupiter.api.Test;

/** A GOST R 34.10-2012 key restored from its stored bytes signs a hash with the standard factory's signer. */
class Gost2012SignerTest {

    @Test
    void keyFromStoredBytesSignsAndDerivedPublicKeyVerifies() {
        GOST3410ECParams2012 curve = GOST3410ECParams2012.DEFAULT_5;
        byte[] stored = new byte[32];
        new Random(3).nextBytes(stored);
        GostParameters key = new GostParameters(curve, stored);
        assertEquals(key, new GostParameters(curve, key.getKeyBytes()));

        byte[] hash = new byte[32];
        new Random(5).nextBytes(hash);
        Gost2012Signer signer = new Gost2012Signer();
        signer.setPrivateKey(key);
        byte[] signature = signer.sign(hash);

        Gost2012Signer verifier = new Gost2012Signer();
        verifier.setPublicKey(new DomainKeyGenerator(curve).derivePublicKey(key));
        assertTrue(verifier.verify(hash, signature));
        hash[0] ^= 1;
        assertFalse(verifier.verify(hash, signature));
    }
}
