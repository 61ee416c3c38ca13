/*
 * Stamps the owning launcher's start time with the current clock on each AWT event it receives,
 * then forwards that event to the shared application context.
 */
package com.melrinia.ui;

import java.awt.AWTEvent;
import java.awt.event.AWTEventListener;

class ActivityListener implements AWTEventListener {
    final AppletLauncher owner;

    ActivityListener(AppletLauncher applet) {
        owner = applet;
    }

    public void eventDispatched(AWTEvent event) {
        owner.startTime = System.currentTimeMillis();
        AppContext2.getInstance().handleEvent(event);
    }
}
