package com.melrinia.security.gepard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.core.DSTU4145ECParams;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class CryptoFactoryDstuTest {

    private static byte[] hash(CryptoFactory factory, String document) {
        Digest digest = factory.getDigestEngine();
        digest.update(document.getBytes(StandardCharsets.UTF_8));
        return digest.doFinal();
    }

    private static boolean signAndVerify(CryptoFactory factory, DSTU4145ECSignParams params, String signed, String checked) {
        SignEngine2 keys = factory.getKeyGenerator(params);
        keys.prepare();
        byte[] privateKey = keys.getPublicKey();
        byte[] publicKey = keys.getSignature();
        assertArrayEquals(publicKey, keys.computeSignature(privateKey));

        SignVerifier signer = factory.getSignEngine(params);
        signer.initialize(privateKey);
        byte[] signature = signer.sign(hash(factory, signed));

        SignVerifier verifier = factory.getSignEngine(params);
        verifier.update(publicKey);
        return verifier.verify(hash(factory, checked), signature);
    }

    @Test
    void dstu4145SignatureOfTheStdFactoryVerifiesAndRefusesAnotherDocument() {
        CryptoFactory.useInstance("std");
        CryptoFactory factory = CryptoFactory.getInstance();
        assertTrue(signAndVerify(factory, DSTU4145ECSignParams.DEFAULT_7, "payment order 17", "payment order 17"));
        assertFalse(signAndVerify(factory, DSTU4145ECSignParams.DEFAULT_7, "payment order 17", "payment order 71"));
    }

    @Test
    void curveGivenInItsNormalBasisSignsAndVerifies() {
        // the 173-bit curve given by the standard's normal-basis bytes goes through the field table
        DSTU4145ECParams onb = DSTU4145ECParams.DEFAULT_11;
        DSTU4145ECSignParams params = new DSTU4145ECSignParams(173, onb.getA(), onb.getB(), onb.getN(), onb.getPx(), onb.getPy());
        CryptoFactory.useInstance("std");
        assertTrue(signAndVerify(CryptoFactory.getInstance(), params, "statement request", "statement request"));
    }
}
