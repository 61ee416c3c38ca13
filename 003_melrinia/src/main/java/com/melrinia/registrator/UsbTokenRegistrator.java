/*
 * Registrator for USB-token setups that keeps TransportRegistrator's execute flow but replaces its
 * transport step and turns off handler registration and service loading. Its initTransport reads
 * server properties to decide whether to start device polling and which crypto type to use. It
 * then records the key storage in Scenario if that storage is a device. After the inherited flow,
 * it loads server properties into init/props and registers services.
 */
package com.melrinia.registrator;

import com.melrinia.document.ObjectContent;
import com.melrinia.util.XmlElement;
import com.melrinia.util.ConfigSection;
import com.melrinia.ui.TransportEngine;
import com.melrinia.util.ConfigEntry;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.service.Response;
import com.melrinia.util.AppContext;
import com.melrinia.security.KeyStorage;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.file.FileStorageLoader;
import com.melrinia.security.token.Device;
import com.melrinia.security.token.DeviceStorageHelper;

import java.util.Properties;

public class UsbTokenRegistrator extends TransportRegistrator {

    public UsbTokenRegistrator(String configResource, String locale,
                               String cryptoType, String type) {
        super(configResource, locale, cryptoType, type);
    }

    @Override
    public void execute() {
        // The inherited execute dispatches to this class's overrides, so only setupKeys, the
        // locale step, this initTransport and field-type loading do work.
        super.execute();

        // Runs after initTransport has ensured that init/props exists.
        loadProperties();
        StartupInitializer.registerServices();
    }

    @Override
    protected void initTransport() {
        AppContext registry = AppContext.getInstance();
        ConfigSection init = registry.lookup("init");

        ConfigEntry props = init.getEntry("props");

        if (props == null)
            init.addEntry(new ConfigEntry("props", new ObjectContent()));

		// A failure in the request or in device setup is logged, and the key storage check below
		// still runs.
		try {
			XmlElement props2;
                Properties p = new Properties();

			Response serviceResponse =
				TransportEngine.getInstance().send(
					new ServiceRequest(
						null, "GET_PROPERTIES", p, null));

            props2 =
                ((XmlElement) serviceResponse.data).
                select("properties/property[@name=client.usbtoken.support]");

            // The property's presence alone enables token support; its value is not read.
            if (props2 != null) {
					FileStorageLoader.initFileStorages();
					DeviceStorageHelper.initDeviceHelpers();

					if (DeviceStorageHelper.isDriverInstalled()) {
                   DeviceListThread2 thread = new DeviceListThread2(this);
                    // A daemon thread, so it does not keep the JVM alive on exit.
                    thread.setDaemon(true);
                    thread.start();
					}
            }

            props2 = ((XmlElement) serviceResponse.data).
                select("properties/property[@name=client.crypto.type]");

            // The server's crypto type replaces the one given to the constructor.
            if (props2 != null)
                cryptoType = props2.getAttribute("value");

		} catch (Exception e) {
			e.printStackTrace();
		}

        KeyStorage keyStorage = KeyStorageHelper.getInstance().getKeyStorage();

        // Scenario gets the key storage only when that storage is a device.
        if (keyStorage.isDevice())
            Scenario.setDevice((Device) keyStorage);
	}

    @Override
    public void registerHandlers() {}

    @Override
    public void loadServices() {}

    @Override
    public ActionCallback createAction() {
        return new OfflineSessionEnder();
    }
}
