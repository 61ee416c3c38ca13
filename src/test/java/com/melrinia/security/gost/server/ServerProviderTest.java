package com.melrinia.security.gost.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.CryptoProviderType;

import java.math.BigInteger;
import java.util.HexFormat;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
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

    @Test
    void documentSignedThroughTheProviderVerifiesOnlyForItsOwnBytes() throws Exception {
        CryptoFactory.allowCrypto(CryptoProviderType.STANDARD);
        Provider provider = new Provider();
        KeyPair keys = KeyPairGenerator.getInstance("GOST R 34.10-2012", provider).generateKeyPair();
        byte[] document = "payment order 17".getBytes(StandardCharsets.US_ASCII);
        Signature signer = Signature.getInstance("GOST R 34.10-2012", provider);
        signer.initSign(keys.getPrivate());
        signer.update(document);
        byte[] signature = signer.sign();

        Signature verifier = Signature.getInstance("GOST R 34.10-2012", provider);
        verifier.initVerify(keys.getPublic());
        verifier.update(document);
        assertTrue(verifier.verify(signature));
        document[0] ^= 1;
        verifier.initVerify(keys.getPublic());
        verifier.update(document);
        assertFalse(verifier.verify(signature));
    }

    @Test
    void privateKeyTextLeavesOutTheKeyMaterial() throws Exception {
        CryptoFactory.allowCrypto(CryptoProviderType.STANDARD);
        KeyPair keys = KeyPairGenerator.getInstance("GOST R 34.10-2012", new Provider()).generateKeyPair();
        String hex = HexFormat.of().formatHex(keys.getPrivate().getEncoded());
        assertFalse(keys.getPrivate().toString().toLowerCase().contains(hex));
    }
}
