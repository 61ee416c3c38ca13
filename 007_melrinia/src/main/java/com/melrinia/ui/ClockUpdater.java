package com.melrinia.ui;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;

import com.melrinia.awtx.IntervalTask;

/**
 * Writes the current time into a status label every delay milliseconds, in the format set
 * (util.ClockLabelUpdater's format by default).
 */
final class ClockUpdater extends IntervalTask {
    private final JLabel label;
    private SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm z");

    ClockUpdater(JLabel label, int delay) {
        super(delay);
        this.label = label;
    }

    void setFormat(String pattern) {
        format = new SimpleDateFormat(pattern);
    }

    public void run() {
        while (!idle) {
            label.setText(format.format(new Date()));
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
            }
        }
    }
}
