package com.melrinia.ui;

/**
 * A task kept in a MinHeap: deadline is the time (in milliseconds) of its next run, by which the
 * heap orders its tasks.
 */
abstract class CancellableTask implements Runnable {

    long deadline;
}
