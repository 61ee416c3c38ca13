/*
 * Asks the shared UrlOpener to open the fixed target "ibank2" whenever the menu item is clicked.
 */
package com.melrinia.ticker.client;

import com.melrinia.ui.UrlOpener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartIbankListener implements ActionListener {
  ClientTicker ticker;

  StartIbankListener(ClientTicker aClientTicker) {
    ticker = aClientTicker;
    }

  public void actionPerformed(ActionEvent aActionEvent) {
    UrlOpener.getInstance().open("ibank2");
    }

}
