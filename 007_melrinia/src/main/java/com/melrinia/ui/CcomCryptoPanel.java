package com.melrinia.ui;

import com.melrinia.security.gost.CryptoFactory;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Toolkit;

import javax.swing.JProgressBar;

/**
 * Key generator panel of the Crypto-COM provider: its random generator is seeded from the user's
 * key strokes (KeyTimingListener), and the bar shows how far the seeding has come.
 */
class CcomCryptoPanel extends CryptoProviderPanel {
    final JProgressBar progressBar = new JProgressBar();
    private KeyTimingListener listener;
    private Thread seeder;

    CcomCryptoPanel() {
        setLayout(new BorderLayout());
        add(progressBar, BorderLayout.CENTER);
    }

    @Override
    public synchronized void start2() {
        if (seeder != null && seeder.isAlive()) return;
        listener = new KeyTimingListener(this);
        Toolkit.getDefaultToolkit().addAWTEventListener(listener, AWTEvent.KEY_EVENT_MASK);
        active = true;
        seeder = new SeedThread();
        seeder.start();
    }

    @Override
    public synchronized void stop() {
        if (listener != null) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(listener);
        }
        if (seeder != null) {
            seeder.interrupt();
            seeder = null;
        }
    }

    @Override
    public String getType2() {
        return null;
    }

    /**
     * Runs the provider's seeding, which asks the listener for key strokes until it has enough;
     * then the panel reports the step as complete.
     */
    private class SeedThread extends Thread {
        private final KeyTimingListener keys = listener;

        public void run() {
            try {
                CryptoFactory.getInstance().getRndGenerator().setSeed(keys);
                active = false;
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                Toolkit.getDefaultToolkit().removeAWTEventListener(keys);
            }
            fireEnableChanged();
        }
    }
}
