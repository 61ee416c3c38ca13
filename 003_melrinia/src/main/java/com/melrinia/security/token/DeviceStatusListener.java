/*
 * A callback taking a device and a status flag; DeviceScanner installs one that forwards events to
 * Lisp.
 */
package com.melrinia.security.token;

public interface DeviceStatusListener {

	public void deviceStatusChangedEvent(Device device, boolean deviceStatus);
}
