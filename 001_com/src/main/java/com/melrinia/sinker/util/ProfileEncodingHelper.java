package com.melrinia.sinker.util;

import com.melrinia.security.provider.GostCipher;
import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.DigestBase;
import com.melrinia.ui.Base64Encoder;

import java.io.UnsupportedEncodingException;

/**
 * Класс для вспомогательных операций с шифрованием профиля.
 */
public class ProfileEncodingHelper {
    /**
         * Старый ключ для шифрования.
         */
    private static final String CRYPTO_KEY_OLD = System.getProperty("user.name");

    /**
         * Актуальный ключ для шифрования.
         */
    private static final String CRYPTO_KEY = "CRYPTO_KEY_PLACEHOLDER";

    /**
         * Старый префикс для строк, зашифрованных старым ключом.
         */
    private static final String ENCODED_OLD = "{encoded}";

    /**
         * Префикс для строк, зашифрованных новым ключом.
         */
    private static final String ENCODED = "{encoded0}";

    /**
         * Кодировка шифрованных строк.
         */
    private static final String CHARSET = "windows-1251";

    /**
         * Ключевая строка для алгоритма шифрования пароля.
         */
    private static final byte[] KEY = new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Осуществляет шифрование заданной строки.
     * 
     * @param plainText
     *        текст для шифрования
     * @return зашифрованный текст
     */
    public static String encode(String plainText) {
        GostCipher cipher = CryptoFactory.getFaultlessInstance().getCipherOFB();
        cipher.init(0, getCryptoKey(false), new byte[8]);
        try {
            // The "{encoded0}" prefix tells decode() to use the current key. If windows-1251 is
            // unavailable, the text is returned unprefixed, and decode() passes it through
            // unchanged.
            return ENCODED + Base64Encoder.encode(cipher.crypt(plainText.getBytes(CHARSET)));
        } catch (UnsupportedEncodingException e) {
            return plainText;
        }
    }

    /**
     * Осуществляет дешифрование заданной строки.
     * 
     * @param encoded
     *        зашифрованный текст
     * @return дешифрованный текст
     */
    public static String decode(String encoded) {
        // Text without either prefix is treated as already plain and returned as is. "{encoded0}"
        // does not start with "{encoded}", so the two prefixes never overlap.
        if (!encoded.startsWith(ENCODED_OLD) && !encoded.startsWith(ENCODED)) {
            return encoded;
        }
        GostCipher cipher = CryptoFactory.getFaultlessInstance().getCipherOFB();
        // Strings with the older prefix are decrypted with a key derived from the OS user name, so
        // they decode only under the same account.
        boolean oldkey = encoded.startsWith(ENCODED_OLD);
        // Mode 1 decrypts and mode 0 in encode() encrypts. Both use the same zero IV, so encode
        // and decode must keep the same key derivation and IV.
        cipher.init(1, getCryptoKey(oldkey), new byte[8]);
        byte[] decoded = cipher.crypt(Base64Encoder.decode(encoded.substring((oldkey) ? ENCODED_OLD.length() : ENCODED
                .length())));
        try {
            return new String(decoded, CHARSET);
        } catch (UnsupportedEncodingException e) {
            return new String(decoded);
        }
    }

    /**
     * Скрывает значение пароля proxy в строке параметров.
     * 
     * @param text
     *        исходная строка
     * @return скорректированная строка
     */
    public static String hideProxyPassword(String text) {
        // Case-insensitive. It masks the quoted value up to the first quote not preceded by a
        // backslash, so escaped quotes stay inside the value. At least two characters must be
        // between the quotes, so shorter values are left as they are.
        return text.replaceAll("(?i)PROXY_PASS=[\"].+?[^\\\\][\"]", "PROXY_PASS=\"******\"");
    }

    /**
     * Осуществляет генерацию ключа для шифрования/дешифрования.
     * 
     * @param oldkey
     *        использовать старый ключ шифрования
     * @return Сгенерированный ключ
     */
    private static byte[] getCryptoKey(boolean oldkey) {
        // Each call hashes the key material afresh: either the user name or the current key
        // string, followed by KEY.
        DigestBase digest = CryptoFactory.getFaultlessInstance().getDigestEngine();
        digest.init(new byte[32]);
        digest.update((oldkey) ? CRYPTO_KEY_OLD.getBytes() : CRYPTO_KEY.getBytes());
        digest.update(KEY);

        return digest.doFinal();
    }
}
