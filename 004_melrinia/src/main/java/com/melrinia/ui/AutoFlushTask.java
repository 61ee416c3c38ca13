package com.melrinia.ui;

import java.io.IOException;

/**
 * Periodic task flushing the rolling log; failures are reported to stderr and do not stop later
 * runs.
 */
class AutoFlushTask extends CancellableTask {
	
	AutoFlushTask( RollingFileOutputStream os ) {
		this.logWriter = os;
	}
	
	public void run() {
		try {
			logWriter.flush();
		} catch (IOException ex) {
			System.err.println("Autoflush: error writing to log file "
					+ logWriter.file);
			ex.printStackTrace( System.err );
		}
	}
	
	final RollingFileOutputStream logWriter;

}
