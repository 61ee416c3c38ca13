/*
 * Static byte helpers: load a class's bytecode from the classpath, derive a 16-byte key from a
 * SHA-1 digest, AES-encrypt and decrypt with such a key, and overwrite a byte sequence in place
 * after locating it with a Knuth–Morris–Pratt search built from computePrefixTable.
 */
package com.melrinia.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Вспомогательные методы криптографии. 
  */
class CryptoUtils {
	
	/**
	 * Чтение байт <code>.class</code>-файла
	 */
	public static byte[] readClassBytes(String suite) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The dotted name becomes an absolute resource path, e.g. "a.b.C" gives "/a/b/C.class",
		// which is resolved through the class loader of CryptoUtils.
		InputStream in = CryptoUtils.class.getResourceAsStream("/" + suite.replace('.', '/') + ".class");
		try {
			// Copies one byte at a time until read returns -1; the finally block closes the stream
			// even if a read throws.
			for (int b; (b = in.read()) != -1;)
				out.write(b);
		}
		finally {
			in.close();
		}
		return out.toByteArray();
	}
	
	/**
	 * 16 байт SHA1-хэша, начиная с 4-го байта
	 */
	public static byte[] sha1Truncated16(byte[] fidSeed) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA1");
		byte[] result = new byte[16];
		// SHA-1 yields 20 bytes, and bytes 4 through 19 are copied, giving 16 bytes, which is a
		// valid AES-128 key length for encryptAes and decryptAes.
		System.arraycopy(md.digest(fidSeed), 4, result, 0, result.length);
		return result;
	}
	
	public static byte[] encryptAes(byte[] in, byte[] key) throws Exception {
		Cipher c = Cipher.getInstance("AES");
		// The key array must be 16, 24 or 32 bytes long, or init throws.
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return c.doFinal(in);
	}

	public static byte[] decryptAes(byte[] in, byte[] key) throws Exception {
		Cipher c = Cipher.getInstance("AES");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return c.doFinal(in);
	}

	/**
	 * Переписать часть массива
	 * 
	 * @param buffer исходный массив
	 * @param pattern заменяемая последовательность
	 * @param replacement новая последовательность (остаток дополняется пробелами)
	 * 
	 * @return исходный массив с изменёнными данными
	 */
	public static byte[] overwriteAfterPattern(byte[] buffer, byte[] pattern, byte[] replacement) {
		int pos = indexOfBytes(buffer, pattern);
		// The pattern must occur in buffer; if it does not, pos is -1 and arraycopy throws.
		System.arraycopy(replacement, 0, buffer, pos, replacement.length);
		// Pads the rest of the matched span with spaces, e.g. an 8-byte pattern replaced by 5
		// bytes leaves 3 spaces, so the bytes after the span keep their positions; the buffer is
		// changed in place, and a replacement longer than the pattern makes fill throw.
		Arrays.fill(buffer, pos + replacement.length, pos + pattern.length, (byte)' ');
		return buffer;
	}
	
	/**
	 * Поиск последовательности в массиве (алгоритм Кнута-Мориса-Пратта)
	 */
	private static int indexOfBytes(byte[] txt, byte[] pattern) {
		int[] table = computePrefixTable(pattern);
		if (txt.length == 0)
			return -1;
		int j = 0;
		for (int i = 0; i < txt.length; i++) {
			// j counts the pattern bytes matched so far; on a mismatch it falls back through the
			// prefix table, so txt is never rescanned.
			while (j > 0 && pattern[j] != txt[i])
				j = table[j - 1];
			if (pattern[j] == txt[i])
				j++;
			if (j == pattern.length)
				return i - pattern.length + 1;
		}
		return -1;
	}

	private static int[] computePrefixTable(byte[] p) {
		int[] t = new int[p.length];
		int j = 0;
		for (int i = 1; i < p.length; i++) {
			while (j > 0 && p[j] != p[i])
				j = t[j - 1];
			if (p[j] == p[i])
				j++;
			// t[i] is the length of the longest proper prefix of p that is also a suffix of
			// p[0..i]; for "abab" the table is [0, 0, 1, 2].
			t[i] = j;
		}
		return t;
	}
}
