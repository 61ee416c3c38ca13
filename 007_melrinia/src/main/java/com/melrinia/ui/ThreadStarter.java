/*
 * Loads and processes a BackgroundCommand's result, always closes its progress monitor, then
 * starts finishr on a new thread.
 */
package com.melrinia.ui;

class ThreadStarter implements Runnable {

	final Runnable finishr;

	final BackgroundCommand cmd;

	ThreadStarter(BackgroundCommand cmd, Runnable finishr) {
		this.cmd = cmd;
		this.finishr = finishr;
	}

	public void run() {
		try {
			cmd.processResult(cmd.loadResult());
		} finally {
			cmd.progressMonitor.close();
		}

		new Thread(finishr).start();
	}
}
