/*
 * Adapts the target's invokeCallback call to a Runnable.
 */
package com.melrinia.ui;

class CallbackRunner implements Runnable {

    final CallbackTarget target;

    CallbackRunner(CallbackTarget target) {
        this.target = target;
    }

    public void run() {
        target.invokeCallback();
    }
}
