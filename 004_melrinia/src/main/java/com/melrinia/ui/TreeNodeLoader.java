/*
 * Background daemon thread that takes directory nodes queued with enqueue. It calls getChildCount
 * on each node off the event thread, then runs a RepaintTask for the tree on the event thread and
 * waits for it to finish. When idle it waits up to five seconds; if nothing has arrived by then,
 * the thread ends.
 */
package com.melrinia.ui;

import java.lang.reflect.InvocationTargetException;
import java.util.Stack;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

/**
 * Поток загрузки и отображения поддиректорий
 */
final class TreeNodeLoader extends Thread {
  /**
   * Because this is a Stack, the most recently queued node is handled first.
   */
  private volatile Stack queue = new Stack();
  private Object lock = new Object();
  private volatile boolean running = true;

  public TreeNodeLoader() {
    super("DirectoryChooser-BackgroundLoader");
    setDaemon(true);
  }

  public void enqueue(DirectoryNode node, JTree tree) {
    // The thread must be started before enqueue is called, and after it ends this always throws. A
    // node added while the thread is alive but no longer running is dropped.
    if (!isAlive()) {
      throw new IllegalArgumentException("Queue is no longer alive");
    }
    synchronized (lock) {
      if (running) {
        queue.addElement(new TreeNodeBinding(node, tree));
        lock.notifyAll();
      }
    }
  }

  public void run() {
    while (running) {
      while (queue.size() > 0) {
        TreeNodeBinding binding = (TreeNodeBinding) queue.pop();
        DirectoryNode node = binding.node;
        JTree tree = binding.tree;
        node.getChildCount();
        RepaintTask task = new RepaintTask(this, tree, node);
        try {
          // invokeAndWait handles one node at a time, so the next node is not loaded until the
          // tree has been updated for this one.
          SwingUtilities.invokeAndWait(task);
        } catch (InterruptedException e) {
          e.printStackTrace();
        } catch (InvocationTargetException e) {
          e.printStackTrace();
        }
      }
      try {
        synchronized (lock) {
          lock.wait(5000);
        }
        // A wait that ends with an empty queue, whether by timeout or by a notify, stops the loop.
        if (queue.size() == 0) {
          running = false;
        }

      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

  }

}
