/*
 * Encrypts or decrypts 8-byte blocks through native functions. The constructor loads S-box cells
 * into a native params buffer, init picks the encrypt or decrypt routine and sets up the native
 * context from the key, and transform pushes whole blocks through that context. init must run
 * before transform, because processFunc is only set there.
 */
package com.melrinia.security.gost;

import com.melrinia.ui.SBox;
import com.melrinia.jni.CFunc;
import com.melrinia.jni.CMalloc;

final class Gost28147BlockCipher extends GostCipherMode {
	
	private CFunc clearFunc = new CFunc("crypto-c", "CrypC_G28147_1989_block_clear");
	private CFunc initFunc = new CFunc("crypto-c", "CrypC_G28147_1989_block_init");
	private CFunc processFunc;
	
	private CMalloc ctx = CryptoBuffers.allocateBuffer4373(),
		params = CryptoBuffers.allocateBuffer4225(),
		keyTable = CryptoBuffers.allocateBuffer76();
	
	public static final int ENCRYPT = 0, DECRYPT = 1;
	private int mode;
	
	public Gost28147BlockCipher(SBox sbox) {
		byte[][] s = sbox.getCells();
		for (int i = 0, n = 0; i < 8; ++i) {
			for (int j = 0; j < 16; ++j) {
				// Rows go in reverse order: params bytes 0-15 take row 7, bytes 16-31 take row 6,
				// and so on down to bytes 112-127 from row 0.
				params.setByte(n++, s[7 - i][j]);
			}
		}
	}
	
	public void init(int _mode, byte[] key) {
		switch (_mode) {
		case ENCRYPT:
			processFunc = new CFunc("crypto-c", "CrypC_G28147_1989_block_encrypt");
			break;
		case DECRYPT:
			processFunc = new CFunc("crypto-c", "CrypC_G28147_1989_block_decrypt");
			break;
		default:
			throw new IllegalArgumentException("Operation mode: " + _mode);
		}
		mode = _mode;
		
		// The native key buffer holds 32 bytes, so the key may be at most that long; the buffer is
		// freed in finally whether or not init succeeds.
		CMalloc keyBuf = new CMalloc(32);
		try {
			keyBuf.copyIn(0, key, 0, key.length);
			CryptoBuffers.reverseBlocks(keyBuf, 0, key.length);
			// The context is cleared before every init, so calling init again rekeys the same
			// context.
			int ret = clearFunc.callInt(new Object[] {ctx});
			if (ret != 0) {
				throw new RuntimeException("CrypC_G28147_1989_block_clear: " + ret);
			}
			ret = initFunc.callInt(new Object[] {ctx, params, keyTable, keyBuf});
			if (ret != 0) {
				throw new RuntimeException("CrypC_G28147_1989_block_init: " + ret);
			}
		} finally {
			keyBuf.free();
		}
	}

	@Override
	public void init(int mode, byte[] key, byte[] iv) {
		init(mode, key);
	}

	@Override
	public void transform(byte[] in, int inOff, byte[] out, int outOff, int len) {
		if ((len % 8) != 0) {
			throw new IllegalArgumentException("(len % 8) != 0");
		}
		CMalloc input = null, output = null;
		try {
			input = new CMalloc(len);
			output = new CMalloc(len);
			input.copyIn(0, in, inOff, len);
			CryptoBuffers.reverseBlocks(input, 0, len);
			int ret = processFunc.callInt(new Object[] {ctx, input, output,
					new Integer(len / 8)});
			if (ret != 0) {
				throw new RuntimeException("CrypC_G28147_1989_block_"
						+ (mode == ENCRYPT ? "en" : "de") + "crypt: " + ret);
			}
			CryptoBuffers.reverseBlocks(output, 0, len);
			output.copyOut(0, out, outOff, len);
		} finally {
			if (input != null) {
				input.free();
			}
			if (output != null) {
				output.free();
			}
		}
	}
	
	@Override
	protected void finalize() {
		clearFunc.callInt(new Object[] {ctx});
		keyTable.free();
		params.free();
		ctx.free();
	}

}
