package com.melrinia.util;

import java.io.IOException;

/**
 * Задача ротации файла журналирования.
 */
class RolloverTask extends StateRunnable {
    /**
     * Поток вывода журнала
     */
    final RollingFileOutputStream manager;

    /**
     * Создает задачу ротации журнала
     *
     * @param manager поток вывода журнала
     */
    RolloverTask(RollingFileOutputStream manager) {
        this.manager = manager;
    }

    /**
     * Вызов метода ротации потока вывода
     */
    @Override
    public void run() {
        // An IOException from rollover is only printed to stderr, so a failed rotation never stops
        // the thread that runs this task.
        try {
            manager.rollover();
        } catch (IOException e1) {
            System.err.println("Rollover: error rollover log files");
            e1.printStackTrace(System.err);
        }
    }
}
