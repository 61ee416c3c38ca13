/*
 * Sets up the application's registration environment and holds the shared steps that concrete
 * registrators build on. The constructor stores the config resource, locale and crypto type, and
 * sets the current user type in AppConfig. execute runs a fixed template: look and feel,
 * initTransport, preInit, registerResources, setupKeys, postInit, then field types. Static helpers
 * load a scenario into the Scenario navigator, copy server properties into the shared AppContext,
 * and load the registry resource.
 */
package com.melrinia.registrator;

import com.melrinia.document.ObjectContent;
import com.melrinia.util.XmlElement;
import com.melrinia.util.ConfigSection;
import com.melrinia.ui.TransportEngine;
import com.melrinia.util.MelriniaLookAndFeel;
import com.melrinia.util.XmlTypeException;
import com.melrinia.util.ConfigEntry;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.service.Response;
import com.melrinia.util.AppContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.UIManager;

public abstract class BaseRegistrator {
    /**
     * Read by subclasses when they load the transport configuration as XML.
     */
    protected String configResource;
    /**
     * Picks the Reg_<locale>.properties file, and is parsed into a Locale by the subclasses'
     * execute.
     */
    protected String locale;
    /**
     * UsbTokenRegistrator may replace this with the value the server reports.
     */
    protected String cryptoType;

    public BaseRegistrator(String configResource, String locale, String cryptoType, String type) {
        this.configResource = configResource;
        this.locale = locale;
        this.cryptoType = cryptoType;

        // The user type is set globally before any step runs; loadScenario may later overwrite it
        // with the scenario's "type" value.
        com.melrinia.registrator.AppConfig.setCurrentUserType(type);
    }

    public void execute() {
        try {
            // A look-and-feel failure is only logged, and startup goes on with the default look
            // and feel.
            UIManager.setLookAndFeel(MelriniaLookAndFeel.class.getName());
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("не удалось загрузить com.melrinia.plaf.MelriniaLookAndFeel");
        }

        // The hooks run in this order; DefaultRegistrator and TransportRegistrator override
        // execute, so they skip look and feel, preInit, registerResources and postInit.
        initTransport();
        preInit();
        registerResources();
        setupKeys();
        postInit();

        new FieldTypeRegistry().loadTypes();
    }

    /**
     * Loads and initialises registration scenario.
     * @param root XmlElement containing information about scenario.
     * @return HashMap containing information between steps
     */
    public static HashMap loadScenario(XmlElement root) {
        // Maps each step's FileName to its NextStep; if two steps share a FileName, the later one
        // wins.
        HashMap steps = new HashMap();

        try {
            com.melrinia.registrator.AppConfig.setCurrentUserType((String) root.getValue("type"));

            String fileName;
            String nextStep;
            XmlElement step;
            Enumeration enumStep = root.getChildren().elements();

            // Loops by child count while advancing the enumeration, so each child is read once, in
            // order.
            for (int i = 0; i < root.getChildCount(); i++) {
                step = (XmlElement) enumStep.nextElement();
                fileName = (String) step.getValue("FileName");
                nextStep = (String) step.getValue("NextStep");
                steps.put(fileName, nextStep);
            }

            // The start step is the root value stored under the current scenario type's name.
            String idStep = (String) root.getValue(Scenario.getInstance().getScenarioType());

            // With no start step, the navigator is never initialised and the caller gets an
            // exception after the warning.
            if (idStep == null) {
                WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("error"),
                        Scenario.getInstance().getLocalizedString("crap_scenario"));
                throw new IllegalArgumentException("Crap scenario.");
            }

            Scenario.getInstance().initNavigator(steps, idStep);
        } catch (XmlTypeException e) {
            WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("error"),
                    Scenario.getInstance().getLocalizedString("wrong_scenario"));

            throw new IllegalArgumentException("Wrong scenario.");
        } catch (NumberFormatException e) {
            WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("error"),
                    Scenario.getInstance().getLocalizedString("wrong_id_step"));

            throw new IllegalArgumentException("Wrong id step.");
        }

        // This check runs after initNavigator, so the navigator has already been given the empty
        // map when this error is raised.
        if (steps.size() == 0) {
            WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("error"),
                    Scenario.getInstance().getLocalizedString("error_load_scenario"));
            throw new IllegalArgumentException("error_load_scenario");
        }

        return steps;
    }

    /**
     * Finds or creates the named entry in the section and then sets one parameter, so repeated
     * calls add parameters to the same entry; for example setInitParam(init, "locale", "current",
     * "ru_RU", "text/plain") creates "locale" once.
     */
    protected void setInitParam(ConfigSection init, String entry,
                                String param, Object value, String mime) {
        ConfigEntry transport = init.getEntry(entry);

        if (transport == null) {
            transport = new ConfigEntry(entry, new ObjectContent());
            init.addEntry(transport);
        }

        transport.setValue(param, value, mime);
    }

    protected void preInit() {}

    protected void initTransport() {}

    /**
     * Sends GET_PROPERTIES and copies each returned property's NAME and VALUE into init/props as a
     * String, skipping empty values. If sending fails, the error is logged and props is left
     * unchanged. init and its props entry must already exist; the subclasses' initTransport
     * creates them.
     */
    public static void loadProperties() {
        Response serviceResponse;

        try {
            Properties props = new Properties();

            serviceResponse = TransportEngine.getInstance()
                    .send(new ServiceRequest(
                            null, "GET_PROPERTIES", props, null));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        Enumeration properties = ((XmlElement) serviceResponse.data).select("properties").children();

        AppContext registry = AppContext.getInstance();
        ConfigSection init = registry.lookup("init");
        ConfigEntry props = init.getEntry("props");

        XmlElement child;
        String name;
        String value;
        while (properties.hasMoreElements()) {
            child = (XmlElement) properties.nextElement();
            name = child.getAttribute("NAME", "");
            value = child.getAttribute("VALUE", "");

            if ("".equals(value))
                continue;

            props.setValue(name, value, "String");
        }

        // Adds the filled props entry back to the init section.
        init.addEntry(props);
    }

    /**
     * Makes sure the resources section and its documentBrowser entry exist, then stores eight XML
     * structures under keys of the form "struct/<name>".
     */
    private void registerResources() {
        AppContext registry = AppContext.getInstance();
        ConfigSection section = registry.lookup("resources");

        if (section == null) {
            section = new ConfigSection("resources");
            registry.register(section);
        }

        ConfigEntry entry = section.getEntry("documentBrowser");

        if (entry == null) {
            entry = new ConfigEntry("documentBrowser", new ObjectContent());
            section.addEntry(entry);
        }

        loadStructResource(entry, "bank_branches");
        loadStructResource(entry, "country");
        loadStructResource(entry, "new_clients");
        loadStructResource(entry, "new_pclients");
        loadStructResource(entry, "new_bank_empl");
        loadStructResource(entry, "new_keys");
        loadStructResource(entry, "new_pkeys");
        loadStructResource(entry, "new_bankeys");
    }

    /**
     * The path is relative to Scenario's package, for example res/country.xml. A parse error is
     * only logged, and the key is still set, to the empty or partly parsed element.
     */
    private void loadStructResource(ConfigEntry entry, String resource) {
        XmlElement resDoc = new XmlElement();


        try {
            resDoc.parse(new InputStreamReader(
                    Scenario.class.getResourceAsStream(
                            "res/" + resource + ".xml")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        entry.setValue("struct/" + resource, resDoc, "xml");
    }

    protected void postInit() {}

    /**
     * Subclasses set the key-check action and the locale key here.
     */
    protected abstract void setupKeys();

    /**
     * Loads properties depending on current locale.
     *
     * @return properties
     */
    public Properties loadRegProperties() {
        // ---------------- захват параметров из файла ---------------------
        Properties props = new Properties();
        // Resolved against the package of the runtime class, so "ru_RU" loads
        // res/Reg_ru_RU.properties next to the subclass. An IOException is logged and whatever was
        // loaded is returned.
        InputStream propsStream =
                getClass().getResourceAsStream
                        ("res/Reg_" + locale + ".properties");

        try {
            props.load(propsStream);
            propsStream.close();
        } catch (IOException e) {

            e.printStackTrace();
        }

        return props;
    }

    /**
     * Any loading failure is shown to the user with its message and then thrown again as an
     * IllegalArgumentException.
     */
    public static void initRegistry() {
        try {
            RegistrationHelper.loadResource(null, "entity/registry");
        } catch (Exception e) {
            WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("error"),
                    e.getMessage());
            throw new IllegalArgumentException("get_resouces_error");
        }
    }
}
