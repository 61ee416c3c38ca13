package com.melrinia.ui;

/**
 * GOST 28147-89 in simple replacement (ECB) mode over whole 8-byte blocks.
 */
public final class CipherEngine {
	public static final int MODE_ENCRYPT = 0;
	public static final int MODE_DECRYPT = 1;

	private final int[][] roundKeys;
	private final IntPairCodec block = new IntPairCodec();
	private TwofishCipher engine;
	private int mode;

	public CipherEngine(SBox sbox) {
		roundKeys = sbox.getTables();
	}

	public void init(int mode, TwofishCipher key) {
		if (mode != MODE_ENCRYPT && mode != MODE_DECRYPT)
			throw new IllegalArgumentException("invalid mode specified");
		this.mode = mode;
		this.engine = key;
	}

	public void setKey(int mode, TwofishCipher key) {
		init(mode, key);
	}

	public void transform(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
		if (engine == null)
			throw new IllegalStateException("cipher was not initialized");
		if ((len & 7) != 0)
			throw new IllegalArgumentException("length must be a multiple of 8");
		for (int i = 0; i < len; i += 8) {
			block.readFrom(src, srcOff + i);
			if (mode == MODE_ENCRYPT)
				engine.processBlock(roundKeys, block, block, false);
			else
				engine.processBlockFinal(roundKeys, block, block);
			block.writeTo(dst, dstOff + i);
		}
	}
}
