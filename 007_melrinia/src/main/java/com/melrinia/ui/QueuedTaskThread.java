package com.melrinia.ui;

import com.melrinia.service.Response;

import com.melrinia.util.XmlElement;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * A worker thread that runs queued service requests one at a time. enqueue appends a
 * ServiceRequest to a shared Vector and wakes the thread; run takes the head, passes it to the
 * subclass's executeTask, and hands the Response to dispatchResult, which pushes it to the
 * request's service when one is set. The Vector's monitor guards both the wait and the append, and
 * the head is removed only after processing, so requests run in arrival order. Listeners added
 * through addChangeListener see an "engine" property go to "stop" before each wait and back to
 * "start" after it.
 */
public abstract class QueuedTaskThread
extends Thread
{
   private Vector queue;
   protected boolean stopped;
   protected boolean suspended;
   protected boolean enabled;
   protected PropertyChangeSupport changeSupport;

   public QueuedTaskThread()
   {
      stopped = false;
      suspended = false;
      enabled = true;
      changeSupport = new PropertyChangeSupport(this);
      setName(getClass().toString());
      queue = new Vector();
   }

   public void enable()
   {
      enabled = true;
   }

   public void disable()
   {
      enabled = false;
   }

   public void run()
   {
      // stopped is checked once per pass; an interrupt during the wait is swallowed and the loop
      // simply checks again.
      for(; !stopped; )
      {
         synchronized(queue)
         {
            // Both events fire on every pass, even when work is already waiting, because the old
            // and new values always differ.
            changeSupport.firePropertyChange("engine", "start", "stop");

            if(queue.size() == 0)
               try
               {
                  queue.wait();
               }
               catch(Exception e)
               {
               }

            changeSupport.firePropertyChange("engine", "stop", "start");
         }

         if(queue.size() != 0)
         {
            // The request stays at the head while it runs, so anything enqueued meanwhile lines up
            // behind it.
            ServiceRequest nextReq = (ServiceRequest)queue.firstElement();
            Response result = null;
            try
            {
               if(result == null)
                  result = executeTask(nextReq);

                  dispatchResult(nextReq, result);
            }
            catch(Exception e)
            {
               e.printStackTrace();
               // A task that throws still reaches its sink, as an "error" Response holding the
               // exception.
               if(result == null)
                  dispatchResult(nextReq, new Response(nextReq.queryName, e, "error"));
            }
            finally
            {
               // Removal sits in finally, so a failing task is still dropped and is not run again.
               queue.removeElementAt(0);
            }
         }
      }
   }

   public void addChangeListener(PropertyChangeListener listener)
   {
      changeSupport.addPropertyChangeListener(listener);
   }

   public void removeChangeListener(PropertyChangeListener listener)
   {
      changeSupport.removePropertyChangeListener(listener);
   }

   public synchronized void dispatchResult(ServiceRequest context,Response result)
   {
      if(context.service != null)
      {
         context.service.push(result);
      }
   }

   protected abstract Response executeTask(ServiceRequest req)
   throws Exception;

   public void enqueue(ResponseSink resultHandler,String requestName,Properties requestParams,Object extra)
   {
      synchronized(queue)
      {
         queue.addElement(new ServiceRequest(resultHandler,requestName,requestParams,extra));
         queue.notifyAll();
      }
   }

   /**
    * Only the name is compared against listNames; params is not consulted.
    */
   public boolean containsName(String name,Properties params)
   {
      Enumeration names = listNames();

      while(names.hasMoreElements())
      {
         String current = (String)names.nextElement();
         if(name.equals(current))
            return true;

      }
      return false;
   }

   public void onStatus(int status)
   {
   }

   public abstract void initialize();
   public abstract void shutdown();
   public abstract String[] listParameters();
   public abstract void configure(Properties config);
   public abstract void registerUrlMapping(String id,String patt,String desc);

   public void registerXmlMapping(XmlElement el)
   {
      String id   = el.getAttribute("id");
      String patt = el.getAttribute("url-pattern");
      // desc falls back to the id when the element has no desc attribute.
      String desc = el.getAttributeOrDefault("desc", id);

      registerUrlMapping(id,patt,desc);
   }

   public abstract void applyProperties(Properties props);
   public abstract Enumeration listNames();
   public abstract void loadMappings(XmlElement root,Hashtable urlPatterns)
   throws Exception;
   public abstract String getIdentifier();
   public void reset()
   throws Exception
   {
   }
   /**
    * Drops the service mappings set by configure before a new list is configured; a transport
    * that keeps no mappings has nothing to drop.
    */
   public void clear()
   {
   }
}
