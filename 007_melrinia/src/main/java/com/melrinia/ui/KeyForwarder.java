package com.melrinia.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Swallows every key press on the wait overlay's panel, so nothing under it acts on the keys.
 */
class KeyForwarder extends KeyAdapter {
    final LoadingPanel panel;
    final GlassPaneHost host;

    KeyForwarder(LoadingPanel panel, GlassPaneHost host) {
        this.panel = panel;
        this.host = host;
    }

    public void keyPressed(KeyEvent e) {
        e.consume();
    }
}
