/*
 * Trace log whose output is discarded; Log installs it until replaced.
 */
package com.melrinia.util.log;

public class NullTraceLog extends TraceLog
{
    public NullTraceLog()
    {
        super(new NullOutputStream());
    }
}
