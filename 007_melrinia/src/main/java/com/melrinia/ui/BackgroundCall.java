package com.melrinia.ui;

import com.melrinia.util.StateRunnable;

/**
 * Task that invokes the named target and prints any failure.
 */
final class BackgroundCall extends StateRunnable {

    final String target;

    BackgroundCall(String target) {
        this.target = target;
    }

    @Override
    public void run() {
        // Every Throwable, errors included, is caught and only printed, so a failing call never
        // ends the worker thread.
        try {
            AppContext2.invokeCallback(target, new Object[0]);
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

}
