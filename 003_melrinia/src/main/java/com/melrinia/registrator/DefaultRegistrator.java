/*
 * Registrator that sets up a registry transport from an XML configuration resource, registers a
 * server request handler, and fills that handler with the server's service list. Its execute
 * replaces the base sequence with keys, locale, transport, handler, field types and services, in
 * that order; each later step needs the earlier ones. A static flag records whether any instance
 * has been constructed.
 */
package com.melrinia.registrator;

import com.melrinia.document.ObjectContent;
import com.melrinia.harver.core.ServerRequestHandler;
import com.melrinia.util.XmlElement;
import com.melrinia.util.ConfigSection;
import com.melrinia.ui.TransportEngine;
import com.melrinia.util.ConfigEntry;
import com.melrinia.util.AppContext;
import com.melrinia.util.RequestBatch;
import com.melrinia.ui.QueuedTaskThread;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class DefaultRegistrator extends BaseRegistrator {

    /**
     * Set by the constructor and never reset, so isCreated reports whether any instance has ever
     * been built.
     */
    private static boolean created = false;
    
    public DefaultRegistrator(String configResource, String locale,
                              String cryptoType, String type) {
        super(configResource, locale, cryptoType, type);
        created = true;
    }

    @Override
    public void execute() {
        // Look and feel, preInit, registerResources and postInit from the base execute do not run
        // here.
        setupKeys();

        AppContext registry = AppContext.getInstance();
        ConfigSection init = registry.lookup("init");

        // A null or empty locale stores the JVM default. Otherwise the locale needs at least five
        // characters, with the language at 0–1 and the country at 3–4: "ru_RU" gives Locale("ru",
        // "RU"). A shorter string throws StringIndexOutOfBoundsException.
        if ((locale == null) || "".equals(locale)) {
            setInitParam(init, "locale", "current", Locale.getDefault().toString(),
                         "text/plain");
        } else {
            Locale.setDefault(new Locale(locale.substring(0, 2), locale.substring(3, 5)));
            setInitParam(init, "locale", "current", locale, "text/plain");
        }

        // The transport must be configured before the handler is added and before services are
        // requested through it.
        initTransport();
        registerHandlers();

        new FieldTypeRegistry().loadTypes();

        loadServices();
    }

    @Override
    protected void setupKeys() {
        RegistrationHelper.setKeyCheckAction("TEST_KEY");
        RegistrationHelper.setLocaleKey("locale");
    }

    @Override
    protected void initTransport() {
        // Only the transport element of the configuration is used, for its host, port and key
        // attributes.
        XmlElement config = (XmlElement) ScenarioLoader.loadRawResource(configResource, "xml");

        config = config.select("transport");

        ConfigSection transport = new ConfigSection("init-transport-registry");
        AppContext registry = AppContext.getInstance();
        ConfigSection init = registry.lookup("init");

        // The new section is registered first, and init's transport entry then gets parameter "1"
        // set to "registry".
        registry.register(transport);

        setInitParam(init, "transport", "1", "registry", "text/plain");

        setInitParam(transport, "transport", "host", config.getAttribute("host"),
                     "text/plain");
        setInitParam(transport, "transport", "port", config.getAttribute("port"),
                     "text/plain");
        setInitParam(transport, "transport", "root", "registry", "text/plain");

        // The key attribute names a second resource, loaded raw. If it is missing, startup stops
        // before the key is stored.
        Object key = ScenarioLoader.loadRawResource(config.getAttribute("key"), "raw");

        if (key == null) {
            WizardFrame.showWarning("Ошибка", "Ошибка при получении ресурсов");
            throw new IllegalArgumentException(
                    "Ошибка получения ресурсов.");
        }

        // Makes sure init/props exists for later property loading.
        ConfigEntry props = init.getEntry("props");

        if (props == null)
            init.addEntry(new ConfigEntry("props", new ObjectContent()));

        setInitParam(transport, "transport", "key", key, "raw");
    }

    /**
     * Builds a Handler description for ServerRequestHandler with one ServiceList service,
     * GET_SERVICES_REGISTRY, and hands it to the transport engine. A failure is only logged.
     */
    public void registerHandlers() {
        XmlElement handler = new XmlElement();

        handler.setTagName("Handler");
        handler.setAttribute("name", ServerRequestHandler.class.getName());
        handler.setAttribute("protocol", "ibtp-gsl");
        handler.setAttribute("useAuth", "false");
        handler.setAttribute("id", "1");

        XmlElement service = new XmlElement();
        service.setTagName("Service");
        service.setAttribute("name", "ServiceList");
        service.setAttribute("id", "GET_SERVICES_REGISTRY");
        service.setAttribute("desc", "Список служб");
        handler.addChild(service);

        try {
            TransportEngine.getInstance().addTransport(handler, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadServices() {
        RequestBatch getServices = new RequestBatch();

        getServices.addRequest("SERVICES", "GET_SERVICES_REGISTRY", new Vector(), null);

        // The batch returns each result under its request key; a failed request leaves its
        // Exception in place of the data.
        Hashtable res = getServices.executeAll(null);

        if (res.get("SERVICES") instanceof Exception) {
            Exception ex = (Exception) res.get("SERVICES");
            WizardFrame.showWarning(
                    Scenario.getInstance().getLocalizedString("error"), ex.getMessage());

             throw new IllegalArgumentException(ex.getMessage());
        }

        XmlElement servicesData = (XmlElement) res.get("SERVICES");

        // The transport is found by the handler class name plus ":registry".
        QueuedTaskThread srvHandle =
                TransportEngine.getInstance().
                findTransportByName(ServerRequestHandler.class.getName()
                           + ":registry");

        // Cleared before configuring, so mappings from an earlier load do not remain.
        srvHandle.clear();

        Enumeration serviceList = servicesData.children();
        XmlElement service;
        Properties servicesList = new Properties();

        while (serviceList.hasMoreElements()) {
            service = (XmlElement) serviceList.nextElement();

            // Only children tagged "service" add an id → url-pattern mapping; if two share an id,
            // the later one replaces the earlier.
            if (service.getTagName().equals("service"))
                servicesList.put(service.getAttribute("id"),
                                 service.getAttribute("url-pattern"));
        }

        srvHandle.configure(servicesList);
    }

    /**
     * Gives KeysListShutdown as this registrator's action.
     */
    public ActionCallback createAction() {
        return new KeysListShutdown();
    }

    public static boolean isCreated() {
        return created;
    }

}
