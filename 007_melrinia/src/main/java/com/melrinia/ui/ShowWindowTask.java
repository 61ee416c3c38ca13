/*
 * Runnable that sets the held BlockingDialog visible whenever it is run.
 */
package com.melrinia.ui;

class ShowWindowTask implements Runnable {
    final BlockingDialog window;

    ShowWindowTask(BlockingDialog window) {
        this.window = window;
    }

    public void run() {
        window.setVisible(true);
    }
}
