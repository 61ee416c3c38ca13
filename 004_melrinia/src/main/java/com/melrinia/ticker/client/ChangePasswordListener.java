/*
 * Tray menu listener that shows a dialog from one ActionTarget, built around its own new JFrame
 * when the listener is created and reused on every click.
 */
package com.melrinia.ticker.client;

import com.melrinia.ui.ActionTarget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

class ChangePasswordListener implements ActionListener {

    ActionTarget frame;
    
    final ClientTicker ticker;

    ChangePasswordListener(ClientTicker ticker) {
        this.ticker = ticker;
        this.frame = new ActionTarget(new JFrame());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        frame.showDialog();
    }
}
