/*
 * Keeps one process-wide pair of bounded caches that map the identifying bytes of curve
 * parameters, tokens, keys and native long arrays to exported precomputation tables, so equal
 * inputs reuse a table instead of recomputing it. setMemoryLimit must be called first: until then
 * optLevel is 0, and every optimize method either works at level 0 without caching or does
 * nothing. Above level 0 each method follows one pattern: on a miss it precomputes at the current
 * level and stores the exported bytes; on a hit it loads the stored bytes into the object.
 * dataCache serves optimizeRecord, optimizeParams, optimizeLongs(param, length) and
 * optimizeLongsFlag, and blockCache serves the rest.
 */
package com.melrinia.security.gepard;

import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.Gost3410DomainParams;
import com.melrinia.security.core.PrecomputeToken;

import java.nio.charset.StandardCharsets;

/**
 * Special cache optimization class for GostXXX elliptic curves
 */
final class OptimizationCache {
	/**
	 * Created lazily by getInstance; the private constructor leaves that as the only way to obtain
	 * an instance.
	 */
	private static OptimizationCache instance = null;
	
	private int optLevel;
	
	private BoundedCache blockCache, dataCache;
	/**
	 * Shared eviction limit read by both BoundedCache instances on every put; it is 0 until
	 * setMemoryLimit gets a positive amount, and 0 again after a non-positive one.
	 */
	int maxEntries;
	
	private OptimizationCache() {
		optLevel = 0;
		
		this.maxEntries = 0;
		
		blockCache = new BoundedCache(this);
		dataCache = new BoundedCache(this);
	}
	
	/**
	 * Retrieves CC object
	 */
	public static OptimizationCache getInstance() {
		if (instance == null) {
			instance = new OptimizationCache();
		}
		return instance;
	}
	
	/**
	 * Sets the memory limit of the caches in megabytes and chooses the optimization level;
	 * a non-positive amount disables optimization.
	 */
	public void setMemoryLimit(int amountMB) {
		// Example: 10 MB is 10485760 bytes, below 64 MiB, so the per-entry estimate is 4092 bytes
		// at level 5 and maxEntries becomes ceil(10485760 / 4092) = 2563; 64 MB is 67108864 bytes,
		// giving an estimate of 8316 at level 6 and 8070 entries.
		final int amountBytes = amountMB * 1024 * 1024;
		
		int memSize = 0;
		int newOptLevel;
		
		if (amountBytes > 0) {
			if (amountBytes < 64 * 1024 * 1024) {
				memSize = 4092;
				newOptLevel = 5;
			} else {
				memSize = 8260 + 56;
				newOptLevel = 6;
			}
			// Ceiling division turns the byte budget into an entry count from the per-entry size
			// estimate, rounding up.
			memSize = (amountBytes + memSize - 1) / memSize;
		} else {
			newOptLevel = 0;
		}
		
		// Set before the level check, so a new limit takes effect even when the caches are kept; a
		// lower limit does not trim a cache at once, as each later put removes at most one oldest
		// entry.
		this.maxEntries = memSize;
		
		if (optLevel == newOptLevel)
			return;
		
		// Stored tables were produced at the old level, so both caches are replaced rather than
		// reused at the new one.
		blockCache = new BoundedCache(this);
		dataCache = new BoundedCache(this);
		
		optLevel = newOptLevel;
	}
	
	/**
	 * Retrieves optimization level of this CC object
	 */
	public int getOptLevel() {
		return optLevel;
	}
	
	/**
	 * Adds EC-data to internal cache for further optimization
	 * @param data EC-data to optimize
	 * 
	 *  SpecData.precompute(0) if optLevel is 0,
	 *  otherwise store SpecData in cache.
	 */
	public void optimizeRecord(final Gost3410DomainParams data) {
		// Unlike optimizeToken and optimizeSignature, level 0 here still precomputes, just without
		// touching the cache.
		if (optLevel == 0) {
			data.precompute(0);
			return;
		}
		
		// The key is built from raw bytes decoded as ISO-8859-1, which maps each byte to its own
		// character.
		String cacheKey = new String(data.getModulus(), StandardCharsets.ISO_8859_1)
				+ new String(data.getOrder(), StandardCharsets.ISO_8859_1)
				+ new String(data.getGenerator(), StandardCharsets.ISO_8859_1);
		if (!dataCache.containsKey(cacheKey)) {
			data.precompute(optLevel);
			dataCache.put(cacheKey, data.exportPrecomputations());
		} else {
			data.loadPrecomputations((byte[]) dataCache.get(cacheKey));
		}
	}
	
	/**
	 * Precomputes the given token, or loads its precomputations from the cache.
	 * Does nothing if optLevel is 0.
	 */
	public void optimizeToken(final PrecomputeToken token) {
		if (optLevel == 0)
			return;
		
		String cacheKey;
		cacheKey = new String(token.getKeyBytes(), StandardCharsets.ISO_8859_1);
		if (!blockCache.containsKey(cacheKey)) {
			// fill cache:
			token.precompute(optLevel);
			blockCache.put(cacheKey, token.exportPrecomputations());
		} else {
			// load from cache:
			token.loadPrecomputations((byte[]) blockCache.get(cacheKey));
		}
	}
	
	/**
	 * Optimizes given curve parameters
	 */
	public void optimizeParams(final DSTU4145ECParams params) {
		if (optLevel == 0) {
			params.setOptLevel(0);
			return;
		}
		
		final String cacheKey = String.valueOf(params.getA()) 
				+ new String(params.getB(), StandardCharsets.ISO_8859_1) 
				+ new String(params.getN(), StandardCharsets.ISO_8859_1) 
				+ new String(params.getPc(), StandardCharsets.ISO_8859_1);
		// dataCache is shared with optimizeRecord and the native methods, so keys from all of them
		// compete for the same maxEntries slots.
		if (!dataCache.containsKey(cacheKey)) {
			params.setOptLevel(optLevel);
			dataCache.put(cacheKey, params.getOptData());
		} else {
			params.setOptData((byte[]) dataCache.get(cacheKey));
		}
	}
	
	/**
	 * Optimizes given GetParams
	 */
	public void optimizeLongs(final long [] param, final long length, final byte [] key) {
		// Without the native library loaded, all three optimizeLongs overloads and
		// optimizeLongsFlag do nothing, even at level 0.
		if (GostNative.isNativeLoaded()) {
			if (optLevel == 0) {
				GostNative.checkError(GostNative.precomputeLongsKeyed(param, length, key, optLevel));
				return;
			}
			
			final String cacheKey = new String(key, StandardCharsets.ISO_8859_1);
			if (!blockCache.containsKey(cacheKey)) {
				// fill cache:
				final byte [][] output = new byte[1][];
				GostNative.checkError(GostNative.precomputeLongsKeyed(param, length, key, optLevel));
				GostNative.checkError(GostNative.exportPrecomputedLongs(param[0], length, output));
				blockCache.put(cacheKey, output[0]);
			} else {
				// load from cache:
				GostNative.checkError(GostNative.importLongs(param, length, (byte []) blockCache.get(cacheKey)));
			}
		}
	}
	
	/**
	 * Optimizes given GetParams
	 */
	public void optimizeLongs(final long [] param, final long length, final byte [] key, final byte [] e1, final byte [] e2) {
		if (GostNative.isNativeLoaded()) {
			if (optLevel == 0) {
				GostNative.checkError(GostNative.precomputeLongsBuffers(param, length, e1, e2, optLevel));
				return;
			}
			
			// Cache key comes from key alone; e1 and e2 feed the precomputation but are not part
			// of the key, so calls with the same key share one table.
			final String cacheKey = new String(key, StandardCharsets.ISO_8859_1);
			if (!blockCache.containsKey(cacheKey)) {
				// fill cache:
				final byte [][] output = new byte[1][];
				GostNative.checkError(GostNative.precomputeLongsBuffers(param, length, e1, e2, optLevel));
				// Exported through the block variant, so a hit is read back with
				// importPrecomputedBlocks rather than importLongs.
				GostNative.checkError(GostNative.exportPrecomputedBlocks(param[0], length, output));
				blockCache.put(cacheKey, output[0]);
			} else {
				// load from cache:
				GostNative.checkError(GostNative.importPrecomputedBlocks(param, length, (byte []) blockCache.get(cacheKey)));
			}
		}
	}
	
	/**
	 * Optimizes given GetParams
	 */
	public void optimizeLongs(final long [] param, final long length) {
		if (GostNative.isNativeLoaded()) {
			if (optLevel == 0) {
				GostNative.checkError(GostNative.precomputeLongs(param, length, optLevel));
				return;
			}
			
			final byte [] keyPart1 = new byte[128];
			final byte [] keyPart2 = new byte[32];
			final byte [] keyPart3 = new byte[128];
			
			// Native code fills the three buffers from length; their 128 + 32 + 128 bytes are
			// concatenated into the cache key.
			GostNative.deriveCacheKeys(length, keyPart1, keyPart2, keyPart3);
			
			final String cacheKey = new String(keyPart1, StandardCharsets.ISO_8859_1) + new String(keyPart2, StandardCharsets.ISO_8859_1) + new String(keyPart3, StandardCharsets.ISO_8859_1);
			
			if (!dataCache.containsKey(cacheKey)) {
				// fill cache:
				final byte [][] output = new byte[1][];
				GostNative.checkError(GostNative.precomputeLongs(param, length, optLevel));
				GostNative.checkError(GostNative.exportPrecomputedLongs(param[0], length, output));
				dataCache.put(cacheKey, output[0]);
			} else {
				// load from cache:
				GostNative.checkError(GostNative.importLongs(param, length, (byte []) dataCache.get(cacheKey)));
			}
		}
	}
	
	/**
	 * Optimizes DSTU4145 signature
	 */
	public void optimizeSignature(final com.melrinia.security.core.DSTU4145PublicKey sign) {
		if (optLevel == 0)
			return;
		
		// Keyed by the compressed public key bytes; setWindowSize at the current level builds the
		// precomputed table that is then stored.
		final String cacheKey = new String(sign.getCompressed(), StandardCharsets.ISO_8859_1);
		if (!blockCache.containsKey(cacheKey)) {
			// fill cache:
			sign.setWindowSize(optLevel);
			blockCache.put(cacheKey, sign.getPrecomputed());
		} else {
			// load from cache:
			sign.setPrecomputed((byte [])blockCache.get(cacheKey));
		}
	}
	
	/**
	 * Optimizes given GetParams
	 */
	public void optimizeLongsFlag(final long [] param, final long length, final boolean flag) {
		if (GostNative.isNativeLoaded()) {
			if (optLevel == 0) {
				GostNative.checkError(GostNative.precomputeLongsLevel(param, length, optLevel));
				return;
			}
			
			final int [] flagSize = new int[1];
			final int [] size = new int[1];
			final int [] stripes = new int[5];
			final int [] flagLength = new int[1];
			
			final byte [] e = new byte[64];
			
			final byte [] h = new byte[64];
			final byte [] c = new byte[64];
			final byte [] d = new byte[64];
			final byte [] f = new byte[64];
			
			if (flag) {
				// flag picks which native derivation fills the buffers; either way the key is
				// built only from flagLength[0], h, c and e.
				GostNative.deriveFlagParams(length, flagSize, flagLength, h, c, d, f, e);
			} else {
				GostNative.deriveParams(length, stripes, size, flagLength, h, c, d, f, e);
			}
			
			final String cacheKey = String.valueOf(flagLength[0]) + new String(h, StandardCharsets.ISO_8859_1) + new String(c, StandardCharsets.ISO_8859_1) + new String(e, StandardCharsets.ISO_8859_1);
			
			if (!dataCache.containsKey(cacheKey)) {
				// fill cache:
				final byte [][] output = new byte[1][];
				GostNative.checkError(GostNative.precomputeLongsLevel(param, length, optLevel));
				GostNative.checkError(GostNative.exportPrecomputedBlocks(param[0], length, output));
				dataCache.put(cacheKey, output[0]);
			} else {
				// load from cache:
				GostNative.checkError(GostNative.importPrecomputedBlocks(param, length, (byte []) dataCache.get(cacheKey)));
			}
		}
	}
	
}
