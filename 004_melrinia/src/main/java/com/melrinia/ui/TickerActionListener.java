/*
 * Casts the application singleton to ClientTicker and opens its ticker dialog; any other
 * application type throws ClassCastException.
 */
package com.melrinia.ui;

import com.melrinia.ticker.client.ClientTicker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TickerActionListener implements ActionListener {
  public void actionPerformed(ActionEvent e) {
    ((ClientTicker) TickerApplication.getInstance()).showTickerDialog();
  }
}
