/*
 * Wraps one handler call in a thread: once started, run passes the stored name and callback to the
 * task's handle method, off the starting thread.
 */
package com.melrinia.ui;

class BackgroundTaskThread extends Thread {
  final EventRegistration task;
  final String name;
  final EventBinder callback;
  final KeyBindingRegistry owner;
  
  BackgroundTaskThread(KeyBindingRegistry owner, EventRegistration task, String name, EventBinder callback) {
    super();
    this.owner = owner;
    this.task = task;
    this.name = name;
    this.callback = callback;
  }
  
  @Override
  public void run() {
    task.handle(name, callback);
  }
}
