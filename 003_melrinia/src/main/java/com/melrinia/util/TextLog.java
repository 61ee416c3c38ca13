package com.melrinia.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <code>Log</code>.
 */
public class TextLog {
    /** The system-dependent newline string. */
    protected final static String NEWLINE = System.getProperty("line.separator", "\n");

    private ErrorHandler   infoSink       = null;
    private ErrorHandler   errorSink      = null;
    
    private int        level      = 2;

    private OutputStream stream;
    
    /**
     * "Auto flush" flag.
     * <i>Default:</i> <code>false</code>
     */
    private boolean autoFlush;

    /**
     * Create a new <code>Log</code> object without a stream.
     *
     * "Auto flush" flag is cleared.
     *
     */
    public TextLog() {
        autoFlush = false;
    }

    /**
     * Create a new <code>Log</code> object with a stream.
     *
     * @param stream a {@link OutputStream} for all log messages
     *
     * "Auto flush" flag is cleared.
     */
    public TextLog(OutputStream stream) {
        setStream(stream);
        autoFlush = false;
    }
    
    /**
     * Close the stream assosiated with this <code>Log</code> object.
     */
    public synchronized void close() {
    	try {
	        if(stream != null) stream.close();
    	} catch(IOException e) {
    		// The IOException is reported on System.err instead of being thrown, so callers of
    		// close() need no handler.
    		System.err.println("Log.close(): " + e.getMessage());
    		e.printStackTrace(System.err);
    	}
    }

    /**
     * Flush the output stream assosiated with this <code>Log</code> object.
     */    
    public synchronized void flush(){
    	try {
	        if(stream != null) stream.flush();
    	} catch(IOException e) {
    		// As in close(), failures are printed rather than thrown.
    		System.err.println("Log.flush(): " + e.getMessage());
    		e.printStackTrace(System.err);
    	}
    }
    
    /**
     * Get current info log sink.
     * @return current info log sink.
     *        The default sink is not <code>null</code>.
     */
    public ErrorHandler getInfoSink(){
    	// The default sink is created lazily on first read, without taking the monitor.
    	if(infoSink == null) {
    		infoSink = new DefaultLogSink();
    	}
        return infoSink;
    }
    
    /**
     * Set a new info log sink.
     * @param sink the new infolog sink.
     * @return <code>true</code> if the sink is assigned, <code>false</code>
     *         otherwise. The sink won't be assigned if an existing sink is not
     *         the default one.
     */
    public synchronized boolean setInfoSink(ErrorHandler sink){
        // Only a missing or default sink can be replaced. Once a custom sink is set, later calls
        // return false. A get before any set installs a default, which can still be replaced.
        if(infoSink == null || infoSink instanceof DefaultLogSink) {
            infoSink = sink;
            return true;
        }
        return false;
    }
    
    /**
     * Get current error log sink.
     * @return current error log sink.
     *        The default sink is not <code>null</code>.
     */
    public ErrorHandler getErrorSink(){
    	if(errorSink == null) {
    		errorSink = new DefaultLogSink();
    	}
        return errorSink;
    }    
    
    /**
     * Set a new error log sink.
     * @param sink the new error log sink.
     * @return <code>true</code> if the sink is assigned, <code>false</code>
     *         otherwise. The sink won't be assigned if an existing sink is not
     *         the default one.
     */
    public synchronized boolean setErrorSink(ErrorHandler sink){
        // Same replacement rule as setInfoSink: a custom error sink, once set, is kept.
        if(errorSink == null || errorSink instanceof DefaultLogSink) {
            errorSink = sink;
            return true;
        }
        return false;
    }
    
    /**
     * Get the current log level.
     * @return the current log level.
     */
    public int getLevel(){
    	return level;
    }
    
    /**
     * Set log level.
     * If the new level is <code>0</code> the stream is flushed.
     * @param level the new log level.
     */
    public void setLevel(int level){
    	// The flush happens before the new level is stored.
    	if(level == 0) flush();
    	this.level = level;
    }
    
    /**
     * Get current output stream.
     * @return current output stream.
     */
    public OutputStream getStream(){
        return stream;
    }
    
    /**
     * Set the new stream for writing messages. The previous stream will be
     * {@link #close() closed}.
     * @param stream the new stream.
     * <i>Note:</i> The old stream will be closed.
     */
    public synchronized void setStream(OutputStream stream){
        // The old stream is closed before the new one is assigned. From the constructor the field
        // is still null, so nothing is closed.
        if(this.stream != null) close();
        this.stream = stream;
    }
    
    /**
     * Write the string to the current stream.
     * @param text the string to write.
     */
    public synchronized void write(String text) throws IOException {
        if(stream == null || text == null) return;

        int bufLen = 16*1024*1024;
        int iBeg = 0;
        int iEnd = bufLen;
        while (iEnd < text.length()) {
            // Chunks are measured in chars, not bytes. Example: 40M chars are written as 0-16M,
            // 16M-32M, then 32M-40M by the final write.
            stream.write(text.substring(iBeg, iEnd).getBytes());
            iBeg += bufLen;
            iEnd += bufLen;
        }

        // An empty string skips the loop and writes zero bytes.
        stream.write(text.substring(iBeg, text.length()).getBytes());
    }

    /**
     * Write the integer value to the current stream.
     * @param value the integer to write.
     */
    public synchronized void write(int value) throws IOException {
        // The monitor is reentrant, so calling the synchronized write(String) from here is
        // allowed.
        write(String.valueOf(value));
    }
    
    /**
     * Write the long value to the current stream.
     * @param value the long to write.
     */
    public synchronized void write(long value) throws IOException {
        write(String.valueOf(value));
    }
    
    /**
     * Write the string and new line sequence to the current stream.
     * @param text the string to write.
     */
    public synchronized void writeLine(String text) throws IOException {
        // Both writes run under one monitor hold, so another synchronized writer on this log
        // cannot slip between the text and the newline.
        write(text);
        write(NEWLINE);
    }
    
    /**
     * Write <code>String.valueOf(value)</code> and new line sequence to the current stream.
     * @param value the value to write.
     */
    public synchronized void writeLine(int value) throws IOException {
        write(value);
        write(NEWLINE);
    }
    
    /**
     * Write <code>String.valueOf(value)</code> and new line sequence to the current stream.
     * @param value the value to write.
     */
    public synchronized void writeLine(long value) throws IOException {
        write(value);
        write(NEWLINE);
    }    
    
    /**
     * Write new line sequence to the current stream.
     */
    public synchronized void writeLine() throws IOException {
        write(NEWLINE);
    }
    
    /**
     * Set the "auto flush" flag.
     * @param autoFlush the value of the "auto flush" flag.
     */
    public synchronized void setAutoFlush(boolean autoFlush){
        this.autoFlush = autoFlush;
    }
    
    /**
     * Get current "auto flush" flag.
     * @return current "auto flush" flag.
     */
    public boolean isAutoFlush(){
        return autoFlush;
    }
    
    /**
     * Close streams before this object disappears.
     */
    @Override
    protected void finalize(){
    	try {
    		// The stream is flushed before it is closed. Unlike close() and flush(), errors here
    		// are discarded silently.
    		if(stream != null) { stream.flush(); stream.close(); }
    	} catch(IOException e) {}
    }

    public static void main(String[] args) throws IOException {
        ErrorHandler log = new ErrorHandler(new RollingFileOutputStream(new File( "\\log" )));

        log.logMessage("TraceLog");
        
        log.close();
    }
}
