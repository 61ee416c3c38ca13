package com.melrinia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * A <code>RollingFileOutputStream</code> is an output stream
 * that writes to a file. When the file "rolls over", old files
 * are backed up, with the number of backups determined by the
 * maxBackups property. By default, maxBackups is 9. The oldest
 * file is removed when this limit is reached.
 * <p>
 * The rolling file stream can be configured to roll over based on
 * size or date:
 * <p>
 * 1) By file size. When the specified number of bytes has been
 * written, the file rolls over. A size of zero disables this.
 * <p>
 * 2) By time. Starting at the given date, the file rolls over
 * every interval, where the length of the interval is given in
 * seconds. Size-based rollover is disabled in this mode.
 */
public class RollingFileOutputStream extends OutputStream {
  private TaskScheduler timer = null;
  File logFile;
  long rolloverSize;
  int maxBackups;
  protected byte[] buffer;
  private long rolloverPeriod;
  protected int bufferPos;
  long bytesWritten;
  private FileOutputStream stream;

  public RollingFileOutputStream(File logFile) throws IOException {
    this(logFile, 100 * 1024, 512, 0, 9);
  }

  public RollingFileOutputStream(File logFile, long rolloverSize, int bufferSize)
          throws IOException {
    this(logFile, rolloverSize, bufferSize, 0, 9);
  }

  public RollingFileOutputStream(File logFile, long rolloverSize,
                                 int bufferSize, int rolloverSeconds,
                                 int maxBackups) throws IOException {
    this.rolloverSize = rolloverSize;
    open(logFile, bufferSize, rolloverSeconds, maxBackups);
  }


  public RollingFileOutputStream(File logFile, Date startTime)
          throws IOException {
    this(logFile, startTime, 60 * 60 * 24, 512, 0, 9);
  }

  public RollingFileOutputStream(File logFile, Date startTime,
                                 int rolloverFrequencySeconds)
          throws IOException {
    this(logFile, startTime, rolloverFrequencySeconds, 512, 0, 9);
  }

  public RollingFileOutputStream(File logFile, Date startTime,
                                 int rolloverFrequencySeconds, int bufferSize)
          throws IOException {
    this(logFile, startTime, rolloverFrequencySeconds, bufferSize, 0, 9);
  }

  public RollingFileOutputStream(File logFile, Date startTime,
                                 int rolloverFrequencySeconds, int bufferSize,
                                 int rolloverSeconds, int maxBackups)
          throws IOException {
    // Size rollover is forced off here, so only the scheduled RolloverTask rolls this stream.
    this.rolloverSize = 0;
    open(logFile, bufferSize, rolloverSeconds, maxBackups);
    if (timer == null) timer = new TaskScheduler();
    RolloverTask r = new RolloverTask(this);
    // The frequency is multiplied as a long so a large seconds value does not overflow int; 86400
    // s gives 86400000 ms.
    timer.schedule(r, startTime, rolloverFrequencySeconds * 1000L);
  }

  void open(File logFile, int bufferSize, int rolloverSeconds, int maxBackups) throws IOException {
    this.logFile = logFile;
    buffer = new byte[bufferSize];
    rolloverPeriod = rolloverSeconds * 1000L;
    this.maxBackups = maxBackups;
    // Make sure the containing directory exists, create if
    // not and throw exception if cannot be created.
    File baseDir = logFile.getAbsoluteFile().getParentFile();
    if (!baseDir.exists()) {
      baseDir.mkdirs();
      if (!baseDir.exists())
        throw new FileNotFoundException("LogOutputStream. Cannot create log directory. Make sure that the file has the correct permissions.");
    }
    // make sure that the file exists and that it is writable
    if (logFile.exists()) {
      if (!logFile.canWrite())
        throw new FileNotFoundException("LogOutputStream. Cannot write to log file. Make sure that the file has the correct permissions.");
      else if (logFile.isDirectory())
        throw new FileNotFoundException("LogOutputStream. Cannot write to log file because it is a directory, not a file.");
    }
    RandomAccessFile randomAccess = null;
    try {
      randomAccess = new RandomAccessFile(this.logFile, "rw");
    } catch (IOException e) {
      throw new FileNotFoundException("LogOutputStream. Cannot write to log file. Make sure that the file has the correct permissions.");
    }
    // Writes go to the end of the existing file, so reopening appends instead of truncating.
    randomAccess.seek(randomAccess.length());
    stream = new FileOutputStream(randomAccess.getFD());
    // The starting count is the existing file length, so appending to a file already over
    // rolloverSize rolls it over at once.
    bytesWritten = logFile.length();
    if (rolloverSize != 0 && bytesWritten >= rolloverSize)
      rollover();
    if (rolloverSeconds > 0) {
      if (timer == null)
        timer = new TaskScheduler();
      RolloverTask prt = new RolloverTask(this);
      timer.schedule(prt, rolloverPeriod, rolloverPeriod);
    }
  }

  public synchronized void write(int b) throws IOException {
    // Only the array overload checks the size limit, so single-byte writes can pass rolloverSize
    // until the next array write.
    bytesWritten++;
    if (buffer.length > 0) {
      if (bufferPos == buffer.length)
        flush();
      buffer[bufferPos++] = (byte) b;
    } else
      synchronized (stream) {
        stream.write(b);
      }
  }

  public void write(byte[] buff) throws IOException {
    write(buff, 0, buff.length);
  }

  public synchronized void write(byte[] buff, int offset, int len)
          throws IOException {
    int free = buffer.length - bufferPos;
    bytesWritten += len;
    // Data that does not fit in the free buffer space is written straight to the file after a
    // flush, so ordering is kept.
    if (len <= free) {
      System.arraycopy(buff, offset, buffer, bufferPos, len);
      bufferPos += len;
    } else {
      flush();
      synchronized (stream) {
        stream.write(buff, offset, len);
      }
    }
    // The buffer must be flushed before rollover, or the pending bytes would land in the new file.
    if (rolloverSize != 0 && bytesWritten >= rolloverSize) {
      flush();
      rollover();
    }
  }

  public synchronized void flush() throws IOException {
    synchronized (stream) {
      stream.write(buffer, 0, bufferPos);
      stream.flush();
    }
    bufferPos = 0;
  }

  public void close() throws IOException {
    if (timer != null)
      timer.cancel();
    flush();
    synchronized (stream) {
      stream.close();
    }
  }

  /**
   * Backups shift up by one: with maxBackups 3, .3 is deleted, .2 becomes .3, .1 becomes .2 and
   * the live file becomes .1.
   */
  synchronized void rollover() throws IOException {
    synchronized (stream) {
      if (stream != null) {
        stream.flush();
        stream.close();
      }
      // rename files. audit.log.2 -> audit.log.3 ...
      File target = new File(logFile.getAbsolutePath() + "." + maxBackups);
      if (target.exists()) {
        target.delete();
      }
      for (int i = maxBackups - 1; i > 0; i--) {
        File file = new File(logFile.getAbsolutePath() + "." + i);
        if (file.exists()) {
          target = new File(logFile.getAbsolutePath() + "." + (i + 1));
          file.renameTo(target);
        }
      }
      target = new File(logFile.getAbsolutePath() + ".1");
      logFile.renameTo(target);
      // create new
      stream = new FileOutputStream(logFile);
      bytesWritten = 0;
    }
  }


}
