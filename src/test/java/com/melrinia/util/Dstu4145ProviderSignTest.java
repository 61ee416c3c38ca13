package com.melrinia.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.gepard.SignEngine2;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import org.junit.jupiter.api.Test;

/** A document signed with DSTU 4145-2002 through the program's security provider, and verified. */
class Dstu4145ProviderSignTest {

    @Test
    void documentSignedThroughTheProviderVerifiesOnlyForItsOwnBytes() throws Exception {
        CryptoFactory.useInstance("std");
        SignEngine2 keys = CryptoFactory.getInstance()
                .getKeyGenerator(DSTU4145ParamSpec.getDefault().getSignParams());
        keys.prepare();
        MelriniaSecurityProvider provider = new MelriniaSecurityProvider();
        PublicKey publicKey = KeyFactory.getInstance("DSTU 4145-2002", provider)
                .generatePublic(new Dstu4145PublicKeySpec(keys.getSignature()));
        byte[] document = "payment order 17".getBytes(StandardCharsets.US_ASCII);

        Signature signer = Signature.getInstance("DSTU 4145-2002", provider);
        signer.initSign(new Dstu4145PrivateKey(keys.getPublicKey()));
        signer.update(document);
        byte[] signature = signer.sign();

        Signature verifier = Signature.getInstance("DSTU 4145-2002", provider);
        verifier.initVerify(publicKey);
        verifier.update(document);
        assertTrue(verifier.verify(signature));
        document[0] ^= 1;
        verifier.update(document);
        assertFalse(verifier.verify(signature));
    }
}
