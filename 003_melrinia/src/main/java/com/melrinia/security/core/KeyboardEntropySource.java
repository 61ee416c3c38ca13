/*
 * Collects entropy from key presses and hands it out as random bytes. Each accepted key event
 * feeds its timestamp and key code into a digest initialized with a fixed key, and after enough
 * events the digest output refills a 32-byte pool. fillBytes reads the pool one byte at a time and
 * blocks until a refill, so callers wait for the user to type. The pool, its position and the
 * event count are shared between the event thread and readers under the instance lock.
 */
package com.melrinia.security.core;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;

public final class KeyboardEntropySource extends KeyAdapter implements RandomBytesFiller {
    private static final byte[] seedKey = {
            (byte) 0x5A, (byte) 0x5A, (byte) 0x5A, (byte) 0x5A, (byte) 0x5A, (byte) 0x5A, (byte) 0x5A, (byte) 0x5A,
            (byte) 0x5A, (byte) 0x5A, (byte) 0x5A, (byte) 0x5A, (byte) 0x5A, (byte) 0x5A, (byte) 0x5A, (byte) 0x5A,
            (byte) 0x5A, (byte) 0x5A, (byte) 0x5A, (byte) 0x5A, (byte) 0x5A, (byte) 0x5A, (byte) 0x5A, (byte) 0x5A,
            (byte) 0x5A, (byte) 0x5A, (byte) 0x5A, (byte) 0x5A, (byte) 0x5A, (byte) 0x5A, (byte) 0x5A, (byte) 0x5A
    };
    private HashEngine digest;

    private byte[] pool;
    private int poolPosition;
    private double bitsMixed;

    private int lastKeyCode;

    private Method nanoTimeMethod;

    public KeyboardEntropySource() {
        pool = new byte[32];

        // The instance refuses to run when a micro-edition configuration property is set or when
        // an Android class can be loaded.
        boolean isMicro = System.getProperty("microedition.configuration") != null;
        boolean isDroid = true;

        try {
            Class.forName("android.app.Activity");
        } catch (ClassNotFoundException ex) {
            isDroid = false;
        }

        if (isMicro || isDroid) {
            throw new RuntimeException("KeyboardRandomSource is not supported for mobile platforms");
        }

        digest = new HashEngine(SBox.sBox1);
        digest.init(seedKey);

        // A position equal to the pool length marks the pool as empty, so reads block until the
        // first refill.
        poolPosition = pool.length;
        bitsMixed = 0.0;

        try {
            Class systemClass = Class.forName("java.lang.System");
            // nanoTime is looked up reflectively; if the lookup fails, currentTimeNanos falls back
            // to the millisecond clock.
            nanoTimeMethod = systemClass.getDeclaredMethod("nanoTime");
        } catch (Throwable nsme) {
            nanoTimeMethod = null;
        }
    }

    public final void fillBytes(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = nextPoolByte();
        }
    }

    @Override
    public final void keyPressed(KeyEvent e) {
        int keyCode = e.getKeyCode();
        long nanoseconds = currentTimeNanos();

        // ignore autorepeat
        if (lastKeyCode == keyCode) {
            return;
        }

        lastKeyCode = keyCode;
        mixKeyEvent(nanoseconds, keyCode);
    }

    public final synchronized void reset() {
        poolPosition = pool.length;
        Utils.clean(pool);
    }

    private synchronized byte nextPoolByte() {
        // The wait sits in a loop rather than a single call because a wakeup can arrive without a
        // refill. An interrupt is printed and waiting resumes.
        while (poolPosition >= pool.length) {
            try {
                wait();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        byte result = pool[poolPosition];

        // clear byte from pool
        pool[poolPosition] = 0;
        poolPosition++;

        return result;
    }

    private synchronized void mixKeyEvent(long nanoseconds, int keycode) {
        byte[] nanosBytes = Utils.long2byteLE(nanoseconds);
        byte[] codeBytes = Utils.int2byteLE(keycode);

        digest.update(nanosBytes, 0, nanosBytes.length);
        digest.update(codeBytes, 0, codeBytes.length);
        // Each event counts as one bit, so a refill needs 8 * 32 = 256 accepted key presses.
        bitsMixed += 1.0;

        // clear memory
        Utils.clean(nanosBytes);
        Utils.clean(codeBytes);

        // write bytes and set position to zero
        if (bitsMixed >= 8 * pool.length) {
            byte[] digestBytes = digest.doFinal();

            System.arraycopy(digestBytes, 0, pool, 0, pool.length);

            // clear memory
            Utils.clean(digestBytes);

            poolPosition = 0;
            bitsMixed = 0.0;

            // Wakes every reader blocked in nextPoolByte now that poolPosition is back at zero.
            notifyAll();
        }
    }

    private long currentTimeNanos() {
        if (nanoTimeMethod != null) {
            try {
                return ((Long) nanoTimeMethod.invoke(null)).longValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return System.currentTimeMillis();
    }
}
