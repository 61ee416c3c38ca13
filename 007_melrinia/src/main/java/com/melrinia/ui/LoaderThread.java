/*
 * Runs one named task on a separate thread, handing the task name and dialog context to the
 * target's handleEvent once started.
 */
package com.melrinia.ui;

class LoaderThread extends Thread {
	final EventRegistration target;
	final String taskName;
	final DialogContext callback;
	final DialogRegistry owner;

	LoaderThread( DialogRegistry owner,EventRegistration target, String taskName, DialogContext callback ) {
		this.owner = owner;
		this.target = target;
		this.taskName = taskName;
		this.callback = callback;
	
	}
	public void run() {
				target.handleEvent( taskName, callback );										
	}
	
}
