package com.melrinia.util.log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base logger writing text to one OutputStream; a null stream makes every print a silent no-op.
 */
public class Log
{

    private OutputStream out;

    private boolean useGMT;
    
    /**
     * Messages are written only when their level is at most this value; 2 is also the level of the
     * one-argument TraceLog writes.
     */
    private int level = 2;

    /**
     * Shared process-wide; the getters lazily fill these with a NullTraceLog so callers never
     * receive null.
     */
    private static TraceLog errorLog = null;

    private static TraceLog eventLog = null;

    protected static final String lineSeparator = System.getProperty("line.separator", "\n");

    public Log()
    {
        useGMT = false;
    }

    public Log(OutputStream out)
    {
        setOutputStream(out);
        useGMT = false;
    }

    public synchronized void close()
    {
        try
        {
            if (this.out == null)
            {
                return;
            }
            this.out.close();
        }
        catch (IOException ioe)
        {
            // It is not good policy to use the Log.getXxxLog() methods here,
            // because this could be a cyclic call
            
            System.err.println("Log.close(): " + ioe.getMessage());
            ioe.printStackTrace(System.err);
        }
    }

    public synchronized void flush()
    {
        try
        {
            if (this.out == null)
            {
                return;
            }
            this.out.flush();
        }
        catch (IOException ioe)
        {
            // It is not good policy to use the Log.getXxxLog() methods here,
            // because this could be a cyclic call
            
            System.err.println("Log.flush(): " + ioe.getMessage());
            ioe.printStackTrace(System.err);
        }
    }
    
    /**
     * @return the currently active error log
     */
    public static TraceLog getErrorLog()
    {
        // Not synchronized, so two first callers may each create a NullTraceLog; either is
        // harmless since setErrorLog may replace it.
        if (errorLog == null)
        {
            errorLog = new NullTraceLog();
        }

        return errorLog;
    }

    /**
     * Sets a log for error messages
     * 
     * @param defaultErrorLog the log to use for error messages
     * @return true if no error log or only a NullTraceLog was set and it was replaced; false if another log is already set
     */
    public static synchronized boolean setErrorLog(TraceLog defaultErrorLog)
    {
        // The first real log wins; later calls are refused until the slot holds only a
        // NullTraceLog again.
        if (errorLog != null && !(errorLog instanceof NullTraceLog))
        {
            return false;
        }

        errorLog = defaultErrorLog;

        return true;
    }

    /**
     * @return the currently active event log
     */
    public static TraceLog getEventLog()
    {
        // Same lazy fallback as the error log, so a missing event log swallows output instead of
        // throwing.
        if (eventLog == null)
        {
            eventLog = new NullTraceLog();
        }

        return eventLog;
    }

    /**
     * Sets a log for event messages
     * 
     * @param defaultEventLog the log to use for event messages
     * @return true if no event log or only a NullTraceLog was set and it was replaced; false if another log is already set
     */
    public static synchronized boolean setEventLog(TraceLog defaultEventLog)
    {
        // A real event log is never overwritten; only an empty slot or a NullTraceLog placeholder
        // can be replaced.
        if (eventLog != null && !(eventLog instanceof NullTraceLog))
        {
            return false;
        }

        eventLog = defaultEventLog;

        return true;
    }

    public int getLevel()
    {
        return this.level;
    }

    public void setLevel(int level)
    {
        // Level 0 suppresses the default level 2 messages, so pending output is pushed out before
        // the switch.
        if (level == 0)
        {
            flush();
        }

        this.level = level;
    }

    public OutputStream getOutputStream()
    {
        return out;
    }

    public synchronized void setOutputStream(OutputStream out)
    {
        // The previous stream is closed on replacement, so a stream handed in here is owned by
        // this log from then on.
        if (this.out != null)
        {
            close();
        }

        this.out = out;
    }

    public synchronized void print(String s)
        throws IOException
    {
        if ((this.out == null) || (s == null))
        {
            return;
        }

        // Large strings are encoded and written in 16M-character slices, so a huge message never
        // needs one byte array for all of it.
        final int BUFFER_SIZE = 0x1000000;    // 16M
        
        int offset = 0, endOffset = BUFFER_SIZE;
        
        // Example: a 40M-character string writes slices 0-16M and 16M-32M in the loop, then
        // 32M-40M below; an empty string writes zero bytes.
        while (endOffset < s.length())
        {
            this.out.write(s.substring(offset, endOffset).getBytes());
            endOffset += BUFFER_SIZE;
            offset += BUFFER_SIZE;
        }
        
        // Always runs, writing the remaining tail (possibly empty) after the full slices.
        this.out.write(s.substring(offset, s.length()).getBytes());
    }
    
    public synchronized void print(int i)
        throws IOException
    {
        print(String.valueOf(i));
    }

    public synchronized void print(long l)
        throws IOException
    {
        print(String.valueOf(l));
    }

    public synchronized void println(String s)
        throws IOException
    {
        // Runs under this object's lock, so the message and its separator never interleave with
        // another thread's output.
        print(s);
        print(lineSeparator);
    }

    public synchronized void println(int i)
        throws IOException
    {
        print(i);
        print(lineSeparator);
    }
    
    public synchronized void println(long l)
        throws IOException
    {
        print(l);
        print(lineSeparator);
    }
    
    public synchronized void println()
        throws IOException
    {
        print(lineSeparator);
    }
    
    public synchronized void useGMT(boolean useGMT)
    {
        this.useGMT = useGMT;
    }
    
    public boolean useGMT()
    {
        return this.useGMT;
    }

    @Override
    protected void finalize() throws IOException
    {
        try
        {
            if (out == null)
            {
                return;
            }

            // Flushed before close so buffered bytes in wrapping streams reach the file.
            out.flush();
            out.close();
        }
        catch (IOException ioe)
        {
            // It is not good policy to use the Log.getXxxLog() methods here,
            // because this could be a cyclic call
        }
    }

    public static void main(String[] argv)
        throws Exception
    {
        TraceLog log = new TraceLog(new LogOutputStream(new File("\\log")));
        log.write("TraceLog");
        log.close();
    }

}
