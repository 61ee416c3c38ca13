/*
 * Counts attempts for a PasswordDialog2 owner. Each attempt opens a WindowOpener with the message
 * and then focuses the owner again. On every third attempt the calling thread first blocks for
 * five seconds and the count restarts.
 */
package com.melrinia.ui;

public class AttemptThrottle {
  private int attemptCount = 0;
  private final long pauseMillis = 5000;
  private PasswordDialog2 owner;

  public AttemptThrottle(PasswordDialog2 owner2) {
    this.owner = owner2;
  }

  public void pauseOwner() {
    owner.pause();
  }

  public void attempt(TickerMessage msg) {
    new WindowOpener(owner).open(msg);
    attemptCount++;
    if (attemptCount == 3) {
      try {
        Thread.sleep(pauseMillis);
      } catch (InterruptedException ex) {}
      attemptCount = 0;
    }
    owner.requestFocus();
  }

  public void resumeOwner() {
    owner.resume();
  }
}
