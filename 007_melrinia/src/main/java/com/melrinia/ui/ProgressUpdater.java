/*
 * Copies the source's percentage into the progress model as a fraction (45 becomes 0.45),
 * refreshes the tracker, then syncs the displayed value.
 */
package com.melrinia.ui;

class ProgressUpdater implements Runnable {

    final ProgressListener owner;

    ProgressUpdater(ProgressListener listener) {
        owner = listener;
    }

    public void run() {
        owner.tracker.progress.setFraction((owner.tracker.source.getPercent() / 100.));
        owner.tracker.updateProgress();
        owner.tracker.progress.setDisplayedValue(owner.tracker.progress.getCurrentValue());
    }
}
