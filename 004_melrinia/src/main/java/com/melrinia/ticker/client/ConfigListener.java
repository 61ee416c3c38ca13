/*
 * Menu listener that opens the ticker's settings dialog; showTickerDialog creates that dialog on
 * first use and reuses it afterward.
 */
package com.melrinia.ticker.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConfigListener implements ActionListener {

    final ClientTicker ticker;

    ConfigListener(ClientTicker ticker) {
        this.ticker = ticker;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ticker.showTickerDialog();
    }
}
