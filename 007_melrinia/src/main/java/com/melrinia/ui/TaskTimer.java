package com.melrinia.ui;

import java.util.Date;

/**
 * Планировщик, позволяющий выполнять задачи по расписанию
 */

public class TaskTimer
{
  /**
   * The queue object is also the lock and monitor shared with the worker thread; all changes to
   * the queue and to cancelled go through it.
   */
  private BinaryHeap      queue  =new BinaryHeap();
  private TimerThread   worker =new TimerThread(queue);
  
  public TaskTimer()
  {
    worker.start();
  }
  
 /**
  *  Отменяет все задачи расписания. 
  *
  */ 
  public void cancel()
  {
    // Once cancelled, any later scheduleTask call throws IllegalStateException.
    synchronized (queue) 
      {
         worker.cancelled=true;
         queue.clear();
         queue.notify();  // In case queue was already empty.
      }
  }

  /**
   * Планирует однократное выполнение задачи через задданный интервал
   * времени 
   * @param task  выполняепая задача 
   * @param delay интервал времени в мс.
   * @throws IllegalStateException при попытке назначить ту же задачу несколько раз
   */
  public void schedule(BackgroundTask task, long delay) 
  { 
    if (delay < 0)
      throw new IllegalArgumentException("Delay must be >= 0.");
    // A delay large enough to overflow the sum gives a negative time, which scheduleTask rejects.
    scheduleTask(task, System.currentTimeMillis() + delay, 0);
  }

 /**
   * Планирует однократные выполнение задачи в заданное время 
   * @param task выполняепая задача 
   * @param date момент выполнения.
   * @throws IllegalStateException при попытке назначить ту же задачу несколько раз
   */  
  public void schedule(BackgroundTask task, Date date)
  {
    scheduleTask(task, date.getTime(), 0);
  }

  /**
   * Планирует многократные выполнение задачи через задданные интервалы
   * времени 
   * @param task выполняепая задача 
   * @param delay интервал до первого выполнения в мс.
   * @param period интервал до последующих выполнений в мс.
   * @throws IllegalStateException при попытке назначить ту же задачу несколько раз
   */
  public void schedule(BackgroundTask task, long delay, long period) 
  { 
    if (delay < 0)
      throw new IllegalArgumentException("Delay must be >= 0.");
    if (period <= 0)
      throw new IllegalArgumentException("Period must be > 0.");
    scheduleTask(task, System.currentTimeMillis() + delay, period);
  }

 /**
  * Планирует многократные выполнение задачи, начиная с заданного времени с заданными интервалами 
  * интервалами   
  * @param task  выполняепая задача 
  * @param date  момент выполнения первого выполнения
  * @param period интервал до последующих выполнений в мс.
  * @throws IllegalStateException при попытке назначить ту же задачу несколько раз
  */
 public void schedule(BackgroundTask task, Date date, long period) 
 {
    if (period <= 0)
      throw new IllegalArgumentException("Period must be > 0.");
    scheduleTask(task, date.getTime(), period);
  }

  // Private method to schedule task.
  private void scheduleTask(BackgroundTask task, long time, long period) 
  {
    if(time<0)
    {
       throw new IllegalArgumentException("Illegal execution time.");
    }
    synchronized (queue)
    {
       if(worker.cancelled) 
          throw new IllegalStateException("Timer cancelled.");

 	   synchronized (task.lock) 
       {
         // state 0: the task has never been scheduled
 	     if(task.state!=0) 
         {
         	 throw new IllegalStateException("Task scheduled or cancelled.");
 	     }
 	     task.startedAt = time;
 	     task.deadline = period;
 	     // state 1: the task is scheduled
 	     task.state = 1;
 	   }
 	   // The worker is woken only when the new task becomes the earliest in the queue; otherwise
 	   // its current wait already ends in time.
 	   queue.insert(task);  
	   if (queue.peek() == task)
	      queue.notify();
    }
  }
  
  // Just in case this Timer is never cancelled, kill the thread.
  protected void finalize()
  {
     synchronized (queue) 
     {
       worker.cancelled = true;
       queue.notify();  // In case queue is empty.
     } 
  } 
}
