/*
 * PatchListener in which every callback ignores its arguments and returns at once, for callers
 * that require a listener but need no progress reporting.
 */
package com.melrinia.support;

import com.melrinia.util.PatchListener;

/**
 * Empty implementation of {@link com.melrinia.util.PatchListener}.
 */
public class NullProgressListener implements PatchListener {

  @Override
  public void onOldEntry(int current, String section, long max) {

  }

  @Override
  public void onNewEntry(int current, String section, long finalProgress) {

  }

  @Override
  public void onCopy(int repeat, String section, long progress) {

  }

  @Override
  public void onUpdate(int current, String section, long progress) {

  }

  @Override
  public void onSkip(int current, String section, long progress) {

  }

  /**
   * The totals and the done, skipped and failed counts are discarded like every other value.
   */
  @Override
  public void onDiff(int current, String section, long total, long done, long skipped, long failed) {

  }

  @Override
  public void onDelete(int current, String section, long progress){

  }

}
