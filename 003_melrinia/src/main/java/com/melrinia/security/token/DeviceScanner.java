/*
 * A singleton scanner whose listener forwards device status events to a Lisp function.
 * setLispListener stores a "module.function" name. On each event the listener looks up the module
 * and calls the function with the device, the status and the caller's data.
 */
package com.melrinia.security.token;

import com.melrinia.util.AttributeStore2;
import com.melrinia.util.LispInterpreter;

import java.util.Vector;

public class DeviceScanner extends DefaultDeviceScanner {

	private static DeviceScanner instance = new DeviceScanner();
	String lispListenerFunc;

	DeviceScanner() {

	}

	public static DeviceScanner getInstance() {
		return instance;
	}

	public void setLispListener(final String lispListenerFunc, final Object data) {
		this.lispListenerFunc = lispListenerFunc;
		listener = new DeviceStatusListener() {

			public void deviceStatusChangedEvent(Device device, boolean deviceStatus) {
				try {
					LispInterpreter i = LispInterpreter.getInstance();
					String[] fNames = DeviceScanner.this.lispListenerFunc.split("\\.");
					// "mod.fn" splits into two parts. "fn" or "a.b.c" throws, and that exception
					// is printed by the catch below.
					if (fNames.length != 2) {
						throw new IllegalStateException("Incorrect name of the function, must to be \"modulename.function\"");
					}
					AttributeStore2 mas = i.getModule(fNames[0]);
					String fStr = fNames[1];
					Vector fData = new Vector(3);
					fData.add(device);
					fData.add(Boolean.valueOf(deviceStatus));
					fData.add(data);
					LispInterpreter.getInstance().callFunction(fStr, fData, mas);
				} catch (Exception e) {
					// Failures are only printed, so the code that raised the event is never
					// interrupted.
					e.printStackTrace();
				}
			}

		};
	}

}
