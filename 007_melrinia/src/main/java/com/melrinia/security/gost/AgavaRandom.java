/*
 * Wraps a native random generator state held as a long handle: fillRandom writes bytes from it and
 * finalize frees it. New instances get their own state, cloned from one shared default state
 * created at class load.
 */
package com.melrinia.security.gost;

import com.melrinia.security.RandomCallback;

final class AgavaRandom
extends RandomSource {
    private static final AgavaRandom DEFAULT = new AgavaRandom(AgavaC.agava_Random_State());
    private long state;

    private AgavaRandom(long state) {
        this.state = state;
    }

    public AgavaRandom() {
        this.state = AgavaRandom.createState();
    }

    @Override
    public void setSeed(RandomCallback seed) {
    }

    @Override
    public void nextBytes2(byte[] bytes) {
    }

    @Override
    public void fillRandom(byte[] bytes) {
        AgavaC.agava_Random(this.state, bytes);
    }

    @Override
    protected void finalize() {
        AgavaC.mem_free(this.state);
    }

    /**
     * Synchronized because every caller reads the shared DEFAULT handle; 32 bytes are drawn from
     * it and discarded before the clone is taken.
     */
    public synchronized static long createState() {
        byte[] randomBytes = new byte[32];
        AgavaC.agava_Random(DEFAULT.state, randomBytes);
        return AgavaC.clone_Agava_Random_State(DEFAULT.state);
    }
}
