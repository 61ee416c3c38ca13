/*
 * A Runnable that brings the given frame to the front and repaints it.
 */
package com.melrinia.ui;

import javax.swing.JFrame;

final class FrontFrameTask implements Runnable {
	final JFrame frame;

	FrontFrameTask(JFrame frame) {
		this.frame = frame;
	}

	public void run() {
		frame.toFront();
		frame.repaint();
	}
}
