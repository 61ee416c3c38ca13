package com.melrinia.util.log;

import com.melrinia.util.timer.Timer;
import com.melrinia.util.timer.TimerTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;

/** An OutputStream class used to write log data to a file.  Additionally
    it supports an automatic task to log file rollover. */

public class LogOutputStream extends OutputStream {
  /**
   * Base file name; rolled copies are named outfile.1 through outfile.numfiles, with .1 the
   * newest.
   */
  File outfile;
  private FileOutputStream out;
  private long flushtime;     // time in millis between flushes
  private Timer timer = null;
  long written;               // number of bytes written so far
  long rollover;              // number of bytes to print before rollover
  int numfiles;               // number of old logs to save when rolling over
  /**
   * Number of valid bytes at the start of buf; reset to 0 after every flush.
   */
  protected int count;        // bytes in buffer
  protected byte buf[];		    // internal cache buffer
  
  /** This class handles the flushing task. */
  class FlushTask extends TimerTask {
    public void run() {
      try {
        flush();
      }
      catch (IOException ioe) {
        System.err.println("Autoflush: error writing to log file "+outfile);
        ioe.printStackTrace(System.err);
      }
    }
  }
  
  /** This class handles the file rolling over task. */
  class RolloverTask extends TimerTask {
    public void run() {
      try {
        rolloverFile();
      }
      catch (IOException ioe) {
        System.err.println("Rollover: error rollover log files");
        ioe.printStackTrace(System.err);
      }
    } 
  }
  
  /** Construct a new LogOutputStream storing the log data in outfile.  The 
      size of the rollover is set to 100kb, buffer size to 512 bytes, 9
      rolled log files saved, and autoflush is disabled. */
    public LogOutputStream(File outfile) throws IOException {
      // Size-based rollover at 100 KB with no timer thread, since flushsecs is 0.
      this(outfile, 100*1024,512,0,9);
    }
  
  /** Construct a new LogOutputStream storing the log data in outfile.  The
      size of the rollover file is set to rollover bytes, buffer size to 
      buffer bytes, 9 rolled log files saved, and autoflush is
      disabled. */
    public LogOutputStream(File outfile, long rollover, int buffer) throws IOException {
      this(outfile, rollover, buffer, 0, 9);
    }

  /** Construct a new LogOutputStream storing the log data in outfile.  Rollover 
      file if file exceeds rollover bytes.  buffer is the number of bytes to write a time to disk.  flushsecs 
      forces a flush every flushsecs seconds to disk and numperms is the number of 
      old logs (log.1, log.2, etc.) to save at rollover. */
    public LogOutputStream(File outfile, long rollover, int buffer, int flushsecs, int numperms) throws IOException {
      this.rollover = rollover;
      initialize(outfile, buffer, flushsecs, numperms);
    }
    
  /** Construct a new LogOutputStream storing the log data in outfile.  Rollover 
      file daily.  The first rollover happens at begindate.  Buffer size is 
      512 bytes, 9 rolled log files saved, and autoflush is disabled. */
    public LogOutputStream(File outfile, Date begindate) throws IOException {
      this(outfile,begindate,24*60*60,512);
    }
    
  /** Construct a new LogOutputStream storing the log data in outfile.  Rollover 
      file every period seconds.  The first rollover happens at begindate.  
      Buffer size is 512 bytes, 9 rolled log files saved, and autoflush is 
      disabled. */
    public LogOutputStream(File outfile, Date begindate, int period) throws IOException {
      this(outfile,begindate,period,512);
    }
    
  /** Construct a new LogOutputStream storing the log data in outfile.  Rollover 
      file every period seconds.  The first rollover happens at begindate. 
      Buffer size is buffer bytes, 9 rolled log files saved, and autoflush is 
      disabled. */
    public LogOutputStream(File outfile, Date begindate, int period, int buffer) throws IOException {
      this(outfile,begindate,period,buffer,0,9);
    }
 
  /** Construct a new LogOutputStream storing the log data in outfile.  First
      rollover begins at begindate, then every period seconds.  buffer is the number 
      of bytes to write a time to disk.  flushsecs forces a flush every flushsecs seconds 
      to disk and numperms is the number of old logs (log.1, log.2, etc.) to save 
      at rollover. */
    public LogOutputStream(File outfile, Date begindate, int period, int buffer, int flushsecs, int numperms) throws IOException {
      // Zero disables size-based rollover; this variant rolls over only on the timer schedule.
      rollover = 0;
      initialize(outfile, buffer, flushsecs, numperms);
      if ( timer==null )
        timer = new Timer();
      RolloverTask rt = new RolloverTask();
      // Period is in seconds; 86400 gives one rollover per day starting at begindate.
      timer.schedule(rt,begindate,period*1000L);
    }
  
  void initialize( File outfile, int buffer, int flushsecs, int numperms ) throws IOException {
      this.outfile = outfile;
      // A zero-length buffer is allowed and makes single-byte writes go straight to the file.
      this.buf = new byte[buffer];
      this.flushtime = flushsecs*1000L;
      this.numfiles = numperms;
      
      File dir = outfile.getAbsoluteFile().getParentFile();
      if ( !(dir.exists()) ) {
        dir.mkdirs();
        if ( !(dir.exists()) )
          throw new FileNotFoundException("LogOutputStream. Cannot create log directory. Make sure that the file has the correct permissions.");
      }

      if ( outfile.exists() ) {
        if ( !(outfile.canWrite()) )
          throw new FileNotFoundException("LogOutputStream. Cannot write to log file. Make sure that the file has the correct permissions.");
        if ( outfile.isDirectory() )
          throw new FileNotFoundException("LogOutputStream. Cannot write to log file because it is a directory, not a file.");
      }

      RandomAccessFile fd;
      try {
        fd = new RandomAccessFile(this.outfile,"rw");
      }
      catch (IOException ioe) {
        throw new FileNotFoundException("LogOutputStream. Cannot write to log file. Make sure that the file has the correct permissions.");
      }
      
      // Opened at the end so existing log content is appended to, not overwritten.
      fd.seek(fd.length());
      this.out = new FileOutputStream(fd.getFD());
    	
      // Counting starts from the existing file size, so a restart keeps the rollover threshold
      // accurate.
      this.written = outfile.length();
    	
      // A file already past the limit is rolled over before anything new is written.
      if ( (rollover!=0) && (written>=rollover) )
        rolloverFile();

      if ( flushsecs>0 ) {
        if ( timer==null )
          timer = new Timer();
        FlushTask ft = new FlushTask();
        timer.schedule(ft,flushtime,flushtime);
      }
    }
    
  /** Writes one byte (8 bits) to the cache. */
  public synchronized void write(int b) throws IOException {
    // Counted before buffering, so written includes bytes not yet flushed.
    written++;
      if ( buf.length>0 ) {
        if (count == buf.length) {
  			flush();
        }
        buf[count++] = (byte)b;		
      }
      else {
        synchronized (out) {
          out.write(b);
        }
      }
    }
    
  /** Write "b.length" bytes into the cache. */
  public void write(byte b[]) throws IOException {
  	write(b, 0, b.length);
  }

  /** Writes "len" bytes starting from offset into the cache.  If the 
      rollover condition has been satisfied, rollover the file after flushing 
      the writes to disk. */    
  public synchronized void write(byte b[], int off, int len) throws IOException {
		int left = buf.length - count;
		written += len;
		// Data that fits is cached; anything larger flushes the cache first so file order is
		// preserved, then bypasses it.
		if (len <= left) {
			System.arraycopy(b, off, buf, count, len);
			count += len;
		}
		else {
			flush();
			synchronized (out) {
				out.write(b, off, len);
			}
		}
    // Flushed first so every cached byte lands in the file that is about to be renamed to .1.
    if ( (rollover!=0) && (written>=rollover ) ) {
      flush();
      rolloverFile();
    }
  }

  /** Flush any current data in the cache to disk. */
  public synchronized void flush() throws IOException {
      synchronized (out) {
        out.write(buf, 0, count);
        out.flush();
      }
      count = 0;
    }

  /** Force a final flush and close the file. */
  public void close() throws IOException {
    // Stops flush and rollover tasks so they cannot run against a closed stream.
    if ( timer!=null )
      timer.cancel();

    flush();          
    synchronized (out) {
      out.close();
    }
  }

  synchronized void rolloverFile() throws IOException {
    synchronized (out) {
    	if ( out!=null ) {
			out.flush();
    		out.close();
    	}

    	// check to see if the numfile'th old logfile exists, and if so delete it.
      File oldestLog = new File(outfile.getAbsolutePath() + "." + numfiles);
      // The oldest copy is dropped to make room, keeping at most numfiles rolled logs.
      if ( oldestLog.exists() )
        oldestLog.delete();
    	
    	// rename any other old logfiles
    	for(int i=numfiles-1;i>0;i--) {
        File f = new File(outfile.getAbsolutePath() + "." + i);
    		if( f.exists() )
            f.renameTo(new File(outfile.getAbsolutePath() + "." + (i+1)));
        }

    	// rename the current logfile
      File log1 = new File(outfile.getAbsolutePath() + ".1");
      outfile.renameTo(log1);
    	
    	// create a new logfile
      out = new FileOutputStream(outfile);
    	written = 0;	
    }
  }
}
