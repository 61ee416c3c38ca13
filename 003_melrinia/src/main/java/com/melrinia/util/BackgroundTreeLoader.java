/*
 * Runs a daemon worker that handles directory-tree load requests off the Swing event thread.
 * Callers pass a file entry and its tree to enqueue, which pushes the pair onto a shared stack
 * under the lock and wakes the worker. The worker pops each request, hands a
 * ChildrenLoadedNotifier to the event thread and blocks until it finishes. The thread ends by
 * itself after a quiet wait.
 */
package com.melrinia.util;

import java.lang.reflect.InvocationTargetException;
import java.util.Stack;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

final class BackgroundTreeLoader
extends Thread {
    private volatile Stack<FileTreeContext> pending;
    private Object lock = new Object();
    private volatile boolean running;

    public BackgroundTreeLoader() {
        super("DirectoryChooser-BackgroundLoader");
        this.pending = new Stack();
        this.running = true;
        this.setDaemon(true);
    }

    /**
     * The thread must already be started, otherwise this throws; once running is cleared, requests
     * are no longer added.
     */
    public void enqueue(FileEntry fileEntry, JTree jTree) {
        if (!this.isAlive()) {
            throw new IllegalArgumentException("Queue is no longer alive");
        }
        Object object = this.lock;
        synchronized (object) {
            if (this.running) {
                this.pending.addElement(new FileTreeContext(fileEntry, jTree));
                this.lock.notifyAll();
            }
        }
    }

    @Override
    public void run() {
        while (this.running) {
            while (this.pending.size() > 0) {
                // A stack, so the most recently enqueued request is served first.
                FileTreeContext task = this.pending.pop();
                FileEntry fileView = task.fileView;
                JTree tree = task.tree;
                // The returned count is discarded; the call is made here on the worker rather than
                // on the event thread.
                fileView.getChildCount();
                ChildrenLoadedNotifier notifier = new ChildrenLoadedNotifier(this, tree, fileView);
                try {
                    SwingUtilities.invokeAndWait(notifier);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
            try {
                Object object;
                object = this.lock;
                synchronized (object) {
                    this.lock.wait(5000L);
                }
                // stop once nothing arrived during the five-second wait
                if (this.pending.size() != 0) continue;
                this.running = false;
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
