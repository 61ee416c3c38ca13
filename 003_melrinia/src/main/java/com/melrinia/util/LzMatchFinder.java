package com.melrinia.util;

/**
 * MatchFinder implementation based on binary trees.
 * The compressor feeds input data to the MatchFinder byte-by-byte, using either skip() or getMatches().
 */
final class LzMatchFinder extends MatchFinder {
    private final IntHashTable matchTable;
    /**
     * Two child references per cyclic window position, hence windowSize * 2 entries.
     */
    private final int[] chain;
    
    /** matches found in the current query */
	private final IndexedTable matchBuffer;
    
    /** limit for search depth */
	private final int depthLimit;

    /** size of the cyclic chain, (dictSize + 1) */
	private final int windowSize;

    /** buffer position in the chain, [0 .. windowSize-1]. -1 if no position has been tested yet */
	private int cyclePos = -1;

    /** stream position of the next byte to be compressed by the tree matcher */
	private int position;

    /**
     * Returns an estimate of the the MatchFinder object memory occupation with the given parameters.
     * @param dictSize Dictionary (backwards lookup window) size, bytes.
     * @return RAM size, bytes.
     */
    static int estimateMemory(int dictSize) {
        return IntHashTable.estimateTableSize(dictSize) + dictSize / 128 + 10;
    }

    /**
     * Instantiates a MatchFinder object.
     * @param dictSize Dictionary (backwards lookup window) size, bytes.
     * @param backwardReserve Minimum number of bytes kept in buffer before the current compression position.
     * @param forwardReserve Minimum number of bytes kept in buffer after the current compression position.
     * @param matchLenMax Maximum match length, bytes.
     * @param depth Passed on to the base MatchFinder
     * @param depthLimit Maximum search tree depth; a non-positive value selects a default based on matchLenMax
     */
    LzMatchFinder(int dictSize, int backwardReserve, int forwardReserve, int matchLenMax, int depth, int depthLimit) {
        super(dictSize, backwardReserve, forwardReserve, matchLenMax, depth);
        // One slot more than the dictionary, so a distance of exactly dictSize still lies inside
        // the cycle.
        windowSize = dictSize + 1;
        // Starting at windowSize means a zero entry in the table or chain gives a distance of at
        // least windowSize, which every search rejects as out of range.
        position = windowSize;
        matchTable = new IntHashTable(dictSize);
        chain = new int[windowSize * 2];
        matchBuffer = new IndexedTable(matchLenMax - 1); // maximum number of matches reported
        this.depthLimit = depthLimit > 0 ? depthLimit : 16 + matchLenMax / 2;
    }

    private int slideWindow() {
        // Zero available bytes leaves position and cyclePos unchanged.
        int availableSize = advanceAndCount(depth, 4);
        if (availableSize != 0) {
            // wrap around stream pointer for 32-bit integer
            if (++position == Integer.MAX_VALUE) {
                // Position drops back to windowSize. The table and chain are given the same delta,
                // so stored positions are shifted along with it and distances keep their values.
                int delta = Integer.MAX_VALUE - windowSize;
                matchTable.fill(delta);
                reduceOffsets(chain, delta);
                position -= delta;
            }

            // cyclePos stays within [0, windowSize-1].
            if (++cyclePos == windowSize) cyclePos = 0;
        }
        return availableSize;
    }

    /**
     * Returns the list of matches found in the dictionary for the current position.
     * @return K/V list of matches of increasing length. Keys are match lengths, values are distances
     * to the match minus one.
     */
    @Override
    public IndexedTable getMatches() {
        matchBuffer.size = 0;
        int matchMinPos;
        int matchMaxLen = matchLenMax;
        int niceLen = depth;
        int availableSize = slideWindow();
        // Near the end of input, the match length and the nice length are capped to the bytes
        // left.
        if (availableSize < matchMaxLen) {
            if (availableSize == 0) return matchBuffer;
            matchMaxLen = availableSize;
            if (niceLen > availableSize) niceLen = availableSize;
        }

        // place the current item in the match table
        matchTable.update(window, readPos);
        int offset0 = position - matchTable.get1();
        int offset1 = position - matchTable.get2();
        int currentMatch = matchTable.get3();
        // The current position is stored only after the old candidates are read, so the search
        // never finds itself.
        matchTable.set(position);

        int matchLen = 0;
        // offset0 < windowSize keeps readPos - offset0 inside the dictionary. Only the first byte
        // is compared here; the length is measured below.
        if (offset0 < windowSize && window[readPos - offset0] == window[readPos]) {
            matchMinPos = 2;       // a match of at least two bytes at the nearest candidate
            matchBuffer.keys[0] = 2;
            matchBuffer.values[0] = offset0 - 1;
            matchBuffer.size = 1;
        } else {
            matchMinPos = 3;
        }

        // Its key is filled in by the extension below. Tree matches must then reach at least 3
        // bytes.
        if (offset0 != offset1 && offset1 < windowSize && window[readPos - offset1] == window[readPos]) {
            matchMinPos = 3;
            matchBuffer.values[matchBuffer.size++] = offset1 - 1;
            offset0 = offset1;
        }

        // This extends the most recent candidate that matched (offset1 if it did) and writes its
        // length into the last entry.
        if (matchBuffer.size > 0) {
            matchLen = matchMinPos;
            while (matchLen < matchMaxLen && window[readPos + matchLen - offset0] == window[readPos + matchLen]) matchLen++;
            matchBuffer.keys[matchBuffer.size - 1] = matchLen;

            // Long enough already: the tree is only updated, and the short list is returned.
            if (matchLen >= niceLen) {
                skipMatch(niceLen, currentMatch);
                return matchBuffer;
            }
        }

        // Tree matches are recorded only if they are longer than this, so keys stay strictly
        // increasing.
        if (matchLen < 3) matchLen = 3;

        int depthLimit = this.depthLimit;
        int ptr0 = cyclePos << 1;
        int ptr1 = ptr0 + 1;
        int len0 = 0;
        int len1 = 0;
/**
 * Each chain tree node holds a pair of child references.
 * ptr0 and ptr1 point to the references that are updated while descending the tree.
 */
        while (true) {
            int delta = position - currentMatch;

            // Depth is exhausted or the candidate has left the window. Both open links are closed
            // with 0, which later reads as out of range.
            if (depthLimit-- == 0 || delta >= windowSize) {
                chain[ptr1] = chain[ptr0] = 0;
                break;
            }

            // switch to next item in the chain
            int ptr = cyclePos - delta + (delta > cyclePos ? windowSize : 0) << 1;
            // Every node below this point matches at least min(len0, len1) bytes, so those bytes
            // are not compared again.
            int matchLenTemp = Math.min(len0, len1);

            if (window[readPos + matchLenTemp - delta] == window[readPos + matchLenTemp]) {
                while (++matchLenTemp < matchMaxLen && window[readPos + matchLenTemp - delta] == window[readPos + matchLenTemp]);

                // a longer match is found; is it good enough?
                if (matchLenTemp > matchLen) {
                    matchLen = matchLenTemp;
                    matchBuffer.keys[matchBuffer.size] = matchLen;
                    matchBuffer.values[matchBuffer.size] = delta - 1;
                    matchBuffer.size++;
                    // The candidate's children are moved to the current node, which replaces it in
                    // the tree.
                    if (matchLen >= niceLen) {  // found a long enough match?
                        chain[ptr0] = chain[ptr];
                        chain[ptr1] = chain[ptr + 1];
                        break;
                    }
                }
            }

            // An unsigned comparison of the first differing byte decides which subtree the
            // candidate goes into.
            if ((window[readPos + matchLenTemp - delta] & 0xFF) < (window[readPos + matchLenTemp] & 0xFF)) {
                // link the candidate through ptr0 and continue with its second child
                chain[ptr0] = currentMatch;
                ptr0 = ptr + 1;               
                currentMatch = chain[ptr0];
                len0 = matchLenTemp;
            } else {
                // link the candidate through ptr1 and continue with its first child
                chain[ptr1] = currentMatch;
                ptr1 = ptr;
                currentMatch = chain[ptr1];
                len1 = matchLenTemp;
            }
        }
        return matchBuffer;
    }

    /**
     * Same tree descent as getMatches, but it records nothing and stops at niceLen, unlinking a
     * candidate that matches that far.
     */
    private void skipMatch(int niceLen, int currentMatch) {
        int depthLimit = this.depthLimit;
        int ptr0 = cyclePos << 1;
        int ptr1 = ptr0 + 1;
        int len0 = 0;
        int len1 = 0;
        while (true) {
            int delta = position - currentMatch;
            if (depthLimit-- == 0 || delta >= windowSize) {
                chain[ptr1] = chain[ptr0] = 0;
                break;
            }

            int ptr = cyclePos - delta + (delta > cyclePos ? windowSize : 0) << 1;
            int matchLen = Math.min(len0, len1);

            if (window[readPos + matchLen - delta] == window[readPos + matchLen]) {
                while (++matchLen != niceLen && window[readPos + matchLen - delta] == window[readPos + matchLen]);
                if (matchLen == niceLen) {
                    chain[ptr0] = chain[ptr];
                    chain[ptr1] = chain[ptr + 1];
                    break;
                }
            }

            if ((window[readPos + matchLen - delta] & 0xFF) < (window[readPos + matchLen] & 0xFF)) {
                chain[ptr0] = currentMatch;
                ptr0 = ptr + 1;
                currentMatch = chain[ptr0];
                len0 = matchLen;
            } else {
                chain[ptr1] = currentMatch;
                ptr1 = ptr;
                currentMatch = chain[ptr1];
                len1 = matchLen;
            }
        }
    }

    /**
     * Advances the match finder by the given amount of bytes, updating the search tree without
     * reporting matches.
     * @param count Number of input bytes to skip.
     */
    @Override
    public void skip(int count) {
        while (count-- > 0) {
            int niceLen = depth;
            int availableSize = slideWindow();

            if (availableSize < niceLen) {
                // A count is still used up when no input is available; nothing is inserted.
                if (availableSize == 0) continue;
                niceLen = availableSize;
            }

            // place the current item to the match table
            matchTable.update(window, readPos);
            int currentMatch = matchTable.get3();
            matchTable.set(position);

            skipMatch(niceLen, currentMatch);
        }
    }
}
