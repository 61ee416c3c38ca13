/*
 * Shows the login device's serial number and records it as key value 7 on load. saveValue
 * deliberately stores nothing, so edits are never saved.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.AppConfig;
import com.melrinia.registrator.Scenario;

public class TokenSerial extends TextField
{
	@Override
	public void loadValue()
	{
		String serialNumber = AppConfig.getLoginContext2().getDevice().getSerialNumber();
		setValue(serialNumber);
		Scenario.getInstance().setKeyValue("7", serialNumber);
	}

	@Override
	public void saveValue() {}
}
