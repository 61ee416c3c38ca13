/*
 * Drives key generation with keyboard-gathered randomness. start first draws bytes from one random
 * generator, then initializes another on a background thread with this object as the keyboard
 * callback. That generator asks getChar for each keystroke it needs, and getChar blocks on a
 * one-slot queue until putKey delivers a key event. When init returns normally, finish tells the
 * JavaScript side that generation is done.
 */
package com.melrinia.pc_banking.engine.bridge.registry;

import com.melrinia.security.KeyboardRandomCallback;
import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.CryptoProviderType;
import com.melrinia.security.provider.SecureRandomBase;
import com.melrinia.security.provider.CryptoException;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.JsBridgeProxy;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class CComKeyGenerator implements KeyboardRandomCallback {

    /**
     * Lazily created shared instance returned by getInstance.
     */
    private static CComKeyGenerator instance;

    private BlockingQueue<Integer> queue;
    //Номер текущего запрошенного символа
    private volatile int currentCharNum;

    private CComKeyGenerator() {
    }

    public static CComKeyGenerator getInstance() {
        if (instance == null) {
            instance = new CComKeyGenerator();
        }
        return instance;
    }

    public void start() {
        try {
            // Draws 32 bytes and discards them; any failure here is only logged and start goes on.
            SecureRandomBase generator = CryptoFactory.getInstance().getRndGenerator(
                    CryptoProviderType.CRYPTO_COM,
                    CryptoProviderType.CRYPTO_COM33,
                    CryptoProviderType.CRYPTO_COM34,
                    CryptoProviderType.CRYPTO_COM341);

            byte[] randomBytes = new byte[32];
            generator.nextBytes(randomBytes);
        } catch (Throwable e) {
            Handler.writeLog(e.getMessage());
        }
        // Capacity one holds at most one pending key event; each start creates a new queue.
        queue = new ArrayBlockingQueue<>(1);
        Thread thread = new Thread(() -> {
            try {
                SecureRandomBase generator = CryptoFactory.getInstance().getRndGenerator(
                        CryptoProviderType.CRYPTO_COM,
                        CryptoProviderType.CRYPTO_COM33,
                        CryptoProviderType.CRYPTO_COM34,
                        CryptoProviderType.CRYPTO_COM341);
                // Blocks this background thread while the generator calls back into getChar for
                // keystrokes.
                generator.init(this);
            } catch (RuntimeException | CryptoException e) {
                // If init fails, finish is skipped and the JavaScript side is not told generation
                // finished.
                return;
            }
            finish();
        });
        thread.start();
    }

    @Override
    public int getChar(int i, int currentCharNum, int i2) {
        // Stored so putKey can report which character the generator is waiting for.
        this.currentCharNum = currentCharNum;
        try {
            //Ожидать события от JS о нажатии клавиши
            queue.take();
            // Returns the first argument unchanged; the queued key value only serves as a signal
            // to continue.
            return i;
        } catch (InterruptedException e) {
            // -1 reports the interruption back to the generator.
            return -1;
        }
    }

    public int putKey(int event) {
        // Extra presses while an event is still pending are dropped rather than queued.
        if (queue.isEmpty()) {
            queue.add(event);
        }

        return currentCharNum;
    }

    private void finish() {
        try {
            JsBridgeProxy.getInstance().finishGeneration();
        } catch (Exception ex) {
            Handler.writeLog("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0433\u0435\u043d\u0435\u0440\u0430\u0446\u0438\u0438 \u043a\u043b\u044e\u0447\u0430", ex);
        }
    }
}
