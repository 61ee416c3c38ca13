package com.melrinia.util.timer;

import java.util.Date;

/**
 * Планировщик, который выполняет задачи в фоновом потоке однократно или периодически.
 * <p/>
 * Таймер нужно останавливать методом cancel(); при сборке мусора поток таймера также останавливается в finalize().
 */

public class Timer {

    /**
     * Очередь задач, общая с потоком таймера.
     */
    private TaskQueue queue = new TaskQueue();
    /**
     * Поток, который выполняет все запланированные задачи.
     */
    private TimerThread thread = new TimerThread(queue);

    /**
     * Создать новый таймер и запустить его поток.
     *
     * @see #cancel()
     */
    public Timer() {
        // The thread is not a daemon, so it keeps the JVM alive until cancel or finalize sets
        // timerCancelled.
        thread.start();
    }

    /**
     * Отменить таймер, удалив все запланированные задачи.
     */
    public void cancel() {
        // The flag and the clear happen under the queue lock, which the timer thread also holds
        // while checking. It therefore sees both changes together.
        synchronized (queue) {
            thread.timerCancelled = true;
            queue.clear();
            // разбудить поток таймера
            queue.notify();
        }
    }


    /**
     * Schedule the specified task for execution after the specified delay.
     */
    public void schedule(TimerTask task, long delay) {
        if (delay < 0) throw new IllegalArgumentException("Delay must be >= 0.");
        long time = System.currentTimeMillis() + delay;
        scheduleTask(task, time, 0);
    }

    /**
     * Schedule the specified task for execution at the specified time.
     */
    public void schedule(TimerTask task, Date time) {
        // The Date is taken as an absolute time in milliseconds. A past time runs the task
        // immediately, and a negative one is rejected in scheduleTask.
        long delay = time.getTime(); //указывает время

        scheduleTask(task, delay, 0);
    }

    /**
     * Schedule the specified task for repeated execution starting after the specified delay.
     */
    public void schedule(TimerTask task, long delay, long period) {
        if (delay < 0) throw new IllegalArgumentException("Delay must be >= 0.");
        if (period <= 0) throw new IllegalArgumentException("Period must be > 0.");
        long time = System.currentTimeMillis() + delay;
        scheduleTask(task, time, period);
    }

    /**
     * Schedule the specified task for repeated execution starting at the specified time.
     */
    public void schedule(TimerTask task, Date time, long period) {

        if (period <= 0) throw new IllegalArgumentException("Period must be > 0.");

        long longTime = time.getTime();
        scheduleTask(task, longTime, period);
    }

    /**
     * Поставить задачу в очередь.
     */
    private void scheduleTask(TimerTask task, long nextTime, long period) {
        // The lock order is queue, then task.semaphore. TimerThread follows the same order, which
        // avoids deadlock.
        if (nextTime < 0) throw new IllegalArgumentException("Illegal execution time.");

        synchronized (queue) {
            if (thread.timerCancelled)
                throw new IllegalStateException("Timer cancelled.");

            synchronized (task.semaphore) {
                // A task object is only ever scheduled once. Rescheduling or scheduling after
                // cancel throws.
                if (task.state != TimerTask.NEW)
                    throw new IllegalStateException("Task scheduled or cancelled.");
                task.nextTime = nextTime;
                task.period = period;
                task.state = TimerTask.SCHEDULED;
            }

            queue.addTask(task);
            // The thread only needs waking when the new task becomes the earliest one, since its
            // current wait deadline may now be too late.
            if (queue.getMinimum() == task)
                queue.notify();
        }
    }

    /**
     * Останавливает поток таймера при сборке мусора.
     */
    @Override
    protected void finalize() {
        // This sets the flag without clearing the queue. The thread exits at its next check.
        synchronized (queue) {
            thread.timerCancelled = true;
            queue.notify();  // разбудить поток таймера
        }
    }

}
