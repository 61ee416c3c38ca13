/*
 * Captures a maximum and, when run, applies it to the progress bar reached through the listener's
 * owner.
 */
package com.melrinia.ui;

class ProgressMaximumSetter implements Runnable {
	final KeyTimingListener keyTimingListener;
	final int maximum;
	ProgressMaximumSetter(KeyTimingListener keyTimingListener,int maximum) {
		this.keyTimingListener = keyTimingListener;
		this.maximum=maximum;
	}
	public void run() {
		this.keyTimingListener.owner.progressBar.setMaximum(maximum);
	}
}
