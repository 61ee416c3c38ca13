/*
 * Provides a guarded front end over a CipherEngine. Both init overloads reject modes other than
 * MODE_ENCRYPT or MODE_DECRYPT and padding values outside PADDING_0 to PADDING_3, then pass the
 * arguments to the engine. Only the four-argument overload also checks the sync length against the
 * engine. update and both doFinal overloads forward to the engine and throw IllegalStateException
 * until some init has completed.
 */
package com.melrinia.security.core;

abstract class AbstractCipherMode {
    private final CipherEngine engine;

    public static final int MODE_ENCRYPT = 0;
    public static final int MODE_DECRYPT = 1;

    public static final int PADDING_0 = 0;
    public static final int PADDING_1 = 1;
    public static final int PADDING_2 = 2;
    public static final int PADDING_3 = 3;

    
    /**
     * Set only after engine.init returns without throwing. Nothing here ever clears it, so a later
     * init that throws leaves any earlier initialization in force.
     */
    private boolean initialized = false;

    protected AbstractCipherMode(CipherEngine engine) {
        this.engine = engine;
    }

    /**
     * Checks run in the order mode, sync length, padding. Reading sync.length means a null sync
     * fails here with a NullPointerException and never reaches the engine.
     */
    protected final void init(int mode, byte[] key, byte[] sync, int padding) {
        if (!(mode == MODE_ENCRYPT || mode == MODE_DECRYPT))
            throw new IllegalArgumentException("invalid mode or padding specified");
        if (sync.length != engine.getSyncLength())
            throw new IllegalArgumentException("sync must be " + engine.getSyncLength() + " byte long");
        if (!(padding == PADDING_0 || padding == PADDING_1 || padding == PADDING_2 || padding == PADDING_3))
            throw new IllegalArgumentException("invalid padding specified");
        engine.init(mode, key, sync, padding);
        initialized = true;
    }

    /**
     * Same mode and padding checks, but the engine receives null as sync, so no sync length is
     * checked.
     */
    protected final void init(int mode, byte[] key, int padding) {
        if (!(mode == MODE_ENCRYPT || mode == MODE_DECRYPT))
            throw new IllegalArgumentException("invalid mode or padding specified");
        if (!(padding == PADDING_0 || padding == PADDING_1 || padding == PADDING_2 || padding == PADDING_3))
            throw new IllegalArgumentException("invalid padding specified");
        engine.init(mode, key, null, padding);
        initialized = true;
    }

    /**
     * Returns whatever count the engine reports; buffer offsets and lengths are passed through
     * unchecked.
     */
    public int update(byte[] input, int inOffset, byte[] output, int outOffset, int inLen) {
        if (!initialized)
            throw new IllegalStateException("cipher is not initialized");
        return engine.update(input, inOffset, output, outOffset, inLen);
    }

    public int doFinal(byte[] input, int inOffset, byte[] output, int outOffset, int inLen) {
        if (!initialized)
            throw new IllegalStateException("cipher is not initialized");
        return engine.doFinal(input, inOffset, output, outOffset, inLen);
    }

    public int doFinal(byte[] input, int inOffset) {
        if (!initialized)
            throw new IllegalStateException("cipher is not initialized");
        return engine.doFinal(input, inOffset);
    }
}
