package com.melrinia.security.gost.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.junit.jupiter.api.Test;

/** A message hashed with GOST R 34.11-94 through the program's JCA provider. */
class ServerProviderTest {

    @Test
    void messageHashedThroughTheProviderGivesTheStandardsTestValue() throws Exception {
        byte[] hash = MessageDigest.getInstance("GOST R 34.11-94", new Provider())
                .digest("This is message, length=32 bytes".getBytes(StandardCharsets.US_ASCII));
        // The standard's test example (test parameter set), written as a number; the engine gives
        // it least significant byte first.
        byte[] expected = new BigInteger("b1c466d37519b82e8319819ff32595e047a28cb6f83eff1c6916a815a637fffa", 16)
                .toByteArray();
        byte[] reversed = new byte[32];
        for (int i = 0; i < 32; i++) {
            reversed[i] = expected[expected.length - 1 - i];
        }
        assertEquals(new BigInteger(1, reversed), new BigInteger(1, hash));
    }
}
