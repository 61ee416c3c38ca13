/*
 * Background thread that asks DeviceStorageHelper to list connected devices;
 * HarverApplet.loadConfig starts it as a daemon when a driver is installed.
 */
package com.melrinia.harver;

import com.melrinia.security.token.DeviceStorageHelper;

class DeviceDriverThread extends Thread {
    DeviceDriverThread(HarverApplet applet) {
        this.applet = applet;
    }

    public void run() {
        DeviceStorageHelper.listConnectedDevices();
    }

    final HarverApplet applet;

}
