/*
 * Timer task that asks its owning stream to roll over its log files, printing any IOException to
 * standard error instead of propagating it.
 */
package com.melrinia.ui;

import com.melrinia.util.timer.TimerTask;

import java.io.IOException;

class RolloverTask extends TimerTask {
    final RollingFileOutputStream owner;

    RolloverTask(RollingFileOutputStream owner) {
	this.owner = owner;
    }

    @Override
    public void run() {
	try {
	    owner.rollOver();
	} catch (IOException e) {
	    System.err.println("Rollover: error rollover log files");
	    e.printStackTrace(System.err);
	}
    }

}
