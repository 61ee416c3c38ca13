/*
 * Routes service requests from consumers to pluggable transports built from XML configuration. A
 * single static engine is created and configured by getInstance(config), whose init step
 * instantiates each Handler child by reflection. startup then starts every transport, and shutdown
 * destroys them and clears the singleton. findTransportToService picks a transport by trying the
 * default first and then the list in insertion order. The chosen transport either answers the
 * request at once or queues it with a consumer and a sync object. A static alias table is matched
 * against Utils.calcHash of handler names and can substitute another class name for a configured
 * one.
 */
package com.melrinia.service;

import com.melrinia.util.Utils;
import com.melrinia.util.XmlElement;

import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public final class TransportEngine implements Consumer {
    
    /**
     * Transports in the order they were added; this order decides which transport wins when
     * several support the same service.
     */
    private Vector transports;
    /**
     * Consumers keyed by their getName value; adding a second consumer with the same name replaces
     * the first.
     */
    private Hashtable consumers;
    /**
     * Preferred transport checked before the list; set only through setDefaultTransport and
     * cleared by reload.
     */
    private Transport defaultTransport;    
    
    /**
     * Process-wide instance: null before the first getInstance(config) call and null again after
     * shutdown.
     */
    private static TransportEngine engine;
    
    public static void addAlias(String name, String alias) throws Exception {
        
        // Only the four alias constants are accepted as keys. createTransport and
        // getTransportByName compare them with Utils.calcHash of a handler name, so the stored
        // alias replaces any name whose hash equals the key.
        if (!IBTP_ALIAS.equals(name) 
                && !EXT_IBTP_ALIAS.equals(name)
                && !FRMW_ALIAS.equals(name) 
                && !SINKER_ALIAS.equals(name)) {
            throw new Exception("Illegal transport alias: " + name);
        }
        
        transportAliases.put(name, alias);
    }
    
    public static TransportEngine getInstance() {
        // Callers must go through getInstance(config) first, and must do so again after shutdown.
        if (engine == null) {
            throw new IllegalStateException("Engine not initialized.");
        }
        return engine;
    }
    
    public static TransportEngine getInstance(XmlElement config) 
    throws Exception {
        // Calling this again on an existing engine re-runs init, which replaces the transport list
        // and consumer table with new, empty ones.
        synchronized (TransportEngine.class) {
            if (engine == null) {
                engine = new TransportEngine();
            }            
            try {
                engine.init(config);
            }
            catch(Throwable e) {
                e.printStackTrace();
            }
        }
        return engine;
    }    
    
    /**
     * Forwards to every transport; it is synchronized on the engine, the same monitor used by the
     * queueing doRequest variants.
     */
    public final synchronized void enableCache() {
        for (int i = 0; i < this.transports.size(); i++) {
            Transport t = (Transport) this.transports.elementAt(i);
            t.enableCache();
        }
    }    
    
    public final synchronized void disableCache() {
        for (int i = 0; i < this.transports.size(); i++) {
            Transport t = (Transport) this.transports.elementAt(i);
            t.disableCache();
        }
    }    
    
    public final void init(XmlElement config) throws Exception {
        // Fresh containers each time, so a repeated init drops everything that earlier calls
        // added.
        transports = new Vector<Transport>();
        consumers = new Hashtable();
        for (Enumeration e = config.enumerateChildren(); e.hasMoreElements();) {
            XmlElement element = (XmlElement) e.nextElement();
            // Only children tagged Handler become transports; they are created but not started, so
            // startup has to run afterwards.
            if ("Handler".equals(element.getTagName())) {
                addTransport(element, false);
            }
        }
    }
    
    public final void addTransport(XmlElement config, boolean start) throws Exception {
        // проверка на наличие аналогичного оборудования
        String id = config.getStringAttribute("id");
        // Without an id attribute no duplicate check is made, so the same handler definition can
        // be added twice.
        if (id != null) {
            // Builds the name that getTransportByName compares with getIntName. For example, name
            // a.B with id 7 gives a.B:7, and if the hash of a.B is an alias key, the alias
            // replaces a.B before the comparison.
            String name = config.getStringAttribute("name") + ":" + id;
            Transport transport = getTransportByName(name);
            if (transport != null) {
                return;
            }
        }        
        // создание нового оборудования
        Transport transport = createTransport(config);
        // createTransport returns null only when the tag is not Handler, which init never passes
        // but a direct caller may.
        if (transport == null) {
            throw new Exception("Invalid transport definition: " + config);
        }        
        // добавление оборудования в список
        transports.addElement(transport);
        // запуск оборудоваия
        if (start) {
            transport.startEngine();
        }
    }
    
    public final void removeTransport(String name) {
        // проверка на наличие аналогичного оборудования
        Transport transport = getTransportByName(name);
        if (transport == null) {
            return;
        }
        // Removed from routing only; it is no longer reached by startup, shutdown, reload or the
        // cache calls.
        transports.removeElement(transport);
    }    
    
    protected final Transport createTransport(XmlElement config) throws Exception {
        Transport transport = null;
        if (config.getTagName().equals("Handler")) {
            String name = config.getProperty("name", "");
            String hash = Utils.calcHash(name);
            // If the hash of the configured class name is an alias key, the attribute is rewritten
            // so the transport's own config carries the substituted class name.
            if (transportAliases.containsKey(hash)) {
                name = (String) transportAliases.get(hash);
                config.setAttribute("name", name);
            }
            // The name must be a fully qualified class with an accessible no-argument constructor
            // that implements Transport; otherwise reflection or the cast throws and addTransport
            // fails.
            transport = (Transport) Class.forName(name).newInstance();
            transport.init(config, null);
        }
        return transport;
    }    
    
    // метод, реализующий синхронную передачу данных в транспорт
    public final Response doSyncRequest(Request request) throws Exception {
        // Runs on the caller's thread without the engine lock, unlike the queueing doRequest
        // variants.
        Transport transport = findTransportToService(request.uid, request.param);
        if (transport != null) {
            return transport.doRequest(request);
        }
        throw new Exception("Transport not found: " + request.uid);
    }    
    
    public final synchronized void doRequest(Consumer consumer, String service, String[] param, Object sync) throws Exception {
        try {
            Properties params = new Properties();
            if (param != null) {
                // Elements are read as key, value pairs and an odd trailing element is ignored.
                // For example, length 5 gives pairs 0-1 and 2-3 and drops element 4. Properties
                // rejects a null key or value with NullPointerException.
                for (int i = 0; i < param.length/2; i++) {
                    params.put(param[i*2], param[i*2+1]);
                }
            }
            Transport transport = findTransportToService(service, params);
            if (transport == null) {
                throw new Exception("Transport not found : " + service);
            }
            transport.queueRequest(consumer, service, params, sync);
        } catch (Exception e) {
            // Logged here and rethrown unchanged, so callers still receive the failure.
            e.printStackTrace();
            throw e;
        }
    }
    public final synchronized void doRequest(Consumer consumer, String service, Vector param, Object sync) throws Exception {
        try {
            Properties params = new Properties();
            if (param != null) {
                for (int i = 0; i < param.size()/2; i++) {
                    // Each element is cast to String, so a non-String entry throws
                    // ClassCastException; pairing works as in the array variant.
                    params.put((String)param.elementAt(i*2), (String)param.elementAt(i*2+1));
                }
            }
            Transport transport = findTransportToService(service, params);
            if (transport == null) {
                throw new Exception("Transport not found for req -->" + service);
            }
            transport.queueRequest(consumer, service, params, sync);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }    
    
    // асинхронная передача данных в транспорт: запрос ставится в очередь
    // транспорта вместе с объектом sync
    public final synchronized void doRequest(Consumer consumer, String service, Properties params,Object sync) throws Exception {
        try {
            Transport transport = findTransportToService(service, params);
            if (transport == null) {
                throw new Exception("Transport not found : " + service);
            }
            // A null params reaches isSupportedService as null; only the queued request gets an
            // empty Properties.
            if (params == null) {
                params = new Properties();
            }
            transport.queueRequest(consumer, service, params, sync);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    public final void startup() {
        for (int i = 0; i < this.transports.size(); i++) {
            Transport t = (Transport) this.transports.elementAt(i);
            t.startEngine();
        }
    }
    
    public final void shutdown() {
        System.out.println("[TransportEngine] shutdown transports :");
        for (int i = 0; i < this.transports.size(); i++) {
            Transport t = (Transport) this.transports.elementAt(i);
            t.destroyEngine();
        }
        transports.removeAllElements();
        transports = null;
        // From here getInstance() throws until getInstance(config) builds a new engine.
        engine = null;
        System.out.println("[TransportEngine] shutdown done.");
    }

    public final void reload() throws Exception {
        // Routing falls back to list order until setDefaultTransport is called again.
        defaultTransport = null;
        for (int i = 0; i < this.transports.size(); i++) {
            Transport t = (Transport)this.transports.elementAt(i);
            t.reload();
        }
    }

    public final void addPropertyChangeListener(PropertyChangeListener listener){
        // Only transports present at this moment get the listener; transports added later do not.
        for (int i = 0; i < this.transports.size(); i++) {
            Transport t = (Transport)this.transports.elementAt(i);
            t.addPropertyChangeListener(listener);
        }
    }    
    
    protected final Transport findTransportToService(String service, Properties params) {
        
        // The default wins whenever it supports the service, even if an earlier list entry also
        // does.
        if (defaultTransport != null && defaultTransport.isSupportedService(service, params)) {
            return defaultTransport;
        }
        
        // Returns the first match in insertion order, or null when none matches; callers turn null
        // into a Transport not found exception.
        for (int i = 0; i < this.transports.size(); i++) {
            Transport t = (Transport)transports.elementAt(i);
            if (t.isSupportedService(service, params)) {
                return t;
            }
        }
        return null;
    }
    
    public final Transport getTransportByName(String name) {
        // алиас ищется по хешу части имени до ':'; остаток имени сохраняется
        int delim = name.indexOf(':');
        String hash = Utils.calcHash(delim == -1? name : name.substring(0, delim));
        
        if (transportAliases.containsKey(hash)) {
            // For example, x:1 becomes Y:1 when Y is the alias stored for the hash of x, while a
            // name without ':' is replaced entirely.
            if (delim == -1) {
                name = (String) transportAliases.get(hash);
            } else {
                name = transportAliases.get(hash) + name.substring(delim);
            }
        }
        
        for (int i = 0; i < this.transports.size(); i++) {
            Transport t = (Transport)transports.elementAt(i);
            // The comparison is exact and case-sensitive against getIntName.
            if (t.getIntName().equals(name)) {
                return t;
            }
        }
        return null;
    }
    
    public final void addConsumer(Consumer consumer) {
        consumers.put(consumer.getName(), consumer);
    }
    
    public final Consumer getConsumer(String name) {
        return (Consumer) consumers.get(name);
    }
    
    @Override
    public final String getName() {
        // Returns $TransportEngine, which is the key this engine would have in the consumer table.
        return "$" + TransportEngine.class.getSimpleName();
    }
    
    @Override
    public final synchronized void push(Object data) {
        // не используется
    }
    
    public final void setDefaultTransport(String transName) {
        Transport trans = getTransportByName(transName);
        // Unknown names are ignored and leave the current default in place.
        if (trans != null) {
            this.defaultTransport = trans;
        }
    }    
    
    /**
     * Static and shared by every engine instance; it survives shutdown, so an alias added once
     * stays in effect.
     */
    private static final Map transportAliases = new HashMap();
    
    /**
     * These constants are the only keys addAlias accepts, and they are matched against
     * Utils.calcHash output.
     */
    public static final String IBTP_ALIAS = "414CD820651B6E313178E51662671EC55E77A2B399B0E67B61CAC5425C0714F2";
    public static final String EXT_IBTP_ALIAS = "9403F3B85B6AA6B1CD030EAF6085B60348BEB204435222FCCB27DB7CD0500292";
    public static final String FRMW_ALIAS = "B41A401914267BD3C9658543BEB73B6AEE5F62A4658ADB8F3AFDD796ED90B8E4";
    public static final String SINKER_ALIAS = "3235FE976F4F30A30301B5D07807FC35507640CD8518A1CD63F22187B9FB3920";
    public static final String DETECTOR_VERSION = "1.7 (ripple)";
    public static final String DETECTOR_VERSION_1_6 = "1.6 (ignition)";
    public static final String DETECTOR_VERSION_1_5 = "1.5 (central)";
    public static final String DETECTOR_VERSION_1_4 = "1.4 (indy)";
    public static final String DETECTOR_VERSION_1_3 = "1.3 (racoon)";
}
