/*
 * Runnable that asks a log stream to rotate; an IOException is printed to standard error rather
 * than thrown out of run.
 */
package com.melrinia.util;

import java.io.IOException;

class RotatingLogRolloverTask extends StateRunnable {
  final RotatingLogStream target;
  RotatingLogRolloverTask(RotatingLogStream target) {
    this.target = target;
  }

  public void run() {
    try {
      target.rotate();
    } catch (IOException ex) {
      System.err.println("Rollover: error rollover log files");
      ex.printStackTrace(System.err);
    }
  }
}
