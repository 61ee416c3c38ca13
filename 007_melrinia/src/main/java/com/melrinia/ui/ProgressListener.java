/*
 * On each change event, queues a ProgressUpdater holding this listener on the AWT event thread, so
 * the work runs there and not on the thread that fired the event.
 */
package com.melrinia.ui;

import java.awt.EventQueue;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ProgressListener implements ChangeListener{
	final DialogController tracker;
	
	ProgressListener(DialogController tracker1) {
		this.tracker = tracker1; 
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		EventQueue.invokeLater(new ProgressUpdater(this));
	}
}
