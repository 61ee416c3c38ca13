/*
 * Registers a handler with the toolkit for all mouse-motion events, packaged as a PrivilegedAction
 * so a caller can run it through AccessController.doPrivileged.
 */
package com.melrinia.ui;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.security.PrivilegedAction;

class AwtListenerRegistrar implements PrivilegedAction {

    final Toolkit toolkit;
    final AwtEventHandler listener;

    AwtListenerRegistrar(AwtEventHandler mouseAdapter, Toolkit toolkit1) {
        listener = mouseAdapter;
        toolkit = toolkit1;
    }

    public Object run() {
        toolkit.addAWTEventListener(listener, AWTEvent.MOUSE_MOTION_EVENT_MASK);
        // The registration produces no result, so null is returned.
        return null;
    }
}
