package com.melrinia.ui;

/**
 * @hidden
 */
class SchedulerThread extends Thread {
  private BinaryHeap queue;
  
  boolean stopped;
  
  SchedulerThread(BinaryHeap queue) {
    this.queue = queue;
    this.stopped = false;
  }

  @Override
  public void run() {
    long now;
    long schTime;
    boolean runTask;
    BackgroundTask task;
    
    while (true) {
      try {
        synchronized (queue) {
          // Waits on the queue monitor. Adding tasks or setting stopped only wakes this loop if
          // done under the same lock.
          while (queue.isEmpty() && !stopped) {
            queue.wait();
          }
          
          if (stopped) {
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
            schTime = task.startedAt;
            runTask = schTime <= now;
            
            if (runTask) {
              // A deadline of 0 marks a one-shot task. Otherwise deadline is added to the start
              // time, and the task stays queued.
              if (task.deadline == 0) {
                queue.pop();
                task.state = 2;
              }
              else {
                // повторяющаяся задача переносится на следующий запуск
                schTime += task.deadline;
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
