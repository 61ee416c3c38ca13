package com.melrinia.util.timer;

/**
 * Поток таймера, который выполняет задачи из очереди по наступлении их времени.
 */

class TimerThread extends Thread {


    /**
     * The timer task queue shared with the timer.
     * Содержит запланированные задачи, упорядоченные по времени следующего выполнения.
     */
    private TaskQueue queue;

    /**
     * Signals that the timer is cancelled.
     * Timer sets this flag when its cancel method is called or when it is finalized.
     */
    boolean timerCancelled = false;


    /**
     * The queue object is also the lock and monitor shared with Timer.
     */
    TimerThread(TaskQueue queue) {
        this.queue = queue;
        timerCancelled = false;
    }

    /**
     * Основной цикл таймера: ждёт наступления времени ближайшей задачи и выполняет её.
     * Задача выполняется под блокировкой очереди.
     */

    @Override
    public void run() {
        while (true) {
            try {
                TimerTask task;
                boolean taskFired;
                long currentTime;
                long executionTime;

                synchronized (queue) {
                    // Ждать появления задачи или отмены таймера
                    while (queue.isEmpty() && !timerCancelled)
                        queue.wait();

                    // Cancellation is checked before any remaining tasks, so finalize stops the
                    // thread even with tasks queued.
                    if (timerCancelled)
                        return;

                    if (queue.isEmpty()) {
                        continue; // Не может быть...
                    }

                    task = queue.getMinimum();

                    synchronized (task.semaphore) {
                        if (task.state == TimerTask.CANCELLED) {
                            queue.removeMinimum();  // Удалить отменённую задачу из очереди
                            continue;  // No action required, poll queue again
                        }

                        currentTime = System.currentTimeMillis();
                        executionTime = task.nextTime;
                        // Equality counts as due. This avoids a wait of 0 ms, which would mean
                        // waiting forever.
                        taskFired = (executionTime <= currentTime);
                        if (taskFired) {
                            // The state changes under the semaphore, before run. A concurrent
                            // cancel then returns false.
                            if (task.period == 0) { // однократная задача
                                queue.removeMinimum();
                                task.state = TimerTask.EXECUTED;
                            } else {
                                // Периодическая задача: перенести на следующий период
                                queue.rescheduleMinimum
                                        (executionTime + task.period);

                            }
                        }
                    }
                    // The wait releases the lock. After waking, the loop re-reads the minimum,
                    // because the head may have changed.
                    if (!taskFired)
                    // Task not yet ready to run, just wait until it is (or new minimum added or timer cancelled)
                        queue.wait(executionTime - currentTime);

                    // run executes while the queue lock is still held. Scheduling or cancelling
                    // from other threads blocks until it returns, and an exception thrown by run
                    // ends this thread.
                    if (taskFired) {
                        boolean completed = false;
                        try {
                            task.run();
                            completed = true;
                        } finally {
                            if (!completed)
                                timerCancelled = true;
                        }
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }
}
