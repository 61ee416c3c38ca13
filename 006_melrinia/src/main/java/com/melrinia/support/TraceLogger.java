package com.melrinia.support;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 *
 * Simple log stream support.
 *
 */
public class TraceLogger
{
    protected static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
    private LogSink mainLog = null;
    private LogSink auxLog = null;
    /**
     * Default level is 2; setLevel with 0 flushes before switching.
     */
    private int level = 2;
    private OutputStream stream;
    /**
     * Logging starts disabled whichever constructor is used.
     */
    private boolean enabled;


    public TraceLogger() {
        super();
        enabled = false;
    }

    public TraceLogger(OutputStream target) {
        setStream( target);
        enabled = false;
    }

    /**
     *
     * Closes the output stream.
     *
     */
    public synchronized void close() {
        try {
            if (stream != null) {
                stream.close();
            }
        }
        catch (IOException e) {
            System.err.println("Log.close(): " + e.getMessage());
            e.printStackTrace(System.err);
        }
    }

    /**
     *
     * Flushes all pending data to the underlying stream.
     *
     */
    public synchronized void flush() {
        try {
            if (stream != null) {
                stream.flush();
            }
        }
        catch (IOException e) {
            System.err.println("Log.flush(): " + e.getMessage());
            e.printStackTrace(System.err);
        }
    }

    /**
     * @return Returns the main log, creating a default one if none is set.
     */
    public LogSink getMainLog()
    {
        // Lazily created without synchronization, so concurrent first calls may each create a
        // default sink.
        if( mainLog == null)
          mainLog = new DefaultLogSink();

        return mainLog;
    }

  /**
     *
     * Sets the main log.
     *
     * @param log The main trace/log writer.
     * @return True, if the main log has been set, false is it already exists and is not replaceable.
     *
     */
    public synchronized boolean setMainLog( LogSink log)
    {
        // A default sink counts as a placeholder and may be replaced; any other sink set once
        // stays.
        if( mainLog != null && !( mainLog instanceof DefaultLogSink))
          return false;

        mainLog = log;
        return true;
    }

    /**
     * @return Returns the auxiliary log, creating a default one if none is set.
     */
    public LogSink getAuxLog()
    {
        if( auxLog == null)
          auxLog = new DefaultLogSink();

        return auxLog;
    }
    /**
     *
     * Sets the auxiliary log.
     *
     * @param log The auxiliary trace/log writer.
     * @return True, if the auxiliary log has been set, false is it already exists and is not replaceable.
     *
     */
    public synchronized boolean setAuxLog( LogSink log)
    {
        // Same rule as the main log: only a default sink may be replaced.
        if( auxLog != null && !( auxLog instanceof DefaultLogSink))
          return false;

        auxLog = log;
        return true;
    }

    public int getLevel()
    {
        return level;
    }

    public void setLevel( int level)
    {
        // switching to level 0 flushes pending output first
        if( level == 0)
          this.flush();
        this.level = level;
    }

    /**
     * @return Returns the stream.
     */
    public OutputStream getStream()
    {
        return stream;
    }

    /**
     *
     * Sets the output stream, closing the previous one.
     *
     * @param stream The stream to write log data to.
     *
     */
    public synchronized void setStream( OutputStream stream)
    {
        // The previous stream is closed before being dropped, so a caller must not pass a stream
        // it still needs elsewhere.
        if( this.stream != null)
          close();

        this.stream = stream;
    }

    /**
     *
     * Writes a string to the log stream in chunks of at most 16 MB.
     *
     * @param str The string to write.
     *
     */
    public synchronized void write( String str) throws IOException
    {
      if( stream != null && str != null)
      { final int portion = 1<<24;
        int from = 0, to = portion;
        while( to < str.length())
        { stream.write( str.substring( from, to).getBytes());
          to+=portion;
          from+=portion;
        }
        // Always writes the tail, so an empty string writes zero bytes, not nothing at all.
        stream.write( str.substring( from, str.length()).getBytes());
      }
    }

    /**
     *
     * Writes an integer to the log stream.
     *
     * @param num The number to write.
     *
     */
    public synchronized void write( int num) throws IOException
    {
        write(String.valueOf(num));
    }


    /**
     *
     * Writes a long integer to the log stream.
     *
     * @param num The number to write.
     *
     */
    public synchronized void write( long num) throws IOException
    {
        write(String.valueOf(num));
    }

    /**
     *
     * Writes a string to the log stream followed by a line separator.
     *
     * @param str The string to write.
     *
     */
    public synchronized void println( String str) throws IOException
    {
        write(str);
        write(LINE_SEPARATOR);
    }

    /**
     *
     * Writes an integer to the log stream followed by a line separator.
     *
     * @param num The number to write.
     *
     */
    public synchronized void println( int num) throws IOException
    {
        write(num);
        write(LINE_SEPARATOR);
    }

    /**
     *
     * Writes a long integer to the log stream followed by a line separator.
     *
     * @param num The number to write.
     *
     */
    public synchronized void println( long num) throws IOException
    {
        write(num);
        write(LINE_SEPARATOR);
    }

    /**
     *
     * Writes just a new line (OS-specific) character sequence.
     *
     */
    public synchronized void println() throws IOException {
        write(LINE_SEPARATOR);
    }

    /**
     * Set Logging Enabled/Disabled
     *
     * @param msEnable boolean
     */
    public synchronized void setEnabled( boolean msEnable)
    { enabled = msEnable;
    }

    /**
     * Is Logging Enabled/Disabled
     * @return boolean
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Flushes and closes on collection; errors are ignored because there is nowhere to report
     * them.
     */
    protected void finalize()
    { try
      { if( stream != null )
        { stream.flush();
          stream.close();
        }
      }
      catch (IOException iox)
      { //fail silently
      }
    }

    public static void writeTraceSample( String[] args) throws IOException
    { LogSink trace =
          new LogSink( new FileOutput( new File( "\\log")));
      trace.writeHeader( "TraceLog");
      trace.close();
    }
}
