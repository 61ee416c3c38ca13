package com.melrinia.ui;

/**
 * Starts the client once the applet's crypto is configured: sends the "applet" start event, as
 * AppletLauncher.main does for a standalone run.
 */
class StartupThread extends Thread {

    final AppletLauncher launcher;

    StartupThread(AppletLauncher launcher) {
        super("Startup");
        this.launcher = launcher;
    }

    public void run() {
        AppContext2.getInstance().getEvents().firePropertyChange("applet", null, "start");
    }
}
