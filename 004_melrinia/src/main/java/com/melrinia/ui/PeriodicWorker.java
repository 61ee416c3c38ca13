/*
 * Runs doWork repeatedly on its own thread, sleeping interval milliseconds after each call, until
 * stop sets the volatile stopped flag.
 */
package com.melrinia.ui;

abstract public class PeriodicWorker implements Runnable
{
  protected Thread thread;
  protected long interval;
  /**
   * Starts true so that the first start call creates and launches the thread.
   */
  protected volatile boolean stopped = true;

  public PeriodicWorker(int interval)
  {
    this.interval = interval;
  }

  public void run()
  {
    try
    {
      // The identity check ends an older loop once start has replaced the thread; stop takes
      // effect only after the current doWork and sleep finish.
      while (!stopped && thread == Thread.currentThread())
      {
        doWork();
        Thread.sleep(interval);
      }
    }
    catch (InterruptedException e)
    {
      stopped = true;
      thread = null;
    }
  }

  abstract protected void doWork();

  public synchronized void start()
  {
    if (stopped)
    {
      thread = new Thread(this);
      thread.setName("LoadIndicator");
      stopped = false;
      thread.start();
    }
  }

  public synchronized void stop()
  {
    if (thread != null) stopped = true;
  }
}
