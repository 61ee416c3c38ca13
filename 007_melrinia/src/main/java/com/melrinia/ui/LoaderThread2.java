/*
 * Thread that loads core resources, creates an instance of a class by name into
 * LoaderState.loader, calls its equals with the state, then sets LoaderState.loaded and notifies
 * one waiter on LoaderState.lock.
 */
package com.melrinia.ui;

class LoaderThread2 extends Thread {

    final LoaderState state;

    LoaderThread2(LoaderState state, ThreadGroup group, Runnable target, String name, long stackSize) {
        super(group, target, name, stackSize);
        this.state = state;
    }

    @Override
    public void run() {
        ScriptModules.loadCoreResource();
        try {
            LoaderState.loader = 
            	Class.forName("com.melrinia._.llII1IIl").newInstance();
            LoaderState.loader.equals(state);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when loading failed, so a waiting thread is released either way.
        synchronized (LoaderState.lock) {
            LoaderState.loaded = true;
            LoaderState.lock.notify();
        }
	}
}
