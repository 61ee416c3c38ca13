package com.melrinia.util;

/**
 * @hidden
 */
class TaskThread extends Thread {
  private MinHeap queue;
  
  boolean cancelled;
  
  TaskThread(MinHeap queue) {
    this.queue = queue;
    this.cancelled = false;
  }

  @Override
  public void run() {
    long now;
    long schTime;
    boolean runTask;
    StateRunnable task;
    
    while (true) {
      try {
        synchronized (queue) {
          // Waits on the queue monitor. Adding tasks or setting cancelled only wakes this loop if
          // done under the same lock.
          while (queue.isEmpty() && !cancelled) {
            queue.wait();
          }
          
          if (cancelled) {
            break;
          }
          
          if (queue.isEmpty()) {
            continue;
          }
          
          task = queue.peek();
  
          synchronized (task.lock) {
            // Tasks in state 3 are dropped without running.
            if (task.state == 3) {
              queue.pop();
              continue;
            }
            
            now = System.currentTimeMillis();
            schTime = task.waitTime;
            runTask = schTime <= now;
            
            if (runTask) {
              // A startTime (period) of 0 marks a one-shot task. Otherwise the period is added to the start
              // time, and the task stays queued.
              if (task.startTime == 0) {
                queue.pop();
                task.state = 2;
              }
              else {
                // повторяющаяся задача переносится на следующий запуск
                schTime += task.startTime;
                queue.updateTop(schTime);
              }
            }
          }
  
          if (!runTask) {
            // schTime > now here, so the wait is never wait(0), which would block until notified.
            queue.wait(schTime - now);
          }

          if (runTask) {
            // Runs while still holding the queue monitor.
            task.run();
          }
        }
      }
      catch (InterruptedException ex) {
      }
    }
  }
}
