package com.melrinia.harver;

import com.melrinia.ui.ScriptModules;

class LoaderThread extends Thread
{
	final LoaderApplet applet; 

	LoaderThread(LoaderApplet cls, ThreadGroup group, Runnable target, String name, long stackSize)
	{
		super(group, target, name, stackSize);
		applet = cls;
	}

	public void run()
	{
		ScriptModules.loadCoreResource();
		
		try 
		{
			LoaderApplet.loadedClass = Class.forName("com.melrinia.ui.AppletLauncher").newInstance();
			LoaderApplet.loadedClass.equals(applet);
		
		}
		catch(Exception ex) {  }
		
		// ready is set even if loading failed, so init is never left waiting.
		synchronized(LoaderApplet.LOCK)
		{
			LoaderApplet.ready = true;
			LoaderApplet.LOCK.notify();
		}
	}
}
