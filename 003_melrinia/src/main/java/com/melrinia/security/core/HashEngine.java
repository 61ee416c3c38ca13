package com.melrinia.security.core;

/**
 * GOST 34.311 hash over 32-byte blocks. The step function encrypts the four 64-bit words of the
 * chaining value with GOST 28147 (the substitution box given at construction) under four derived
 * keys and mixes the result with the shift register psi. The final value also folds in the bit
 * length and the 256-bit sum of all blocks. init sets the starting hash value (zero by default).
 */
public final class HashEngine implements HashDigest {
	private static final byte[] C2 = {
			0x00, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF,
			(byte) 0xFF, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00,
			0x00, (byte) 0xFF, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00, 0x00, (byte) 0xFF,
			(byte) 0xFF, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, 0x00, (byte) 0xFF};

	private final int[][] tables;
	private final byte[] start = new byte[32];
	private final byte[] h = new byte[32];
	private final byte[] sum = new byte[32];
	private final byte[] buf = new byte[32];
	private int bufOff;
	private long byteCount;

	public HashEngine(SBox sBox) {
		tables = sBox.buildLookupTables();
		reset();
	}

	public void init(byte[] startHash) {
		System.arraycopy(startHash, 0, start, 0, 32);
		reset();
	}

	public void reset() {
		System.arraycopy(start, 0, h, 0, 32);
		java.util.Arrays.fill(sum, (byte) 0);
		java.util.Arrays.fill(buf, (byte) 0);
		bufOff = 0;
		byteCount = 0;
	}

	public void update(byte[] data, int offset, int length) {
		while (length-- > 0) {
			buf[bufOff++] = data[offset++];
			byteCount++;
			if (bufOff == 32) {
				addToSum(buf);
				step(buf);
				bufOff = 0;
			}
		}
	}

	public byte[] digest() {
		byte[] out = new byte[32];
		doFinal(out, 0);
		return out;
	}

	public byte[] doFinal() {
		return digest();
	}

	public void doFinal(byte[] out, int offset) {
		byte[] length = new byte[32];
		long bits = byteCount * 8;
		for (int i = 0; i < 8; i++) {
			length[i] = (byte) (bits >>> (8 * i));
		}
		if (bufOff != 0) {
			java.util.Arrays.fill(buf, bufOff, 32, (byte) 0);
			addToSum(buf);
			step(buf);
		}
		step(length);
		step(sum.clone());
		System.arraycopy(h, 0, out, offset, 32);
		reset();
	}

	public int getDigestSize() {
		return 32;
	}

	public int getByteLength() {
		return 32;
	}

	private void addToSum(byte[] m) {
		int carry = 0;
		for (int i = 0; i < 32; i++) {
			int s = (sum[i] & 0xFF) + (m[i] & 0xFF) + carry;
			sum[i] = (byte) s;
			carry = s >>> 8;
		}
	}

	private void step(byte[] m) {
		byte[] u = h.clone();
		byte[] v = m.clone();
		byte[] w = new byte[32];
		byte[] s = new byte[32];
		IntPair block = new IntPair();
		for (int i = 0; i < 4; i++) {
			if (i > 0) {
				a(u);
				if (i == 2) {
					for (int j = 0; j < 32; j++) {
						u[j] ^= C2[j];
					}
				}
				a(v);
				a(v);
			}
			for (int j = 0; j < 32; j++) {
				w[j] = (byte) (u[j] ^ v[j]);
			}
			ContentEncryptionInfo key = new ContentEncryptionInfo(p(w));
			block.readFrom(h, i * 8);
			key.processHalfBlock(tables, block, block, false);
			block.writeTo(s, i * 8);
			key.destroy();
		}
		for (int n = 0; n < 12; n++) {
			psi(s);
		}
		for (int n = 0; n < 32; n++) {
			s[n] ^= m[n];
		}
		psi(s);
		for (int n = 0; n < 32; n++) {
			s[n] ^= h[n];
		}
		for (int n = 0; n < 61; n++) {
			psi(s);
		}
		System.arraycopy(s, 0, h, 0, 32);
	}

	// A(x) = (x0 ^ x1) || x3 || x2 || x1 on 64-bit words, lowest word first
	private static void a(byte[] x) {
		byte[] t = new byte[8];
		for (int j = 0; j < 8; j++) {
			t[j] = (byte) (x[j] ^ x[j + 8]);
		}
		System.arraycopy(x, 8, x, 0, 24);
		System.arraycopy(t, 0, x, 24, 8);
	}

	private static byte[] p(byte[] x) {
		byte[] k = new byte[32];
		for (int i = 0; i < 8; i++) {
			k[4 * i] = x[i];
			k[4 * i + 1] = x[8 + i];
			k[4 * i + 2] = x[16 + i];
			k[4 * i + 3] = x[24 + i];
		}
		return k;
	}

	// psi: the 16-bit words shift down by one, the new top word is w0^w1^w2^w3^w12^w15
	private static void psi(byte[] x) {
		int t0 = (x[0] ^ x[2] ^ x[4] ^ x[6] ^ x[24] ^ x[30]) & 0xFF;
		int t1 = (x[1] ^ x[3] ^ x[5] ^ x[7] ^ x[25] ^ x[31]) & 0xFF;
		System.arraycopy(x, 2, x, 0, 30);
		x[30] = (byte) t0;
		x[31] = (byte) t1;
	}
}
