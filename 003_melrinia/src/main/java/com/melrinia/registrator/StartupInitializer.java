/*
 * Adapts the base registrator for start-up. It fixes the key-check action and locale key, chooses
 * the crypto library, reads server properties to set up key storages and token scanning, and
 * registers the registration services with the transport engine. execute runs the base steps,
 * loads properties, sets the JVM default locale from the locale string and then registers the
 * services. The cryptoType and locale fields used here are not declared in this class, so they are
 * inherited state.
 */
package com.melrinia.registrator;

import com.melrinia.security.CryptoHelper;
import com.melrinia.security.PrivateKey;
import com.melrinia.security.file.FileStorageLoader;
import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.token.Device;
import com.melrinia.security.token.DeviceStorageHelper;
import com.melrinia.ui.TransportEngine;
import com.melrinia.util.ConfigEntry;
import com.melrinia.util.ConfigSection;
import com.melrinia.util.AppContext;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.service.Response;
import com.melrinia.util.XmlElement;

import java.util.Locale;
import java.util.Properties;

/**
 * Служебный класс для начальной регистрации.
 */
public class StartupInitializer extends BaseRegistrator {

    public StartupInitializer(String aBankFile,
                              String aEmployeeFile,
                              String aCertificateFile,
                              String confLocation) {
        super(aBankFile, aEmployeeFile, aCertificateFile, confLocation);
    }


    /**
     * Устанавливает значения констант, зависящие от реализации конкретного продукта.
     */
    @Override
    protected void setupKeys() {
        // TEST_KEY matches the id of a service that registerServices adds.
        RegistrationHelper.setKeyCheckAction("TEST_KEY");
        RegistrationHelper.setLocaleKey("locale");
    }

    @Override
    public void execute() {
        super.execute();
        // The locale string must have at least five characters, laid out as language, separator,
        // country: uk_UA gives language uk and country UA for the JVM default locale that is set
        // next.
        loadProperties();

        // Сразу после загрузки конфигурации устанавливается локаль
        Locale.setDefault(new Locale(locale.substring(0, 2), locale.substring(3, 5)));
        // Registration is skipped when TEST_KEY is already known to the transport engine, so
        // repeated execute calls add the handler only once.
        registerServices();
    }

    /**
     * Выбирает и фиксирует используемую криптобиблиотеку.
     */
    @Override
    public void preInit() {
        ConfigSection section = AppContext.getInstance().lookup("init");
        // Records the type reported by the crypto factory in the init section under crypto, type.
        setInitParam(section, "crypto", "type", CryptoFactory.getInstance().getType(), "String");
        // A missing or blank type falls back to the std library.
        if (cryptoType == null || cryptoType.trim().length() == 0) {
            //Если не удалось определить тип криптобиблиотеки,
            //то используем стандартную
            cryptoType = "std";
        }
        try {
            CryptoFactory.useInstance(cryptoType);
            // Freezing happens only after useInstance succeeds; if either call throws, a message
            // is printed to standard error and start-up continues.
            CryptoHelper.getInstance().freeze();
        } catch (Exception e) {
            System.err.println("Crypto library not found: " + cryptoType);
        }
    }


    /**
     * Загрузка свойств, инициализация хранилищ ключей и определение типа криптобиблиотеки.
     */
    @Override
    protected void initTransport() {
        ConfigSection section = AppContext.getInstance().lookup("init");

        // Makes sure the props entry exists before properties are requested.
        if (section.getEntry("props") == null) {
            section.addEntry(new ConfigEntry("props", new com.melrinia.document.ObjectContent()));
        }

        try {
            Response response = TransportEngine.getInstance()
                    .send(new ServiceRequest(null, "GET_PROPERTIES",
                                                  new Properties(), null));
            XmlElement prop = (XmlElement) response.data;

            // Token support is signalled by the presence of the property, whatever its value.
            if (prop.selectElement("properties/property[@name=client.usbtoken.support]") != null) {
                FileStorageLoader.initFileStorages();
                DeviceStorageHelper.initDeviceHelpers();

                if (DeviceStorageHelper.isDriverInstalled()) {
                    // Runs as a daemon thread, so scanning for devices does not keep the JVM
                    // alive.
                    Thread thread = new DeviceScanThread(this);
                    thread.setDaemon(true);
                    thread.start();
                }
            }
            XmlElement ctype =
                    prop.selectElement("properties/property[@name=client.crypto.type]");
            if (ctype != null) {
                // A crypto type supplied by the server replaces the current cryptoType value.
                cryptoType = ctype.getAttribute("value");
            }
        } catch (Exception e) {
            // Transport and property errors are only logged; the key check below still runs.
            e.printStackTrace();
        }


        PrivateKey key = CryptoHelper.getPrivateKey();
        // A key kept on a device makes that device the scenario's current device.
        if (key != null && key.getKeyStorage().isDevice()) {
            Scenario.setDevice((Device) key.getKeyStorage());
        }
    }

    public static void registerServices() {
        // TEST_KEY is one of the services added below, so its presence means the handler is
        // already registered.
        if (TransportEngine.getInstance().findTransport("TEST_KEY", null) != null) {
            return;
        }

        // One handler element carries four service definitions, each with caching turned off.
        XmlElement handlerEl = new XmlElement();
        handlerEl.setTagName("Handler");
        handlerEl.setAttribute("name",
                               com.melrinia.harver.core.BlankTextHandler.class.getName());
        handlerEl.setAttribute("protocol", "ibtp-gsl");
        handlerEl.setAttribute("useAuth", "false");
        handlerEl.setAttribute("id", "1");

        // Сохранение записи
        XmlElement save = new XmlElement();
        save.setTagName("Service");
        save.setAttribute("id", "SAVE_RECORD");
        save.setAttribute("name", "registry/RecordSaver");
        save.setAttribute("desc", "Сохранение записи");
        save.setAttribute("cache", "off");
        handlerEl.addChild(save);

        // Проверка нового открытого ключа
        XmlElement testKey = new XmlElement();
        testKey.setTagName("Service");
        testKey.setAttribute("id", "TEST_KEY");
        testKey.setAttribute("name", "registry/TestNewKey");
        testKey.setAttribute("desc", "Проверка нового открытого ключа");
        testKey.setAttribute("cache", "off");
        handlerEl.addChild(testKey);

        // Тестирование открытого ключа
        XmlElement testOpenKey = new XmlElement();
        testOpenKey.setTagName("Service");
        testOpenKey.setAttribute("id", "TEST_OPEN_KEY");
        testOpenKey.setAttribute("name", "registry/TestOpenKey");
        testOpenKey.setAttribute("desc", "Тестирование открытого ключа");
        testOpenKey.setAttribute("cache", "off");
        handlerEl.addChild(testOpenKey);

        //дистанционная смена открытого ключа
        XmlElement distanceChange = new XmlElement();
        distanceChange.setTagName("Service");
        distanceChange.setAttribute("id", "DISTANCE_CHANGE_KEY");
        distanceChange.setAttribute("name", "registry/DistanceChangeKey");
        distanceChange.setAttribute("desc",
                                    "Регистрация открытого ключа клиенту");
        distanceChange.setAttribute("cache", "off");
        handlerEl.addChild(distanceChange);

        try {
            // Registration failures are logged and otherwise ignored.
            TransportEngine.getInstance().addTransport(handlerEl, false);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
