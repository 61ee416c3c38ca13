/*
 * Background thread that gets a lock handle from the owner and, if it is nonzero, positions its
 * window and locks the device; exceptions are printed.
 */
package com.melrinia.ui;

class SensorInitThread extends Thread {

final InitButtonPanel owner;

SensorInitThread(InitButtonPanel conn) {
	this.owner = conn;
}

public void run() {
	try {
		owner.lockHandle = owner.pollLockStatus(
			"Crx - Инициализация датчика"); 
		if (owner.lockHandle != 0) {
			owner.positionLockWindow(owner.lockHandle);
			owner.lockDevice(
				owner.lockHandle,
				owner.buttonText);
			}
	} catch (Exception e) {
		e.printStackTrace();
		}
}
}
