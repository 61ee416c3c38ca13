package com.melrinia.support;

/**
 * Empty implementation of {@link com.melrinia.support.ProgressListener}.
 */
public class NullProgressListener implements ProgressListener {

  @Override
  public void onStart(int current, String section, long max) {

  }

  @Override
  public void onFinish(int current, String section, long finalProgress) {

  }

  @Override
  public void onError(int repeat, String section, long progress) {

  }

  @Override
  public void onProgress(int current, String section, long progress) {

  }

  @Override
  public void onSkip(int current, String section, long progress) {

  }

  @Override
  public void onSummary(int current, String section, long total, long done, long skipped, long failed) {

  }

  @Override
  public void onCancel(int current, String section, long progress){

  }

}
