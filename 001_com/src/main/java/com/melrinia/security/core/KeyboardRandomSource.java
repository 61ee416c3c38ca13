/*
 * Gathers entropy from key presses: each keyPressed event feeds its timestamp and key code into a
 * keyed digest, and after 256 samples the digest output refills a 32-byte pool. nextBytes takes
 * bytes from the pool one at a time, zeroing each one, and blocks on the object's monitor until
 * mix refills the pool and calls notifyAll. The constructor rejects mobile platforms, found by a
 * system property or by the presence of the Android Activity class.
 */
package com.melrinia.security.core;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;

public final class KeyboardRandomSource extends KeyAdapter implements
        RandomSource {

    public KeyboardRandomSource() {

        boolean isForJME = System.getProperty("microedition.configuration") != null;
        boolean isAndroid = true;
        try {
            Class.forName("android.app.Activity");
        } catch (ClassNotFoundException e) {
            isAndroid = false;
        }

        if (isForJME || isAndroid) {
            throw new RuntimeException("KeyboardRandomSource is not supported for mobile platforms");
        }

        digest = new GOST3411Digest(GOST28147CipherParams.DEFAULT_1);
        digest.init(INITIAL_KEY);

        // Setting pos to the pool length marks the pool empty, so the first reads wait for 256
        // samples.
        pos = pool.length;
        sampleCount = 0;
        try {
            Class system = Class.forName("java.lang.System");
            // nanoTime is looked up reflectively; if that lookup fails, timestamp falls back to
            // currentTimeMillis.
            nanoTimeMethod = system.getDeclaredMethod("nanoTime");
        } catch (Throwable t) {
            nanoTimeMethod = null;
        }
    }

    @Override
    public final void nextBytes(byte[] out) {
        for (int i = 0; i < out.length; i++) {
            out[i] = nextPoolByte();

        }
    }

    @Override
    public final void keyPressed(KeyEvent e) {

        int kcode = e.getKeyCode();
        long micro = timestamp();

        // A repeat of the previous key code, as when a key is held down, adds no sample.
        if (lastkcode == kcode) {
            return;
        }

        lastkcode = kcode;
        mix(micro, kcode);

    }

    public final synchronized void flush() {
        // Discards the unread bytes, so later reads block until the next full refill.
        pos = pool.length;
        Utils.clean(pool);
    }

    /** Blocks until the pool has been refilled by enough key presses. */
    private synchronized byte nextPoolByte() {

        while (pos >= pool.length) {
            try {
                // An interrupt is printed and the loop goes on waiting; the method returns only
                // after a refill.
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        byte ret = pool[pos];
        pool[pos] = 0;
        pos++;
        return ret;
    }

    private synchronized void mix(long micro, int kcode) {

        byte[] microArr = Utils.long2byteLE(micro);
        byte[] kcodeArr = Utils.int2byteLE(kcode);

        digest.update(microArr, 0, microArr.length);
        digest.update(kcodeArr, 0, kcodeArr.length);

        sampleCount++;

        Utils.clean(microArr);
        Utils.clean(kcodeArr);

        if (sampleCount < 256) {
            return;
        }

        byte[] digestBytes = digest.doFinal();
        // Only the first 32 bytes of the digest go into the pool, and pos resets so that all of
        // them can be read.
        System.arraycopy(digestBytes, 0, pool, 0, pool.length);
        Utils.clean(digestBytes);
        pos = 0;
        sampleCount = 0;
        this.notifyAll();
    }

    private long timestamp() {
        if (nanoTimeMethod != null) {
            try {
                return (Long) nanoTimeMethod.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return System.currentTimeMillis();
    }

    private final byte[] pool = new byte[32];

    private int pos;
    private double sampleCount;
    private int lastkcode;
    private final GOST3411Digest digest;
    private static final byte[] INITIAL_KEY = {'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', 'I', 'N', 'I', 'T', 'I', 'A', 'L', '_', 'K', 'E', 'Y', '_', '3', '2', '_', 'B', 'Y', 'T', 'E', 'S'};
    private Method nanoTimeMethod;

}
