package com.melrinia.ui;

import javax.swing.JProgressBar;

/**
 * Анимирует ProgressBar, гоняя значение от 0 до 100 и обратно
 */
public class ProgressAnimator extends PeriodicWorker {
    private int step = 0;
    private boolean ascending = true;
    protected JProgressBar progressBar;

    public ProgressAnimator(JProgressBar progressBar, int interval) {
        super(interval);
        this.progressBar = progressBar;
    }

    /**
     * Only step is reset; ascending keeps its last value, but step 0 forces it back to true on the
     * first tick.
     */
    public void start() {
        step = 0;
        super.start();
    }

    public void stop() {
        super.stop();
        progressBar.setValue(step = 0);
    }

    /**
     * Один шаг анимации: сдвигает значение на единицу, меняя направление на краях
     */
    protected void doWork() {
        // The direction flips only at exactly 0 and 100, so step stays within that range, bouncing
        // 99, 100, 99 at the top.
        if (step == 100) {
            ascending = false;
        } else if (step == 0) {
            ascending = true;
        }
        if (ascending) {
            step += 1;
        } else {
            step -= 1;
        }
        progressBar.setValue(step);
    }
}
