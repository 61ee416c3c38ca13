package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.Timer;

public class RetryHandler {
   private int attempts = 0;
   private final long COOLDOWN_MILLIS = 5000;
   private FocusHolder target;

  public RetryHandler(FocusHolder target) {
    this.target = target;
  }

  public void activate() {
    target.activate();
  }

  /**
   * Shows the error, then on every third failure waits five seconds, without blocking the calling
   * thread, before resetting the count and returning focus.
   */
  public void submit(ServiceException ex) {
    new LoginErrorDialog(target).showError(ex);
    attempts += 1;
    if (attempts == 3) {
      Timer cooldown = new Timer((int) COOLDOWN_MILLIS, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          attempts = 0;
          target.requestFocus();
        }
      });
      cooldown.setRepeats(false);
      cooldown.start();
      return;
    }
    target.requestFocus();
  }

  public void deactivate() {
    target.deactivate();
  }
}
