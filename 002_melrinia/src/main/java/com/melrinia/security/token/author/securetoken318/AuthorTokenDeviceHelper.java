/*
 * Keeps a shared registry of token devices from one SecureToken318Device driver, split into a map
 * keyed by serial number and a list of devices whose serial is not yet known. listConnectedDevices
 * refreshes the registry and returns the devices in the map. cleanUp releases each mapped device's
 * context and empties both collections, and reset clears sessions. All state is static, while the
 * methods synchronize on the instance.
 */
package com.melrinia.security.token.author.securetoken318;

import com.melrinia.security.token.Device;
import com.melrinia.security.token.DeviceHelper;
import com.melrinia.security.token.DeviceStorageHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Хэлпер для работы с режимами драйверов.
 *
 */
public class AuthorTokenDeviceHelper implements DeviceHelper
{
    private static SecureToken318Device driver;
    private static Boolean driverInstalled = null;

    private static HashMap devicesBySerial;
    private static Vector devicesWithoutSerial;

    public int getOrder() {
        return 35;
    }

    public String getName() {
        return driver.getVendorName() + " - " + driver.getProductName(null);
    }

    /**
     * Инициализирует драйвера
     */
    public synchronized boolean isDriverInstalled() {
        // The check runs once: any throwable counts as not installed, and the answer is cached.
        if (driverInstalled == null) {
            try {
                driverInstalled = SecureToken318Device.getInstance().canBeUsed();
            } catch (Throwable e) {
                e.printStackTrace();
                driverInstalled = false;
            }
        }
        return driverInstalled;
    }

    // --------------------------------------------------------------

    static {
        devicesBySerial = new HashMap();
        devicesWithoutSerial = new Vector();
        driver = SecureToken318Device.getInstance();
    }

    private synchronized int refreshDevices() {
        int count;
        // loadDevices is used when storage asks for a refresh, otherwise enumDevices; both results
        // are taken as the device count.
        if (DeviceStorageHelper.isNeedRefresh()) {
            count = driver.loadDevices();
        } else {
            count = driver.enumDevices();
        }

        // Число девайсов не поменялось.
        // Серийники не читались, т.к. вставлены токены или устройства с нулевым серийником,
        // либо девайсы действительно не меняются.
        if (count == devicesBySerial.size() + devicesWithoutSerial.size()) {
            Vector newDevicesWithoutSerial = new Vector();
            for (int i = 0; i < devicesWithoutSerial.size(); i++) {
                Device device = (Device) devicesWithoutSerial.get(i);
                // Уже должен быть подключен
                String serial = null;
                try {
                    serial = device.getSerialNumber();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                
                if (serial == null) {
                    newDevicesWithoutSerial.add(device);
                }
                else {
                    devicesBySerial.put(serial, device);
                }
            }
            devicesWithoutSerial = newDevicesWithoutSerial;
        } else {
            // Что-то поменялось с устройствами. 
            HashMap newDevicesBySerial = new HashMap();
            Vector newDevicesWithoutSerial = new Vector();
            // When the count changed, indexes 0 to count-1 are rebuilt, keeping the existing
            // Device object for a serial already mapped so callers see the same instance.
            for (int i = 0; i < count; i++) {
                Device device = null;
                String serial = null;
                Device registeredDevice = null;
                // A failure here is printed: a serial already read still sends the device to the
                // map, otherwise the device goes to the unmapped list.
                try {
                    device = new Device(driver, driver.getDeviceContext(i));

                    serial = driver.getSerialNumber(driver.getDeviceContext(i));
                    if (serial != null) {
                        registeredDevice = (Device) devicesBySerial.get(serial);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                if (registeredDevice != null) {
                    newDevicesBySerial.put(serial, registeredDevice);
                } else if (serial != null) {
                    newDevicesBySerial.put(serial, device);
                } else {
                    newDevicesWithoutSerial.add(device);
                }
            }

            // The maps are replaced wholesale, so serials not seen in this pass drop out.
            devicesBySerial = new HashMap();
            devicesBySerial.putAll(newDevicesBySerial);
            devicesWithoutSerial = newDevicesWithoutSerial;
        }
        return count;
    }

    public synchronized Device[] listConnectedDevices() {
        refreshDevices();
        
        // Devices without a serial are left out of the result.
        Device[] result = new Device[devicesBySerial.size()];
        int i = 0;
        Iterator iter = devicesBySerial.values().iterator();
        while (iter.hasNext()) {
            result[i] = (Device) iter.next();
            i++;
        }
        return result;
    }

    public synchronized void cleanUp() {
        Iterator iter = devicesBySerial.values().iterator();
        while (iter.hasNext()) {
            Device dev = (Device) iter.next();
            driver.cleanUp(dev.getDeviceContext());
        }
        devicesBySerial = new HashMap();
        devicesWithoutSerial = new Vector();
        // Handles are cleared after each mapped device context has gone through driver.cleanUp.
        TokenDeviceContext.clearHandles();
    }

    public synchronized void reset() {
        // remove all sessions
        TokenSession.clearSessions();
    }

}
