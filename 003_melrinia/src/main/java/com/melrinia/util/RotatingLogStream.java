/*
 * Buffers log bytes in memory and appends them to a file, rolling the file over to numbered
 * backups once a day and, optionally, flushing on a timer. The constructor opens the file at its
 * end and rotates at once if the file predates the current day. It then schedules the daily
 * rollover task and the flush task on one TaskScheduler. Write, flush and rotate synchronize on
 * the stream and on the file stream, so the scheduled tasks can run alongside writers.
 */
package com.melrinia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Simple implementation of an Output stream for logging. This class provides buffering, including the ability
 * to flush the buffer periodically. This class also provides rollover logging.
 */
public class RotatingLogStream extends OutputStream
{
	public RotatingLogStream(File file) throws IOException
	{
		// Defaults are a 512-byte buffer, no timed flush and up to 9 backups.
		this(file, 512, 0, 9);
	}

	public RotatingLogStream(File file, int bufferSize, int flushInterval, int maxRollover) throws IOException
	{
		this.file = file;
		buffer = new byte[bufferSize];
		flushIntervalMillis = (flushInterval * 1000L);
		maxBackups = maxRollover;
		// A missing parent directory is created; if it still does not exist, the failure surfaces
		// as FileNotFoundException.
		File dir = file.getAbsoluteFile().getParentFile();
		if (!dir.exists())
		{
			dir.mkdirs();
			if (!dir.exists())
			{
				throw new FileNotFoundException("LogOutputStream. Cannot create log directory. Make sure that the " +
					"file has the correct permissions.");
			}
		}
		if (file.exists())
		{
			if (!file.canWrite())
			{
				throw new FileNotFoundException("LogOutputStream. Cannot write to log file. Make sure that the file " +
					"has the correct permissions.");
			}
			if (file.isDirectory())
			{
				throw new FileNotFoundException(
					"LogOutputStream. Cannot write to log file because it is a directory, not a file.");
			}
		}
		RandomAccessFile rFile = null;
		try
		{
			// Opening in "rw" mode creates the file if absent, and seeking to its end makes the
			// FileOutputStream on the same descriptor append instead of overwrite.
			rFile = new RandomAccessFile(this.file, "rw");
		}
		catch (IOException ioe)
		{
			throw new FileNotFoundException("LogOutputStream. Cannot write to log file. Make sure that the file has " +
				"the correct permissions.");
		}
		rFile.seek(rFile.length());
		out = new FileOutputStream(rFile.getFD());
		// The byte count starts at the existing file size.
		bytesWritten = file.length();
		long now = System.currentTimeMillis();
		// round down to nearest day
		long startTimeMillis = now - (now % MILLIS_PER_DAY);
		if (file.lastModified() < startTimeMillis)
		{
			// The last log file is old, so it should be rolled immediately
			rotate();
		}
		timer = new TaskScheduler();
		RotatingLogRolloverTask rollOver = new RotatingLogRolloverTask(this);
		// The first rollover is tied to the next day boundary, then it repeats with a period of
		// one day.
		timer.schedule(rollOver, startTimeMillis + MILLIS_PER_DAY, MILLIS_PER_DAY);
		if (flushInterval > 0)
		{
			AutoFlushTask flusher = new AutoFlushTask(this);
			timer.schedule(flusher, flushInterval, flushInterval);
		}
	}

	public synchronized void write(int data) throws IOException
	{
		bytesWritten++;
		// With a zero-length buffer every byte goes straight to the file; otherwise a full buffer
		// is flushed before the byte is stored.
		if (buffer.length > 0)
		{
			if (bufferCount == buffer.length)
				flush();
			buffer[bufferCount++] = (byte) data;
		}
		else
		{
			synchronized (out)
			{
				out.write(data);
			}
		}
	}

	public void write(byte[] data) throws IOException
	{
		write(data, 0, data.length);
	}

	public synchronized void write(byte[] data, int off, int len) throws IOException
	{
		int space = buffer.length - bufferCount;
		// bytesWritten counts every accepted byte, whether it is buffered or written directly.
		bytesWritten += len;
		// With a 512-byte buffer holding 500 bytes, a 12-byte write is copied in, but a 13-byte
		// write flushes the 500 first, keeping the order, then goes to the file directly.
		if (len <= space)
		{
			System.arraycopy(data, off, buffer, bufferCount, len);
			bufferCount += len;
		}
		else
		{
			// write to the disk
			flush();
			synchronized (out)
			{
				out.write(data, off, len);
			}
		}
	}

	/**
	 * Writes the buffered bytes to the file, flushes the file stream and empties the buffer.
	 */
	public synchronized void flush() throws IOException
	{
		synchronized (out)
		{
			out.write(buffer, 0, bufferCount);
			out.flush();
		}
		bufferCount = 0;
	}

	public void close() throws IOException
	{
		// The timer is cancelled first so scheduled flushes and rollovers stop before the stream
		// closes.
		if (timer != null)
			timer.cancel();
		flush();
		synchronized (out)
		{
			out.close();
		}
	}

	/**
	 * Closes the current file, shifts the numbered backups up by one (dropping the oldest)
	 * and starts a new, empty log file.
	 */
	synchronized void rotate() throws IOException
	{
		synchronized (out)
		{
			if (out != null)
			{
				out.flush();
				out.close();
			}
			// With maxBackups 9, ".9" is deleted, then ".8" to ".1" each move up by one, and the
			// live file becomes ".1".
			File dest = new File(file.getAbsolutePath() + "." + maxBackups);
			if (dest.exists())
				dest.delete();
			for (int i = maxBackups - 1; i >= 1; i--)
			{
				File source = new File(file.getAbsolutePath() + "." + i);
				if (source.exists())
				{
					dest = new File(file.getAbsolutePath() + "." + (i + 1));
					source.renameTo(dest);
				}
			}
			dest = new File(file.getAbsolutePath() + ".1");
			file.renameTo(dest);
			// A new empty file is opened and the byte count restarts from zero.
			out = new FileOutputStream(file);
			bytesWritten = 0;
		}
	}

	/**
	 * 86,400,000 fits in an int, so the int product does not overflow.
	 */
	private static final long MILLIS_PER_DAY = (24 * 60 * 60 * 1000);

	protected byte[] buffer;

	protected int bufferCount;

	File file;

	long bytesWritten;

	private FileOutputStream out;

	private TaskScheduler timer;

	private long flushIntervalMillis;

	private int maxBackups;
}
