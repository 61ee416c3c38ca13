package com.melrinia.security.core;

/**
 * The helper thread whose run SecureRandomGenerator times by counting its own yields: it naps for
 * the owner's current nap length in milliseconds (fallbackCount, grown when a sample was too short).
 */
class JitterThread extends Thread {

	final SecureRandomGenerator owner;

	JitterThread(SecureRandomGenerator owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {
		try {
			sleep(owner.fallbackCount);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
