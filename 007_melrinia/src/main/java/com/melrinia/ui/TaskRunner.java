/*
 * Adapts the worker's process call to a Runnable.
 */
package com.melrinia.ui;

class TaskRunner implements Runnable {

    final TaskWorker worker;

    TaskRunner(TaskWorker worker) {
        this.worker = worker;
    }

    public void run() {
        worker.process();
    }
}
