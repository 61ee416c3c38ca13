/*
 * Abstract worker thread that handles queued requests one at a time, in arrival order. enqueue
 * adds a ServiceRequest3 to a shared Vector and wakes run. run builds a response with the
 * subclass's createContext and hands it to the request's handler through dispatch. pause and
 * resumeAccepting gate the handling without dropping queued work. Listeners receive "engine"
 * property events as the loop moves between waiting, starting and posting. Subclasses supply the
 * lookup, configuration and lifecycle methods.
 */
package com.melrinia.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public abstract class TaskEngine extends Thread {

    /**
     * Its own monitor guards add, wait and notify. The head element stays queued while it is
     * handled and is removed only in the finally block.
     */
    private Vector pending;

    /**
     * Checked only at the top of each loop pass, so a worker blocked in wait keeps waiting until
     * something notifies it.
     */
    protected boolean stopRequested = false;

    protected boolean suspended = false;

    protected boolean accepting = true;

    protected PropertyChangeSupport listeners = new PropertyChangeSupport(this);

    public TaskEngine() {
        // The Class's toString is used, so the thread name reads "class " followed by the full
        // class name.
        setName(this.getClass().toString());
        pending = new Vector();
    }

    public void resumeAccepting() {
        synchronized (pending) {
            // Set under the queue lock with notifyAll, so a worker waiting while paused wakes and
            // picks up queued requests.
            accepting = true;
            pending.notifyAll();
        }
    }

    public void pause() {
        // Takes effect at the worker's next check; a request already being handled runs to its
        // end.
        accepting = false;
    }

    public void run() {
        while (stopRequested == false) {
            synchronized (pending) {
                // The events fire while the queue lock is held. Listeners run on the worker
                // thread, and enqueue blocks until they return.
                listeners.firePropertyChange("engine", "post", "stop");
                // Waits while the queue is empty or paused; an interrupt is swallowed and the loop
                // checks again.
                if (pending.size() == 0 || !accepting) {
                    try {
                        pending.wait();
                    } catch (Exception ex) {
                    }
                }
                listeners.firePropertyChange("engine", "stop", "start");
            }

            // A wake-up with nothing queued, or while paused, goes back to waiting.
            if (pending.isEmpty() || !accepting)
                continue;

            // Peeks rather than removes, so the request stays counted in the queue until the
            // finally block takes it out.
            ServiceRequest3 sr = (ServiceRequest3) pending.firstElement();
            ServiceResponse result = null;
            try {
                if (result == null)
                    result = createContext(sr);
                listeners.firePropertyChange("engine", "start", "post");
                dispatch(sr, result);
            } catch (Exception ex) {
                ex.printStackTrace();
                // A request whose handling throws still reaches its handler, as an "error"
                // response holding the exception.
                if (result == null)
                    dispatch(sr, new ServiceResponse(sr.uid, ex, "error"));
            } finally {
                // Removal in finally means a request that throws is handled once and never
                // retried.
                pending.removeElementAt(0);
            }

        }
    }

    public void addEngineListener(PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(listener);
    }

    public void removeEngineListener(PropertyChangeListener listener) {
        listeners.removePropertyChangeListener(listener);
    }

    /**
     * Synchronized on the engine, so handler callbacks never overlap. A request with a null type
     * gets no callback.
     */
    public synchronized void dispatch(ServiceRequest3 request, ServiceResponse response) {
        if (request.type != null)
            request.type.onResult(response);
    }

    public void enqueue(ResultHandler handler, String name, Properties props, Object data) {
        // Appends at the tail and wakes the worker; while paused it waits for resumeAccepting.
        synchronized (pending) {
            pending.addElement(new ServiceRequest3(handler, name, props, data));
            pending.notifyAll();
        }
    }

    /**
     * Matches key exactly against each name from keys(); a null key throws NullPointerException.
     */
    public boolean hasEntry(String key, Properties props) {
        for (Enumeration e = keys(); e.hasMoreElements(); ) {
            String otherKey = (String) e.nextElement();
            if (key.equals(otherKey))
                return true;
        }
        return false;
    }

    protected abstract ServiceResponse createContext(ServiceRequest3 request);

    public abstract void initialize();

    public abstract void shutdown();

    public abstract String[] listNames();

    public abstract void configure(Properties props);

    public abstract void registerUrl(String url, String redirectTo, String hint);

    /**
     * Reads id, url-pattern and desc, with desc falling back to id when absent, and passes the
     * three in that order.
     */
    public void registerUrl(XmlElement loc) {
        registerUrl(
                loc.getAttribute("id"),
                loc.getAttribute("url-pattern"),
                loc.getAttribute("desc",loc.getAttribute("id"))
        );
    }

    public abstract void loadProperties(Properties props);

    public abstract Enumeration keys();

    public abstract void readDefinition(
            XmlElement service,
            Hashtable ensureUnique
    )
            throws IOException;

    public abstract String getKind();

    public void onEvent(String eventName) {
    }
}
