/*
 * A background thread that builds a report line from the given values, encodes it and posts it
 * with the prefix "AFTP: ". Any Throwable is discarded, so a failed report never reaches the
 * caller.
 */
package com.melrinia.ui;

class ReportThread extends Thread {
  ReportThread(UsageReporter usagereporter, boolean flag, String s, long l) {
    reporter = usagereporter;
    detailed = flag;
    message = s;
    timestamp = l;
  }

  @Override
  public void run() {
    try {
      String s = reporter.buildReportLine(detailed, message, timestamp);
      String s1 = reporter.encodeMessage(s);
      reporter.postReport("AFTP: " + s1);
    } catch(Throwable ignored) {
    }
  }

  final boolean detailed;
  final String message;
  final long timestamp;
  final UsageReporter reporter;
}
