/*
 * Shows the token's serial number, stores it in scenario field "7", and leaves commit empty, so
 * nothing is written back.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.ClientSession;

public class TokenSerial extends TextField {

	@Override
	public void commit() {		
	}
	
	@Override
	public void loadValue() {
		String val = ClientSession.getLoginContext().getDevice().getSerialNumber();
		setValue(val);
		Scenario scenario = Scenario.getInstance(); 
		scenario.setField("7", val);
	}
}
