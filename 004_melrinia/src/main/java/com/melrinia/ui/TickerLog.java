/*
 * Provides static logging that writes to a file under the user's home directory. Class
 * initialization creates the log. If no logger is available, each method falls back to standard
 * error.
 */
package com.melrinia.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class TickerLog {
    private static TraceLog logger;

    static {
        initLog();
    }

    public static void info(String message) {
        if (logger != null) {
            logger.info(message);
        } else {
            System.err.println(message);
        }
    }

    /**
     * Writes the message as an info line, followed by the throwable's trace.
     */
    public static void error(String message, Throwable throwable) {
        if (logger != null) {
            logger.info(message);
            logger.writeThrowable(throwable);
        } else {
            throwable.printStackTrace();
        }
    }

    public static void error(Throwable throwable) {
        if (logger != null) {
            logger.writeThrowable(throwable);
        } else {
            throwable.printStackTrace();
        }
    }

    private static void initLog() {
        String home = System.getProperty("user.home"); // $NON-NLS-1$
        File dir = new File(home);
        File ticker = new File(dir, ".ticker");
        // The .ticker directory is created when it is missing. Failing to create it stops class
        // initialization.
        if (!ticker.exists() && !ticker.mkdir()) {
            throw new RuntimeException("CanNotCreateLog");
        }
        File file = new File(ticker, "ticker.log"); // $NON-NLS-1$
        try {
            // Opening with append set to false truncates the log at each start, so only the
            // current run is kept.
            FileOutputStream stream = new FileOutputStream(file, false);
            logger = new TraceLog(stream);
            logger.setDateFormat(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS")); //$NON-NLS-1$
            logger.info("Начало работы"); //$NON-NLS-1$
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new RuntimeException("CanNotCreateLog");
        }
    }
}
