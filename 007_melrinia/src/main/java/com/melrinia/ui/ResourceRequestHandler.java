/*
 * Serves GET_RESOURCE requests from resources bundled on the classpath. loadMappings must run
 * first: it reads /resources.xml and fills resourceStorage with keys of the form
 * locale$$name$$appname that point to stored paths. executeTask then resolves the application name
 * and locale and answers from the shared ObjectCache when caching is enabled. Otherwise it opens
 * the mapped resource, loads it as an archive and caches the result. A request with no mapping is
 * forwarded as GET_XLS_TEMPLATE through the transport engine, and any exception becomes an "error"
 * response.
 */
package com.melrinia.ui;

import com.melrinia.harver.core.ObjectCache;
import com.melrinia.service.ObjectContent;

import com.melrinia.service.Response;

import com.melrinia.util.XmlElement;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * <p>Обработчик запроса GET_RESOURCE.</p>
 * <p>Загружает ресурсы, перечисленные в resources.xml.</p>
 */
public class ResourceRequestHandler extends QueuedTaskThread {

    /**
     * Parameter names reported by listParameters.
     */
    public static final String[] SUPPORTED_NAMES = {"frmw"};
    protected String appName;
    /**
     * Filled by loadMappings; maps a buildKey string to a path under the classpath root.
     */
    private Hashtable resourceStorage;
    /**
     * Used when a request has a missing or empty APP_NAME; replaced through setDefaultAppName.
     */
    private String defaultAppName = "Harver";

    /**
     * Creates a new <code>ResourceRequestHandler</code> instance.
     */
    public ResourceRequestHandler() {
    }

    /**
     * <p>Loads resource mappings from resources.xml.</p>
     */
    @Override
    public void loadMappings(XmlElement el, Hashtable rawTable) throws Exception {
        // The table is replaced on every call, so loading again drops earlier mappings.
        resourceStorage = new Hashtable();
        InputStream storageStream = ResourceRequestHandler.class.getResourceAsStream("/resources.xml");
        if (storageStream == null) {
            throw new IllegalArgumentException("CLASSPATH must contain firmware.jar");
        }
        XmlElement storage = new XmlElement();
        try {
            // The file is read as Cp1251; any loading failure is rethrown as a RuntimeException
            // carrying only the message.
            InputStreamReader reader = new InputStreamReader(storageStream, "Cp1251");
            storage.load(reader);
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage());
        }
        Enumeration e = storage.childElements();
        while (e.hasMoreElements()) {
            el = (XmlElement) e.nextElement();
            // Only children named "resource" count; a later entry with the same locale, name and
            // appname overwrites an earlier one.
            if (el.getName().equals("resource")) {
                String locale, name, name2, name3;
                locale = el.getAttribute("locale");
                name = el.getAttribute("name");
                name2 = el.getAttribute("appname");
                name3 = el.getAttribute("storage");
                // The argument order (locale, name, appname) matches what openResourceStream
                // passes, so keys from both sides agree.
                String storageKey = buildKey(locale, name, name2);
                resourceStorage.put(storageKey, name3);
            }
        }
    }

    /**
     * List all known parameters.
     */
    @Override
    public Enumeration listNames() {
        return new ArrayEnumerator(new String[]{"GET_RESOURCE"});
    }

    /**
     * Returns the class name as identifier.
     */
    @Override
    public String getIdentifier() {
        return getClass().getName();
    }

    /**
     * Does nothing.
     */
    @Override
    public synchronized void initialize() {
    }

    /**
     * Kicks this thread.
     */
    @Override
    public synchronized void shutdown() {
        start();
    }

    /**
     * Does not perform any auxiliary initialization.
     */
    @Override
    public void configure(Properties cfg) {
    }

    /**
     * Does nothing.
     */
    @Override
    public void applyProperties(Properties p) {
    }

    /**
     * <p>Processes resource request.</p>
     */
    @Override
    protected synchronized Response executeTask(ServiceRequest rq) throws Exception {
        // The method is synchronized, so one instance handles one request at a time.
        try {
            String appName = rq.parameters.getProperty("APP_NAME");
            if (appName == null || appName.length() == 0) {
                appName = defaultAppName;
            }
            // The "Thoth" application uses the locale "all"; any other application takes the
            // current locale code from AppContext2.
            String loc = "Thoth".equals(appName) ? "all" : AppContext2.getInstance().getLocaleCode();
            // LOC is written into the request parameters before the query name is checked and
            // before the cache is consulted.
            rq.parameters.put("LOC", loc);
            ObjectCache ds = ObjectCache.getInstance();
            if (!"GET_RESOURCE".equals(rq.queryName)) {
                return new Response(rq.queryName, new Exception("Невозможно обработать запрос"),
                        "error");
            }
            // The cache is read and written only while the inherited enabled flag is set.
            if (enabled && ds.getCached(rq) != null) {
                return ds.getCached(rq);
            }

            String resName = rq.parameters.getProperty("RID");
            String entityPrefix = "entity/";

            // An "entity/" prefix is stripped for the lookup: RID "entity/forms/a" becomes
            // "forms/a", and with LOC "all" and APP_NAME "Thoth" the key is "all$$forms/a$$Thoth".
            if (resName.startsWith(entityPrefix)) {
                resName = resName.substring(entityPrefix.length());
            }

            InputStream rezStream = openResourceStream(resName, appName, loc);
            // With no mapping, the unstripped RID goes out as NAME in a new GET_XLS_TEMPLATE
            // request, and that response is returned as is, without caching.
            if (rezStream == null) {
                Properties p = new Properties();
                p.put("NAME", rq.parameters.getProperty("RID"));
                ServiceRequest rq2 = new ServiceRequest(null, "GET_XLS_TEMPLATE", p, null);
                return TransportEngine.getInstance().send(rq2);
            }
            ObjectContent m = ProviderLoader.loadArchive(resName, rezStream);
            Response c = new Response(rq.queryName, m, "entity");
            if (enabled) {
                ds.cacheIfKind(rq, c, true);
            }
            return c;
        } catch (Exception e) {
            // Any exception, including one from a missing RID, is printed and returned as an error
            // response rather than thrown.
            e.printStackTrace();
            return new Response(rq.queryName, e,
                    "error");
        }
    }

    private InputStream openResourceStream(String resId, String appName, String loc) {
        String key = buildKey(loc, resId, appName);
        // Null is returned only when the key has no mapping.
        String stream = (String) resourceStorage.get(key);
        if (stream != null) {
            return new BufferedInputStream(ResourceRequestHandler.class.getResourceAsStream("/" + stream));
        }
        return null;
    }

    @Override
    public void registerUrlMapping(String mapping, String host, String port) {
    }

    private String buildKey(String loc, String resId, String appName) {
        return loc + "$$" + resId + "$$" + appName;
    }

    /**
     * Returns an array of supported parameter names.
     */
    @Override
    public String[] listParameters() {
        return SUPPORTED_NAMES;
    }

    /**
     * Sets the application name used when the request gives none.
     */
    public void setDefaultAppName(String defAppName) {
        this.defaultAppName = defAppName;
    }
}
