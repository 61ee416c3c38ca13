/*
 * Animates a progress bar over the given time. It sets the inherited steps to the bar's maximum
 * and tick to its minimum, and each onFrame call writes the frame number straight into the bar.
 */
package com.melrinia.util;

import com.melrinia.awtx.AnimatedThread;

import java.beans.PropertyChangeListener;

import javax.swing.JProgressBar;

public class ProgressBarSync
    extends AnimatedThread
    implements PropertyChangeListener {
  protected JProgressBar progressBar;

  public ProgressBarSync(JProgressBar progressBar, int time) {
    super(time);
    this.progressBar = progressBar;
    steps = progressBar.getMaximum();
    tick = progressBar.getMinimum();
  }

  @Override
  protected void onFrame(int n) {
    progressBar.setValue(n);
  }
}
