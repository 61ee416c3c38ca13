/*
 * Feeds keystrokes to a keyboard random callback. The caller's thread blocks in getChar until the
 * user types a character different from the last one. Key events arriving through eventDispatched
 * release that thread and move the owner's progress bar. Both sides share lock, lastTime and
 * lastState. lastTime holds the moment waiting began, or Long.MAX_VALUE when no one waits, so keys
 * typed outside a wait, or stamped before it began, are ignored.
 */
package com.melrinia.ui;

import com.melrinia.security.KeyboardRandomCallback;

import java.awt.AWTEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

/**
 * Коллбэк KeyboardRandomCallback: ожидает нажатия клавиши пользователем
 * и отображает ход ввода в окне-владельце
 */
class KeyTimingListener implements KeyboardRandomCallback, AWTEventListener {
    private final Object lock;
    private volatile int lastState;
    private char lastChar;
    private volatile long lastTime;
    final CcomCryptoPanel owner;

    KeyTimingListener(CcomCryptoPanel dialog) {
        owner = dialog;
        lock = new Object();
        lastState = 0;
        lastChar = 0;
        lastTime = Long.MAX_VALUE;
    }

    /**
     * On state 1 the bar's maximum is set to length on the event thread. Returns keyIndex once a
     * key arrives, or -1 if the wait is interrupted.
     */
    public int getChar(int keyIndex, int state, int length) {
        if (state == 1)
            SwingUtilities.invokeLater(new ProgressMaximumSetter(this, length));

        lastState = state;

        try {
            waitForKey();
            return keyIndex;
        } catch (InterruptedException ignore) {
        }
        return -1;
    }

    public void eventDispatched(AWTEvent event) {
        if (event instanceof KeyEvent)
            handleKeyEvent((KeyEvent) event);
    }

    private void handleKeyEvent(KeyEvent event) {
        if (event.getID() != 400) return;
        char keyChar = event.getKeyChar();
        if (keyChar == lastChar) return;
        if (event.getWhen() > lastTime) {
            owner.progressBar.setValue(lastState);
            lastChar = keyChar;
            releaseWaiter();
        }
    }

    private void waitForKey() throws InterruptedException {
        synchronized (lock) {
            lastTime = System.currentTimeMillis();
            lock.wait();
        }
    }

    private void releaseWaiter() {
        synchronized (lock) {
            lastTime = Long.MAX_VALUE;
            lock.notifyAll();
        }
    }
}
