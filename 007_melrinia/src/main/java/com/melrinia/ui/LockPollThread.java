package com.melrinia.ui;

import com.melrinia.security.gost.CryptoFactory;

import java.security.SecureRandom;

/**
 * Seeds the crc2 random generator (its library opens the sensor window SensorInitThread looks
 * for), then ends the panel's task.
 */
class LockPollThread extends Thread {
    final InitButtonPanel owner;

    LockPollThread(InitButtonPanel owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            byte[] seed = new byte[32];
            new SecureRandom().nextBytes(seed);
            CryptoFactory.getInstance().getRndGenerator().setSeed(seed);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        owner.runTask();
    }
}
