/*
 * Implemented by injected objects that OfflineWebEngine.stop shuts down.
 */
package com.melrinia.pc_banking.engine;

public interface IExecution {
	void shutdown();
}
