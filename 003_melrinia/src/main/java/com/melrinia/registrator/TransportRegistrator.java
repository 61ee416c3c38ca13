/*
 * Registrator that configures a registry transport from the transport element of an XML resource,
 * adds a ServerRequestHandler transport, and loads the server's service mappings into it. Its
 * execute sets keys and the locale, then calls initTransport, registerHandlers, field-type loading
 * and loadServices in turn. UsbTokenRegistrator extends it and replaces several of these steps.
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

public class TransportRegistrator extends BaseRegistrator {

    public TransportRegistrator(String configResource, String locale,
                                String cryptoType, String type) {
        super(configResource, locale, cryptoType, type);
    }

    @Override
    public void execute() {
        // The base execute's look-and-feel and resource steps are not run by this override.
        setupKeys();

        AppContext registry = AppContext.getInstance();
        ConfigSection init = registry.lookup("init");

        // Empty or null means the JVM default locale is recorded. Otherwise a form such as "en_US"
        // is required: characters 0–1 become the language and 3–4 the country.
        if ((locale == null) || "".equals(locale)) {
            setInitParam(init, "locale", "current", Locale.getDefault().toString(),
                         "text/plain");
        } else {
            Locale.setDefault(new Locale(locale.substring(0, 2), locale.substring(3, 5)));
            setInitParam(init, "locale", "current", locale, "text/plain");
        }

        // The later steps rely on the transport set up here.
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
        // The configuration resource must parse as XML that contains a transport element.
        XmlElement config = (XmlElement) ScenarioLoader.loadRawResource(
                configResource, "xml");

        config = config.select("transport");

        ConfigSection transport = new ConfigSection("init-transport-registry");
        AppContext registry = AppContext.getInstance();
        ConfigSection init = registry.lookup("init");

        // Registered before filling, so the section is in the registry under
        // "init-transport-registry" when its parameters are set.
        registry.register(transport);

        setInitParam(init, "transport", "1", "registry", "text/plain");

        setInitParam(transport, "transport", "host", config.getAttribute("host"),
                     "text/plain");
        setInitParam(transport, "transport", "port", config.getAttribute("port"),
                     "text/plain");
        setInitParam(transport, "transport", "root", "registry", "text/plain");

        // The key attribute is itself a resource name; a null load shows a warning and aborts with
        // an exception.
        Object key = ScenarioLoader.loadRawResource(config.getAttribute("key"), "raw");

        if (key == null) {
            WizardFrame.showWarning("Ошибка", "Ошибка при получении ресурсов");
            throw new IllegalArgumentException(
                    "Ошибка получения ресурсов.");
        }

        // Creates the props entry that loadProperties fills later.
        ConfigEntry props = init.getEntry("props");

        if (props == null)
            init.addEntry(new ConfigEntry("props", new ObjectContent()));

        setInitParam(transport, "transport", "key", key, "raw");
    }

    /**
     * Describes one handler for ServerRequestHandler, over protocol ibtp-gsl without auth, that
     * offers the service-list request. An addTransport failure is logged, not rethrown.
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

        // A single request, under result key SERVICES, with no parameters.
        getServices.addRequest("SERVICES", "GET_SERVICES_REGISTRY", new Vector(), null);

        Hashtable res = getServices.executeAll(null);

        // A failed request leaves an Exception as its result; this shows it and stops with its
        // message.
        if (res.get("SERVICES") instanceof Exception) {
            Exception ex = (Exception) res.get("SERVICES");
            WizardFrame.showWarning(
                    Scenario.getInstance().getLocalizedString("error"), ex.getMessage());

             throw new IllegalArgumentException(ex.getMessage());
        }

        XmlElement servicesData = (XmlElement) res.get("SERVICES");

        // The handler transport whose name is the ServerRequestHandler class name followed by
        // ":registry".
        QueuedTaskThread srvHandle =
                TransportEngine.getInstance().
                findTransportByName(ServerRequestHandler.class.getName()
                           + ":registry");

        // Clears earlier mappings so that only the list just fetched is configured.
        srvHandle.clear();

        Enumeration serviceList = servicesData.children();
        XmlElement service;
        Properties servicesList = new Properties();

        while (serviceList.hasMoreElements()) {
            service = (XmlElement) serviceList.nextElement();

            // Non-"service" children are skipped; each service adds its id with its url-pattern.
            if (service.getTagName().equals("service"))
                servicesList.put(service.getAttribute("id"),
                                 service.getAttribute("url-pattern"));
        }

        srvHandle.configure(servicesList);
    }

    /**
     * Gives LoginStepShutdown as this registrator's action.
     */
    public ActionCallback createAction() {
        return new LoginStepShutdown();
    }
}
