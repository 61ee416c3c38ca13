/*
 * Holds a named set of records keyed by record name, plus a separate table of string attributes,
 * reachable through lookup helpers and the Map interface. Display rows are built as
 * KeyValueContent objects holding an ID field and the requested keys, then optionally sorted in
 * place by one field as text or decimal numbers. Records load from XML either from every child's
 * attributes or from item children only, and are written back with toXml or toXmlWithRecords.
 */
package com.melrinia.ui;

import com.melrinia.service.ObjectContent;

import com.melrinia.util.XmlElement;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class RecordSet implements Serializable, Map {
    /**
     * Maps record name to ParameterMap; Hashtable rejects null keys and values and has no defined
     * iteration order, so every scan and unsorted row list comes out in arbitrary order.
     */
    private Hashtable records;
    private String name;
    /**
     * Kept apart from the records; none of the XML methods read or write these attributes.
     */
    private Hashtable attributes = new Hashtable();

    public RecordSet(String name) {
        this.name = name;
        records = new Hashtable();
    }

    public RecordSet(XmlElement element) {
        name = element.getName();
        records = new Hashtable();

        loadFromXml(element);
    }

    public String getName() {
        return name;
    }

    public ParameterMap getRecord(String id) {
        return (ParameterMap) records.get(id);
    }

    public void addRecord(ParameterMap map) {
        records.put(map.getName(), map);
    }

    public void removeRecord(String id) {
        records.remove(id);
    }

    public void clearRecords() {
        records.clear();
    }

    /**
     * Returns the valueName field of a record whose keyName field equals keyValue, or the empty
     * string when none matches; among several matches the winner depends on Hashtable order.
     * Example: records {code=A, sum=5} and {code=B} give 5 for ("sum","code","A") but null for
     * ("sum","code","B"), since that record has no sum.
     */
    public Object findValue(String valueName, String keyName, String keyValue) {
        Object value = "";

        Enumeration elements = records.elements();

        while (elements.hasMoreElements()) {
            ParameterMap record = (ParameterMap) elements.nextElement();

            Map map = record.getData();

            if (map.get(keyName) != null) {
                if (map.get(keyName).equals(keyValue)) {
                    value = map.get(valueName);
                    break;
                }
            }
        }

        return value;
    }

    /**
     * Returns a record whose key field equals value, or null; value must be non-null because
     * equals is called on it.
     */
    public ParameterMap findRecord(String key, String value) {
        Enumeration i = records.elements();
        while(i.hasMoreElements()) {
            ParameterMap record = (ParameterMap) i.nextElement();
            if (value.equals(record.getValue(key))) {
                return record;
            }
        }
        return null;
    }

    /**
     * Splits keyList on semicolons, dropping empty pieces, so "a;;b" yields keys a and b. Example:
     * keyList "sum;date" and record r1 with data {sum=5} give a row ID=r1, sum=5, date set to the
     * empty string.
     */
    private Vector buildRows(String keyList) {
        StringTokenizer st = new StringTokenizer(keyList, ";");

        Vector keyVector = new Vector();

        while (st.hasMoreTokens()) {
            keyVector.addElement(st.nextToken());
        }

        Vector nl = new Vector();

        Enumeration i = records.elements();

        while (i.hasMoreElements()) {
            KeyValueContent kv = new KeyValueContent("Cp1251");

            ParameterMap record = (ParameterMap) i.nextElement();

            Map map = record.getData();

            kv.setField("ID", record.getName());

            for (int j = 0; j < keyVector.size(); j++) {
                String key = (String) keyVector.elementAt(j);

                Object elem = map.get(key);

                if (elem == null) {
                    kv.setField(key, "");
                } else {
                    kv.setField(key, elem.toString());
                }
            }

            nl.addElement(kv);
        }

        return nl;
    }

    /**
     * Returns the named field of every record in ascending string order; the values must be
     * strings for the sort's casts to succeed.
     */
    public ArrayEnumerator getColumn(String name) {
        Vector result = new Vector();

        Enumeration i = records.elements();
        while (i.hasMoreElements()) {
            ParameterMap record = (ParameterMap) i.nextElement();

            Map map = record.getData();

            result.addElement(map.get(name));
        }

        Vector sorted = sortStrings(result);

        return new ArrayEnumerator(sorted);
    }

    public Enumeration getRows(String keyList) {
        return new ArrayEnumerator(buildRows(keyList));
    }

    public Enumeration getSortedRows(String keyList, String sortField) {
        Vector rows = buildRows(keyList);

        sortRows(rows, sortField);

        return new ArrayEnumerator(rows);
    }

    /**
     * No rows are dropped: rows are sorted by sortField, where a null dataType means text,
     * "number" means decimal comparison and any other value throws.
     */
    public Enumeration getFilteredRows(String keyList, String sortField, String dataType) {
        Vector rows = buildRows(keyList);
        sortRowsByType(rows, sortField, dataType);
        return new ArrayEnumerator(rows);
    }

    /**
     * Builds rows holding ID and the name field, sorts them by sortField and returns only the name
     * values in the resulting order.
     */
    public Enumeration getColumnSorted(String name, String sortField) {
        Vector rows = buildRows(name);

        sortRows(rows, sortField);

        Vector column = new Vector();

        Enumeration e = rows.elements();
        while (e.hasMoreElements()) {
            Map row = (Map) e.nextElement();
            column.addElement(row.get(name));
        }

        return new ArrayEnumerator(column);
    }

    /**
     * Exchange sort in place: for each position i it swaps in any later element that compares
     * smaller, so i ends holding the minimum of the rest. Example: [b, c, a] becomes [a, c, b]
     * after i=0 and [a, b, c] after i=1. Quadratic, not stable, and returns the Vector it was
     * given.
     */
    private Vector sortStrings(Vector strings) {
        Object elem;

        int size = strings.size();

        for (int i = 0; i < size-1; i++) {
            for (int j = i; j < size; j++) {
                if (((String) strings.elementAt(i)).compareTo(
                        (String) strings.elementAt(j)) > 0) {
                    elem = strings.elementAt(i);
                    strings.setElementAt(strings.elementAt(j), i);
                    strings.setElementAt(elem, j);
                }
            }
        }

        return strings;
    }

    private void sortRows(Vector rows, String sortField) {
        sortRowsByType(rows, sortField, null);
    }

    /**
     * Same exchange sort as sortStrings, comparing each row's sortField text through
     * compareValues, so rows with equal keys may change relative order.
     */
    private void sortRowsByType(Vector rows, String sortField, String dataType) {
        Object elem;

        int size = rows.size();

        for (int i = 0; i < size - 1; i++) {
            for (int j = i; j < size; j++) {
                KeyValueContent e1 = (KeyValueContent) rows.elementAt(i);
                KeyValueContent e2 = (KeyValueContent) rows.elementAt(j);
                if (compareValues(e1.getString(sortField), e2.getString(sortField), dataType) > 0) {
                    elem = rows.elementAt(i);
                    rows.setElementAt(rows.elementAt(j), i);
                    rows.setElementAt(elem, j);
                }
            }
        }
    }
    
    /**
     * Text mode compares lexically, so "10" sorts before "9"; number mode parses BigDecimal, so 9
     * precedes 10 and "1.0" equals "1". An empty or non-numeric value in number mode, including
     * the empty string buildRows puts for a missing field, aborts the sort with a
     * RuntimeException.
     */
    private int compareValues(String v1, String v2, String dataType) {
        if (dataType == null) {
            return v1.compareTo(v2);
        } else if ("number".equals(dataType)) {
            try {
                BigDecimal d1 = new BigDecimal(v1);
                BigDecimal d2 = new BigDecimal(v2);
                return d1.compareTo(d2);
            } catch (NumberFormatException nfe) {
                throw new RuntimeException(nfe.getMessage());
            }
        } else {
            throw new RuntimeException("unsupported type" + dataType);
        }
    }

    /**
     * Reads only the item children, each turned into a record by ParameterMap.fromElement;
     * children with other names are ignored.
     */
    public static RecordSet fromXml(XmlElement element) {
        RecordSet recordSet;

        recordSet = new RecordSet(element.getName());

        Enumeration records = element.getChildrenByName("item");

        while (records.hasMoreElements()) {
            recordSet.addRecord(
                ParameterMap.fromElement((XmlElement) records.nextElement()));
        }

        return recordSet;
    }

    /**
     * Every child element, whatever its tag, becomes one record named by that tag, with each XML
     * attribute copied in as a field.
     */
    private void loadFromXml(XmlElement element) {
        Enumeration children = element.getChildren();

        while (children.hasMoreElements()) {
            KeyValueContent data = new KeyValueContent("Cp1251");

            XmlElement child = (XmlElement) children.nextElement();
            Enumeration parameters = child.getAttributeNames();
            while (parameters.hasMoreElements()) {
                String parameter = (String) parameters.nextElement();
                data.setField(parameter, child.getAttribute(parameter));
            }

            addRecord(new ParameterMap(child.getName(), data));
        }
    }

    /**
     * Writes each record as a child named after the record, taking its fields from column 1 onward
     * as attributes; children appear in Hashtable order.
     */
    public XmlElement toXml() {
        XmlElement element = new XmlElement();
        element.setName(name);

        Enumeration i = records.keys();
        while (i.hasMoreElements()) {

            ParameterMap record = (ParameterMap) records.get(i.nextElement());

            XmlElement child = new XmlElement(record.getName());

            // The cast requires every record's data to be a ObjectContent. Column 0 is skipped and
            // columns run from 1 up to getNumKeys() - 1.
            ObjectContent map = (ObjectContent) record.getData();
            int rc = map.getNumKeys();

            for (int column = 1; column < rc; column ++) {
                child.setAttribute(map.getKey(column), map.getFieldValue(column));
            }

            element.addChild(child);
        }

        return element;
    }

    public XmlElement toXmlWithRecords() {
        XmlElement element = new XmlElement(name);

        Enumeration i = records.keys();
        while (i.hasMoreElements()) {
            element.addChild(((ParameterMap) records.get(i.nextElement())).toElement());
        }

        return element;
    }

    public String getAttribute(String name) {
        return (String) attributes.get(name);
    }

    /**
     * A null value removes the entry, so the Hashtable never receives null and getAttribute then
     * returns null as for one never set.
     */
    public void setAttribute(String name, String value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    /**
     * The Map methods below act directly on the records table, so entries put here are seen by the
     * lookup and row methods, which cast every value to ParameterMap.
     */
    public int size() {
        return records.size();
    }

    public boolean isEmpty() {
          return records.isEmpty();
     }

    public boolean containsKey(Object key) {
          return records.containsKey(key);
     }

    public boolean containsValue(Object value) {
          return records.containsValue(value);
     }

    public Object get(Object key) {
          return records.get(key);
     }

    public Object put(Object key, Object value) {
          return records.put(key,value);
     }

    public Object remove(Object key) {
          return records.remove(key);
     }

    public void putAll(Map map) {
          records.putAll(map);
     }

    public void clear() {
          records.clear();
     }

    public Set keySet() {
          return records.keySet();
     }

    public Collection values() {
          return records.values();
     }

    public Set entrySet() {
          return records.entrySet();
     }

    public Object notImplemented() {
        throw new RuntimeException("Stub method. Don't need implementation.");
    }

    public static void ignoreStub(Object obj) {
        throw new RuntimeException("Stub method. Don't need implementation.");
    }

}
