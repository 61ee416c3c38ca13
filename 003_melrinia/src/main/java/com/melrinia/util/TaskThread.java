package com.melrinia.util;

/**
 * The thread of a TaskScheduler: waits for the earliest task of the queue, runs it when its time
 * comes, and puts a periodic one back for its next run; it ends once the scheduler is cancelled,
 * or when nothing holds the scheduler any more and the queue is empty.
 */
class TaskThread extends Thread {
    boolean cancelled = false;
    private final MinHeap queue;

    TaskThread(MinHeap queue) {
        this.queue = queue;
    }

    public void run() {
        try {
            mainLoop();
        } finally {
            synchronized (queue) {
                cancelled = true;
                queue.clear();
            }
        }
    }

    private void mainLoop() {
        while (true) {
            try {
                StateRunnable task;
                boolean fire;
                synchronized (queue) {
                    while (queue.isEmpty() && !cancelled) {
                        queue.wait();
                    }
                    if (queue.isEmpty()) {
                        break;
                    }
                    task = queue.peek();
                    long now;
                    long executionTime;
                    synchronized (task.lock) {
                        if (task.state == StateRunnable.STATE_FINISHED) {
                            queue.pop();
                            continue;
                        }
                        now = System.currentTimeMillis();
                        executionTime = task.waitTime;
                        fire = executionTime <= now;
                        if (fire) {
                            // startTime holds the period; 0 runs the task once.
                            if (task.startTime == 0) {
                                queue.pop();
                                task.state = StateRunnable.STATE_RUNNING;
                            } else {
                                queue.updateTop(executionTime + task.startTime);
                            }
                        }
                    }
                    if (!fire) {
                        queue.wait(executionTime - now);
                    }
                }
                if (fire) {
                    task.run();
                }
            } catch (InterruptedException e) {
                // ignored, as the queue is checked again
            }
        }
    }
}
