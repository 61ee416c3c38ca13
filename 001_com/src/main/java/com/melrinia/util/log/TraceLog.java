/*
 * Writes timestamped, level-tagged lines to the inherited Log stream, skipping messages above the
 * log's level. Every message ends in write(int, String), which stamps the current time using one
 * shared Date and DateFormat in GMT or the default zone, then prints "time [level] message"
 * through println. Throwable overloads render the stack trace to text and send it down the same
 * path.
 */
package com.melrinia.util.log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TraceLog extends Log
{

    private Date date = new Date();

    private DateFormat dateFormat = DateFormat.getInstance();

    public TraceLog()
    {
        super();
    }

    public TraceLog(OutputStream out)
    {
        super(out);
    }

    @Override
    public void setOutputStream(OutputStream out)
    {
        super.setOutputStream(out);
    }

    public void write(String s)
    {
        write(2, s);
    }

    /**
     * Synchronized because the shared date and date format are modified here.
     * 
     * @param level the level of the message; it is written only if the log level is at least this
     * @param s the message
     */
    public synchronized void write(int level, String s)
    {
        // With the default level 2, a level-3 message is skipped and a level-2 one is written.
        if (getLevel() >= level)
        {
            this.date.setTime(System.currentTimeMillis());

            try
            {
                // The zone is reapplied on every write because useGMT can change between calls.
                TimeZone timeZone = useGMT() ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault();
                dateFormat.setTimeZone(timeZone);
                println(this.dateFormat.format(this.date) + " [" + level + "] " + s);
            }
            catch (IOException ioe)
            {
                // Stream failures are reported here rather than thrown to callers.
                System.err.println("TraceLog.write(): " + ioe.getMessage());
                ioe.printStackTrace(System.err);
            }
        }
    }

    public void write(Throwable t)
    {
        write(2, t);
    }

    public synchronized void write(int level, Throwable t)
    {
        if (getLevel() >= level)
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            pw.flush();
            // The nested call takes the same monitor again and repeats the level check.
            write(level, sw.toString());
        }
    }

    /**
     * The given format is not copied, so later writes change its time zone.
     */
    public void setDateFormat(DateFormat dateFormat)
    {
        this.dateFormat = dateFormat;
    }

    public DateFormat getDateFormat()
    {
        return this.dateFormat;
    }

}
