/*
 * Closes the owning message dialog on Escape, setting its result to -1 before closeDialog runs so
 * the value is in place as the dialog closes.
 */
package com.melrinia.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EscKeyListener extends KeyAdapter {
    
	final MessageDialog owner;

    EscKeyListener(MessageDialog owner1) {
        super();
		owner = owner1;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
            owner.result = -1;
            owner.closeDialog();
        }
    }
}
