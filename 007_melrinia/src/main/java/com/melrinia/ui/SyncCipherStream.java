/*
 * A stream cipher that turns an 8-byte sync value into a counter and encrypts that counter with
 * TwofishCipher under the SBox tables to get 16 keystream bytes. It then XORs those bytes into the
 * data. initialize must run first. processBytes then consumes keystream bytes in order across
 * calls, with bitOffset tracking the position in the current block. computeTag derives 8 bytes
 * from the counter through processBlockFinal.
 */
package com.melrinia.ui;

public final class SyncCipherStream {
	private static final int COUNTER_ADD_HIGH = 0x1010104;
	private static final int COUNTER_ADD_LOW = 0x1010101;

	private final int[][] roundKeys;
	private TwofishCipher engine;
	/**
	 * Four int words: after initialize, bottom and right hold the encrypted sync halves, and
	 * advanceCounter derives top and left from them and then new bottom and right from those.
	 */
	private final Margins counterBlock = new Margins();
	private final Margins keystreamBlock = new Margins();
	private int bitOffset = 128;
	private boolean initialized = false;

	public SyncCipherStream(SBox sBox) {
		this.roundKeys = sBox.getTables();
	}

	public void initialize(TwofishCipher engine, byte[] sync) {
		if (sync.length != 8) {
			throw new IllegalArgumentException("sync must be 8 byte long");
		} else {
			IntPairCodec syncBlock = new IntPairCodec();
			syncBlock.readFrom(sync, 0);
			// A bitOffset of 128 marks the block as used up, so the first processBytes call
			// advances the counter and builds a keystream block before using any byte.
			this.bitOffset = 128;
			this.engine = engine;
			engine.processBlock(this.roundKeys, syncBlock, syncBlock, false);
			this.counterBlock.setBottom(syncBlock.getFirst());
			this.counterBlock.setRight(syncBlock.getSecond());
			this.initialized = true;
		}
	}

	public void processBytes(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
		if (!this.initialized) {
			throw new IllegalStateException("cipher was not initialized");
		} else if (src == dst && dstOff > srcOff) {
			throw new IllegalArgumentException("src == dst, condition srcOff >= dstOff is not met");
		} else {
			// Each loop takes bytes from one 32-bit word, low byte first; Java masks int shift
			// counts to five bits, so a bitOffset of 40 shifts getLeft() by 8.
			if (this.bitOffset != 0) {
				while (this.bitOffset < 32 && len-- > 0) {
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getTop() >>> this.bitOffset);
					this.bitOffset += 8;
				}

				while (this.bitOffset < 64 && len-- > 0) {
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getLeft() >>> this.bitOffset);
					this.bitOffset += 8;
				}

				while (this.bitOffset < 96 && len-- > 0) {
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getBottom() >>> this.bitOffset);
					this.bitOffset += 8;
				}

				while (this.bitOffset < 128 && len-- > 0) {
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getRight() >>> this.bitOffset);
					this.bitOffset += 8;
				}

				if (this.bitOffset == 128) {
					advanceCounter();
					this.engine.processBlock(this.roundKeys, this.counterBlock, this.keystreamBlock, false);
					this.bitOffset = 0;
				}
			}

			// With len still above zero, bitOffset is 0 here, since the loops above stop early
			// only when len runs out. len & -16 rounds down to whole blocks: 37 bytes give 32 in
			// this loop and 5 after len &= 15.
			if (len > 0) {
				int blockEnd = srcOff + (len & -16);

				while (srcOff < blockEnd) {
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getTop());
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getTop() >>> 8);
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getTop() >>> 16);
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getTop() >>> 24);
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getLeft());
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getLeft() >>> 8);
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getLeft() >>> 16);
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getLeft() >>> 24);
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getBottom());
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getBottom() >>> 8);
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getBottom() >>> 16);
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getBottom() >>> 24);
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getRight());
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getRight() >>> 8);
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getRight() >>> 16);
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getRight() >>> 24);
					// This is the same counter step as advanceCounter, followed by a new keystream
					// block, so bitOffset stays 0 after each full block.
					this.counterBlock.setTop(this.counterBlock.getBottom() + COUNTER_ADD_LOW);
					this.counterBlock.setLeft(this.counterBlock.getRight() + COUNTER_ADD_HIGH);
					if (this.counterBlock.getLeft() < COUNTER_ADD_HIGH && this.counterBlock.getLeft() >= 0) {
						this.counterBlock.setLeft(this.counterBlock.getLeft() + 1);
					}

					this.counterBlock.setBottom(this.counterBlock.getTop() + COUNTER_ADD_LOW);
					this.counterBlock.setRight(this.counterBlock.getLeft() + COUNTER_ADD_HIGH);
					if (this.counterBlock.getRight() < COUNTER_ADD_HIGH && this.counterBlock.getRight() >= 0) {
						this.counterBlock.setRight(this.counterBlock.getRight() + 1);
					}

					this.engine.processBlock(this.roundKeys, this.counterBlock, this.keystreamBlock, false);
				}

				len &= 15;

				while (this.bitOffset < 32 && len-- > 0) {
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getTop() >>> this.bitOffset);
					this.bitOffset += 8;
				}

				while (this.bitOffset < 64 && len-- > 0) {
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getLeft() >>> this.bitOffset);
					this.bitOffset += 8;
				}

				while (this.bitOffset < 96 && len-- > 0) {
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getBottom() >>> this.bitOffset);
					this.bitOffset += 8;
				}

				// The remaining bytes come from getRight; because len is below 16 and bitOffset
				// started at 0, this never passes the end of the block.
				while (len-- > 0) {
					dst[dstOff++] = (byte) (src[srcOff++] ^ this.keystreamBlock.getRight() >>> this.bitOffset);
					this.bitOffset += 8;
				}

			}
		}
	}

	/**
	 * When fewer than 64 keystream bits were consumed, top and left are first copied into bottom
	 * and right. bitOffset is then set to 128, so the next processBytes call starts a new block.
	 */
	public byte[] computeTag() {
		byte[] tag;
		if (!this.initialized) {
			throw new IllegalStateException("cipher was not initialized");
		} else {
			IntPairCodec block = new IntPairCodec();
			if (this.bitOffset < 64) {
				this.counterBlock.setBottom(this.counterBlock.getTop());
				this.counterBlock.setRight(this.counterBlock.getLeft());
			}

			block.setFirst(this.counterBlock.getBottom());
			block.setSecond(this.counterBlock.getRight());
			this.bitOffset = 128;
			this.engine.processBlockFinal(this.roundKeys, block, block);
			tag = new byte[8];
			block.writeTo(tag, 0);
		}

		return tag;
	}

	/**
	 * top and bottom just add COUNTER_ADD_LOW mod 2^32. left and right add COUNTER_ADD_HIGH and
	 * then 1 more when the sum wrapped, which shows as a result, read unsigned, below the
	 * constant. For example, right 0xFFFFFFFF gives 0x1010103, so left becomes 0x1010104.
	 */
	private void advanceCounter() {
		this.counterBlock.setTop(this.counterBlock.getBottom() + COUNTER_ADD_LOW);
		this.counterBlock.setLeft(this.counterBlock.getRight() + COUNTER_ADD_HIGH);
		if (this.counterBlock.getLeft() < COUNTER_ADD_HIGH && this.counterBlock.getLeft() >= 0) {
			this.counterBlock.setLeft(this.counterBlock.getLeft() + 1);
		}

		this.counterBlock.setBottom(this.counterBlock.getTop() + COUNTER_ADD_LOW);
		this.counterBlock.setRight(this.counterBlock.getLeft() + COUNTER_ADD_HIGH);
		if (this.counterBlock.getRight() < COUNTER_ADD_HIGH && this.counterBlock.getRight() >= 0) {
			this.counterBlock.setRight(this.counterBlock.getRight() + 1);
		}
	}
}
