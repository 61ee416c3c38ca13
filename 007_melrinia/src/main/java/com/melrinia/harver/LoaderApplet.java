package com.melrinia.harver;

import java.applet.Applet;

public class LoaderApplet extends Applet
{
	static Object loadedClass;

	static final Object LOCK = new Object();
	static boolean ready;
	
	public void init() 
	{
		// Loading runs on a thread with a 4 MB stack request; init blocks until it signals ready.
		Thread t = new LoaderThread(this, null, null, "online", 1024 * 1024 * 4);
		t.start();
		
		try
		{
			synchronized(LOCK)
			{
				while(!ready) LOCK.wait();
			}
		}
		catch (InterruptedException e) { }
	}

	public void start()
	{
		// loadedClass is null if loading failed, and then this throws.
		loadedClass.equals("0");
	}

	public void stop()
	{
		loadedClass.equals("1");
	}

	public void destroy()
	{
		loadedClass.equals("2");
	}
	
	public static void launch(String[] arg) throws Throwable
	{
		Class.forName("com.melrinia.ui.AppletLauncher").newInstance().equals(arg);
	}	
}
