/*
 * Keeps numbered FieldValue records for one named field of an XML scheme. The constructor finds
 * the scheme child whose name attribute matches and builds a "document" template; each of its
 * "field" children copies the attributes of one entry. createRecord hands this template and the
 * namespace to each new FieldValue. Records are stored in a Hashtable keyed by Integer, and
 * toString walks them in the ascending key order that getKeys returns.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

class FieldTable implements Serializable
{
    private Hashtable entries = new Hashtable();
    private XmlElement node = null;
    private String namespace = null;
    private String fieldName = null;
    public FieldTable(String fieldName, XmlElement scheme, String namespace)
    {
        XmlElement ln = buildFieldList(fieldName, scheme, namespace);
        if(ln == null)
            throw new IllegalArgumentException("Incorrect field :" +  fieldName);
        else
        {
            node = ln;
            this.namespace = namespace;
            this.fieldName = fieldName;
        }
    }

    /**
     * Used only by copy, which sets every field itself.
     */
    private FieldTable()
    {
    }


    /**
     * Only the first matching child is used. Its entries' attributes are copied, but their own
     * children are not. Returns null when nothing matches.
     */
    private XmlElement buildFieldList(String fieldName, XmlElement scheme, String namespace)
    {

        Enumeration list = scheme.getChildren();
        while (list.hasMoreElements())
        {
            XmlElement node = (XmlElement) list.nextElement();
            String name = node.getAttribute("name");
            if(fieldName.equals(name))
            {
                XmlElement newNode = new XmlElement();
                newNode.setName("document");
                newNode.setAttribute("type", "list");
                newNode.setAttribute("desc", "list");
                Enumeration childNode = node.getChildren();
                while (childNode.hasMoreElements())
                {

                    XmlElement entry = (XmlElement) childNode.nextElement();
                    Enumeration prop = entry.getAttributeNames();

                    XmlElement property = new XmlElement("field",true);
                    while(prop.hasMoreElements())
                    {
                        String str = (String)prop.nextElement();
                        property.setAttribute(str,entry.getAttributeValue(str));
                    }

                    newNode.addChild(property);
                }
                return newNode;
            }
        }
        return null;
    }


    public FieldValue getEntry(int key)
    {
        Integer keyVal = new Integer(key);
        // Returns null when no record has this key.
        return (FieldValue)entries.get(keyVal);
    }

    public void putEntry(int key, FieldValue value)
    {
        // An existing key is overwritten. Hashtable refuses null, so a null value throws
        // NullPointerException.
        Integer keyVal = new Integer(key);
        entries.put(keyVal, value);
    }

    public int[] getKeys()
    {
        // Hashtable gives its keys in no set order, which is why they are sorted below. For
        // example, keys 7, 2, 5 come back as {2, 5, 7}.
        int[] arl = new int[entries.size()];
        if(arl.length == 0)
            return arl;
        Enumeration keys = entries.keys();
        for(int i=0; i<arl.length; i++)
        {
            Object obj = keys.nextElement();
            arl[i] = ((Integer)obj).intValue();
        }

        quickSort(arl, 0, arl.length - 1);

        return arl;
    }

    /**
     * Sorts arl[lower..upper] in place, bounds inclusive, using the middle element as the pivot.
     * The two indexes move inward and swap pairs that are out of place until they cross, and then
     * each side is sorted recursively. The caller must pass a range that is not empty; getKeys
     * ensures this by returning early when there are no keys.
     */
    private void quickSort(int[] arl, int lower, int upper)
    {
        int temp;
        int i = lower;
        int j = upper;
        int k = arl[ (lower+upper)/2 ];
        do
        {
            while ( (arl[i]<k) && (i<upper) ) ++i;
            while ( (arl[j]>k) && (j>lower) ) --j;
            if ( i<=j )
            {
                temp = arl[i];
                arl[i] = arl[j];
                arl[j] = temp;
                ++i;
                --j;
            }
        } while ( i<=j );
        if ( lower<j ) quickSort(arl, lower, j);
        if ( i<upper ) quickSort(arl, i, upper);
    }


    public int size()
    {
        return entries.size();
    }

    public FieldValue createRecord()
    {
        return new FieldValue(node, namespace);
    }


    public String toString(boolean run)
    {
        int[] field = getKeys();
        StringBuffer out = new StringBuffer();

        for(int i=0; i<field.length; i++)
        {
            int id = field[i];
            StringBuffer s = new StringBuffer();

            // Each record is written under the prefix fieldName.id., so key 3 of a field named
            // price gives "price.3.".
            s.append(fieldName);
            s.append('.');
            s.append(id);
            s.append('.');

            String key = s.toString();
            FieldValue fieldValue = getEntry(id);
            out.append(fieldValue.toString(key, run));
        }

        return out.toString();
    }

    public FieldTable copy()
    {
        FieldTable table = new FieldTable();
        table.fieldName = fieldName;
        // The copy shares the template node, while each record is rebuilt through the FieldValue
        // copy constructor.
        table.node = node;
        table.namespace = namespace;

        Hashtable tbl = new Hashtable();
        Enumeration keys = entries.keys();
        while(keys.hasMoreElements())
        {
            Object key = keys.nextElement();
            FieldValue value = (FieldValue)entries.get(key);
            FieldValue fValue = new FieldValue(value);
            tbl.put(key, fValue);
        }
        table.entries = tbl;

        return table;
    }

    public void clear()
    {
        entries.clear();
    }
    

}
