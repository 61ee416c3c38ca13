package com.melrinia.harver.core;

import com.melrinia.service.Response;
import com.melrinia.ui.QueuedTaskThread;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.util.ArrayEnumeration;
import com.melrinia.util.XmlElement;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Транспорт, который синхронизация и поиск обновлений включают перед обращением к серверу
 * (SinkerSync: setEnabled(true)). Собственных запросов не обслуживает.
 */
public class UpdateService extends QueuedTaskThread {

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected Response executeTask(ServiceRequest req) throws Exception {
        throw new IllegalArgumentException("Service with id=" + req.queryName + " not found!");
    }

    @Override
    public void initialize() {
    }

    @Override
    public synchronized void shutdown() {
    }

    @Override
    public String[] listParameters() {
        return new String[0];
    }

    @Override
    public void configure(Properties config) {
    }

    @Override
    public void registerUrlMapping(String id, String patt, String desc) {
    }

    @Override
    public void applyProperties(Properties props) {
    }

    @Override
    public Enumeration listNames() {
        return new ArrayEnumeration(new String[0]);
    }

    @Override
    public void loadMappings(XmlElement root, Hashtable urlPatterns) {
    }

    @Override
    public String getIdentifier() {
        return getClass().getName();
    }
}
