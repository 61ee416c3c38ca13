package com.melrinia.security.icrypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.GostAlgParams;
import com.melrinia.security.GostOids;
import com.melrinia.security.core.ContentEncryptionInfo;
import com.melrinia.security.core.GOST28147CipherParams;
import com.melrinia.security.core.GostEngine;
import com.melrinia.security.core.HashEngine;
import com.melrinia.security.core.SBox;
import com.melrinia.security.provider.AbstractCryptoFactory;
import com.melrinia.security.provider.DigestBase;
import com.melrinia.security.provider.GostCipher;
import com.melrinia.security.provider.KeyPairCrypto;
import com.melrinia.security.provider.SignatureEngine;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

/** Job: GOST hash, encryption and signature through the pure-Java ("std") provider, checked against core. */
class StandardCryptoCoreTest {
    private static final byte[] KEY = HexFormat.of().parseHex(
            "546d203368656c326973652073736e62206167796967747473656865202c3d73");

    private final AbstractCryptoFactory std = StandardCryptoProvider.getInstance().createCryptoCombine();

    @Test
    void hashAndCipherAgreeWithCore() throws Exception {
        byte[] text = "This is message, length=32 bytes".getBytes(StandardCharsets.US_ASCII);
        DigestBase digest = std.getDigestEngine(GOST28147CipherParams.DEFAULT_1);
        digest.init(null);
        digest.update(text);
        HashEngine core = new HashEngine(SBox.sBox1);
        core.update(text, 0, text.length);
        byte[] expected = core.digest();
        for (int i = 0, j = expected.length - 1; i < j; i++, j--) {
            byte b = expected[i]; expected[i] = expected[j]; expected[j] = b;
        }
        assertArrayEquals(expected, digest.doFinal());

        byte[] plain = Arrays.copyOf("five blocks of a payment order, 40 bytes".getBytes(StandardCharsets.US_ASCII), 40);
        GostCipher cipher = std.getCipherECB(GOST28147CipherParams.DEFAULT_1);
        cipher.init(GostCipher.ENCRYPT, KEY, null);
        byte[] encrypted = cipher.crypt(plain);
        GostEngine engine = new GostEngine(SBox.sBox1);
        engine.init(GostEngine.DECRYPT, new ContentEncryptionInfo(KEY));
        byte[] back = new byte[40];
        engine.processBytes(encrypted, 0, back, 0, 40);
        assertArrayEquals(plain, back);
    }

    @Test
    void signatureVerifiesOnlyForTheSignedHash() throws Exception {
        GostAlgParams params = GostOids.getAlgorithmParams("id-GostR3410-2001-CryptoPro-A-ParamSet");
        KeyPairCrypto keys = std.getKeyGenerator(params);
        keys.generate();
        byte[] hash = HexFormat.of().parseHex(
                "2dfbc1b372d89a1188c09c52e0eec61fce52032ab1022e8e67ece6672b043ee5");

        SignatureEngine signer = std.getSignEngine(params);
        signer.initSign(keys.getPrivate());
        byte[] signature = signer.sign(hash);

        SignatureEngine verifier = std.getSignEngine(params);
        verifier.initVerify(keys.getPublic(keys.getPrivate()));
        assertTrue(verifier.verify(hash, signature));
        hash[0] ^= 1;
        assertFalse(verifier.verify(hash, signature));
    }
}
