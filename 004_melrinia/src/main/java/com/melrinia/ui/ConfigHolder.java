/*
 * Holds application configuration filled in through its setters: a Properties object, an
 * XmlElement and a ConnectionSettings, each null until set. Note the pairing: getLetterList
 * returns what setTableSpec stored, and getPreferencesStore returns what setColumnSpec stored.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.util.Properties;

/**
 * несет данные конфигурации приложения
 */
public class ConfigHolder implements ConfigProvider {
    private Properties properties;
    private XmlElement tableSpec;
    private ConnectionSettings columnSpec;

    public Properties getProperties() {
        return properties;
    }

    public XmlElement getLetterList() {
        return tableSpec;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public void setTableSpec(XmlElement tableSpec) {
        this.tableSpec = tableSpec;
    }

    public ConnectionSettings getPreferencesStore() {
        return columnSpec;
    }

    public void setColumnSpec(ConnectionSettings columnSpec) {
        this.columnSpec = columnSpec;
    }
}
