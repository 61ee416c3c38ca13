/*
 * Handles the exit item: it first writes the view's current size into the profile, then calls
 * AbstractTicker.exitApp so the size isn't lost.
 */
package com.melrinia.ticker.client;

import com.melrinia.ui.AbstractTicker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExitListener implements ActionListener {
  ClientTicker ticker;

  ExitListener(ClientTicker aClientTicker) {
    ticker = aClientTicker;
    }

  @Override
  public void actionPerformed(ActionEvent aActionEvent) {
    ticker.saveWindowSize();
    AbstractTicker.exitApp();
  }

}
