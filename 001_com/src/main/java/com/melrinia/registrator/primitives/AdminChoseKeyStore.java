/*
 * Key-store chooser whose empty-store report shows a localized error dialog, then throws
 * IllegalArgumentException with the key keystore_is_empty.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.MessageDialog;
import com.melrinia.registrator.Scenario;

public class AdminChoseKeyStore extends ChoseKeyStore {
	
	@Override
	protected void reportEmptyKeyStore() {
		MessageDialog.showMessage(Scenario.getInstance().getString ("error"),
			Scenario.getInstance().getString("keystore_is_empty"));
		throw new IllegalArgumentException("keystore_is_empty");
	}
}
