/*
 * Prints output unchanged, except that each run of stack frames from com.melrinia.lisp shrinks to
 * one marker line, printed before the next kept line.
 */
package com.melrinia.ui;

import java.io.OutputStream;
import java.io.PrintStream;

class StackTraceFilterStream extends PrintStream {
  StackTraceFilterStream(OutputStream out) {
    super(out);
  }

  private int linesSkiped = 0;

  @Override
  public void println(String x) {
    // Null lines are never skipped; they are printed like any other kept line.
    if (x == null || !x.startsWith("\tat com.melrinia.lisp.")) {
      if (linesSkiped != 0) {
        super.println("\t... <lisp internal>");
        linesSkiped = 0;
      }
      super.println(x);
    } else {
      linesSkiped++;
    }
  }

  @Override
  public void println(Object x) {
    this.println(String.valueOf(x));
  }
}
