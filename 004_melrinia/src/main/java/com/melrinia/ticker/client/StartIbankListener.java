/*
 * Menu listener that asks the shared BasePageHandler instance to show the page named "ibank2" on
 * each click.
 */
package com.melrinia.ticker.client;

import com.melrinia.ui.BasePageHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartIbankListener implements ActionListener {

    final ClientTicker ticker;

    StartIbankListener(ClientTicker ticker) {
        this.ticker = ticker;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        BasePageHandler.getInstance().showPage("ibank2");
    }
}
