/*
 * Shows the name of the device's key storage; commit is empty, so nothing is saved.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.security.KeyStorageHelper;

public class USBName extends TextField {

	@Override
	public void commit() {		
	}
	
	@Override
	public void loadValue() {
		String val = KeyStorageHelper.getInstance().getDeviceStorage().getName();
		setValue(val);			
	}
}
