/*
 * On window closing, calls finish on the owning SyncDialog only when its isClosable returns false.
 */
package com.melrinia.util;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener2 extends WindowAdapter {

	private SyncDialog owner;
	
	public WindowCloseListener2(SyncDialog owner) {
		this.owner = owner;
	}
	
	@Override
	public void windowClosing(WindowEvent e) {
		if (!owner.isClosable())
			owner.finish();
	}
}
