/*
 * Fires the end-offline-key-session event with RegistrationHelper's cached content, which stays
 * null unless loadOpenKeyData ran first.
 */
package com.melrinia.registrator;

import com.melrinia.util.InterpreterException;
import com.melrinia.harver.core.SessionHolder;

public class OfflineKeySyncEndTask extends SyncTask {

	@Override
	protected void runTask() throws InterpreterException {
		SessionHolder.notifyEvent(
    			"synchronize.end-offline-key-session",
    			new Object[] {RegistrationHelper.getCachedContent()}
		);
	}
}
