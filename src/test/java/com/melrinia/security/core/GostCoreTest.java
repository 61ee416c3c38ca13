package com.melrinia.security.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melrinia.security.pkix.cms.OidUA;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class GostCoreTest {
    private static final byte[] KEY = HexFormat.of().parseHex(
            "546d203368656c326973652073736e62206167796967747473656865202c3d73");

    private static byte[] hash(String text) {
        HashEngine digest = new HashEngine(SBox.sBox1);
        byte[] data = text.getBytes(StandardCharsets.US_ASCII);
        digest.update(data, 0, data.length);
        return digest.digest();
    }

    private static byte[] mac(byte[] key, byte[]... parts) {
        Gost28147Mac mac = new Gost28147Mac(SBox.sBox8);
        mac.init(new ContentEncryptionInfo(key));
        for (byte[] part : parts) {
            mac.update(part, 0, part.length);
        }
        return mac.doFinal();
    }

    @Test
    void gost28147EncryptsAndDecryptsBlocks() {
        byte[] plain = "GOST 28147-89 ECB: five blocks of data, 40 by".getBytes(StandardCharsets.US_ASCII);
        plain = Arrays.copyOf(plain, 40);
        GostEngine engine = new GostEngine(SBox.sBox8);
        engine.init(GostEngine.ENCRYPT, new ContentEncryptionInfo(KEY));
        byte[] cipher = new byte[40];
        engine.processBytes(plain, 0, cipher, 0, 40);
        assertFalse(Arrays.equals(plain, cipher));

        engine.init(GostEngine.DECRYPT, new ContentEncryptionInfo(KEY));
        byte[] back = new byte[40];
        engine.processBytes(cipher, 0, back, 0, 40);
        assertArrayEquals(plain, back);
    }

    @Test
    void gost28147FeedbackAndCounterModesRoundTrip() {
        byte[] plain = "gamma modes take any length, here 37 b".getBytes(StandardCharsets.US_ASCII);
        byte[] sync = {1, 2, 3, 4, 5, 6, 7, 8};
        // cipher feedback, fed in pieces that split blocks
        Gost28147Cipher cfb = new Gost28147Cipher(SBox.sBox8);
        cfb.init(Gost28147Cipher.ENCRYPT_MODE, new ContentEncryptionInfo(KEY), sync);
        byte[] cipher = new byte[plain.length];
        cfb.process(plain, 0, cipher, 0, 13);
        cfb.process(plain, 13, cipher, 13, plain.length - 13);
        assertFalse(Arrays.equals(plain, cipher));
        cfb.init(Gost28147Cipher.DECRYPT_MODE, new ContentEncryptionInfo(KEY), sync);
        byte[] back = new byte[plain.length];
        cfb.process(cipher, 0, back, 0, plain.length);
        assertArrayEquals(plain, back);

        SyncCounterCipher ctr = new SyncCounterCipher(SBox.sBox8);
        ctr.initCipher(new ContentEncryptionInfo(KEY), sync);
        byte[] gammaed = new byte[plain.length];
        ctr.processBytes(plain, 0, gammaed, 0, plain.length);
        assertFalse(Arrays.equals(plain, gammaed));
        ctr.initCipher(new ContentEncryptionInfo(KEY), sync);
        ctr.processBytes(gammaed, 0, back, 0, 9);
        ctr.processBytes(gammaed, 9, back, 9, plain.length - 9);
        assertArrayEquals(plain, back);
    }

    @Test
    void gost28147MacOverMessage() {
        byte[] data = "a message of twenty-one".getBytes(StandardCharsets.US_ASCII);
        byte[] whole = mac(KEY, data);
        assertEquals(4, whole.length);
        // fed in pieces that split blocks, the MAC is the same
        assertArrayEquals(whole, mac(KEY, Arrays.copyOfRange(data, 0, 3), Arrays.copyOfRange(data, 3, 13),
                Arrays.copyOfRange(data, 13, data.length)));
        byte[] changed = data.clone();
        changed[20] ^= 1;
        assertFalse(Arrays.equals(whole, mac(KEY, changed)));
        byte[] otherKey = KEY.clone();
        otherKey[0] ^= 1;
        assertFalse(Arrays.equals(whole, mac(otherKey, data)));
    }

    @Test
    void gost34311HashKnownAnswers() {
        // GOST 34.311 examples with the test substitution box
        assertEquals("b1c466d37519b82e8319819ff32595e047a28cb6f83eff1c6916a815a637fffa",
                HexFormat.of().formatHex(hash("This is message, length=32 bytes")));
        assertEquals("471aba57a60a770d3a76130635c1fbea4ef14de51f78b4ae57dd893b62f55208",
                HexFormat.of().formatHex(hash("Suppose the original message has length = 50 bytes")));
        assertEquals("ce85b99cc46752fffee35cab9a7b0278abb4c2d2055cff685af4912c49490f8d",
                HexFormat.of().formatHex(hash("")));
    }

    @Test
    void agreedKeyOfTheAlternateLayoutIsHashedWithTheChosenSBox() {
        SeededRandomGenerator random = new SeededRandomGenerator(new SecureRandom().generateSeed(40));
        DstuKeyPairGenerator local = new DstuKeyPairGenerator(DSTU4145ECParams.DEFAULT_1, random);
        local.generateKeyPair();
        DstuKeyPairGenerator remote = new DstuKeyPairGenerator(DSTU4145ECParams.DEFAULT_1, random);
        remote.generateKeyPair();
        byte[] algorithmId = OidUA.GOST28147_WRAP.encode();

        KeyAgreement3 agreement = new KeyAgreement3();
        agreement.init(local.getPrivateKey(), SBox.sBox1);
        agreement.agree(remote.getPublicKey());
        KeyAgreement3 other = new KeyAgreement3();
        other.init(remote.getPrivateKey(), SBox.sBox1);
        other.agree(local.getPublicKey());
        // the other party derives with the same S-block from its own copy of the secret
        assertArrayEquals(KeyAgreement3.kdfDeriveAlt(SBox.sBox1, other.getSharedSecretX(), null, algorithmId).getKeyBytes(),
                agreement.kdfDeriveAlt(null, algorithmId).getKeyBytes());
    }

    @Test
    void misuseIsRefused() {
        GostEngine engine = new GostEngine(SBox.sBox8);
        assertThrows(IllegalStateException.class, () -> engine.processBytes(new byte[8], 0, new byte[8], 0, 8));
        engine.init(GostEngine.ENCRYPT, new ContentEncryptionInfo(KEY));
        assertThrows(IllegalArgumentException.class, () -> engine.processBytes(new byte[12], 0, new byte[12], 0, 12));
        assertThrows(IllegalArgumentException.class, () -> new ContentEncryptionInfo(new byte[16]));
        Gost28147Mac mac = new Gost28147Mac(SBox.sBox8);
        assertThrows(IllegalStateException.class, () -> mac.update(new byte[4], 0, 4));
    }
}
