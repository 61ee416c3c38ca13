/*
 * Menu listener for exit: it writes the ticker window's size into the configuration before calling
 * TickerApplication.exit, so the size is stored first.
 */
package com.melrinia.ticker.client;

import com.melrinia.ui.TickerApplication;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExitListener implements ActionListener {

    final ClientTicker ticker;

    ExitListener(ClientTicker ticker) {
        this.ticker = ticker;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ticker.saveWindowSize();
        TickerApplication.exit();
    }
}
