/*
 * Holds one shared engine that owns QueuedTaskThread transports built from the Handler elements of
 * an XML configuration. It routes each request to the first transport whose containsName accepts
 * the query name and parameters. initialize must run before getInstance, which throws until then
 * and again after shutdown clears the instance. A transport class name may be replaced by one of
 * four registered aliases, matched on the value Utils.calcHash returns for the name. A separate
 * table keeps response sinks and result handlers registered by name.
 */
package com.melrinia.ui;

import com.melrinia.service.Response;
import com.melrinia.util.ResultHandler;
import com.melrinia.util.Utils;
import com.melrinia.util.XmlElement;

import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/*
 * TransportEngine controls transports and routes requests to the proper
 * destination. It is a singleton.
 */

public final class TransportEngine implements ResponseSink {

    /**
     * Searched in order by findTransport; replaced on each loadTransports and set to null by
     * shutdown.
     */
    private Vector transports;
    /**
     * Maps names to registered response sinks and result handlers, not transports; it stays null
     * until loadTransports runs.
     */
    private Hashtable transportsByName;
    /**
     * Checked before the list in findTransport; set by setDefaultTransport and cleared by reset.
     */
    private QueuedTaskThread defaultTransport;
    private static TransportEngine instance;

    /**
     * Static, so registered aliases outlive shutdown and reinitialization.
     */
    private final static Map aliases = new HashMap();
    
    public static final String TRANSPORT_ALIAS_1 =
            "414CD820651B6E313178E51662671EC55E77A2B399B0E67B61CAC5425C0714F2";
    public static final String TRANSPORT_ALIAS_2 =
            "9403F3B85B6AA6B1CD030EAF6085B60348BEB204435222FCCB27DB7CD0500292";
    public static final String TRANSPORT_ALIAS_3 =
            "B41A401914267BD3C9658543BEB73B6AEE5F62A4658ADB8F3AFDD796ED90B8E4";
    public static final String TRANSPORT_ALIAS_4 =
            "3235FE976F4F30A30301B5D07807FC35507640CD8518A1CD63F22187B9FB3920";

    public static final String VERSION_RIPPLE   = "1.7 (ripple)";
    public static final String VERSION_IGNITION = "1.6 (ignition)";
    public static final String VERSION_CENTRAL  = "1.5 (central)";
    public static final String VERSION_INDY     = "1.4 (indy)";
    public static final String VERSION_RACOON   = "1.3 (racoon)";
    
    public static void registerAlias(String alias, String className) throws Exception {
        // Only the four alias constants are accepted as keys; registering one again replaces its
        // class name.
        if (!TRANSPORT_ALIAS_1.equals(alias) &&
                !TRANSPORT_ALIAS_2.equals(alias) &&
                !TRANSPORT_ALIAS_3.equals(alias) &&
                !TRANSPORT_ALIAS_4.equals(alias)) {
            throw new Exception("Illegal transport alias: " + alias);
        }
        aliases.put(alias, className);
    }
    
    public static TransportEngine getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Engine not initialized.");
        }
        return instance;
    }

    public static TransportEngine initialize(XmlElement elem) throws Exception {
        // Locking on the class makes concurrent callers share one instance; a later call reuses it
        // and reloads transports, replacing the old list. Load failures are printed and swallowed,
        // so the engine may hold only the transports read before the error.
        synchronized (TransportEngine.class) {
            if (instance == null) {
                instance = new TransportEngine();
            }
            try {
                instance.loadTransports(elem);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return instance;
    }

    public synchronized void start() {
        for (int i = 0; i < transports.size(); i++) {
            ((QueuedTaskThread)transports.elementAt(i)).enable();
        }
    }

    public synchronized void stop() {
        for (int i = 0; i < transports.size(); i++) {
            ((QueuedTaskThread)transports.elementAt(i)).disable();
        }
    }

    public void loadTransports(XmlElement config)
        throws Exception {
        transports = new Vector();
        // The name table is replaced too, which drops earlier registrations.
        transportsByName = new Hashtable();
        Enumeration enumer = config.getChildren();

        XmlElement transportElem = null;

        while (enumer.hasMoreElements()) {
            transportElem = (XmlElement)enumer.nextElement();

            if ("Handler".equals(transportElem.getTagName())) {
                addTransport(transportElem, false);
            }
        }
    }

    public void addTransport(XmlElement transportElem, boolean disableOnAdd)
        throws Exception {

	    String transId = transportElem.getAttribute("id");
	    // A handler with an id is skipped when a transport identified as name:id exists; name Foo
	    // with id 2 looks up Foo:2. Without an id, no duplicate check is made.
	    if ((transId != null) &&
		     (this.findTransportByName(transportElem.getAttribute("name") + ":" + transId) != null)) {
	        return;
	    }

        QueuedTaskThread transport = createTransport(transportElem);
        if (transport == null) {
            throw new Exception("Invalid transport definition: " + transportElem);
        }

        transports.addElement(transport);
        // The transport is added to the list before shutdown is called on it, so it can still be
        // found.
        if (disableOnAdd) {
            transport.shutdown();
        }
    }

    public void removeTransport(String name) {
        // The name goes through the same alias resolution as findTransportByName, and an unknown
        // name is ignored. The default transport is not cleared, so a removed default can still be
        // returned by findTransport.
        QueuedTaskThread transport = findTransportByName(name);
        if (transport == null) {
            return;
        }

        transports.removeElement(transport);
    }

    protected QueuedTaskThread createTransport(XmlElement transportElem) throws Exception {
        QueuedTaskThread transport = null;

        if (transportElem.getTagName().equals("Handler")) { // create transport object

            String className = transportElem.getAttributeOrDefault("name", "");
            // When the value Utils.calcHash returns for the name is a registered alias, the mapped
            // class name replaces it and is written back into the element's name attribute.
            String normalAlias = Utils.calcHash(className);
            if (aliases.containsKey(normalAlias)) {
                className = (String) aliases.get(normalAlias);
                transportElem.setAttribute("name", className);
            }
            // The class needs a public no-argument constructor; one that is not a QueuedTaskThread
            // fails with ClassCastException.
            transport = (QueuedTaskThread)Class.forName(className).newInstance();
            transport.loadMappings(transportElem, null);
        }

        return transport;
    }

    /**
     * Runs the request on the matching transport and returns its Response directly; no match
     * throws.
     */
    public Response send(ServiceRequest request) throws Exception {
        QueuedTaskThread transport = findTransport(request.queryName, request.parameters);
        if (transport != null) {
            return transport.executeTask(request);
        }

        throw new Exception("Transport not found: " + request.queryName);
    }

    public synchronized void sendRequest(ResponseSink sink,
                                         String queryName,
                                         String[] relayParams, Object relayObject)
        throws Exception {

        try {
            Properties params = new Properties();

            if (relayParams != null) {
                // Reads key and value pairs; an odd trailing element is dropped, so length 5 gives
                // pairs 0-1 and 2-3. A null value makes Properties.put throw NullPointerException.
                for (int i = 0; i < (relayParams.length / 2); i++) {
                    params.put(relayParams[i * 2], relayParams[(i * 2) + 1]);
                }
            }

            QueuedTaskThread taskThread = findTransport(queryName, params);

            if (taskThread == null) {
                throw new Exception("Transport not found : " + queryName);
            }

            taskThread.enqueue(sink, queryName, params, relayObject);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    public synchronized void sendRequest(ResponseSink sink,
                                         String queryName,
                                         Vector relayParams, Object relayObject)
        throws Exception {

        try {
            Properties params = new Properties();

            if (relayParams != null) {
                for (int i = 0; i < (relayParams.size() / 2); i++) {
                    params.put((String)relayParams.elementAt(i * 2),
                               (String)relayParams.elementAt((i * 2) + 1));
                }
            }

            QueuedTaskThread taskThread = findTransport(queryName, params);

            if (taskThread == null) {
                throw new Exception("Transport not found for req -->" + queryName);
            }

            taskThread.enqueue(sink, queryName, params, relayObject);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    public synchronized void sendRequest(ResponseSink sink,
                                         String queryName,
                                         Properties params,
                                         Object relayObject)
        throws Exception {

        try {
            QueuedTaskThread taskThread = findTransport(queryName, params);
            if (taskThread == null) {
                throw new Exception("Transport not found : " + queryName);
            }
            // findTransport receives the caller's params even when null; the empty default is used
            // only for enqueue.
            if (params == null) {
                params = new Properties();
            }
            taskThread.enqueue(sink, queryName, params, relayObject);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    public synchronized void push(Object relayObject) {
    }

    public void connectAll() {
        for (int i = 0; i < transports.size(); i++) {
            ((QueuedTaskThread)transports.elementAt(i)).shutdown();
        }
    }

    public void shutdown() {
        // Shut down the transports.
        System.out.println("[TransportEngine] shutdown transports :");
        for (int i = 0; i < transports.size(); i++) {
        	((QueuedTaskThread)transports.elementAt(i)).initialize();
        }

        transports.removeAllElements();
        transports = null;
        // After this, getInstance throws until initialize is called again.
        instance=null;
        
        System.out.println("[TransportEngine] shutdown done.");
    }

    public void reset() throws Exception {
        // Clearing the default makes findTransport search only the list.
        this.defaultTransport = null;
        for (int i = 0; i < transports.size(); i++) {
            ((QueuedTaskThread)transports.elementAt(i)).reset();
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        for (int i = 0; i < transports.size(); i++) {
            ((QueuedTaskThread)transports.elementAt(i)).addChangeListener(listener);
        }
    }

    public QueuedTaskThread findTransport(String name, Properties params) {

        // The default transport takes precedence; otherwise the first transport in list order that
        // matches wins.
        if ((this.defaultTransport != null) &&
             (this.defaultTransport.containsName(name, params))) {
            return this.defaultTransport;
        }

        for (int i = 0; i < transports.size(); i++) {
            QueuedTaskThread transport = (QueuedTaskThread)transports.elementAt(i);

            if (transport.containsName(name, params)) {
                return transport;
            }
        }

        return null;
    }

    /**
     * <p>Method for irregular look-up.
     *
     * @param name indentifier of the transport considered.
     *
     * @return transport thread object if found or <b>null</b> otherwise.
     */
    public QueuedTaskThread findTransportByName(String name) {
        // Only the part before the first colon is tested as an alias. If the calcHash value for
        // Foo is an alias mapped to class C, Foo:7 becomes C:7 and Foo becomes C. The result is
        // then compared exactly with each getIdentifier.
        int colonIndex=name.indexOf(':');
        String transportClass =
                Utils.calcHash(colonIndex==-1 ? name : name.substring(0, colonIndex));
        
        if (aliases.containsKey(transportClass)) { // this is probably alias
            if (colonIndex==-1) // all parameters after the colon were omitted -> class name only passed
                name = (String)aliases.get(transportClass);
            else // class name passed with parameters -> add them to the resolved class name
                name = aliases.get(transportClass) + name.substring(colonIndex);
        }
        for (int i = 0; i < transports.size(); i++) {
            QueuedTaskThread transport = (QueuedTaskThread)transports.elementAt(i);

            if (transport.getIdentifier().equals(name)) {
                return transport;
            }
        }
        return null;
    }

    public void registerTransport(ResponseSink receiver) {
        // Shares its table with registerHandler, so a later registration under the same name
        // replaces the earlier one.
        this.transportsByName.put(receiver.getName(), receiver);
    }

    /**
     * Registers a list receiver of the core library's form (a document table) under its name.
     */
    public void registerHandler(ResultHandler handler) {
        this.transportsByName.put(handler.getName(), handler);
    }

    /**
     * @return the list receiver registered under the name, or <b>null</b> if it is none
     */
    public ResultHandler getRegisteredHandler(String name) {
        Object handler = this.transportsByName.get(name);
        return handler instanceof ResultHandler ? (ResultHandler) handler : null;
    }

    /**
     * <p>Method tries to find a reply transport by the receiver name received.
     *
     * @param name receiver name to be looked up
     * @return response sink object registered or <b>null</b> if the one has not been found.
     */
    public ResponseSink getRegisteredTransport(String name) {
        // Throws ClassCastException if a ResultHandler that is not a ResponseSink is stored under
        // the name.
        return (ResponseSink)this.transportsByName.get(name);
    }

    /**
     * @return the name of this sink
     */
    public String getName() {
        return "$TransportEngine";
    }

    public void setDefaultTransport(String name) {
        // An unknown name leaves the current default unchanged.
        QueuedTaskThread taskThread = findTransportByName(name);
        if (taskThread != null) {
            this.defaultTransport = taskThread;
        }
    }
}
