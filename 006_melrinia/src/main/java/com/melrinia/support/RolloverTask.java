/*
 * Task that rolls over the logger's files; an IOException is printed to stderr and not rethrown,
 * so the run ends normally.
 */
package com.melrinia.support;

import java.io.IOException;

class RolloverTask extends TaskBase {

    final Logger logger;

    RolloverTask(Logger logger) {
        this.logger = logger;
    }

    public void run() {
        try {
            logger.rollover();

        } catch (IOException ex) {
            System.err.println("Rollover: error rollover log files");
            ex.printStackTrace(System.err);
        }
    }   // run()
}
