/*
 * Generates random bytes by repeatedly encrypting a 64-bit counter with a keyed half-block
 * transform built from an S-box, taking one output bit per step. Seeding sets the key, a starting
 * counter that is remembered as seedCounter, and an encrypted increment. nextByte produces every
 * output, and nextBytes and fillInts pack its results. reseed hashes new material with the current
 * key, counter and increment to derive a new key and counter. destroy clears state, after which
 * output and reseed calls throw IllegalStateException.
 */
package com.melrinia.security.core;

import java.util.Date;

public final class SeededRandomGenerator {
	private HashEngine cipher;
	private ContentEncryptionInfo entropyDigest = new ContentEncryptionInfo();
	private IntPair counter;
	private IntPair increment = new IntPair();
	private IntPair seedCounter = new IntPair();
	private int[][] roundKeys;
	private static final byte[] zeroBlock = new byte[32];

	/**
	 * Draws 40 bytes: 32 for the key and 8 for the starting counter; the buffer is wiped once
	 * seeding is done.
	 */
	public SeededRandomGenerator(final RandomBytesFiller filler) {
		final byte[] seedData = new byte[32 + 8];
		filler.fillBytes(seedData);
		seedFromBytes(seedData);
		Utils.clean(seedData);
	}

	public SeededRandomGenerator(final byte[] seedData) {
		seedFromBytes(seedData);
	}

	/**
	 * Bytes 0 to 31 become the key and bytes 32 to 39 the starting counter, so seedData needs at
	 * least 40 bytes; the increment comes from the current time in milliseconds.
	 */
	private void seedFromBytes(final byte[] seedData) {
		final byte[] hashKey = new byte[32];
		final byte[] seedCounter = new byte[8];
		final byte[] timeDigest = new byte[8];
		final byte[][] sBoxTable = SBox.sBox8.toRows();
		System.arraycopy(seedData, 0, hashKey, 0, hashKey.length);
		System.arraycopy(seedData, 32, seedCounter, 0, seedCounter.length);
		final Date cal = new Date();
		long curTime = cal.getTime();
		// Writes the time big-endian: index 7 takes the lowest byte and index 0 the highest.
		for (int i = 7; i >= 0; --i) {
			timeDigest[i] = (byte) curTime;
			curTime >>>= 8;
		}
		seed(sBoxTable, hashKey, seedCounter, timeDigest);
		Utils.clean(hashKey);
		Utils.clean(seedCounter);
		Utils.clean(timeDigest);
	}

	public SeededRandomGenerator(final byte[][] sBoxTable,
			final byte[] eDigest, final byte[] initVector,
			final byte[] counter_) {
		seed(sBoxTable, eDigest, initVector, counter_);
	}

	private void seed(final byte[][] sBoxTable, final byte[] eDigest,
			final byte[] initVector, final byte[] counter_) {
		// The S-box supplies both the hash engine used by reseed and the lookup tables for the
		// keyed transform.
		final SBox sBox = SBox.fromRows(sBoxTable);
		roundKeys = sBox.buildLookupTables();
		cipher = new HashEngine(sBox);
		cipher.init(zeroBlock);
		entropyDigest.loadKey(eDigest);
		counter = new IntPair();
		// Bytes are read little-endian: bytes 0 to 3 form the low word with byte 0 lowest, and
		// bytes 4 to 7 form the high word. For example, 01 00 00 00 00 00 00 00 gives low 1 and
		// high 0.
		seedCounter.setLow((initVector[4 - 1] & 0xFF) << 24
				| (initVector[3 - 1] & 0xFF) << 16
				| (initVector[2 - 1] & 0xFF) << 8
				| (initVector[1 - 1] & 0xFF) << 0);
		seedCounter.setHigh((initVector[8 - 1] & 0xFF) << 24
				| (initVector[7 - 1] & 0xFF) << 16
				| (initVector[6 - 1] & 0xFF) << 8
				| (initVector[5 - 1] & 0xFF) << 0);
		// counter starts at the seed value; nextByte compares against that value to detect a cycle
		// back to the start.
		counter.setLow(seedCounter.getLow());
		counter.setHigh(seedCounter.getHigh());
		increment.setLow((counter_[4 - 1] & 0xFF) << 24
				| (counter_[3 - 1] & 0xFF) << 16
				| (counter_[2 - 1] & 0xFF) << 8
				| (counter_[1 - 1] & 0xFF) << 0);
		increment.setHigh((counter_[8 - 1] & 0xFF) << 24
				| (counter_[7 - 1] & 0xFF) << 16
				| (counter_[6 - 1] & 0xFF) << 8
				| (counter_[5 - 1] & 0xFF) << 0);
		// increment is encrypted in place under the key before first use.
		entropyDigest.processHalfBlock(roundKeys, increment, increment, false);
	}

	/**
	 * Derives 40 bytes by hashing twice. Pass 0 hashes the new seed, old key, counter and
	 * increment and keeps 32 bytes of digest. Pass 1 puts those 32 bytes in front of the same
	 * input and keeps 8 more. The first 32 bytes become the key and the last 8 the new seed
	 * counter, so the digest must be at least 32 bytes long.
	 */
	public final synchronized void reseed(final byte[] newSeedData) {
		if (entropyDigest == null) {
			throw new IllegalStateException("prng was deallocated");
		}
		final byte[] outMassive = new byte[32 + 8];
		final byte[] oldKey = entropyDigest.getKeyBytes();
		final byte[] oldCounter = new byte[8];
		counter.writeTo(oldCounter, 0);
		final byte[] oldIncrement = new byte[8];
		increment.writeTo(oldIncrement, 0);

		for (int i = 0; i < 2; ++i) {
			if (i == 1) {
				cipher.update(outMassive, 0, 32);
			}
			cipher.update(newSeedData, 0, newSeedData.length);
			cipher.update(oldKey, 0, 32);
			cipher.update(oldCounter, 0, 8);
			cipher.update(oldIncrement, 0, 8);
			if (i == 0) {
				System.arraycopy(cipher.digest(), 0, outMassive, 0, 32);
			} else {
				System.arraycopy(cipher.digest(), 0, outMassive, 32, 8);
			}
		}
		final byte[] entropyDigest_ = new byte[32];
		System.arraycopy(outMassive, 0, entropyDigest_, 0, 32);
		entropyDigest.loadKey(entropyDigest_);
		seedCounter.setLow(Utils.byte2int(outMassive, 32));
		seedCounter.setHigh(Utils.byte2int(outMassive, 36));
		counter.setLow(seedCounter.getLow());
		counter.setHigh(seedCounter.getHigh());
		final Date cal = new Date();
		long curTime = cal.getTime();
		// The increment is now taken from the time: its upper 32 bits go in the low word and its
		// lower 32 bits in the high word, and the result is then encrypted as in seed.
		increment.setLow((int) (curTime >>> 32));
		increment.setHigh((int) curTime);
		entropyDigest.processHalfBlock(roundKeys, increment, increment, false);
		Utils.clean(entropyDigest_);
		Utils.clean(outMassive);
		Utils.clean(oldKey);
		Utils.clean(oldCounter);
	}

	public final void nextBytes(final byte[] b) {
		for (int i = 0; i < b.length; ++i) {
			b[i] = this.nextByte();
		}
	}

	final void fillInts(final int[] z) {
		fillInts(z, 0, z.length);
	}

	/**
	 * Each int takes four bytes, with the first byte most significant; for example, bytes 01 02 03
	 * 04 give 0x01020304. Only nextByte is synchronized, so the bytes of one call can interleave
	 * with another thread's.
	 */
	public final void fillInts(final int[] z, final int offset, final int length) {
		for (int i = offset, last = offset + length; i < last; ++i) {
			int r = 0;
			for (int j = 0; j < 4; ++j) {
				r <<= 8;
				r |= this.nextByte() & 0xFF;
			}
			z[i] = r;
		}
	}

	/**
	 * Each output bit costs two encryptions. counter is XORed with increment and encrypted, and
	 * its lowest bit becomes bit i, starting at bit 0; the step then repeats without taking a bit.
	 * After each pair the counter is compared with seedCounter, and a return to it raises a
	 * RuntimeException.
	 */
	private synchronized byte nextByte() {
		if (entropyDigest == null) {
			throw new IllegalStateException("prng was deallocated");
		}
		byte result = 0;
		for (int i = 0; i < 8; ++i) {
			counter.setLow(counter.getLow() ^ increment.getLow());
			counter.setHigh(counter.getHigh() ^ increment.getHigh());
			entropyDigest.processHalfBlock(roundKeys, counter, counter, false);
			result |= (byte) ((counter.getLow() & 1) << i);
			counter.setLow(counter.getLow() ^ increment.getLow());
			counter.setHigh(counter.getHigh() ^ increment.getHigh());
			entropyDigest.processHalfBlock(roundKeys, counter, counter, false);
			if (counter.getLow() == seedCounter.getLow()
					&& counter.getHigh() == seedCounter.getHigh()) {
				throw new RuntimeException("prng have gotten into a loop");
			}
		}
		return result;
	}

	/**
	 * Wipes the counter, seed counter and key; setting entropyDigest to null makes nextByte and
	 * reseed throw IllegalStateException afterwards.
	 */
	public final synchronized void destroy() {
		if (counter != null) {
			counter.clear();
			counter = null;
		}
		seedCounter.clear();
		entropyDigest.destroy();
		entropyDigest = null;
	}
}
