package com.melrinia.ui;

/**
 * Starts the applet's client session: tasks scheduled by an earlier applet in the same JVM are
 * dropped and a fresh scheduler takes their place.
 */
class SessionStarter extends Thread {

    SessionStarter() {
        super("Session Starter");
    }

    public void run() {
        AppContext2.resetSession();
    }
}
