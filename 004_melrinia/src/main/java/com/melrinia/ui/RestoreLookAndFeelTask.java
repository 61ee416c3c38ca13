/*
 * Runnable that writes a line to standard error and then reinstalls the application's look and
 * feel through TickerApplication.setupLookAndFeel.
 */
package com.melrinia.ui;

/**
 * Восстанавливает l&f для всего приложения.
 */
class RestoreLookAndFeelTask implements Runnable {
  final LookAndFeelListener owner;

  RestoreLookAndFeelTask(LookAndFeelListener owner) {
    this.owner = owner;
  }

  public void run() {
    System.err.println("restore melrinia l&f");
    TickerApplication.setupLookAndFeel();
  }
}
