/*
 * Keeps three position tables that are indexed by hashes of the 2, 3 and 4 bytes at a buffer
 * position. update must run first to compute the three indices; get1, get2 and get3 then read the
 * stored positions, and set stores one position in all three tables. fill rebases every stored
 * position by the same value through MatchFinder.reduceOffsets.
 */
package com.melrinia.util;

final class IntHashTable extends HashBase {
	private static final int TABLE1_SIZE = 1 << (10); // ~1K
	private static final int TABLE1_MASK = TABLE1_SIZE - 1;
	private static final int TABLE2_SIZE = 1 << (16); // ~64K
	private static final int TABLE2_MASK = TABLE2_SIZE - 1;

	private final int mask;
	private final int[] table1 = new int[TABLE1_SIZE];
	private final int[] table2 = new int[TABLE2_SIZE];
	private final int[] table3;
	private int index1 = 0;
	private int index2 = 0;
	private int index3 = 0;

	/**
	 * The shifts smear dicBufSize-1 into a run of low one-bits, which is then halved with a floor
	 * of 0xFFFF. For dicBufSize 1<<20, bits becomes 0xFFFFF, then 0x7FFFF, so the size is 524288;
	 * for dicBufSize 4096, the 0xFFFF floor gives 65536.
	 */
	static int tableSize(int dicBufSize) {
		int bits = dicBufSize - 1;
		bits |= bits >>> 1;
		bits |= bits >>> 2;
		bits |= bits >>> 4;
		bits |= bits >>> 8;
		int size = (bits >>> 1) | 0xFFFF;
		// Keep the table from growing past 2^24 entries
		if (size > (1 << 24)) {
			size >>>= 1;
		}
		return size + 1;
	}

	static int estimateTableSize(int dicBufSize) {
		// For a 65536-entry table3: (65536 + 1024 + 65536) / 256 + 4 = 520.
		return (tableSize(dicBufSize) + TABLE1_SIZE + TABLE2_SIZE) / 256 + 4;
	}

	IntHashTable(int dicBufSize) {
		table3 = new int[tableSize(dicBufSize)];
		mask = table3.length - 1;
	}

	void update(byte[] buf, int pos) {
		// index1 mixes the first two bytes, index2 adds the third byte, and index3 mixes in the
		// fourth byte and is masked to the size of table3.
		int hash = byteTable[buf[pos] & 255] ^ (buf[pos + 1] & 255);
		index1 = hash & TABLE1_MASK;
		hash ^= (buf[pos + 2] & 255) << 8;
		index2 = hash & TABLE2_MASK;
		index3 = (hash ^ (byteTable[buf[pos + 3] & 255] << 5)) & mask;
	}

	int get1() {
		return table1[index1];
	}

	int get2() {
		return table2[index2];
	}

	int get3() {
		return table3[index3];
	}

	void set(int pos) {
		table1[index1] = pos;
		table2[index2] = pos;
		table3[index3] = pos;
	}

	void fill(int val) {
		// All three tables are passed the same value, so positions stored by set stay comparable
		// across them.
		MatchFinder.reduceOffsets(table1, val);
		MatchFinder.reduceOffsets(table2, val);
		MatchFinder.reduceOffsets(table3, val);
	}
}
