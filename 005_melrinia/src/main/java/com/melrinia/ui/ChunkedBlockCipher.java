/*
 * Computes a 4-byte checksum of a byte stream by XORing little-endian 8-byte blocks into a two-int
 * state, which the engine then transforms in place using the key's round keys. Bytes that fall
 * short of a block are XORed in at bufferPos and wait for more input. init must come before update
 * and doFinal, and doFinal resets the state so the object can be reused.
 */
package com.melrinia.ui;

public final class ChunkedBlockCipher {

  private final IntPair state = new IntPair();
  /**
   * Bit offset of the next byte within the pending block; 0 means no block is pending.
   */
  private int bufferPos;
  private final int[][] roundKeys;
  private BlockEngine engine;
  private boolean initialized = false;

  public ChunkedBlockCipher(CipherKey key) {
    roundKeys = key.getRoundKeys();
  }

  public final void init(BlockEngine e) {
    this.engine = e;
    reset();
    initialized = true;
  }

  private void reset() {
    state.reset();
    bufferPos = 0;
  }

  public final void update(byte[] input, int off, int len) {
    if (!initialized) {
      throw new IllegalStateException("cipher was not initialized");
    }
    int pos = off;
    if (bufferPos != 0) {
      while (bufferPos < 32 && len-- > 0) {
        state.setLow(state.getLow() ^ (((int)input[pos++] & 0xFF) << bufferPos));
        bufferPos += 8;
      }
      while (bufferPos < 64 && len-- > 0) {
        // Java masks int shift counts to five bits, so bufferPos 40 shifts by 8 into the high
        // word.
        state.setHigh(state.getHigh() ^ (((int)input[pos++] & 0xFF) << bufferPos));
        bufferPos += 8;
      }
      if (bufferPos == 64) {
        engine.processBlock(roundKeys, state, state, true);
        bufferPos = 0;
      }
    }
    if (len > 0) {
      // Takes whole blocks only: len 21 gives 16 bytes here and leaves 5 for the tail loops.
      int end = pos + (len & ~0x07);
      while (pos < end) {
        state.setLow(state.getLow() ^
                       (((int)input[pos++] & 0xFF)
                        | (((int)input[pos++] & 0xFF) << 8)
                        | (((int)input[pos++] & 0xFF) << 16)
                        | ((int)input[pos++] << 24)));
        state.setHigh(state.getHigh() ^
             (((int)input[pos++] & 0xFF)
                | (((int)input[pos++] & 0xFF) << 8)
                | (((int)input[pos++] & 0xFF) << 16)
                | ((int)input[pos++] << 24)));
              engine.processBlock(roundKeys, state, state, true);
      }
      int remaining = len & 0x07;
      while (bufferPos < 32 && remaining-- > 0) {
        state.setLow(state.getLow() ^ (((int)input[pos++] & 0xFF) << bufferPos));
        bufferPos += 8;
      }
      while (remaining-- > 0) {
        state.setHigh(state.getHigh() ^ (((int)input[pos++] & 0xFF) << bufferPos));
        bufferPos += 8;
      }
    }
  }

  public final byte[] doFinal() {
    if (!initialized) {
      throw new IllegalStateException("cipher was not initialized");
    }
    // Unfilled bytes leave their state bits unchanged, so a partial block acts as if zero-padded.
    if (bufferPos != 0) {
      engine.processBlock(roundKeys, state, state, true);
    }
    byte[] out = new byte[4];
    // Only the low word is returned, least significant byte first.
    out[0] = (byte)(state.getLow());
    out[1] = (byte)(state.getLow() >> 8);
    out[2] = (byte)(state.getLow() >> 16);
    out[3] = (byte)(state.getLow() >> 24);
    reset();
    return out;
  }
}
