package com.melrinia.util.timer;

/**
 * Задача для Timer, которая может быть запланирована для однократного или повторного
 * выполнения.
 */

public abstract class TimerTask implements Runnable {


    /**
     * Новая, ещё не запланированная.
     */
    final static int NEW = 0;

    /**
     * Запланировано на исполнение.
     */
    final static int SCHEDULED = 1;

    /**
     * Однократная задача выполнена.
     */
    final static int EXECUTED = 2;

    /**
     * Отменена.
     */
    final static int CANCELLED = 3;


    /**
     * This object controls access to the state field.
     */
    final Object semaphore = new Object();


    /**
     * The task state (NEW, SCHEDULED, etc).
     */
    int state = NEW;
    /**
     * Next execution time for this task in the format returned by System.currentTimeMillis, assuming this task is scheduled for execution.
     */
    long nextTime;
    /**
     * Период повторения в миллисекундах; 0 для однократной задачи.
     */
    long period = 0;


    /**
     * Создать новую задачу.
     */
    public TimerTask() {
    }

    /**
     * Отменить задачу.
     *
     * @return true, если задача была запланирована и ещё не отменена и не выполнена.
     */
    public boolean cancel() {
        // A cancelled task stays in the queue until it reaches the head, where the thread drops
        // it.
        synchronized (semaphore) {
            // This returns true only for SCHEDULED. Cancelling a new or executed task still marks
            // it CANCELLED, so it can never be scheduled later.
            boolean result = (state == SCHEDULED);
            state = CANCELLED;
            return result;
        }
    }

    /**
     * Действие, выполняемое Timer'ом, когда наступает время задачи.
     */
    @Override
    public abstract void run();


}
