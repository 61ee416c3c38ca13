package com.melrinia.util;

/**
 * Задача обновления сессии
 */
class RefreshTask extends StateRunnable {
    /**
     * Текущая сессия
     */
    final IbtpSession refresher;

    /**
     * Создание задачи обновления сессии
     *
     * @param refresher управляющая сессия
     */
    RefreshTask(IbtpSession refresher) {
        this.refresher = refresher;
    }

    /**
     * Обновление сессии
     */
    @Override
    public void run() {
        // Each run refreshes the session with 60000 ms, that is one minute.
        refresher.dropExpiredSockets(60000L);
    }
}
