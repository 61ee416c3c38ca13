/*
 * A Runnable that, on each run, sends the stored ComponentEventBinder a new TEXT_VALUE_CHANGED
 * TextEvent whose source is the stored text component.
 */
package com.melrinia.util;

import java.awt.event.TextEvent;

import javax.swing.text.JTextComponent;

class TextChangeNotifier implements Runnable {
	final JTextComponent component;
	final ComponentEventBinder listener;

	TextChangeNotifier(ComponentEventBinder listener, JTextComponent component) {
		this.listener = listener;
		this.component = component;
	}

	@Override
	public void run() {
		listener.textValueChanged(new TextEvent(component, TextEvent.TEXT_VALUE_CHANGED));
	}
}
