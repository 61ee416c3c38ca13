/*
 * Turns listener callbacks into progress text for an UpdateWorker and counts errors. The
 * constructor takes the expected total from TransferStats, using the estimate instead when it is
 * larger, and records whether the total is exact. Most callbacks feed countStep, which counts
 * severities 1 and 2 as processed steps and reports a new percentage only when it changes. It also
 * tallies severity 2 as an error, which getErrorCount returns.
 */
package com.melrinia.ui;

class ProgressTracker implements ProgressListener {
    final UpdateWorker display;

    /**
     * Decides which of the two start callbacks grows the total.
     */
    private boolean exactTotal;
    private int itemIndex;
    private int itemCount;
    private int total;
    private int processed;
    private int lastPercent;
    private int errors;

    public ProgressTracker(UpdateWorker obj, TransferStats stats, int index, int batchCount) {
        this.display = obj;
        this.exactTotal = true;
        this.itemIndex = 0;
        this.itemCount = 0;
        this.total = 0;
        this.processed = 0;
        this.lastPercent = 0;
        this.errors = 0;
        this.itemIndex = index;
        this.itemCount = batchCount;
        this.total = stats.getTotalCount();
        // A larger estimate replaces the counted total and marks it inexact.
        if (stats.getEstimatedCount() > this.total) {
            this.total = stats.getEstimatedCount();
            this.exactTotal = false;
        }
    }

    public int getErrorCount() {
        return this.errors;
    }

    @Override
    public void onStartCounted(int severity, String message, long timestamp) {
        // In inexact mode each severity-0 start adds one to the total; onStartCountedAlt does the
        // same only in exact mode.
        if (!this.exactTotal && severity == 0) {
            ++this.total;
        }

        this.countStep(severity);
    }

    @Override
    public void onStartCountedAlt(int severity, String message, long timestamp) {
        if (this.exactTotal && severity == 0) {
            ++this.total;
        }

        this.countStep(severity);
    }

    @Override
    public void onReport(int severity, String message, long timestamp) {
        this.countStep(severity);
    }

    @Override
    public void onNotify(int severity, String message, long timestamp) {
        this.countStep(severity);
    }

    /**
     * Skip and detail events count neither toward progress nor toward errors.
     */
    @Override
    public void onSkip(int severity, String message, long timestamp) {
    }

    @Override
    public void onDetail(int severity, String message, long timestamp, long a, long b, long c) {
    }

    @Override
    public void onResult(int severity, String message, long timestamp) {
        this.countStep(severity);
    }

    private void countStep(int severity) {
        if (severity == 1 || severity == 2) {
            ++this.processed;
            // Float division then truncation: 3 processed of 8 gives 37.5, so the value is 37.
            int percent = (int) ((float) this.processed / this.total * 100.0f);
            if (percent != this.lastPercent) {
                // The text has the form "2/5 37%", which is batch index over batch count, then the
                // percentage.
                this.display.reportProgress(null, "" + this.itemIndex + "/" + this.itemCount + " " + percent + "%");
                this.lastPercent = percent;
            }

            if (severity == 2) {
                ++this.errors;
            }
        }
    }
}
