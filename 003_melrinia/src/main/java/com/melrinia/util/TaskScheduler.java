package com.melrinia.util;

import java.util.Date;

/**
 * Runs StateRunnable tasks on one background thread, ordered by execution time in a min-heap.
 */
public class TaskScheduler
{
  private MinHeap queue;
  private TaskThread thread;
  
  /**
   * Creates a new timer.
   */
  public TaskScheduler()
  {
    queue = new MinHeap();
    thread = new TaskThread(queue);
    thread.setName("TaskTimer");
    thread.start();
  }
  
  /**
   * Terminates this timer, discarding any currently scheduled tasks.
   */
  public void cancel()
  {
    synchronized (queue)  {
      // The flag is set under the queue lock so the thread and scheduleTask see it together with
      // the cleared queue.
      thread.cancelled = true;
      queue.clear();  // discard pending tasks
      queue.notify(); // wake the timer thread
    }
  }
  
  /**
   * Schedules the specified task for execution after the specified delay.
   * 
   * @param task  task to be scheduled.
   * @param delay delay in milliseconds before task is to be executed.
   * 
   * @throws IllegalStateException if task was already scheduled or
   *                               cancelled, or timer was cancelled.
   */
  public void schedule(StateRunnable task, long delay)
  {
    if (delay < 0)
      throw new IllegalArgumentException("Delay must be >= 0.");
    
    // A delay of 0 gives a run as soon as the thread wakes. A very large delay can overflow to a
    // negative time, which scheduleTask rejects.
    scheduleTask(task, System.currentTimeMillis() + delay, 0);
  }
  
  /**
   * Schedules the specified task for execution at the specified time.
   *
   * @param task task to be scheduled.
   * @param date time at which task is to be executed.
   *
   * @throws IllegalStateException if task was already scheduled or
   *                               cancelled, or timer was cancelled.
   */
  public void schedule(StateRunnable task, Date date)
  {
    scheduleTask(task, date.getTime(), 0);
  }
  
  /**
   * Schedules the specified task for repeated execution, beginning after the
   * specified delay, with the specified period between executions.
   *
   * @param task   task to be scheduled.
   * @param delay  delay in milliseconds before task is to be executed.
   * @param period time in milliseconds between successive task executions.
   *
   * @throws IllegalStateException if task was already scheduled or
   *                               cancelled, or timer was cancelled.
   */
  public void schedule(StateRunnable task, long delay, long period)
  {
    if (delay < 0)
      throw new IllegalArgumentException("Delay must be >= 0.");
     
    if (period <= 0)
      throw new IllegalArgumentException("Period must be > 0.");
    
    scheduleTask(task, System.currentTimeMillis() + delay, period);
  }
  
  /**
   * Schedules the specified task for repeated execution, beginning at the
   * specified time, with the specified period between executions.
   *
   * @param task task to be scheduled.
   * @param date time at which task is to be executed.
   * @param period time in milliseconds between successive task executions.
   *
   * @throws IllegalStateException if task was already scheduled or
   *                               cancelled, or timer was cancelled.
   */
  public void schedule(StateRunnable task, Date date, long period)
  {
    if (period <= 0)
      throw new IllegalArgumentException("Period must be > 0.");
  
    scheduleTask(task, date.getTime(), period);
  }
  
  
  private void scheduleTask(StateRunnable task,
                            long executionTime, long period)
  {
    // Catches a negative date or an overflowed current time plus delay.
    if (executionTime < 0)
      throw new IllegalArgumentException("Illegal execution time.");
    
    synchronized (queue) {
      if (thread.cancelled)
        throw new IllegalStateException("Timer cancelled.");
      
      // Lock order is queue then task.lock. Only a task in state 0 (never scheduled) is accepted,
      // so each task can be scheduled once.
      synchronized (task.lock) {
        if (task.state != 0)
          throw new IllegalStateException("Task scheduled or cancelled.");
        
        task.waitTime = executionTime;
        // The period is stored in startTime; 0 means run once.
        task.startTime = period;
        task.state = 1;
      }
      
      queue.push(task);
      // The thread is woken only when the new task becomes the earliest, since its current wait
      // deadline would otherwise be too late.
      if (queue.peek() == task)
        queue.notify();
    }
  }

  /**
   * Terminates timer thread when it gets garbage collected.
   */
  protected void finalize()
  {
    synchronized (queue)  {
      thread.cancelled = true;
      queue.notify(); // wake the timer thread
    }
  }
}
