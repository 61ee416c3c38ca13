/*
 * Runnable that makes the given overlay dialog visible when it runs.
 */
package com.melrinia.ui;

class ShowWindowTask implements Runnable {
	final ModalOverlayDialog window;

	ShowWindowTask(ModalOverlayDialog w) {
		window = w;
	}

	public void run() {
		window.setVisible(true);
	}
}
