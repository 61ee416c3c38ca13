/*
 * Flushes the given RolloverLog each time run is called; an IOException is printed to standard
 * error with the log file name and stack trace instead of propagating.
 */
package com.melrinia.ui;

import com.melrinia.util.StateRunnable;

import java.io.IOException;

/**
 * Фоновая задача сброса данных журнала в файл.
 */
class AutoFlushTask extends StateRunnable {

    final RolloverLog writer;

    AutoFlushTask(RolloverLog writer) {
        this.writer = writer;
    }

    @Override
    public void run() {
        try {
            writer.flush();
        } catch (IOException e) {
            System.err.println("Autoflush: error writing to log file " + writer.logFile);
            e.printStackTrace(System.err);
        }
    }
}
