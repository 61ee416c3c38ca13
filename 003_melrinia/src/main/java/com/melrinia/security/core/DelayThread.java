/*
 * Sleeps for the owning SecureRng's current sleepMillis, so SecureRng can measure this thread's
 * lifetime by counting yields until it ends.
 */
package com.melrinia.security.core;

class DelayThread extends Thread {

	final SecureRng secureRNG;

	DelayThread(SecureRng secureRNG) {
		super();
		this.secureRNG = secureRNG;
	}

	@Override
	public void run() {
		try {
			sleep(secureRNG.sleepMillis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

};
