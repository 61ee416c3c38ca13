package com.melrinia.security.gost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Random;
import org.junit.jupiter.api.Test;

/**
 * Without the native crypto libraries the client's preferred factory falls back to the pure-Java one, whose default
 * (GOST R 34.10-2012) keys sign; the self-test tool (CryptoFactory.main type, 007's and 005's) passes "std" and refuses
 * a type it does not know.
 */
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

    @Test
    void selfTestToolPassesStdAndRefusesAnUnknownType() {
        assertEquals("std - OK\nnosuch - ERROR\n", runMain(CryptoFactory::main));
        assertEquals("std - OK\nstd - std\nstd - \"iCrypto\"\nnosuch - ERROR: unsupported crypto.\n",
                runMain(com.melrinia.security.provider.CryptoFactory::main));
    }

    private static String runMain(java.util.function.Consumer<String[]> main) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            main.accept(new String[] {"std"});
            main.accept(new String[] {"nosuch"});
        } finally {
            System.setOut(stdout);
        }
        return out.toString().replace("\r\n", "\n");
    }
}
