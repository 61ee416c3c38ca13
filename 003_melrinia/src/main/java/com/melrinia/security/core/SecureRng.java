/*
 * Fills a byte array from two sources: seed bytes read from /dev/urandom and from the JDK's native
 * seed generator, and bits taken from timing samples. fillBytes allocates a large int pool, builds
 * the system seed and XORs it into the zeroed result, resets the timing counters, then lets
 * mixSamples set every bit of the same seed buffer from timings and XORs that in too. Each timing
 * comes from nanoTime around scattered pool reads or, without nanoTime, from counting thread
 * yields or busy-loop spins. sampleToBytes turns 200 timings into the rank of their ordering among
 * all orderings of those values, and findFlipBit keeps only the low bits of that rank.
 */
package com.melrinia.security.core;

import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Random;

/**
 * Random byte source that mixes system seeds with timing jitter.
 */
public final class SecureRng
		implements RandomBytesFiller {

	/**
	 * Timings per round; the rank buffers hold this many 32-bit words.
	 */
	private static final int SAMPLE_COUNT = 200;
	private static int memoryLimit;
	private static final int STATE_SIZE = 512;
	private static final int CHUNK_SIZE = 2048;
	private int[] pool = null;
	/**
	 * Static, so every instance walks and updates the same pool position.
	 */
	private static int poolIndex = 0;
	private int[] indexTable = new int[STATE_SIZE];
	private int accumulator = 0;
	private Random fallbackRandom = new Random();
	/**
	 * Read by DelayThread as its sleep length; reset to 1 per fillBytes and raised whenever a
	 * yield sample counts fewer than CHUNK_SIZE yields.
	 */
	int sleepMillis;
	private int timingSum;
	private int sampleCount;
	private int jitterSum;
	private int jitterCount;

	static {
		String s = java.lang.System.getProperty("os.arch");
		if (s != null &&
				(s.equals("x86") || s.equals("i386") ||
						s.equals("i586") || s.equals("i486") ||
						s.equals("i686") || s.equals("x86_64") ||
						s.equalsIgnoreCase("amd64") || s.equalsIgnoreCase("em64t"))) {
			// Pool size in bytes: 16 MiB on these architectures, otherwise 80 MiB, and the pool
			// holds memoryLimit / 4 ints.
			memoryLimit = 1 << 24;
		} else {
			memoryLimit = (1 << 26) + (1 << 24);
		}
	}

	private Method nanoTimeMethod;


	public SecureRng() {
		boolean isMicroEdition = java.lang.System.getProperty(
				"microedition.configuration") != null;
		boolean isAndroid = true;
		try {
			Class.forName("android.app.Activity");
		} catch (ClassNotFoundException e) {
			isAndroid = false;
		}
		if (isMicroEdition || isAndroid)
			throw new RuntimeException("SecureRNG is not supported for mobile platforms");
		try {
			// When nanoTime is unavailable, nextTiming falls back to collectSample's
			// millisecond-clock timings.
			nanoTimeMethod =
					Class.forName("java.lang.System").
					getMethod("nanoTime");
		} catch (Throwable e) {
			nanoTimeMethod = null;
		}
	}

	@Override
	public void fillBytes(byte[] result) {
		try {
			if (pool == null) {
				pool = new int[memoryLimit / 4];
			}
		} catch (OutOfMemoryError e) {
			throw new RuntimeException("Out of memory");
		}

		byte[] seedBytes = new byte[result.length];
		for (int i = 0; i < result.length; i += 1)
			result[i] = 0;
		
		seedFromSystem(seedBytes);

		for (int i = 0; i < result.length; i += 1)
			result[i] ^= seedBytes[i];

		resetCounters();

		mixSamples(seedBytes);

		for (int i = 0; i < result.length; i += 1)
			result[i] ^= seedBytes[i];
		
		Utils.clean(seedBytes);

		// Dropping the pool means each call allocates it again.
		pool = null;
	}

	private void seedFromSystem(byte[] seed) {
		byte[] data = new byte[seed.length];
		for (int i = 0; i < seed.length; i += 1)
			seed[i] = 0;
		try {
			FileInputStream fileStream = new FileInputStream("/dev/urandom");
			fileStream.read(data, 0, data.length);
			for (int i = 0; i < seed.length; i += 1)
				seed[i] ^= data[i];
			fileStream.close();
		} catch (Throwable ignored) {
		}
	    // If either source throws, its bytes are skipped and only the sources that succeeded are
	    // XORed into seed.
	    try {
	        Class generatorClazz = Class.forName("sun.security.provider.NativeSeedGenerator");
	        Constructor generatorConstructor = generatorClazz.getDeclaredConstructor();
	        generatorConstructor.setAccessible(true);
	        Object generatorObj = generatorConstructor.newInstance();
	        Method getSeedBytesMethod = generatorClazz.getDeclaredMethod(
	        		"getSeedBytes", Class.forName("java.lang.Object"));
	        getSeedBytesMethod.setAccessible(true);
	        getSeedBytesMethod.invoke(generatorObj, new Object[] {data});
			for (int i = 0; i < seed.length; i += 1)
				seed[i] ^= data[i];
	    } catch (Throwable ignored) {
	    }
		Utils.clean(data);
	}
	
	private void resetCounters() {
		jitterSum = 0;
		timingSum = 0;
		sampleCount = 0;
		jitterCount = 0;
		sleepMillis = 1;
	}

	private long nextTiming () {
		if (nanoTimeMethod != null)
			return measureNanoTime();
		else
			return collectSample();
	}

	private long measureNanoTime() {
		long value = 0;
		// The indices are drawn before the first timestamp, so only the 512 pool reads in sumPool
		// fall inside the measured span.
		fillIndexTable();
		try {
			value = (Long) nanoTimeMethod.invoke(null);
			sumPool();
			value = (Long) nanoTimeMethod.invoke(null) - value;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return value;
	}

	/**
	 * Uses the same approach as java.util.Random.nextInt(int), over fallbackRandom. On x86, n is
	 * 8192, a power of two, so the top 13 random bits are taken; elsewhere n is 40960 and the
	 * rejection loop runs.
	 */
	private int nextBoundedInt(int n) {
		if (n <= 0) {
			throw new IllegalArgumentException("n must be positive");
		}
		if ((n & -n) == n)
		return (int) ((n * (long) (fallbackRandom.nextInt() & 0x7fffffff)) >> 31);
		int bits;
		int value;
		do {
			bits = fallbackRandom.nextInt() & 0x7fffffff;
			value = bits % n;
		} while (bits - value + (n - 1) < 0);
		return  value;
	}

	private void fillIndexTable() {
		for (int i = 0; i < STATE_SIZE; i += 1) {
			// The step is a multiple of STATE_SIZE below the pool length. For example, 512 * 8192
			// = 4194304 is exactly the x86 pool length, so the sum never overflows an int.
			poolIndex = (poolIndex + STATE_SIZE * nextBoundedInt(
								memoryLimit / CHUNK_SIZE))
					% (memoryLimit / 4);
			indexTable[i] = poolIndex;
		}
	}

	private void sumPool() {
		for (int i = 0; i < STATE_SIZE; i += 1) {
			accumulator += pool[indexTable[i]];
		}
	}

	private long collectSample() {
		long result = 0;
		// The first 10 samples use yield timing; busy-loop samples fill up to 4 jitter readings.
		// After that, yield timing is chosen only when its average milliseconds do not exceed the
		// busy loop's, so both divisors are nonzero.
		if (sampleCount < 10) {
			result = threadYieldTiming();
			if (result < CHUNK_SIZE) {
				sleepMillis += 1;
				result = busyLoopTiming();
			}
		} else if (jitterCount < 4) {
			result = busyLoopTiming();
		} else {
			double averageJitter = jitterSum / jitterCount;
			if (timingSum / sampleCount <= averageJitter) {
				result = threadYieldTiming();
				if (result < CHUNK_SIZE) {
					sleepMillis += 1;
					result = busyLoopTiming();
				}
			} else {
				result = busyLoopTiming();
			}
		}
		return result;
	}
		
	private long threadYieldTiming(
			) {
		long timing = 0;
		long begin = System.currentTimeMillis();
		DelayThread nap = new DelayThread(this);
		nap.start();
		// The yield count depends on scheduling during the sleeper thread's lifetime.
		while (nap.isAlive()) {
			timing += 1;
			Thread.yield();
		}
		long finish = System.currentTimeMillis();
		timingSum += finish - begin;
		sampleCount += 1;
		return timing;
	}

	private long busyLoopTiming(
			) {
		long timing = 0;
		long start = System.currentTimeMillis();
		// Spins until the millisecond clock ticks, flipping pool bits along the way, so the count
		// reflects how many iterations fit before the tick.
		while (System.currentTimeMillis() == start) {
			pool[poolIndex] ^= 1;
			timing += 1;
			poolIndex = (poolIndex + STATE_SIZE * nextBoundedInt(
							memoryLimit / CHUNK_SIZE))
					% (memoryLimit / 4);
		}
		long finish = System.currentTimeMillis();
		jitterSum += finish - start;
		jitterCount += 1;
		return timing;
	}

	private void mixSamples(byte[] seedBytes) {
		// samples is the number of seed bits to fill. Each round adds up to j bits from the chunk,
		// and a round with j = 0 adds nothing, so another round runs.
		int samples = 8 * seedBytes.length, k = 0, i, j;
		long[] toBeSorted = new long[SAMPLE_COUNT];
		byte[] chunk = new byte[4 * SAMPLE_COUNT];
		while (k < samples) {
			for (i = 0; i < SAMPLE_COUNT; i += 1)
				toBeSorted[i] = nextTiming();
			j = sampleToBytes(toBeSorted, chunk);
			for (i = 0; i < j && k + i < samples; i += 1)
				Utils.setBit(seedBytes, k + i, Utils.getBit(chunk, i));
			k += j;
		}
		Utils.clean(toBeSorted);
		Utils.clean(chunk);
	}

	private static long[] uniqueValues(long[] values) {
		long[] unique = new long[values.length];
		int uniqueCount = 0, i, j;
		for (i = 0; i < values.length; i += 1) {
			unique[uniqueCount]= values[i];
			for (j = 0; j < uniqueCount; j += 1)
				if (unique[uniqueCount] == values[j]) {
					uniqueCount -= 1;
					break;
				}
			uniqueCount += 1;
		}
		
		long[] result = new long[uniqueCount];
		System.arraycopy(unique, 0, result, 0, uniqueCount);
		Utils.clean(unique);
		return result;
	}

	/**
	 * Computes n! as n big-endian words, with index n-1 least significant; n words suffice because
	 * n! < 2^(32n). For example, 3 gives [0,0,6], and 0 gives [1].
	 */
	private static int[] factorialDigits(int n) {
		int[] result = null;
		long carry = 0;
		int term, i;
		if (n == 0) {
			result = new int[1];
			result[0] = 1;
		} else {
			result = new int[n];
			result[n - 1] = 1;
			for (term = 2; term <= n; term += 1) {
				for (i = n - 1; i >= 0; i--) {
					carry += (result[i] & 0xFFFFFFFFL) * term;
					result[i] = (int) carry;
					carry >>= 32;
				}
			}
		}
		return result;
	}

	/**
	 * Computes floor(value * multiplier / modulus), not a remainder: the product goes into prod's
	 * low half and the quotient's low words are copied out. result first serves as the divisor,
	 * and it may be the same array as value, because value is fully read before result is
	 * overwritten.
	 */
	private static void multiplyModInto(MultiPrecisionMath math,
			int[] value, int multiplier,
			int modulus, int[] result) {
		int i, valueLength = value.length;
		int[] prod = new int[2 * valueLength];
		long carry = 0;
		for (i = valueLength - 1; i >= 0; i -= 1) {
			carry += (value[i] & 0xFFFFFFFFL) * multiplier;
			prod[valueLength + i] = (int) carry;
			carry >>= 32;
		}
		prod[valueLength - 1] = (int) carry;
		for (i = valueLength - 2; i >= 0; i -= 1)
			result[i] = 0;
		result[valueLength - 1] = modulus;
		math.divideWords(prod, result, prod, null);
		System.arraycopy(prod, valueLength, result, 0, valueLength);
		Utils.clean(prod);
	}
	
	/**
	 * Example with samples [7,3,7]: ranks are [2,1,2] and counts are [1,2], so sorted = 3!/(1!·2!)
	 * = 3 orderings. The loop adds 3·1/3 = 1 at i=0, with the fraction becoming 3·2/3 = 2, then
	 * adds 0 at i=1, giving index 1, the position of (7,3,7) among (3,7,7), (7,3,7), (7,7,3).
	 */
	static void sortRanks(long[] toBeSorted,
					int[] result, int[] sorted) {
		int i, j;
		int sampleCount = toBeSorted.length;
		long[] unique = uniqueValues(toBeSorted);
		int[] rank = new int[sampleCount];
		for (i = 0; i < sampleCount; i++) {
			rank[i] = 0;
			for (j = 0; j < unique.length; j++)
				if (toBeSorted[i] >= unique[j])
					rank[i] += 1; 
		}
		int[] termCount = new int[sampleCount];
		for (i = 0; i < sampleCount; i++)
			termCount[rank[i] - 1] += 1;
		MultiPrecisionMath mathMgr = new MultiPrecisionMath(sampleCount);
		int[] factorial = new int[2 * sampleCount];
		System.arraycopy(factorialDigits(sampleCount), 0,
					factorial, sampleCount, sampleCount);
		// Dividing by each count's factorial (0! = 1 for unused slots) leaves the number of
		// distinct orderings.
		for (i = 0; i < sampleCount; i++) {
			int[] term = factorialDigits(termCount[i]);
			mathMgr.divideWords(factorial, term, factorial, null);
			Utils.clean(term);
		}
		System.arraycopy(factorial, sampleCount, sorted, 0, sampleCount);
		int[] multiplier = new int[sampleCount];
		int[] fraction = new int[sampleCount];
		int minValue;
		for (i = 0; i < sampleCount; i++) {
			result[i] = 0;
			fraction[i] = factorial[sampleCount + i];
		}
		for (i = 0; i < sampleCount - 1; i++) {
			minValue = 0;
			for (j = 0; j < rank[i] - 1; j += 1)
				minValue += termCount[j];
			multiplyModInto(mathMgr, fraction,
					minValue, sampleCount - i, multiplier);
			mathMgr.addInto(result, multiplier, result);
			multiplyModInto(mathMgr, fraction,
					termCount[rank[i] - 1], sampleCount - i,
					fraction);
			termCount[rank[i] - 1] -= 1;
		}

		// Hide sensitive information
		Utils.clean(unique);
		Utils.clean(rank);
		Utils.clean(termCount);
		Utils.clean(factorial);
		Utils.clean(multiplier);
		Utils.clean(fraction);
	}

	/**
	 * When value is below floor, the first bit from the top where floor has 1 and value has 0 is
	 * their first difference. Every value with the same higher bits and any low i bits is
	 * therefore below floor, and i is returned as the usable bit count.
	 */
	static int findFlipBit(int[] value, int[] floor, int[] result) {
		int threeBits = MultiPrecisionMath.bitLength(floor);
		System.arraycopy(value, 0, result, 0, value.length);
		int i = 0;
		for (i = threeBits - 1; i >= 1; i--) {
			if (MultiPrecisionMath.testBit(floor, i) == 1 &&
					MultiPrecisionMath.testBit(result, i) == 0) {
				MultiPrecisionMath.truncateBits(result, i);
				return i;
			}
		}
		// If no bit below the top qualifies, no bits are usable.
		for (i = 0; i < value.length; i += 1)
			result[i] = 0;
		return 0;
	}

	/**
	 * Serializes the kept bits least-significant word first, each word little-endian, so bit i of
	 * result is bit i of the number.
	 */
	static int sampleToBytes(long[] toBeSorted,
					byte[] result) {
		int j, k;
		int[] add = new int[toBeSorted.length];
		int[] floor = new int[toBeSorted.length];
		int[] fraction = new int[toBeSorted.length];
		sortRanks(toBeSorted, add, floor);
		j = findFlipBit(add, floor, fraction);
		for (k = 0; k < 4 * toBeSorted.length; k++)
			result[k] = (byte)
					(0xFF & (fraction[toBeSorted.length - 1 - k / 4] >> (8 * (k % 4))));
		Utils.clean(add);
		Utils.clean(floor);
		Utils.clean(fraction);
		return j;
	}

}
