package com.melrinia.security.gost.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.CipherParams2;
import com.melrinia.security.GOST3410ECParamsWrapper;
import com.melrinia.security.KeyInfo;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.CryptoProviderType;
import com.melrinia.security.provider.Gost2001PublicKey;
import com.melrinia.security.provider.KeyPairCrypto;
import com.melrinia.stubs.pcsc.CardHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Collections;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A key file opened through the provider's "iBKS" key store gives a key that signs. */
class FileKeyStoreProviderTest {

    @BeforeAll
    static void cardHost() {
        // the key store classes look PC/SC up when they load, which fixes the JVM's card terminals
        CardHost.install();
    }

    @Test
    void keyFromAKeyFileSignsThroughTheProvider() throws Exception {
        CryptoFactory.allowCrypto(CryptoProviderType.STANDARD);
        Provider provider = new Provider();
        KeyPairCrypto generator = CryptoFactory.getFaultlessInstance()
                .getKeyGenerator(new GOST3410ECParamsWrapper(GOST3410ECParams.DEFAULT_2));
        generator.init(new byte[32]);
        generator.generate();
        char[] pin = "secret1".toCharArray();
        CipherParams2 file = new CipherParams2();
        KeyInfo info = new KeyInfo(null, 7, "bank", "1234567", "director");
        info.crypto_type = CryptoProviderType.STANDARD.getId();
        file.storeKey(info, generator.getPrivate(), pin);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        file.store(out, pin);

        KeyStore store = KeyStore.getInstance("iBKS", provider);
        store.load(new ByteArrayInputStream(out.toByteArray()), pin);
        assertEquals(Collections.singletonList("director"), Collections.list(store.aliases()));
        PrivateKey key = (PrivateKey) store.getKey("director", pin);

        byte[] document = "payment order 17".getBytes(StandardCharsets.US_ASCII);
        Signature signer = Signature.getInstance("GOST R 34.10-2001", provider);
        signer.initSign(key);
        signer.update(document);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance("GOST R 34.10-2001", provider);
        verifier.initVerify(new GOST3410ECPublicKey((Gost2001PublicKey) generator.getPublic()));
        verifier.update(document);
        assertTrue(verifier.verify(signature));
    }
}
