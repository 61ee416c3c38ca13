/*
 * Panel with one button that starts initialising the crypto random generator when it is not yet
 * usable on Windows. start2 records whether the generator is available; if so it starts a shutdown
 * thread, otherwise it disables the button and starts two worker threads. The helper methods find
 * a native window by its title, centre it over this panel's window and retitle it. stop closes the
 * window whose handle sits in lockHandle, if any.
 */
package com.melrinia.ui;

import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.WindowUtils;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

class InitButtonPanel extends CryptoProviderPanel {
    String buttonText;
    JButton button;

    int lockHandle;

    {
        buttonText = "Инициализация ДСЧ";
    }

    public InitButtonPanel(String buttonText) {
        // The default text is kept when the argument is null or only whitespace, so "  " still
        // shows the default label.
        if (buttonText != null && buttonText.trim().length() > 0) {
            this.buttonText = buttonText;
        }
        button = new JButton(this.buttonText);
        ComponentAlignment.setMiddleAlign(button);

        button.addActionListener(new ToolbarActionListener(this));
        add(button);
    }

    @Override
    public void start2() {
        // The assignment inside the condition stores the availability in the inherited active flag
        // before branching.
        if (active = isCryptoAvailable()) {
            new ShutdownThread(this).start();
        } else {
            startWorkers();
        }
    }

    @Override
    public String getType2() {
        return null;
    }

    @Override
    public void stop() {
        // Zero means no window is held; resetting it to zero keeps a second stop from closing the
        // same handle again.
        if (lockHandle != 0) {
            releaseDevice(lockHandle);
            lockHandle = 0;
        }
        // The button is usable only while the generator still needs initialising, so on other
        // systems it always ends up disabled.
        button.setEnabled(!isCryptoAvailable());
    }

    /**
     * Ends the panel's step: closes the sensor window and reports the outcome to the listeners.
     */
    final void runTask() {
        stop();
        fireEnableChanged();
    }

    private boolean isCryptoAvailable() {
        // Any OS whose name lacks "Windows" counts as available without touching the factory,
        // because the || short-circuits.
        return (System.getProperty("os.name").indexOf("Windows") == -1 || CryptoFactory.getInstance().getRndGenerator().isInitialized());
    }

    final void startWorkers() {
        // The button is disabled first, so a click cannot start a second pair of threads while
        // these run.
        button.setEnabled(false);
        new SensorInitThread(this).start();
        new LockPollThread(this).start();
    }

    final int pollLockStatus(String capture) throws Exception {
        int lockHandle;
        final long started = System.currentTimeMillis();
        // Checks every 20 ms for a window with this title and returns 0 once about 5 seconds pass
        // with no match.
        do {
            lockHandle = WindowUtils.findWindowByTitle(capture);
            if (lockHandle != 0) {
                return lockHandle;
            }
            if (System.currentTimeMillis() - started > 5000) {
                return 0;
            }
            Thread.sleep(20);
        } while (true);
    }

    final void positionLockWindow(int lockHandle) throws Exception {
        final long started = System.currentTimeMillis();
        Window parent;
        do {
            parent = SwingUtilities.getWindowAncestor(InitButtonPanel.this);
            if (parent != null) {
                // Covers the parent's lower two thirds: a parent at (100,50) sized 600x300 gives x
                // 100, y 150, width 600, height 200.
                WindowUtils.centerWindow(lockHandle,
                        parent.getX(),
                        parent.getY() + parent.getHeight() / 3,
                        parent.getWidth(),
                        parent.getHeight() * 2 / 3
                );
                return;
            }
            // Gives up without an error if the panel has still not been placed in a window after
            // about 5 seconds.
            if (System.currentTimeMillis() - started > 5000) {
                return;
            }
            Thread.sleep(20);
        } while (true);
    }

    final void lockDevice(int lockHandle, String capture) {
        // Only changes the title of the window with this handle.
        WindowUtils.setWindowTitle(lockHandle, capture);
    }

    private void releaseDevice(int lockHandle) {
        WindowUtils.closeWindow(lockHandle);
    }
}
