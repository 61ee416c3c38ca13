/*
 * Opens a password-protected key container. read parses the stream into a KeyEnvelope and accepts
 * it only when its KeyInfo carries the container OID. decrypt then turns a password into a GOST
 * 28147 key, decrypts the envelope data and checks the result against the stored MAC before
 * parsing it as EncryptedKeyInfo. A wrong password and a null password both end in
 * FileStorageException(300).
 */
package com.melrinia.security.file.iit;

import com.melrinia.security.KeyStorageException;
import com.melrinia.security.core.ContentEncryptionInfo;
import com.melrinia.security.core.Gost28147Mac;
import com.melrinia.security.core.GostEngine;
import com.melrinia.security.core.SBox;
import com.melrinia.security.file.FileStorageException;

import com.melrinia.ui.GostDigest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class IitKeyFile {
	private KeyEnvelope container;

	private static final ObjectIdentifier containerOid = new ObjectIdentifier(new long[] {1, 3, 6, 1, 4, 1, 19398, 1, 1, 1, 2});

	private IitKeyFile(KeyEnvelope container) {
		this.container = container;
	}

	static IitKeyFile read(InputStream s) throws IOException {
		try {
			byte[] data = new byte[s.available()];
			s.read(data);

			KeyEnvelope kenv = KeyEnvelope.parse(data);
			KeyInfo kinfo = kenv.getKeyInfo();

			if (kinfo.getAlgorithmOid().equals(containerOid)) {
				return new IitKeyFile(kenv);
			} else {
				// Any other algorithm OID is rejected with code 101 before any decryption is
				// attempted.
				throw new KeyStorageException(101); //$NON-NLS-1$
			}
		} catch (Throwable t) {
			// sneakyThrow rethrows whatever was caught unchanged, without wrapping it.
			throw sneakyThrow(t);
		}
	}

	final EncryptedKeyInfo decrypt(char[] pwd) throws DecodingException {
		KeyInfo keyInfo = container.getKeyInfo();
		CipherPair cipherPair = keyInfo.getKeyPair();
		byte[] cipherText = container.getData().getContent();

		if (pwd == null) {
			throw new FileStorageException(300);
		}

		// String.getBytes() uses the platform default charset, so the key depends on that charset
		// for non-ASCII passwords.
		byte[] key = deriveKey((new String(pwd)).getBytes());

		ContentEncryptionInfo keyParams = new ContentEncryptionInfo(key);
		GostEngine cipher = new GostEngine(SBox.sBox8);

		// Example: 100 bytes of ciphertext give len = 96 for block decryption. Bytes 96..99 plus
		// the first four bytes of the pair's second string then form the last 8-byte block. The
		// data must therefore end with at least four bytes past the last full block.
		int len = cipherText.length / 8 * 8;
		byte[] lastBlock = new byte[8];

		cipher.init(GostEngine.DECRYPT, keyParams);
		cipher.processBytes(cipherText, 0, cipherText, 0, len);

		System.arraycopy(cipherText, len, lastBlock, 0, 4);
		System.arraycopy(cipherPair.getSecond().getContent(), 0, lastBlock, 4, 4);
		cipher.processBytes(lastBlock, 0, lastBlock, 0, lastBlock.length);

		// Only the first four bytes of the decrypted last block belong to the plaintext, giving
		// len + 4 bytes in total.
		byte[] decrypted = new byte[len + 4];
		System.arraycopy(cipherText, 0, decrypted, 0, len);
		System.arraycopy(lastBlock, 0, decrypted, len, 4);

		int macLen = decrypted.length;

		byte[] storedMac = cipherPair.getFirst().getContent();
		ContentEncryptionInfo macParams = new ContentEncryptionInfo(key);
		Gost28147Mac mac = new Gost28147Mac(SBox.sBox8);
		mac.init(macParams);
		mac.update(decrypted, 0, macLen);
		byte[] macData = mac.doFinal();

		// The MAC is computed with the same derived key over all len + 4 plaintext bytes; a
		// mismatch is how a wrong password is detected.
		if (!Arrays.equals(macData, storedMac)) {
			throw new FileStorageException(300);
		}

		return EncryptedKeyInfo.parse(decrypted);
	}

	/**
	 *
	 * @param password пароль в виде массива байт
	 * @return ключ для шифрования
	 */
	private static byte[] deriveKey(byte[] password) {
		// Hashes the password, then hashes the 32-byte result 9,999 more times, reversing the byte
		// order after every round, for 10,000 digests in all.
		GostDigest digest = new GostDigest(com.melrinia.ui.SBox.SBOX_8);

		digest.flush();
		digest.write(password, 0, password.length);

		byte[] hash = digest.readBytes();
		Asn1Util.StreamUtils.reverse(hash);

		for (int i = 1; i < 10000; i++) {
			digest.flush();
			digest.write(hash, 0, 32);
			hash = digest.readBytes();
			Asn1Util.StreamUtils.reverse(hash);
		}
		return hash;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
