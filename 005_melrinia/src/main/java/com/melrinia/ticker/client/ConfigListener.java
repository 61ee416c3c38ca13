/*
 * Routes the settings menu click to the ticker's showSettings, which creates or reuses one dialog.
 */
package com.melrinia.ticker.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConfigListener implements ActionListener {
  ClientTicker ticker;

  ConfigListener(ClientTicker aClientTicker) {
    ticker = aClientTicker;
    }

  public void actionPerformed(ActionEvent aActionEvent) {
    ticker.showSettings();
    }

}
