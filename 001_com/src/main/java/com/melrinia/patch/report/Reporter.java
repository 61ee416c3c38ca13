/*
 * Callback interface for file operations: each method names one operation and receives a state,
 * the file name and its size, while diff also gets three extra counts.
 */
package com.melrinia.patch.report;

/**
 * Basic listener interface
 */
public interface Reporter
{
    /**
     * Codes for the int state parameter of the callbacks below.
     */
    public final static int STARTED   = 0;
    public final static int SUCCESS   = 1;
    public final static int FAILED    = 2;
    public final static int CANCELLED = 3;
    public final static int VERIFYING = 4;

    public void copyExisting(int state, String fileName, long fileSize);

    public void copyNew(int state, String fileName, long fileSize);

    public void replace(int state, String fileName, long fileSize);

    public void delete(int state, String fileName, long fileSize);

    public void compare(int state, String fileName, long fileSize);

    public void diff(int state, String fileName, long fileSize, long bytes, long len, long substr);

    public void patch(int state, String fileName, long fileSize);
} // Reporter
