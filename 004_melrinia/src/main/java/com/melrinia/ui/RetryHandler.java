package com.melrinia.ui;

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
   * Shows the error, then on every third failure blocks the calling thread for five seconds before
   * resetting the count. If this runs on the event thread, the UI freezes for that time.
   */
  public void submit(ServiceException ex) {
    new LoginErrorDialog(target).showError(ex);
    attempts += 1;
    if (attempts == 3) {
      try {
        Thread.sleep(COOLDOWN_MILLIS);
      } catch (InterruptedException e) {
      }
      attempts = 0;
    }
    target.requestFocus();
  }

  public void deactivate() {
    target.deactivate();
  }
}
