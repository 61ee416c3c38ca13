/*
 * Decompresses an LZMA stream that has a 5-byte properties header and an 8-byte size. The
 * constructor reads the header and decodes the first chunk at once. decodeToWindow writes up to 64
 * KiB per call into buffer while mirroring each byte into a circular window of dictSize bytes.
 * read serves bytes from buffer and calls fillWindow when it runs dry. Match state in rep0..rep3,
 * state, remainLen, pos and totalPos persists between chunks, so a match can span two calls.
 */
package com.melrinia.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LzmaInputStream extends FilterInputStream {
	boolean closed = false;
	LzmaRangeDecoder2 rangeDecoder;

	byte[] window;
	/**
	 * Last four match distances as back-offsets, so 1 means the previous byte; rep0 is the most
	 * recent.
	 */
	int rep0, rep1, rep2, rep3;
	/**
	 * State machine value from 0 to 11; below 7 means the last symbol was a literal.
	 */
	int state;
	boolean afterMatch;
	/**
	 * Bytes of the current match still to copy, or -1 once the end marker is seen.
	 */
	int remainLen;
	int[] probs;

	int pos;

	/**
	 * Uncompressed size from the header; lowered to processed when a fill yields nothing.
	 */
	long outSize;
	int dictSize;

	int lc;
	int lp;
	int pb;

	byte[] buffer;
	int readPos, bufferPos;
	long processed;
	/**
	 * Bytes decoded before the current chunk; it drives position contexts and the distance check.
	 */
	int totalPos;

	static final int NUM_FIXED_PROBS = 0x736;

	static final int LITERAL_CODER_SIZE = 0x300;

	/**
	 * 65536: the buffer size and the most bytes decoded per fill.
	 */
	static final int WINDOW_CHUNK_SIZE = 0x10000;

	static final int NUM_STATES = 12;
	static final int DIST_SLOT_SMALL = 0x04;
	static final int END_POS_MODEL_INDEX = 0x0E;
	static final int SPEC_POS_SIZE = 0x80;
	static final int DIST_SLOT_BITS = 0x06;
	static final int ALIGN_BITS = 0x04;
	static final int LEN_STATES = 0x04;
	static final int ALIGN_TABLE_SIZE = 0x10;
	static final int POS_BITS_MAX = 0x02;
	static final int STATE_LIT_INIT = 0;

	static final int IS_REP_BASE = 0xC0;
	static final int IS_REP_G0_BASE = 0xCC;
	static final int IS_REP_G1_BASE = 0xD8;
	static final int IS_REP_G2_BASE = 0xE4;
	static final int IS_REP0_LONG_BASE = 0xF0;

	static final int POS_SLOT_BASE = 0x1B0;
	static final int SPEC_POS_BASE = 0x2B0;
	static final int ALIGN_BASE = 0x322;

	static final int LEN_CODER_BASE = 0x332;
	static final int REP_LEN_CODER_BASE = 0x534;

	static final int PROBS_BASE = 0x736;

	public LzmaInputStream(InputStream in) throws IOException {
		super(in);

		readHeader();
		fillWindow();
	}

	/**
	 * Decodes until minLen bytes are in buffer or the end marker appears. A match left unfinished
	 * by the last call is copied out first.
	 */
	private void decodeToWindow(int minLen) throws IOException {
		int pos_state;
		// With lp=0 the literal mask is 0; with pb=2 the position mask is 3.
		int literal_pos_mask = (1 << lp) - 1;
		int pos_state_mask = (1 << pb) - 1;

		int pState;
		int l_state;

		byte prevByte;

		int posSlot;
		int distance;
		int numDirectBits;

		bufferPos = 0;

		// A return with bufferPos 0 makes fillWindow end the stream.
		if (remainLen == -1)
			return;

		while (remainLen > 0 && bufferPos < minLen) {
			int tmppos = pos - rep0;
			if (tmppos < 0)
				tmppos += dictSize;

			buffer[bufferPos++] = window[pos] = window[tmppos];
			if (++pos == dictSize)
				pos = 0;
			remainLen--;
		}

		// The byte before pos, wrapping to the window end, sets the literal context.
		if (pos == 0)
			prevByte = window[dictSize - 1];
		else
			prevByte = window[pos - 1];

		while (bufferPos < minLen) {
			pos_state = (bufferPos + totalPos) & pos_state_mask;

			// is-match bit (probabilities start at index 0)
			if (rangeDecoder.decodeBit(probs, (state << 4) + pos_state) == 0) {
				l_state = ((bufferPos + totalPos) & literal_pos_mask) << lc;
				// With lc=3, lp=0 and a previous byte of 0x41, the shift gives 2, so pState =
				// 0x736 + 768*2.
				pState = PROBS_BASE
						+ LITERAL_CODER_SIZE
						* (l_state + ((prevByte & 0xFF) >> (8 - lc)));
				// After a literal, states 0-3 go to 0, states 4-9 drop by 3, and states 10-11 drop
				// by 6.
				if (state < LEN_STATES)
					state = STATE_LIT_INIT;
				else if (state < 10)
					state -= 3;
				else
					state -= 6;

				// The first literal after a match is decoded against the byte at distance rep0.
				if (afterMatch) {
					int tmppos;
					tmppos = pos - rep0;
					if (tmppos < 0)
						tmppos += dictSize;
					prevByte = window[tmppos];

					prevByte = rangeDecoder.decodeMatchedLiteral(probs,
							pState, prevByte);
					afterMatch = false;
				} else
					prevByte = rangeDecoder.decodeLiteral(probs, pState);

				buffer[bufferPos++] = prevByte;
				window[pos] = prevByte;
				if (++pos == dictSize)
					pos = 0;
			} else {
				afterMatch = true;

				if (rangeDecoder.decodeBit(probs, IS_REP_BASE + state) == 1) {
					if (rangeDecoder.decodeBit(probs, IS_REP_G0_BASE + state) == 0) {
						// A short rep copies one byte from rep0; it is invalid before any output
						// exists.
						if (rangeDecoder.decodeBit(probs, IS_REP0_LONG_BASE
								+ (state << 4) + pos_state) == 0) {
							if (bufferPos + totalPos == 0)
								throw new LzmaException("LZMA : Data Error");

							state = (state < 7 ? 9 : 11);
							int tmppos = pos - rep0;
							if (tmppos < 0)
								tmppos += dictSize;
							prevByte = window[tmppos];
							window[pos] = prevByte;
							if (++pos == dictSize)
								pos = 0;
							buffer[bufferPos++] = prevByte;
							continue;
						}
					} else {
						// The chosen older distance moves to rep0 and the ones above it shift down
						// one slot.
						if (rangeDecoder.decodeBit(probs, IS_REP_G1_BASE + state) == 0)
							distance = rep1;
						else {
							if (rangeDecoder.decodeBit(probs, IS_REP_G2_BASE
									+ state) == 0)
								distance = rep2;
							else {
								distance = rep3;
								rep3 = rep2;
							}
							rep2 = rep1;
						}
						rep1 = rep0;
						rep0 = distance;
					}
					remainLen = rangeDecoder.decodeLength(probs, REP_LEN_CODER_BASE,
							pos_state);
					state = (state < 7 ? 8 : 11);
				} else {
					rep3 = rep2;
					rep2 = rep1;
					rep1 = rep0;

					state = (state < 7 ? 7 : 10);

					remainLen = rangeDecoder.decodeLength(probs, LEN_CODER_BASE,
							pos_state);

					// Lengths clamp to 0..3 to pick one of four slot trees.
					int lenState = (remainLen < LEN_STATES ? remainLen
							: LEN_STATES - 1);
					posSlot = rangeDecoder.bitTreeDecode(probs, POS_SLOT_BASE
							+ (lenState << DIST_SLOT_BITS), DIST_SLOT_BITS);
					// For posSlot 6, numDirectBits is 2 and the base is 8, so two reverse-tree
					// bits give 8..11 before the increment.
					if (posSlot >= DIST_SLOT_SMALL) {
						numDirectBits = (posSlot >> 1) - 1;

						rep0 = ((2 | (posSlot & 1)) << numDirectBits);

						if (posSlot < END_POS_MODEL_INDEX) {
							rep0 += rangeDecoder.bitTreeReverseDecode(probs,
									SPEC_POS_BASE + rep0 - posSlot - 1,
									numDirectBits);
						} else {
							// For slots from 14 up, the middle bits are read directly and the low
							// 4 bits come from the align tree.
							rep0 += (rangeDecoder
									.decodeDirectBits(numDirectBits - ALIGN_BITS)) << ALIGN_BITS;
							rep0 += rangeDecoder.bitTreeReverseDecode(probs,
									ALIGN_BASE, ALIGN_BITS);
						}
					} else
						rep0 = posSlot;
					// The increment turns a zero-based distance into a back-offset.
					rep0++;
				}

				// A distance of all ones wraps to 0 on the increment; this is the end marker.
				if (rep0 == 0) {
					remainLen = -1;
					break;
				}

				// A match reaching before the first output byte is corrupt data.
				if (rep0 > bufferPos + totalPos)
					throw new LzmaException("LZMA : Data Error");

				// Stored lengths omit the minimum match length of 2.
				remainLen += 2;
				// The copy stops at minLen, and the rest of remainLen resumes on the next call.
				do {
					int tmppos = pos - rep0;
					if (tmppos < 0)
						tmppos += dictSize;
					prevByte = window[tmppos];
					window[pos] = prevByte;
					if (++pos == dictSize)
						pos = 0;
					buffer[bufferPos++] = prevByte;
					remainLen--;
				} while (remainLen > 0 && bufferPos < minLen);
			}
		}
		totalPos += bufferPos;
	}

	private void fillWindow() throws IOException {
		// Chunks hold min(65536, outSize - processed) bytes.
		if (processed < outSize) {
			readPos = 0;
			long remain = outSize - processed;

			int chunkSize;
			if (remain > WINDOW_CHUNK_SIZE)
				chunkSize = WINDOW_CHUNK_SIZE;
			else
				chunkSize = (int) remain;
			decodeToWindow(chunkSize);

			// No output before outSize means the end marker came first, so outSize shrinks to stop
			// further fills.
			if (bufferPos == 0) {
				outSize = processed;
			}

			processed += bufferPos;
		}
	}

	private void readHeader() throws IOException {
		byte[] hdr = new byte[5];
		int propertiesSize = 5;
		if (propertiesSize != in.read(hdr))
			throw new LzmaException("LZMA header corrupted : Properties error");

		outSize = 0L;
		int offset;
		// The size is read little-endian, one byte per shift of 8.
		for (offset = 0; offset < 8; offset++) {
			int u8 = in.read();
			if (u8 == -1)
				throw new LzmaException(
						"LZMA header corrupted : Size error");

			outSize += (long) u8 << (offset * 8);
		}

		// Eight 0xFF bytes sum to -1, which marks an unknown size; the end marker then ends the
		// stream.
		if (outSize == -1L)
			outSize = Long.MAX_VALUE;

		int prop0 = hdr[0] & 0xFF;

		if (prop0 >= 9 * 5 * 5)
			throw new LzmaException(
					"LZMA header corrupted : Properties error");

		// prop0 = (pb*5+lp)*9+lc, so 0x5D (93) gives pb=2, lp=0, lc=3.
		for (pb = 0; prop0 >= 9 * 5; pb++, prop0 -= 9 * 5)
			;
		for (lp = 0; prop0 >= 9; lp++, prop0 -= 9)
			;
		lc = prop0;

		// With lc=3 and lp=0 this is 1846+6144=7990 entries.
		probs = new int[PROBS_BASE + (LITERAL_CODER_SIZE << (lc + lp))];

		dictSize = 0;
		for (offset = 0; offset < 4; offset++)
			dictSize += (hdr[1 + offset] & 0xFF) << ((offset) * 8);

		// The size goes negative when its top byte is 0x80 or more.
		if (dictSize < 0)
			throw new LzmaException(
					"LZMA header corrupted : Dictionary size error");
		if (outSize < dictSize)
			dictSize = (int) outSize;
		// The floor of 1 keeps window[dictSize - 1] in bounds.
		if (dictSize == 0)
			dictSize = 1;

		window = new byte[dictSize];
		if (window == null)
			throw new LzmaException("LZMA : can't allocate");

		int numProbs = PROBS_BASE + (LITERAL_CODER_SIZE << (lc+lp));

		rangeDecoder = new LzmaRangeDecoder2(in);

		pos = 0;
		totalPos = 0;

		rep3 = rep2 = rep1 = rep0 = 1;
		state = 0;
		afterMatch = false;
		remainLen = 0;
		window[dictSize - 1] = 0;

		// 1024 is half of 2048, an even 11-bit probability.
		for (int i = 0; i < numProbs; i++)
			probs[i] = (1 << 11) / 2;

		buffer = new byte[WINDOW_CHUNK_SIZE];
		bufferPos = 0;
		readPos = 0;
		processed = 0;
	}

	public int read(byte[] b, int offset, int mlen) throws IOException {
		if (closed)
			throw new IOException("stream closed");

		// Any negative term sets the sign bit of the OR.
		if ((offset | mlen | offset + mlen | b.length - (offset + mlen)) < 0)
			throw new IndexOutOfBoundsException();

		if (mlen == 0) {
			return 0;
		}

		// A drained buffer triggers one refill; if it stays empty the stream is at its end.
		if (readPos == bufferPos)
			fillWindow();

		if (readPos == bufferPos)
			return -1;

		int len = Math.min(mlen, bufferPos - readPos);
		System.arraycopy(buffer, readPos, b, offset, len);
		readPos += len;
		return len;
	}

	public int read() throws IOException {
		byte[] one = new byte[1];
		int n = read(one, 0, 1);
		// The mask maps the signed byte to 0..255.
		return n == -1 ? -1 : one[0] & 0xFF;
	}

	public long skip(long n) throws IOException {
		if (n <= 0)
			return 0;
		byte[] tmp = new byte[(int) Math.min(WINDOW_CHUNK_SIZE, n)];
		long remaining = n;
		while (remaining > 0) {
			int r = read(tmp, 0, (int) Math.min(tmp.length, remaining));
			if (r < 0)
				break;
			remaining -= r;
		}
		// At end of stream the count can fall short of n.
		return n - remaining;
	}

	public int available() throws IOException {
		if (closed)
			throw new IOException("stream closed");
		// Only bytes already decoded count, never the data still compressed.
		return bufferPos - readPos;
	}

	public void close() throws IOException {
		closed = true;
		super.close();
	}
}
