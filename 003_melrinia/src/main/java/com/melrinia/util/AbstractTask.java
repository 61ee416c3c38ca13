/*
 * Base for runnable tasks that carry a name, a bit mask of events and a list of event names.
 * Subclasses implement execute, and run passes it the path and callback stored by setParams, so
 * setParams has to be called before the task is handed to a thread.
 */
package com.melrinia.util;

public abstract class AbstractTask implements Runnable
{
    public int eventsMask = 0;
    public String[] eventNames;

    public String name;
        private String path;
        private ComponentEventBinder callback;

    protected AbstractTask()
    {
    }

    public AbstractTask(String aTaskName, int aMask, String[] someEvents)
    {
        eventsMask = aMask;
        eventNames = someEvents;
        name = aTaskName;
    }

    public AbstractTask(String aTaskName, String[] someMasks, String[] someEvents)
    {
        for (int i = 0; i < someMasks.length; i++)
        {
            // Each named mask is OR-ed in, so a repeated name changes nothing and an empty array
            // leaves the mask at zero.
            eventsMask = eventsMask | ComponentEventBinder.getEventMask(someMasks[i]);
        }
        eventNames = someEvents;
        name = aTaskName;
    }

    public void setParams(String aSeparator, ComponentEventBinder aCallback)
    {
        path = aSeparator;
                callback = aCallback;
    }
 
    public abstract void execute(String aSeparator, ComponentEventBinder aCallback);

      @Override
      public void run()
      {
          execute(path, callback);
      }
    public String getName()
    {
        return name;
    }
    @Override
    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < eventNames.length; i++)
        {
            buff.append(eventNames[i]).append("&");
        }
        return name + " events_mask=" + Integer.toString(eventsMask) + " s=" + buff;
    }
}
