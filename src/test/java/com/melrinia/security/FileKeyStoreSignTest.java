package com.melrinia.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.security.gost.ByteUtils;
import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.GostHash;
import com.melrinia.security.gost.GostSignerBase;
import java.net.URL;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A key generated into a key file is saved, the file reopened with its password, and the key signs. */
public class FileKeyStoreSignTest {

    @TempDir
    Path dir;

    /** A key file as the client makes it: one GOST R 34.10-2001 key (id, alias), the file and the key under one password. */
    public static KeyStoreManager makeKeyFile(URL url, long seed, String id, String alias, char[] pin) throws Exception {
        KeyStoreManager maker = new KeyStoreManager();
        maker.loadKeyStore(url);
        byte[] entropy = new byte[64];
        new Random(seed).nextBytes(entropy);
        maker.generateKey(entropy, GostOidTable.GOST_2001_CRYPTOPRO_A_PARAMSET);
        maker.storeKey(new KeyInfo(url, 7, "bank", id, alias), pin);
        maker.saveKeyStore(pin);
        return maker;
    }

    @Test
    void keyFileReopensAndSigns() throws Exception {
        CryptoFactory.usePreferredInstance("ru");
        URL url = dir.resolve("keys.dat").toUri().toURL();
        char[] pin = "secret1".toCharArray();

        makeKeyFile(url, 3, "1234567", "director", pin);

        KeyStoreManager user = new KeyStoreManager();
        assertThrows(ParseException.class, () -> user.loadKeyStore(url, "wrong".toCharArray()));
        user.loadKeyStore(url, pin);
        user.selectKey("director", pin);
        byte[] data = "payment order 1".getBytes("UTF-8");
        byte[] signature = user.sign(data);

        // sign() signs the byte-reversed GOST R 34.11-94 hash of the data
        GostHash digest = CryptoFactory.getInstance().getDigestEngine();
        digest.init(new byte[32]);
        digest.update(data);
        byte[] hash = digest.doFinal();
        ByteUtils.reverseBlocks(hash, 0, hash, 0, hash.length, hash.length);
        GostSignerBase verifier = CryptoFactory.getInstance()
                .getSignEngine(GostOidTable.getParamSpec(GostOidTable.GOST_2001_CRYPTOPRO_A_PARAMSET));
        verifier.setPublicKey(user.getPublicKey());
        assertTrue(verifier.verify(hash, signature));
        hash[0] ^= 1;
        assertFalse(verifier.verify(hash, signature));
    }
}
