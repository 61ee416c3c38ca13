package com.melrinia.ui;

import com.melrinia.util.StateRunnable;

import java.io.IOException;

/**
 * Задача перемещения логов
 */
class LogRolloverTask extends StateRunnable {
    final RolloverLog rollover;
    
    /**
     * Конструктор с указанием класса для перемещения
     *
     * @param rollover класс для перемещения
     */
    LogRolloverTask(RolloverLog rollover) {
        super();
        this.rollover = rollover;
    }

    /**
     * Перемещение фалов логов
     */
    @Override
    public void run() {
        try {
            // I/O errors are only printed to stderr so a failed rollover does not stop the
            // background task.
            rollover.rolloverFile();
        } catch (IOException e) {
            System.err.println("Rollover: error rollover log files");
            e.printStackTrace(System.err);
        }
    }

}
