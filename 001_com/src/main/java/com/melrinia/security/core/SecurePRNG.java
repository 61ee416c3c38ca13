/*
 * Produces pseudo-random bytes from a block cipher in a feedback loop: a 64-bit state is XORed
 * with a mask and encrypted, the low bit of the result becomes one output bit, and then the state
 * is masked and encrypted again. The key and starting state come from a RandomSource, a raw
 * 40-byte array or explicit arguments. The mask comes from IV2 or the clock and is encrypted once
 * under the key. updateSeed rekeys from a digest of the new seed and the current secrets, and free
 * wipes the state, after which reads throw.
 */
package com.melrinia.security.core;

public class SecurePRNG {

    private int[][] subKeys;
    private GOST28147SecretKey cipher;
    private IntPair state;
    private final IntPair mask;
    /**
     * startState is kept so that the generator can detect the state cycling back to its start.
     */
    private final IntPair startState;
    private GOST3411Digest digest;
    private static final byte[] ZERO_KEY = new byte[32];

    /**
     * Creates prng.
     *
     * @param rnd - RandomSource interface for entropy generation.
     */
    public SecurePRNG(RandomSource rnd) {

        mask = new IntPair();
        startState = new IntPair();
        cipher = new GOST28147SecretKey();
        // Holds 40 bytes: a 32-byte key followed by the 8-byte IV1.
        byte[] src = new byte[40];
        rnd.nextBytes(src);
        initFromBytes(src);
        Utils.clean(src);
    }

    /**
     * Creates prng.
     *
     * @param src - a 256 bit (32 bytes) key followed by the 64 bit (8 bytes)
     * vector IV1. The mask IV2 is derived from the current time. The keys
     * must not be compromised.
     *
     */
    public SecurePRNG(byte[] src) {

        this.mask = new IntPair();
        this.startState = new IntPair();
        this.cipher = new GOST28147SecretKey();
        initFromBytes(src);
    }

    private void initFromBytes(byte[] src) {
        byte[] keyA = new byte[32];
        byte[] IV1 = new byte[8];
        byte[] IV2 = new byte[8];
        byte[][] sBox = GOST28147CipherParams.DEFAULT_8.getSBox();

        System.arraycopy(src, 0, keyA, 0, 32);
        System.arraycopy(src, 32, IV1, 0, 8);
        long time = new java.util.Date().getTime();
        // IV2 holds the millisecond time big-endian, so IV2[7] is its lowest byte.
        for (int i = IV2.length - 1; i >= 0; i--) {
            IV2[i] = (byte) time;
            time = time >>> 8;
        }
        init(sBox, keyA, IV1, IV2);
        Utils.clean(keyA);
        Utils.clean(IV1);
        Utils.clean(IV2);

    }

    /**
     * Creates prng.
     *
     * @param sBox - 8 arrays 16 byte each
     * @param key - the secret key
     * @param IV1 - 64 bit vector, the beginning of the output sequence.
     * @param IV2 - 64 bit vector, the mask used to generate the output
     * sequence.
     *
     */
    public SecurePRNG(byte[][] sBox, byte[] key, byte[] IV1, byte[] IV2) {

        this.mask = new IntPair();
        this.startState = new IntPair();
        this.cipher = new GOST28147SecretKey();
        init(sBox, key, IV1, IV2);
    }

    private void init(byte[][] sBox, byte[] key, byte[] IV1, byte[] IV2) {
        GOST28147CipherParams params = GOST28147CipherParams.getParams(sBox);
        subKeys = params.getExpandedSBox();
        digest = new GOST3411Digest(params);
        digest.init(ZERO_KEY);

        cipher.setValue(key);

        state = new IntPair();
        // Words are read little-endian from the IV bytes; for example, IV1 = 01 02 03 04 05 06 07
        // 08 gives low 0x04030201 and high 0x08070605.
        startState.setLow((IV1[3] & 0xFF) << 24
                | (IV1[2] & 0xFF) << 16
                | (IV1[1] & 0xFF) << 8
                | IV1[0] & 0xFF);

        startState.setHigh((IV1[7] & 0xFF) << 24
                | (IV1[6] & 0xFF) << 16
                | (IV1[5] & 0xFF) << 8
                | IV1[4] & 0xFF);

        state.setLow(startState.getLow());
        state.setHigh(startState.getHigh());

        mask.setLow((IV2[3] & 0xFF) << 24
                | (IV2[2] & 0xFF) << 16
                | (IV2[1] & 0xFF) << 8
                | IV2[0] & 0xFF);

        mask.setHigh((IV2[7] & 0xFF) << 24
                | (IV2[6] & 0xFF) << 16
                | (IV2[5] & 0xFF) << 8
                | IV2[4] & 0xFF);

        // The mask used is not the raw IV2 but its encryption under the key, so it also depends on
        // the key.
        cipher.processBlock(subKeys, mask, mask, false);
    }

    /**
     * Synchronized like nextByte, so a rekey never lands inside the generation of one byte.
     */
    public synchronized void updateSeed(byte[] seed) {

        if (cipher == null) {
            throw new IllegalStateException("prng was deallocated");
        }

        byte[] tkey = new byte[40];
        byte[] currentKey = cipher.getValue();
        byte[] currentState = new byte[8];
        state.writeTo(currentState, 0);
        byte[] currentMask = new byte[8];
        mask.writeTo(currentMask, 0);

        // There are two digest passes. The first hashes seed, key, state and mask into a new
        // 32-byte key. The second puts that key before the same input, and the first 8 bytes of
        // its result become the new start state.
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                digest.update(tkey, 0, 32);
            }
            digest.update(seed, 0, seed.length);
            digest.update(currentKey, 0, 32);
            digest.update(currentState, 0, 8);
            digest.update(currentMask, 0, 8);

            if (i == 0) {
                System.arraycopy(digest.doFinal(), 0, tkey, 0, 32);
            } else {
                System.arraycopy(digest.doFinal(), 0, tkey, 32, 8);
            }
        }

        byte[] newKey = new byte[32];
        System.arraycopy(tkey, 0, newKey, 0, 32);
        cipher.setValue(newKey);

        startState.setLow(Utils.byte2int(tkey, 32));
        startState.setHigh(Utils.byte2int(tkey, 36));
        state.setLow(startState.getLow());
        state.setHigh(startState.getHigh());

        long time = new java.util.Date().getTime();
        // The new mask puts the high half of the time in low and the low half in high, and is then
        // encrypted under the new key.
        mask.setLow((int) (time >>> 32));
        mask.setHigh((int) time);
        cipher.processBlock(subKeys, mask, mask, false);

        Utils.clean(newKey);
        Utils.clean(tkey);
        Utils.clean(currentKey);
        Utils.clean(currentState);
    }

    public void nextBytes(byte[] ar) {
        for (int i = 0; i < ar.length; i++) {
            ar[i] = nextByte();
        }
    }

    final void fillInts(int[] ar) {

        // Fills only ar[0].
        fillInts(ar, 0, 1);
    }

    final void fillInts(int[] ar, int off, int len) {
        int r;
        int a;
        int ii;

        r = off + len;
        // Each int takes four bytes, with the first byte most significant.
        for (int i = off; i < r; i++) {
            ii = 0;
            for (int n = 0; n < 4; n++) {
                ii <<= 8;
                a = nextByte();
                ii |= a & 255;
            }
            ar[i] = ii;
        }
    }

    /**
     * Each output bit is the low bit of the state after a masked encryption;
     * the state is then masked and encrypted once more.
     */
    private synchronized byte nextByte() {

        if (cipher == null) {
            throw new IllegalStateException("prng was deallocated");
        }

        byte b = 0;
        // Bit i of the byte comes from round i, lowest bit first; the eight rounds cost 16
        // encryptions per byte.
        for (int i = 0; i < 8; i++) {
            state.setLow(state.getLow() ^  mask.getLow());
            state.setHigh(state.getHigh() ^  mask.getHigh());
            cipher.processBlock(subKeys, state, state, false);
            b |= (byte) ((state.getLow() & 1) << i);
            state.setLow(state.getLow() ^  mask.getLow());
            state.setHigh(state.getHigh() ^  mask.getHigh());
            cipher.processBlock(subKeys, state, state, false);
            // A return to startState after the second encryption means the sequence has cycled, so
            // generation stops with an exception.
            if (state.getLow() == startState.getLow()
                    && state.getHigh() == startState.getHigh()) {
                throw new RuntimeException("prng have gotten into a loop");
            }
        }

        return b;
    }

    /**
     * Deallocates the prng, clearing keys and IVs
     */
    public synchronized void free() {
        // After free, cipher is null, so nextByte and updateSeed throw IllegalStateException.
        if (state != null) {
            state.clear();
            state = null;
        }

        startState.clear();
        cipher.free();
        cipher = null;
    }
}
