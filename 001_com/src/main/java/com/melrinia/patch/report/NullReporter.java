/*
 * Implements every Reporter callback as an empty method, so code can always call a reporter
 * instead of checking for null. All progress events and their sizes and counts are dropped.
 */
package com.melrinia.patch.report;

/**
 * Dummy implementation to make optional use of reporter
 */
public class NullReporter implements Reporter
{
    public void copyExisting(int state, String fileName, long fileSize)
    {
    }

    public void copyNew(int state, String fileName, long fileSize)
    {
    }

    public void replace(int state, String fileName, long fileSize)
    {
    }

    public void delete(int state, String fileName, long fileSize)
    {
    }

    public void compare(int state, String fileName, long fileSize)
    {
    }
    
    public void diff(int state, String fileName, long fileSize, long bytes, long len, long substr)
    {
    }
    
    public void patch(int state, String fileName, long fileSize)
    {
    }
} // NullReporter
