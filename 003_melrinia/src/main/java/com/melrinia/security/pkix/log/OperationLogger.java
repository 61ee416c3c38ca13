/*
 * Writes start and end lines for one operation to an SLF4J logger. logStart also makes an
 * operation id from the current time and thread id, each in hex, and logs it on a separate line.
 */
package com.melrinia.security.pkix.log;

import org.slf4j.Logger;

public class OperationLogger {

	private String operationId;
	private final LogValue operation;
	private final Logger logger;

	public OperationLogger(LogValue operation, Logger logger) {
		this.operation = operation;
		this.logger = logger;
	}
	
	public void logStart() {
		String id = Long.toHexString(System.currentTimeMillis()) + "-" + Long.toHexString(Thread.currentThread().getId());
		operationId = id;
		// The id goes on its own line ending in ", "; logEnd does not repeat it.
		logger.info(new LogField(LogKey.OPID, operationId).toString() + ", ");
		LogField f1 = new LogField(LogKey.OPERATION, operation);
		// A String here takes the Object constructor and prints the same as LogValue.START.
		LogField f2 = new LogField(LogKey.STATUS, "START");
		logger.info(LogField.formatFields(f1, f2));
	}
	public void logEnd() {
		LogField f1 = new LogField(LogKey.OPERATION, operation);
		LogField f2 = new LogField(LogKey.STATUS, "END");
		logger.info(LogField.formatFields(f1, f2));
	}
}
