/*
 * Swallows key presses by consuming each keyPressed event, so later listeners and default handling
 * treat it as already used; key typed and key released events are not touched.
 */
package com.melrinia.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ConsumeKeyAdapter extends KeyAdapter {
	final GlassPaneHost keyTarget;
	final LoadingPanel parentComponent;

	ConsumeKeyAdapter(LoadingPanel parentComponent, GlassPaneHost keyTarget) {
		super();
		this.parentComponent = parentComponent;
		this.keyTarget = keyTarget;
	}

	public void keyPressed(KeyEvent e) {
		e.consume();
	}
}
