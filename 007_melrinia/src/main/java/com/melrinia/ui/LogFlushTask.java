/*
 * Task that flushes the given RolloverLog each time it runs.
 */
package com.melrinia.ui;

import com.melrinia.util.StateRunnable;

import java.io.IOException;

class LogFlushTask extends StateRunnable {

final RolloverLog log;

LogFlushTask(RolloverLog log) {
	this.log = log;
}

public void run() {
	try {
		log.flush();
	} catch (IOException e) {
		System.err.println("Autoflush: error writing to log file " + log.logFile);
		e.printStackTrace(System.err);
	}
}

}
