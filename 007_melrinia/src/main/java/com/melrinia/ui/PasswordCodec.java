/*
 * Reversibly encrypts stored passwords with the OFB cipher from CryptoFactory. Its key is a digest
 * of a salt followed by fixed key material, and a prefix on the result tells decode which salt
 * produced it. It also masks proxy passwords inside text.
 */
package com.melrinia.ui;

import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.GostCipherMode;
import com.melrinia.security.gost.GostHash;

import java.io.UnsupportedEncodingException;

/**
 * Кодировщик паролей.
 * Умеет шифровать и расшифровывать пароль.
 */
public class PasswordCodec {

    /**
     * Read once at class load, so "{encoded}" values decode to the same text only under the same
     * OS user name.
     */
    private static final String userName = System.getProperty("user.name");
    private static final String defaultSalt = "iBank2";
    /**
     * This prefix selects the user-name salt and the legacy one the default salt; encode always
     * writes the legacy form.
     */
    private static final String ENCODED_PREFIX = "{encoded}";
    private static final String ENCODED_PREFIX_LEGACY = "{encoded0}";
    private static final String CHARSET_NAME= "windows-1251";

    // ключевой материал (заглушка)
    private static final byte[] keyBytes = new byte[32];

    /**
     * Шифровка пароля
     * @param password не шифрованный пароль
     * @return шифрованный пароль
     */
    public static String encode(String password) {
        GostCipherMode cipher = CryptoFactory.getInstance().getCipherOFB();
        cipher.init(0, deriveKey(false), new byte[8]);
        try {
            // The result is the legacy prefix followed by the Base64 text of the windows-1251
            // bytes run through the cipher.
            return ENCODED_PREFIX_LEGACY + Base64Encoder.encode(cipher.transform(password.getBytes(CHARSET_NAME)));
        } catch (UnsupportedEncodingException e) {
            return password;
        }
    }

    /**
     * Расшифровка пароля
     * @param password шифрованный пароль
     * @return дешифрованный пароль
     */
    public static String decode(String password) {
        // Text with neither prefix is treated as plain and returned as is, so values stored either
        // way can be passed here.
        if (!password.startsWith(ENCODED_PREFIX) && !password.startsWith(ENCODED_PREFIX_LEGACY))
            return password;
        GostCipherMode cipher = CryptoFactory.getInstance().getCipherOFB();
        // The prefix decides both the salt and how many characters are cut off before Base64
        // decoding.
        boolean encodeWithUserName = password.startsWith(ENCODED_PREFIX);
        cipher.init(1, deriveKey(encodeWithUserName), new byte[8]);
        byte[] decoded = cipher.transform(Base64Encoder.decode(password.substring(encodeWithUserName ? ENCODED_PREFIX.length() : ENCODED_PREFIX_LEGACY.length())));
        try {
            return new String(decoded, CHARSET_NAME);
        } catch (UnsupportedEncodingException e) {
            return new String(decoded);
        }
    }

    public static String maskProxyPassword(String input) {
        // The match ignores case and stops at the first quote not preceded by a backslash:
        // proxy_pass="a\"bc" becomes PROXY_PASS="******".
        return input.replaceAll("(?i)PROXY_PASS=[\"].+?[^\\\\][\"]", "PROXY_PASS=\"******\"");
    }

    private static byte[] deriveKey(boolean useUserName) {
        GostHash digest = CryptoFactory.getInstance().getDigestEngine();
        digest.init(new byte[32]);
        // The salt's getBytes() uses the platform default charset, unlike the windows-1251 bytes
        // used for the password.
        byte[] salt = (useUserName ? userName : defaultSalt).getBytes();
        digest.update(salt, 0, salt.length);
        digest.update(keyBytes, 0, keyBytes.length);
        return digest.doFinal();
    }
}
