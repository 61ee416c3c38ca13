/*
 * Runnable that, when run, sends a new TEXT_VALUE_CHANGED TextEvent for the stored source to the
 * stored listener.
 */
package com.melrinia.ui;

import java.awt.event.TextEvent;

class TextChangeNotifier implements Runnable {
	final Object source;
	final EventBinder listener;

	TextChangeNotifier(EventBinder listener, Object source) {
		this.listener = listener;
		this.source = source;
	}

	public void run() {
		listener.textValueChanged(new TextEvent(source, TextEvent.TEXT_VALUE_CHANGED));
	}
}
