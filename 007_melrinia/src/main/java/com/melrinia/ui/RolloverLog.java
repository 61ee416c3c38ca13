/*
 * Buffered OutputStream that appends to a log file and rolls it into numbered backups daily. The
 * constructor checks the directory and file, opens the file for appending, and rolls over at once
 * if the file was last modified before the current day. It then schedules a daily rollover task
 * and, when requested, a periodic flush task on its own scheduler. Writes fill an in-memory buffer
 * that flush empties into the file; rolloverFile swaps the underlying stream, and close cancels
 * the scheduler before the final flush.
 */
package com.melrinia.ui;

import com.melrinia.util.TaskScheduler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RolloverLog extends OutputStream {
   private FileOutputStream out;
   private byte[] buffer;
   private int bufferPos;
   File logFile;
   private int backupCount;
   /**
    * Bytes written since the file was opened or last rolled over, counting bytes still in the
    * buffer; it starts at the existing file length.
    */
   long size;
   private static final long MILLIS_PER_DAY = 86400000L;
   private TaskScheduler timer;

   public RolloverLog(File file, int bufferSize, int flushInterval, int backupCount) throws IOException {
      this.logFile = file;
      this.buffer = new byte[bufferSize];
      this.backupCount = backupCount;
      File logDir = file.getAbsoluteFile().getParentFile();
      // mkdirs can fail without throwing, so existence is checked again afterwards.
      if (!logDir.exists()) {
         logDir.mkdirs();
         if (!logDir.exists()) {
            throw new FileNotFoundException("LogOutputStream. Cannot create log directory. Make sure that the file has the correct permissions.");
         }
      }

      if (file.exists()) {
         if (!file.canWrite()) {
            throw new FileNotFoundException("LogOutputStream. Cannot write to log file. Make sure that the file has the correct permissions.");
         }

         if (file.isDirectory()) {
            throw new FileNotFoundException("LogOutputStream. Cannot write to log file because it is a directory, not a file.");
         }
      }

      RandomAccessFile randomAccessFile;
      try {
         randomAccessFile = new RandomAccessFile(this.logFile, "rw");
      } catch (IOException e) {
         throw new FileNotFoundException("LogOutputStream. Cannot write to log file. Make sure that the file has the correct permissions.");
      }

      // append to the end of an existing log
      randomAccessFile.seek(randomAccessFile.length());
      this.out = new FileOutputStream(randomAccessFile.getFD());
      this.size = file.length();
      long now = System.currentTimeMillis();
      // Day boundaries are taken on epoch milliseconds, so they fall at UTC midnight; for example,
      // now of 90,000,000 gives dayStart 86,400,000.
      long dayStart = now - now % 86400000L;
      // a log last written on an earlier day is rolled over at once
      if (file.lastModified() < dayStart) {
         this.rolloverFile();
      }

      this.timer = new TaskScheduler();
      LogRolloverTask rolloverTask = new LogRolloverTask(this);
      // roll the log over once a day, starting with the next day boundary
      this.timer.schedule(rolloverTask, dayStart + 86400000L, 86400000L);
      // The flush task is scheduled only for a positive interval.
      if (flushInterval > 0) {
         AutoFlushTask flushTask = new AutoFlushTask(this);
         this.timer.schedule(flushTask, flushInterval, flushInterval);
      }

   }

   @Override
   public synchronized void write(int b) throws IOException {
      ++this.size;
      // A zero-length buffer makes every byte go straight to the file; otherwise a full buffer is
      // flushed before the byte is stored, so it never overflows.
      if (this.buffer.length > 0) {
         if (this.bufferPos == this.buffer.length) {
            this.flush();
         }

         this.buffer[this.bufferPos++] = (byte)b;
      } else {
         synchronized(this.out) {
            this.out.write(b);
         }
      }

   }

   @Override
   public void write(byte[] bytes) throws IOException {
      this.write(bytes, 0, bytes.length);
   }

   @Override
   public synchronized void write(byte[] bytes, int offset, int length) throws IOException {
      int free = this.buffer.length - this.bufferPos;
      this.size += (long)length;
      // A chunk that does not fit is not split: the buffered bytes are flushed first to keep the
      // order, then the whole chunk is written directly. For example, with a buffer of 8 and 5
      // used, a 4-byte write goes to the file directly.
      if (length <= free) {
         System.arraycopy(bytes, offset, this.buffer, this.bufferPos, length);
         this.bufferPos += length;
      } else {
         this.flush();
         synchronized(this.out) {
            this.out.write(bytes, offset, length);
         }
      }

   }

   @Override
   public synchronized void flush() throws IOException {
      synchronized(this.out) {
         // Writes only the filled part of the buffer, and bufferPos is reset only after the file
         // stream has been flushed.
         this.out.write(this.buffer, 0, this.bufferPos);
         this.out.flush();
      }

      this.bufferPos = 0;
   }

   @Override
   public void close() throws IOException {
      // The scheduler is cancelled before the final flush and close of the file stream.
      if (this.timer != null) {
         this.timer.cancel();
      }

      this.flush();
      synchronized(this.out) {
         this.out.close();
      }
   }

   // shifts log.1 .. log.(n-1) up by one, drops the oldest and starts a fresh log file
   synchronized void rolloverFile() throws IOException {
      synchronized(this.out) {
         if (this.out != null) {
            this.out.flush();
            this.out.close();
         }

         // With backupCount 3, log.3 is deleted, log.2 becomes log.3, log.1 becomes log.2, and the
         // current log becomes log.1.
         File oldest = new File(this.logFile.getAbsolutePath() + "." + this.backupCount);
         if (oldest.exists()) {
            oldest.delete();
         }

         for(int index = this.backupCount - 1; index >= 1; --index) {
            File backup = new File(this.logFile.getAbsolutePath() + "." + index);
            if (backup.exists()) {
               backup.renameTo(new File(this.logFile.getAbsolutePath() + "." + (index + 1)));
            }
         }

         File firstBackup = new File(this.logFile.getAbsolutePath() + ".1");
         this.logFile.renameTo(firstBackup);
         // The new stream starts an empty file and size restarts at zero; bytes still in the
         // in-memory buffer are not written here and reach the new file on the next flush.
         this.out = new FileOutputStream(this.logFile);
         this.size = 0L;
      }
   }
}
