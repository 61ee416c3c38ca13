/*
 * Adds level-filtered, timestamped lines on top of Log. A message is written only when getLevel()
 * is at least its level, so higher numbers mean more detail, and info uses level 2. Each line
 * reads as the formatted time, then the level in brackets, then the message. Throwables are
 * rendered as their stack trace and written as one message.
 */
package com.melrinia.ui;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TraceLog extends Log {
  /**
   * This single Date is reused for every line; it is safe because write is synchronized.
   */
  private Date timestamp = new Date();
  private DateFormat dateFormat = DateFormat.getInstance();

  public TraceLog(OutputStream stream) {
    super(stream);
  }


  public TraceLog() {
    super();
  }

  public void setStream(OutputStream stream) {
    super.setStream(stream);
  }

  public void info(String message) {
    write(2, message);
  }

  public synchronized void write(int level, String message) {
    if (getLevel() >= level) {
      timestamp.setTime(System.currentTimeMillis());
      try {
        TimeZone tz = TimeZone.getDefault();
        // When isEnabled() returns true the time is shown in GMT; otherwise the default time zone
        // is used.
        if (isEnabled()) {
          tz = TimeZone.getTimeZone("GMT");
        }
        dateFormat.setTimeZone(tz);

        writeln(dateFormat.format(timestamp) + ' ' + '[' + level + ']' + ' ' + message);
      } catch (IOException e) {
        System.err.println("TraceLog.write(): " + e.getMessage());
        e.printStackTrace(System.err);
      }
    }
  }

  public void writeThrowable(Throwable t) {
    writeThrowable(2, t);
  }

  public synchronized void writeThrowable(int level, Throwable t) {
    if (getLevel() >= level) {
      StringWriter writer = new StringWriter();
      PrintWriter pWriter = new PrintWriter(writer);
      t.printStackTrace(pWriter);
      pWriter.flush();
      write(level, writer.toString());
    }
  }

  public void setDateFormat(DateFormat format) {
    this.dateFormat = format;
  }

  public DateFormat getDateFormat() {
    return dateFormat;
  }
}
