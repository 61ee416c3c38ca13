/*
 * Passes writes, flushes and close to the wrapped stream unchanged, adding no buffering of its
 * own.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A forwarding output stream forwards all method calls
 * to an underlying stream.
 */
public class ForwardingOutputStream extends FinishableOutputStream {
  /**
   * Protected so subclasses can reach or replace the target; it is not null-checked, so a null
   * target fails on first use.
   */
  protected OutputStream out;

  public ForwardingOutputStream(OutputStream out) {
    this.out = out;
  }

  public void write(int b) throws IOException {
    out.write(b);
  }

  public void write(byte b[]) throws IOException {
    out.write(b);
  }

  public void write(byte b[], int off, int len) throws IOException {
    out.write(b, off, len);
  }

  public void flush() throws IOException {
    out.flush();
  }

  public void close() throws IOException {
    out.close();
  }
}
