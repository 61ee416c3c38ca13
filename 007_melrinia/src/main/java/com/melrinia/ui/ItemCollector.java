/*
 * A Runnable that, each time it runs, sends the listener a TEXT_VALUE_CHANGED event from the
 * stored source, so the notification can be handed to anything that executes Runnables.
 */
package com.melrinia.ui;

import com.melrinia.util.ComponentEventBinder;
import java.awt.event.TextEvent;

class ItemCollector implements Runnable {

    final Object source;
    final ComponentEventBinder listener;

    ItemCollector(ComponentEventBinder l, Object src) {
        listener = l;
        source = src;
    }

    public void run() {
        listener.textValueChanged(new TextEvent(source, TextEvent.TEXT_VALUE_CHANGED));
    }
}
