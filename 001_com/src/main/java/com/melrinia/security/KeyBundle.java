/*
 * Holds a cipher key, an 8-byte IV and a MAC key in package-visible fields that callers read
 * directly. There are three ways to fill them: derive all three from a password and machine data
 * with an iterated digest, draw them from a random generator, or slice them out of one packed
 * array.
 */
package com.melrinia.security;

import com.melrinia.security.util.Utils;

final class KeyBundle
{
    private static final byte[] padding = new byte[] {
        90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90,
        90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90
    };

    /**
     * keyTag, ivTag and macTag are the only inputs that differ between the three deriveKey calls,
     * so each call yields a separate value from the same password and machine data.
     */
    private static final byte[] keyTag = new byte[] {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };

    private static final byte[] macTag = new byte[] {
        2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
        2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2
    };

    private static final byte[] ivTag = new byte[] {
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3
    };

    public KeyBundle(byte[] machData, char[] pwd)
    {
        key = deriveKey(machData, pwd, keyTag);
        byte[] _iv = deriveKey(machData, pwd, ivTag);
        iv = new byte[8];
        // Only the first 8 bytes of the derived value become the IV, so the digest output must be
        // at least 8 bytes long.
        System.arraycopy(_iv, 0, iv, 0, iv.length);
        macKey = deriveKey(machData, pwd, macTag);
    }

    public KeyBundle(RndGen rnd)
    {
        key = new byte[32];
        rnd.nextBytes(key);
        iv = new byte[8];
        rnd.nextBytes(iv);
        macKey = new byte[32];
        rnd.nextBytes(macKey);
    }

    /**
     * Expects the key at offsets 0-31, the IV at 32-39 and the MAC key at 40-71; an array shorter
     * than 72 bytes makes arraycopy throw an IndexOutOfBoundsException.
     */
    public KeyBundle(byte[] macKeyRaw)
    {
        key = new byte[32];
        System.arraycopy(macKeyRaw, 0, key, 0, key.length);
        iv = new byte[8];
        System.arraycopy(macKeyRaw, 32, iv, 0, iv.length);
        macKey = new byte[32];
        System.arraycopy(macKeyRaw, 32 + 8, macKey, 0, macKey.length);
    }

    /**
     * Hashes the tiled password bytes, then the tiled machine data, then the tag, and re-hashes
     * the output 1024 more times; the result length is the digest's output length.
     */
    private byte[] deriveKey(byte[] machData, char[] pwd, byte[] tag)
    {
        Digest d = CryptoFactory.
            getFallbackInstance().getDigestEngine();
        d.init(padding);
        byte[] _pwd = Utils.charsToBytes(pwd);
        byte[] pwdTiled = tile(_pwd);
        d.update(pwdTiled, 0, pwdTiled.length);
        byte[] dataTiled = tile(machData);
        d.update(dataTiled, 0, dataTiled.length);
        d.update(tag, 0, tag.length);
        byte[] key = d.doFinal();
        for (int i = 0; i < 1024; i++)
        {
            d.update(key, 0, key.length);
            key = d.doFinal();
        }
        return key;
    }

    /**
     * Repeats source to fill the smallest multiple of 32 bytes; empty input gives an empty array.
     * For 5 bytes: size 32, gap 2, so bytes 0-1 go to 30-31 and full copies land at 25, 20, 15,
     * 10, 5 and 0.
     */
    private static byte[] tile(byte[] source)
    {
        if (source.length == 0)
            return new byte[0];
        /* firstly detect size of new array */
        int newSize = (source.length % 32 == 0) ?
            source.length / 32 :
            source.length / 32 + 1;
        newSize *= 32;
        /* now, let's align part */
        byte[] result = new byte[newSize];
        int offset = result.length;
        int gap = (result.length % source.length != 0) ?
            result.length % source.length : 0;
        if (gap != 0) {
            offset -= gap;
            System.arraycopy(source, 0, result, offset, gap);
        }
        /* copy the rest */
        offset -= source.length;
        while (offset >= 0)
        {
            System.arraycopy(source, 0, result, offset, source.length);
            offset -= source.length;
        }
        return result;
    }

    byte[] key;
    byte[] iv;
    byte[] macKey;
}
