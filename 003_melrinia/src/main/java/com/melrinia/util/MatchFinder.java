package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is used by LZ compression to find the longest match at
 * the current position. Different implementations trade speed vs. compression
 * ratio.
 */
public abstract class MatchFinder
{
	/**
	 * Type codes accepted by create and getMemoryUsage. Any other value makes both methods throw
	 * IllegalArgumentException.
	 */
	public static final int HASH_CHAIN_4            = 4;
	public static final int BINARY_TREE_4           = 20;

	final byte[] window;
	
	/**
	 * Number of bytes kept before the read position when the window slides.
	 */
	private final int reserveBefore; ///< dict_size + keep_size_before
	
	/**
	 * Number of bytes that must stay available after the read position.
	 */
	private final int reserveAfter; ///< keep_size_after + match_len_max
	
	/**
	 * Maximum match length to return
	 */
	final int matchLenMax;

	/**
	 * Control speed vs. compression ratio trade off
	 */
	final int depth;
	
	/**
	 * Read position within window.
	 */
	int readPos = -1;
	
	/**
	 * Read position up to which matches may be searched.
	 */
	private int limit = -1;
	
	/**
	 * Set to true when the end of input has been reached. 
	 */
	private boolean finishing = false;
	
	/**
	 * Write position within window
	 */
	private int writePos = 0;
	
	/**
	 * Number of skipped bytes that still have to be processed.
	 */
	private int	pendingCount = 0;
	

	/**
	 * Subtracts 'offset' from the given offsets or replaces the offset
	 * with zero if it is less than 'offset'.
	 */
	static void reduceOffsets(int [] buffer, int offset) {
		// Offsets at or below 'offset' become 0, not only those below it. With offset 100, 150
		// becomes 50, while 100 and 40 both become 0.
		for (int i = 0; i < buffer.length; ++i) {
			if (buffer[i] <= offset) {
				buffer[i] = 0;
			} else {
				buffer[i] -= offset;
			}
		}
	}

	
	/**
	 * The result is the window size in bytes. It is all reserves plus half the dictionary plus 256
	 * KiB of slack, with the slack capped at 512 MiB. An 8 MiB dictionary adds 4 MiB + 256 KiB.
	 */
	private static int computeMemoryUsage(int dict_size,
			int extra_size_before, int extra_size_after, 
			int reserve_size) 
	{
		return extra_size_before + dict_size +
				extra_size_after + reserve_size +
				Math.min(dict_size / 2 + (256 << 10), 512 << 20);
	}	
	
	/**
	 * Return a rough estimate of memory usage within a MatchFinder.
	 * @param dictSize dictionary size
	 * @param keepSizeBefore Number of extra bytes to keep before.
	 * @param keepSizeAfter Number of extra bytes to keep after.
	 * @param depth Depth argument to the Match finder.
	 * @param matchFinder Match finder type.
	 * @return Estimated memory usage rounded to KiB.
	 */
	public static int getMemoryUsage(int dictSize, int keepSizeBefore,
			int keepSizeAfter, int depth,
			int matchFinder)
	{
		
		// Bytes are converted to KiB, rounded down, and 10 KiB is added. The chosen
		// implementation's own estimate comes on top.
		int m = computeMemoryUsage(dictSize,
					keepSizeBefore, keepSizeAfter, depth) / 1024 + 10;
		
		switch (matchFinder) {
			case MatchFinder.BINARY_TREE_4:
				m += LzMatchFinder.estimateMemory(dictSize);
				break;
	
			case MatchFinder.HASH_CHAIN_4:
				m += HashChainMatchFinder.estimateMemory(dictSize);
				break;
	
			default:
				throw new IllegalArgumentException();
		}
		return m;
	}
	
	/**
	 * This factory method should be used to construct MatchFinders.
	 * @param dictSize dictionary size
	 * @param keepSizeBefore Number of extra bytes to keep before.
	 * @param keepSizeAfter Number of extra bytes to keep after.
	 * @param depth Depth argument to the Match finder.
	 * @param reserveSize reserve size passed to the implementation.
	 * @param matchFinder Match finder type.
	 * @param matchLenMax the match finder must not find any matches longer than this value.
	 * @return Created MatchFinder.
	 */
	public static MatchFinder create(int dictSize, int keepSizeBefore, 
			int keepSizeAfter, int depth, int reserveSize, 
			int matchFinder, int matchLenMax) 
	{
		switch (matchFinder) {
			case BINARY_TREE_4:
				return new LzMatchFinder(dictSize, keepSizeBefore, 
						keepSizeAfter, depth, reserveSize, matchLenMax);
			case HASH_CHAIN_4:
				return new HashChainMatchFinder(dictSize, keepSizeBefore,
						keepSizeAfter, depth, reserveSize, matchLenMax);
			default:
				throw new IllegalArgumentException();
		}
	}
	
	MatchFinder(int dictSize, int keepSizeBefore, int keepSizeAfter, 
			int depth, int matchLenMax) 
	{
		// window.length - reserveAfter equals reserveBefore plus the slack term. So the slide
		// threshold in feed always lies past reserveBefore, and slideWindow's offset is positive.
		window = new byte[computeMemoryUsage(dictSize,
				keepSizeBefore, keepSizeAfter, matchLenMax)];
		this.reserveBefore = dictSize + keepSizeBefore;
		this.reserveAfter  = keepSizeAfter + matchLenMax;
		this.matchLenMax   = matchLenMax;
		this.depth         = depth;
	}
	
	/**
	 * Preloads the window with the last bytes of the given history buffer.
	 */
	public void preload(int writePos, byte[] historyBuf) {
		// Allowed only on a fresh instance. The parameter writePos shadows the field.
		assert !isStarted();
		assert this.writePos == 0;
		
		if (historyBuf != null) {
			// Only the last writePos bytes are copied. A 10-byte history with writePos 4 fills
			// window[0..3] from historyBuf[6..9]. Those bytes are then skipped, so matching starts
			// after them.
			writePos = Math.min(historyBuf.length, writePos);
			System.arraycopy(historyBuf, historyBuf.length - writePos, 
					this.window, 0, writePos);
			this.writePos += writePos;
			skip(writePos);
		}
	}
	
	/**
	 * Move the data in the dictionary to the start of the buffer.
	 */
	private void slideWindow() {
		/* 
		 * Copy the data inside the dictionary + lookahead region to
		 * the beginning of the allocated buffer and shift all
		 * positions by the same offset.
		 */
		int offset = readPos + 1 - reserveBefore & ~15;
		final int len = writePos - offset;
		System.arraycopy(window, offset, window, 0, len);

		// All positions shift by the same offset, so distances between them stay valid.
		readPos -= offset;
		limit -= offset;
		writePos -= offset;
	}
	
	/**
	 * Copies new data into the window. Returns the number of bytes
	 * copied, which may be less than dataLen if the window is full.
	 */
	public int feed(byte[] dataBuf, int dataOffset, int dataLen) {
		assert !finishing;
		// The window slides only once readPos leaves too little room for reserveAfter bytes ahead.
		if (readPos >= window.length - reserveAfter) {
			slideWindow();
		}
		
		// The copy is clipped to the free space, and the caller must feed the rest again.
		dataLen = Math.min(dataLen, window.length - writePos);
		System.arraycopy(dataBuf, dataOffset, window, writePos, dataLen);
		writePos += dataLen;
		
		// limit trails writePos by reserveAfter, so any read position below it has keepSizeAfter +
		// matchLenMax bytes ahead. Until that much has been written, limit keeps its old value.
		if (writePos >= reserveAfter) {
			limit = writePos - reserveAfter;
		}

		flushPending();
		return dataLen;
	}

	/**
	 * Process pending skipped bytes once enough data is available.
	 */
	private void flushPending() {
		if (pendingCount > 0 && readPos < limit) {
			// advanceAndCount already stepped readPos over each pending byte, so it is rewound
			// before they are skipped again. pendingCount is cleared first because skip can put
			// bytes back on the pending list.
			readPos -= pendingCount;
			int tempPending = pendingCount;
			pendingCount = 0;
			skip(tempPending);
			assert pendingCount < tempPending; // Cannot grow
		}
	}
	
	/**
	 * If this instance have processed any data.
	 */
	public boolean isStarted() {
		// readPos starts at -1, and the first advance makes it 0.
		return readPos != -1;
	}
	
	/**
	 * Allows all data written so far to be processed.
	 */
	public void markEndOfInput() {
		// Lets readPos reach the last written byte. Unlike finish, finishing stays false, so bytes
		// short of availableRequired are still deferred.
		limit = writePos - 1;
		flushPending();
	}

	/** Skips the given number of bytes. */
	public abstract void skip(int pending);
	
	/**
	 * Marks the end of input and allows all remaining data to be processed.
	 */
	public void finish() {
		limit = writePos - 1;
		// With finishing set, advanceAndCount returns short counts near the end instead of
		// deferring, as long as minCount bytes remain.
		finishing = true;
		flushPending();
	}
	
	public boolean hasAvailable(int availableSpace) {
		// With readPos 10, availableSpace 3 and limit 8, 7 < 8 gives true.
		return (readPos - availableSpace) < limit;
	}

	public void copyTo(OutputStream outputStream, int distance, int length)
			throws IOException {
		// Distance 1 starts the copy at readPos itself; distance d starts d - 1 bytes before it.
		outputStream.write(window, readPos + 1 - distance, length);
	}

	public int getAvailable() {
		assert isStarted();
		return writePos - readPos;
	}

	public int getReadPos() {
		return readPos;
	}
	
	public int getByte(int distance) {
		// Distance 0 reads the byte at readPos, and the mask gives a value from 0 to 255.
		return window[readPos - distance] & 0xFF;
	}
	
	public int getByteAt(int amount, int distance) {
		return window[readPos + amount - distance] & 0xFF;
	}	
	
	public int getMatchLength(int distance, int limit) {
		int lenToLimit = 0;
		// Distance 0 compares against the byte just before readPos, giving a run length. Only
		// limit bounds the count.
		int offset1 = readPos - distance - 1;
		while (lenToLimit < limit && window[readPos + lenToLimit] == window[offset1 + lenToLimit]) {
			++lenToLimit;
		}
		return lenToLimit;
	}
	
	public int getMatchLengthAt(int readPos, int distance, int limit) {
		int lenToLimit = 0;
		// The readPos parameter is relative to the current read position.
		readPos += this.readPos;
		int offset1 = readPos - distance - 1;
		while (lenToLimit < limit && window[readPos + lenToLimit] == window[offset1 + lenToLimit]) {
			++lenToLimit;
		}
		return lenToLimit;
	}

	public boolean verifyMatches(IndexedTable matches) {
		// keys[i] is checked as the length and values[i] as the distance. The length is capped by
		// the bytes left and by matchLenMax.
		int len = Math.min(getAvailable(), matchLenMax);
		for (int i = 0; i < matches.size; ++i) {
			if (getMatchLength(matches.values[i], len) != matches.keys[i]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Moves to the next byte and looks how many bytes are available.
	 * @param availableRequired We should have at least this much bytes 
	 * 		available.
	 * @param minCount Return zero if there aren't this many bytes available.
	 * @return Number of bytes available; zero if the byte was put
	 * 		on the pending list. 
	 */
	int advanceAndCount(int availableRequired, int minCount) {
		assert(availableRequired >= minCount);
		// readPos moves before the check, so even a deferred byte advances it, and flushPending
		// rewinds it later.
		++readPos;
		int availableBytes = writePos - readPos;
		if (availableBytes < availableRequired) {
			// Take availableRequired 20 and minCount 4 while finishing. With 10 bytes left it
			// returns 10; with 3 left the byte is deferred and 0 is returned. When not finishing,
			// any shortfall defers.
			if (availableBytes < minCount || !finishing) {
				++pendingCount;
				availableBytes = 0;
			}
		}

		return availableBytes;
	}

	public abstract IndexedTable getMatches();
}
