package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * The trace log: each message is written as one time-stamped line with its level, when the log's
 * level takes it (1 errors, 2 information, 3 debugging).
 */
public class ErrorHandler extends TextLog {
    private final Date timestamp = new Date();
    private DateFormat dateFormat = DateFormat.getInstance();

    public ErrorHandler() {
        super();
    }

    public ErrorHandler(OutputStream stream) {
        super(stream);
    }

    public void setDateFormat(DateFormat format) {
        this.dateFormat = format;
    }

    public void log(String message) {
        write(1, message);
    }

    public void log(Throwable t) {
        writeThrowable(1, t);
    }

    public void log(String message, Throwable t) {
        write(1, message);
        writeThrowable(1, t);
    }

    public void handleError(String message, Throwable t) {
        log(message, t);
    }

    public void info(String message) {
        write(2, message);
    }

    public void logMessage(String message) {
        write(2, message);
    }

    public void debug(String message) {
        write(3, message);
    }

    public void detail(String message) {
        write(3, message);
    }

    public synchronized void write(int level, String message) {
        if (getLevel() < level) {
            return;
        }
        timestamp.setTime(System.currentTimeMillis());
        try {
            writeLine(dateFormat.format(timestamp) + " [" + level + "] " + message);
            if (isAutoFlush()) {
                flush();
            }
        } catch (IOException e) {
            System.err.println("ErrorHandler.write(): " + e.getMessage());
            e.printStackTrace(System.err);
        }
    }

    public synchronized void writeThrowable(int level, Throwable t) {
        if (getLevel() >= level) {
            StringWriter text = new StringWriter();
            t.printStackTrace(new PrintWriter(text, true));
            write(level, text.toString());
        }
    }
}
