package com.melrinia.ui;

import com.melrinia.util.timer.Timer;
import com.melrinia.util.timer.TimerTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;

public class RollingFileOutputStream extends OutputStream 
{
  private FileOutputStream fileStream;
  protected byte[] buffer;
  protected int bufferCount;
  private long flushIntervalMillis;

  /**
   * Package-visible so the rollover and flush tasks can use it.
   */
  File file;
  long maxSize;
  long bytesWritten;
  int maxBackups;
  private Timer timer = null;
  
	/**
	 * Creates and returns a new output stream on a given file, with a default
	 * flush and cycle time to start a new log.
	 */
	public RollingFileOutputStream(final File file) throws IOException {
		// Defaults: roll at 102400 bytes, 512-byte buffer, no timed flush, 9 backups.
		this(file, 100 * 1024, 512, 0, 9);
	}

	/**
	 * Creates and returns a new output stream on a given file, using the
	 * specified max size with a default flush interval and backup count.
	 */
	public RollingFileOutputStream(final File file, final long maxSize,
			final int bufferSize) throws IOException {
		this(file, maxSize, bufferSize, 0, 9);
	}

	/**
	 * Creates and returns a new output stream on a given file.
	 */
	public RollingFileOutputStream(final File file, final long maxSize,
			final int bufferSize, final int flushIntervalSecs,
			final int maxBackups) throws IOException {
		this.maxSize = maxSize;
		open(file, bufferSize, flushIntervalSecs, maxBackups);
	}
	
	/**
	 * Creates and returns a new output stream on a given file.
	 */
	public RollingFileOutputStream(File file, Date rollTime)
			throws IOException {
		this(file, rollTime, 24 * 60 * 60, 512, 0, 9);
	}

	/**
	 * Creates and returns a new output stream on a given file.
	 */
	public RollingFileOutputStream(File file, Date rollTime,
			int rollIntervalSecs) throws IOException {
		this(file, rollTime, rollIntervalSecs, 512, 0, 9);
	}

	/**
	 * Creates and returns a new output stream on a given file.
	 */
	public RollingFileOutputStream(File file, Date rollTime,
			int rollIntervalSecs, int bufferSize) throws IOException {
		this(file, rollTime, rollIntervalSecs, bufferSize, 0, 9);
	}

	/**
	 * Creates and returns a new output stream on a given file.
	 */
	public RollingFileOutputStream(File file, Date rollTime,
			int rollIntervalSecs, int bufferSize, int flushIntervalSecs,
			int maxBackups) throws IOException {
		// Time-based rolling sets maxSize to 0, which turns size-based rolling off.
		maxSize = 0;
		open(file, bufferSize, flushIntervalSecs, maxBackups);
		if (timer == null) {
			timer = new Timer();
		}
		RolloverTask rolloverTask = new RolloverTask(this);
		// Interval in seconds is widened to long before multiplying, so large intervals do not
		// overflow int.
		timer.schedule(rolloverTask, rollTime, (long)rollIntervalSecs * 1000L);
	}

	void open(File file, int bufferSize, int flushIntervalSecs,
			int maxBackups) throws IOException {
		this.file = file;
		// A buffer size of 0 sends single bytes straight to the file.
		buffer = new byte[bufferSize];
		flushIntervalMillis = 1000L * (long) flushIntervalSecs;
		this.maxBackups = maxBackups;
		File dir = file.getAbsoluteFile().getParentFile();
		if (!dir.exists()) {
			dir.mkdirs();
			if (!dir.exists())
				throw new FileNotFoundException(
						"LogOutputStream. Cannot create log directory. Make sure that the file has the correct permissions.");
		}
		if (file.exists()) {
			if (!file.canWrite()) {
				throw new FileNotFoundException(
						"LogOutputStream. Cannot write to log file. Make sure that the file has the correct permissions.");
			}
			if (file.isDirectory()) {
				throw new FileNotFoundException(
						"LogOutputStream. Cannot write to log file because it is a directory, not a file.");
			}
		}
		RandomAccessFile randomAccessFile = null;
		try {
			randomAccessFile = new RandomAccessFile(this.file, "rw");
		} catch (IOException e) {
			throw new FileNotFoundException(
					"LogOutputStream. Cannot write to log file. Make sure that the file has the correct permissions.");
		}
		// append to the end of an existing file
		randomAccessFile.seek(randomAccessFile.length());
		fileStream = new FileOutputStream(randomAccessFile.getFD());
		// The size of an existing file counts towards maxSize, so a file already too big rolls
		// over at once.
		bytesWritten = file.length();
		if (maxSize != 0) {
			if (bytesWritten >= maxSize) {
				rollOver();
			}
		}
		if (flushIntervalSecs > 0) {
			if (timer == null) {
				timer = new Timer();
			}
			AutoFlushTask flushTask = new AutoFlushTask(this);
			timer.schedule(flushTask, flushIntervalSecs * 1000L, flushIntervalSecs * 1000L);
		}
	}

	public synchronized void write(int b) throws IOException {
		// Single-byte writes do not check maxSize; only array writes can trigger a rollover.
		bytesWritten += 1;
		if (buffer.length > 0) {
			if (bufferCount == buffer.length) {
				flush();
			}
			buffer[bufferCount++] = (byte) b;
		} else {
			synchronized(fileStream) {
				fileStream.write(b);
			}
		}
	}

	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	public synchronized void write(byte[] b, int off, int len)
			throws IOException {
		int remaining = buffer.length - bufferCount;
		bytesWritten += len;
		// Data that does not fit into the buffer flushes the buffer first and then goes straight
		// to the file, keeping the byte order.
		if (len <= remaining) {
			System.arraycopy(b, off, buffer, bufferCount, len);
			bufferCount += len;
		} else {
			flush();
			synchronized(fileStream) {
				fileStream.write(b, off, len);
			}
		}
		if (maxSize != 0) {
			if (bytesWritten >= maxSize) {
				flush();
				rollOver();
			}
		}
	}

	public synchronized void flush() throws IOException {
		synchronized(fileStream) {
			fileStream.write(buffer, 0, bufferCount);
			fileStream.flush();
		}
		bufferCount = 0;
	}

	/**
	 * The timer is cancelled before the final flush so no task writes after the stream closes.
	 */
	public void close() throws IOException {
		if (timer != null) {
			timer.cancel();
		}
		flush();
		synchronized(fileStream) {
			fileStream.close();
		}
	}

	/**
	 * Shifts the numbered backups, moves the current file to ".1" and
	 * starts a new file.
	 */
	synchronized void rollOver() throws IOException {
		synchronized(fileStream) {
			if (fileStream != null) {
				fileStream.flush();
				fileStream.close();
			}
			// The oldest backup file.maxBackups is deleted first so that its slot is free.
			File delFile = new File(file.getAbsolutePath() + '.' +
                     maxBackups);
			if (delFile.exists()) {
				delFile.delete();
			}
			// Renaming from the highest index down keeps each step from overwriting the next
			// backup: .8 goes to .9, then .7 to .8 and so on.
			for (int i = (maxBackups - 1); i > 0; i--) {
				File renFile = new File(file.getAbsolutePath() + '.' +
                        i);
				if (renFile.exists()) {
					renFile.renameTo(new File(file.getAbsolutePath() + '.' +
                           (i + 1)));
				}
			}
			File renFile = new File(file.getAbsolutePath() + '.' + '1');
			file.renameTo(renFile);
			// The new FileOutputStream starts the file empty.
			fileStream = new FileOutputStream(file);
			bytesWritten = 0;
		}
	}

    /**
     * Periodic task flushing the rolling log; failures are reported to stderr and do not stop later
     * runs.
     */
    static class AutoFlushTask extends TimerTask {

    	AutoFlushTask( RollingFileOutputStream os ) {
    		this.logWriter = os;
    	}

    	public void run() {
    		try {
    			logWriter.flush();
    		} catch (IOException ex) {
    			System.err.println("Autoflush: error writing to log file "
    					+ logWriter.file);
    			ex.printStackTrace( System.err );
    		}
    	}

    	final RollingFileOutputStream logWriter;

    }
}
