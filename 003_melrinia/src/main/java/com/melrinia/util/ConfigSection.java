package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.document.FieldContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named section of configuration or reference data: entries (ConfigEntry) by their names, kept
 * in the order they were added, and the section's own attributes.
 */
public class ConfigSection implements Serializable {
    private final String name;
    private final Map entries = new LinkedHashMap();
    private final Hashtable attributes = new Hashtable();

    public ConfigSection(String name) {
        this.name = name;
    }

    /**
     * A section read from XML: named by the element's "name" attribute (else its tag), its
     * attributes taken as the section's and each child element as an entry.
     */
    public ConfigSection(XmlElement element) {
        this(element.getAttribute("name", element.getName()));
        for (Enumeration names = element.getAttributeNames(); names.hasMoreElements();) {
            String key = (String) names.nextElement();
            attributes.put(key, element.getAttributeValue(key));
        }
        for (Enumeration children = element.getChildren(); children.hasMoreElements();) {
            addEntry(ConfigEntry.fromElement((XmlElement) children.nextElement()));
        }
    }

    public String getName() {
        return name;
    }

    public synchronized ConfigEntry getEntry(String entryName) {
        return (ConfigEntry) entries.get(entryName);
    }

    /** Adds the entry under its name; an entry of the same name is replaced. */
    public synchronized void addEntry(ConfigEntry entry) {
        entries.put(entry.getName(), entry);
    }

    public synchronized ConfigEntry remove(String entryName) {
        return (ConfigEntry) entries.remove(entryName);
    }

    public synchronized void clear() {
        entries.clear();
    }

    public synchronized Enumeration getEntryNames() {
        return Collections.enumeration(new ArrayList(entries.keySet()));
    }

    /**
     * The value of valueName in the first entry whose keyName equals keyValue; "" when no entry
     * matches.
     */
    public synchronized Object lookupValue(String valueName, String keyName, Object keyValue) {
        for (Object o : entries.values()) {
            ConfigEntry entry = (ConfigEntry) o;
            Object key = entry.getValue(keyName);
            if (key != null && key.equals(keyValue)) {
                return entry.getValue(valueName);
            }
        }
        return "";
    }

    /** The values of valueName over the entries, ordered by the entries' sortName values. */
    public synchronized Enumeration getKeys(final String valueName, final String sortName) {
        List sorted = sortedEntries(sortName);
        List values = new ArrayList();
        for (Object o : sorted) {
            values.add(((ConfigEntry) o).getValue(valueName));
        }
        return Collections.enumeration(values);
    }

    /**
     * One record per entry, ordered by the entries' sortName values, holding the fields named in
     * fieldNames (separated by ';') with their types.
     */
    public synchronized Enumeration select(String fieldNames, String sortName) {
        String[] names = fieldNames.split(";");
        List rows = new ArrayList();
        for (Object o : sortedEntries(sortName)) {
            FieldContainer fields = ((ConfigEntry) o).getFields();
            DefaultContent row = new DefaultContent(getName());
            for (int i = 0; i < names.length; i++) {
                row.add(names[i], fields.getFieldValue(names[i]), fields.getFieldType(names[i]));
            }
            rows.add(row);
        }
        return Collections.enumeration(rows);
    }

    private List sortedEntries(final String sortName) {
        List sorted = new ArrayList(entries.values());
        Collections.sort(sorted, (a, b) -> String.valueOf(((ConfigEntry) a).getValue(sortName))
            .compareTo(String.valueOf(((ConfigEntry) b).getValue(sortName))));
        return sorted;
    }

    /**
     * The section as XML, in the form the XML constructor reads back: an element named after the
     * section with its attributes, one child element per entry (carrying the entry's name as "id"
     * where its fields hold neither "id" nor "name").
     */
    public synchronized XmlElement getData() {
        XmlElement element = new XmlElement(name);
        for (Enumeration keys = attributes.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            element.setAttribute(key, attributes.get(key));
        }
        for (Object o : entries.values()) {
            ConfigEntry entry = (ConfigEntry) o;
            XmlElement child = entry.toElement();
            if (child.getAttribute("id") == null && child.getAttribute("name") == null) {
                child.setAttribute("id", entry.getName());
            }
            element.addChild(child);
        }
        return element;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }
}
