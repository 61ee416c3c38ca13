/*
 * Background thread that moves a progress bar's value back and forth at a fixed delay as a busy
 * indicator. It runs until stopAnimation is called or the bar is hidden.
 */
package com.melrinia.harver.print;

import javax.swing.JProgressBar;

public class ProgressAnimator extends Thread {
    protected JProgressBar progressBar;
    protected boolean stopped = false;
    protected long delay;
    final PrintPreviewFrame owner;

    public ProgressAnimator(PrintPreviewFrame owner, JProgressBar progressBar, int delay) {
        this.owner = owner;
        this.progressBar = progressBar;
        this.delay = delay;
    }

    public void run() {
        try {
            // direction 1 counts up and 0 counts down. It flips when the value equals the bar's
            // minimum or maximum.
            int direction = 1;
            int current = 0;
            while (!stopped) {
                if (direction != 0)
                    current += 1;
                else
                    current -= 1;
                if (current == progressBar.getMinimum())
                    direction = 1;
                else if (current == progressBar.getMaximum())
                    direction = 0;

                progressBar.setValue(current);
                Thread.currentThread();
                // delay is in milliseconds.
                Thread.sleep(delay);

                if (!progressBar.isVisible())
                    break;
            }
            // Stopping or hiding leaves the bar full. An interrupt skips this step and only prints
            // the trace.
            progressBar.setValue(progressBar.getMaximum());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void stopAnimation() {
        this.stopped = true;
    }
}
