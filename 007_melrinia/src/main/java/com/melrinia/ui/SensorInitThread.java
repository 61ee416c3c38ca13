package com.melrinia.ui;

class SensorInitThread extends Thread {

final InitButtonPanel owner;

SensorInitThread(InitButtonPanel conn) {
	this.owner = conn;
}

/**
 * Zero handle means no window was found, so positioning and locking are skipped; any failure is
 * printed and the thread ends.
 */
public void run() {
	try {
		owner.windowHandle = owner.pollLockStatus(
			"Crx - Инициализация датчика"); 
		if (owner.windowHandle != 0) {
			owner.positionLockWindow(owner.windowHandle);
			owner.lockDevice(
				owner.windowHandle,
				owner.buttonText);
			}
	} catch (Exception e) {
		e.printStackTrace();
		}
}
}
