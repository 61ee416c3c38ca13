package com.melrinia.util;

/**
 * LZEncoder
 */
final class OptimalMatchEncoder extends LzEncoderBase {
	static private int minMatchLen = 0x01;
	static private int maxMatchLen = 272;
	private IndexedTable lastMatches = null;

	/**
	 * Math.max keeps the second argument at least minMatchLen.
	 */
	static int matchPrice(int p1, int p2, int p3) {
		return MatchFinder.getMemoryUsage(p1, Math.max(p2, minMatchLen),
				maxMatchLen, 273, p3);
	}

	/**
	 * Creates LZ Encoder with given match finder
	 * 
	 * @param mf
	 * @param dictSizeMax
	 * @param extraSizeBefore
	 * @param extraSizeAfter
	 * @param matchLenMax
	 * @param nn
	 * @param finderParam
	 * @param matchCycles
	 * @param niceLen
	 */
	OptimalMatchEncoder(InputBuffer mf, int dictSizeMax, int extraSizeBefore,
			int extraSizeAfter, int matchLenMax, int nn, int finderParam,
			int matchCycles, int niceLen) {
		super(mf, MatchFinder.create(matchLenMax, Math.max(nn, minMatchLen),
				maxMatchLen, finderParam, 273, matchCycles, niceLen), dictSizeMax,
				extraSizeBefore, extraSizeAfter, matchLenMax, finderParam);
	}

	private boolean isShortDistance(int dist, int spread) {
		// True when dist is below spread / 128. Example: spread 1280 gives a limit of 10.
		return dist < spread >>> 7;
	}

	@Override
	int getOptimum() {
		// -1 means no look-ahead is pending. Otherwise lastMatches still holds the list found by
		// the previous call's look-ahead.
		if (readAhead == -1)
			lastMatches = getMatches();
		chosenMatch = -1;
		//limit by the maximum match length
		int matchLen = Math.min(matchSource.getAvailable(), 273);
		if (matchLen < 2)
			return 1;
		/*
		 * Check the repeated distances; a long enough one is taken at once.
		 */
		int bestRepLen = 0, bestRepLenRepIndex = 0;
		for (int repInd = 0; repInd < 4; ++repInd) {
			int y = matchSource.getMatchLength(reps[repInd], matchLen);
			if (y < 2)
				continue;

			if (y >= niceLength) {
				chosenMatch = repInd;

				// The current byte was consumed by getMatches(), so only the remaining length
				// minus one is skipped.
				skip(y - 0x01);
				return y;
			}

			/*
			 * Keep track of the longest repeated match in case the normal match
			 * finder can't find anything longer.
			 */
			if (y > bestRepLen) {
				bestRepLenRepIndex = repInd;
				bestRepLen = y;
			}
		}
		int longestMatchLen = 0, longestMatchDist = 0;
		/*
		 * Take the longest match found by the match finder.
		 */
		if (lastMatches.size > 0) {
			longestMatchLen = lastMatches.keys[lastMatches.size - 1];
			longestMatchDist = lastMatches.values[lastMatches.size - 1];
			/*
			 * A long enough match is selected at once.
			 */
			if (longestMatchLen >= niceLength) {
				// Normal distances are offset by 4 so that chosenMatch values 0..3 name a repeated
				// distance. -1 means a literal.
				chosenMatch = longestMatchDist + 4;
				skip(longestMatchLen - 0x01);
				return longestMatchLen;
			}

			/*
			 * Drop the longest match while the previous one is just one byte
			 * shorter and has a much smaller distance.
			 */
			while (lastMatches.size > 0x01
					&& longestMatchLen == lastMatches.keys[lastMatches.size
							- 0x02] + 0x01
					&& isShortDistance(
							lastMatches.values[lastMatches.size - 0x02],
							longestMatchDist)) {
				// Example: lengths 5 and 6 at distances 3 and 1000. 1000 >>> 7 is 7 and 3 < 7, so
				// the 6-byte match is dropped for the 5-byte one.
				--lastMatches.size;
				longestMatchLen = lastMatches.keys[lastMatches.size - 0x01];
				longestMatchDist = lastMatches.values[lastMatches.size - 0x01];
			}
			/*
			 * A two-byte match with a far distance is not worth it.
			 */
			if (longestMatchLen == 2
					&& longestMatchDist >= 128)
				longestMatchLen = 0x01;
		}

		/*
		 * If there's a repeated match that is nearly as long as the normal
		 * match, return it without doing more work.
		 */
		if (bestRepLen >= 2) {
			// Example: a repeat of 5 beats a normal match of 7 only when that match's distance is
			// at least 512.
			if (bestRepLen + 1 >= longestMatchLen
					|| (bestRepLen + 2 >= longestMatchLen && longestMatchDist >= 512)
					|| (bestRepLen + 3 >= longestMatchLen && longestMatchDist >= 32768)) {
				chosenMatch = bestRepLenRepIndex;
				skip(bestRepLen - 0x01);
				return bestRepLen;
			}
		}
		if (longestMatchLen < 2 || matchLen <= 2)
			return 0x01;
		/*
		 * Look one byte ahead: if the next position has a better match,
		 * emit a literal now.
		 */
		lastMatches = getMatches();
		if (lastMatches.size > 0) {
			int nextMatchLen = lastMatches.keys[lastMatches.size - 0x01];
			int nextMatchDist = lastMatches.values[lastMatches.size - 0x01];
			if ((nextMatchLen >= longestMatchLen && nextMatchDist < longestMatchDist)
					|| (nextMatchLen == longestMatchLen + 0x01 && !isShortDistance(
							longestMatchDist, nextMatchDist))
					|| nextMatchLen > longestMatchLen + 0x01
					|| (nextMatchLen + 0x01 >= longestMatchLen
							&& longestMatchLen >= 3 && isShortDistance(
							nextMatchDist, longestMatchDist))) {

				return 0x01;
			}
		}
		int y = Math.max(longestMatchLen - 0x01,
				2);
		// If a repeated distance covers at least max(len - 1, 2) bytes, a literal is emitted now
		// so the next step can use that cheaper repeat.
		for (int repInd = 0; repInd < 4; ++repInd) {
			if (matchSource.getMatchLength(reps[repInd],
					y) == y) {
				return 0x01;
			}
		}
		chosenMatch = longestMatchDist + 4;
		// The look-ahead getMatches() has already moved one byte past the current position, so the
		// skip is two short of the match length.
		skip(longestMatchLen - 0x02);
		return longestMatchLen;
	}
}
