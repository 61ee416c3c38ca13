/*
 * Turns a seed of at least 40 bytes into a stream of pseudo-random bytes. The constructor keys the
 * block engine with the seed's first 32 bytes and starts the counter from its next 8. It also
 * derives a second counter from the current clock and runs it once through the engine. Each output
 * bit comes from XOR-ing that seed counter into the running counter and running the engine, twice
 * per bit. The low bit after the first run becomes the output bit, so one byte costs 16 engine
 * calls.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.security.core.HashEngine;
import com.melrinia.security.core.SBox;

import java.util.Date;

/**
 * Pseudo-random number generator.
 */

public final class Prng {
    private int[][] roundKeys;

    private BlockEngine generator = new BlockEngine();

    /**
     * The running state carried across every nextByte call; startCounter keeps its first value so
     * a return to it can be detected, and seedCounter stays fixed once seeding ends.
     */
    private IntPair counter;
    private IntPair seedCounter = new IntPair(); // 64 bit seed
    private IntPair startCounter = new IntPair();

	private HashEngine sycon;
	private final static byte[] initVector = new byte[32];

    public Prng(byte[] data) {
    	seed(data);
    }

	/**
	 * A seed shorter than 40 bytes makes System.arraycopy throw IndexOutOfBoundsException; bytes
	 * past index 39 are ignored.
	 */
	private void seed(byte[] seed) {
        final byte[] key = new byte[32]; // 256 bit
        final byte[] ctr = new byte[8];
        final byte[] seedtimestamp = new byte[8];

        final byte[][] keyMaterial = SBox.sBox1.toRows();
        System.arraycopy(seed, 0, key, 0, 32);
    	System.arraycopy(seed, 32, ctr, 0, 8);
    	// current timestamp is used as the seed counter
        final long ts = new Date().getTime();
        long timestamp = ts;
        // fill timestamp in big-endian order
        for (int i = 7; i >= 0; i--) {
            seedtimestamp[i] = (byte) timestamp;
            timestamp >>>= 8;
        }
        final SBox cipherKeys = SBox.fromRows(keyMaterial);
        roundKeys = cipherKeys.getRoundKeys();
        sycon = new HashEngine(cipherKeys);
    	sycon.init(initVector);
        generator.setKey(key);
        counter = new IntPair();
        // Each four counter bytes pack little-endian, so ctr = {1,0,0,0,2,0,0,0} gives first = 1
        // and second = 2.
        startCounter.setFirst(((ctr[3] & 0xFF) << 24)
    						| ((ctr[2] & 0xFF) << 16)
    						| ((ctr[1] & 0xFF) << 8)
    						| (ctr[0] & 0xFF));
        startCounter.setSecond(((ctr[7] & 0xFF) << 24)
    						| ((ctr[6] & 0xFF) << 16)
    						| ((ctr[5] & 0xFF) << 8)
    						| (ctr[4] & 0xFF));
        counter.setFirst(startCounter.getFirst());
        counter.setSecond(startCounter.getSecond());
        // The timestamp bytes were written big-endian but are packed little-endian here, so first
        // holds the clock's high four bytes in reversed order.
        seedCounter.setFirst(((seedtimestamp[3] & 0xFF) << 24)
    						| ((seedtimestamp[2] & 0xFF) << 16)
    						| ((seedtimestamp[1] & 0xFF) << 8)
    						| (seedtimestamp[0] & 0xFF));
        seedCounter.setSecond(((seedtimestamp[7] & 0xFF) << 24)
    						| ((seedtimestamp[6] & 0xFF) << 16)
    						| ((seedtimestamp[5] & 0xFF) << 8)
    						| (seedtimestamp[4] & 0xFF));
        generator.process(roundKeys, seedCounter, seedCounter, false);
        
        BitStringValue.byteArrays.clear(key); // don't forget
        BitStringValue.byteArrays.clear(ctr); // to clean all
        BitStringValue.byteArrays.clear(seedtimestamp); // the 
        // temporary data
    }

    public final void nextBytes(byte[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = nextByte();
        }
    }

    /**
     * Synchronized so two threads cannot interleave the XOR and engine steps on the shared counter
     * within one byte.
     */
    private synchronized byte nextByte() {
        if (generator == null) {
            throw new IllegalStateException(
                    "prng was deallocated");
        }

        byte prand = 0;
        // HEAVY LOOP!
        for (int i = 0; i < 8; i++) {
        	counter.setFirst(counter.getFirst() ^ seedCounter.getFirst());
        	counter.setSecond(counter.getSecond() ^ seedCounter.getSecond());
            generator.process(roundKeys, counter, counter, false);
            // Bit i of the result is the low bit of the counter's first half; at i = 7 this sets
            // the sign bit of the byte.
            prand |= (byte)((counter.getFirst() & 1) << i);
        	counter.setFirst(counter.getFirst() ^ seedCounter.getFirst());
        	counter.setSecond(counter.getSecond() ^ seedCounter.getSecond());
            generator.process(roundKeys, counter, counter, false);
            // Detect the counter cycling back to its start value
            if ((counter.getFirst() == startCounter.getFirst()) &&
            		(counter.getSecond() == startCounter.getSecond())) {
            	throw new RuntimeException("prng have gotten into a loop"); 
            }
        }
        return prand;
    }
}
