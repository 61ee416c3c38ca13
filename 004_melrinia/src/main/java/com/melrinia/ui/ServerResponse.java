/*
 * Holds server states as a map from name to a count and hash pair, kept in insertion order.
 * Equality and hash code come from that map alone. An instance is built empty, or from an XML
 * response whose State children are stored under TYPE and ST joined by a colon.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ServerResponse
{
    private Map<String, CountIdsKey> states = new LinkedHashMap<String, CountIdsKey>();

    public ServerResponse()
    {}

    public ServerResponse(XmlElement response)
    {
        Enumeration sens = response.getChildren("State");
        while (sens.hasMoreElements())
        {
            XmlElement se = (XmlElement)sens.nextElement();
            String type = se.getStringValue("TYPE");
            String st   = se.getStringValue("ST");
            int count   = se.getIntValue("COUNT");
            String hash = se.getStringValue("HASH");
            // For example, TYPE doc/letter with ST x gives the key doc/letter:x. A repeated key
            // keeps the later entry.
            putState(type +":"+ st, count, hash);
        }
    }

    public void putState(String type, int count, String hash)
    {
        states.put(type, new CountIdsKey(count, hash));
    }


    public CountIdsKey getState(String type)
    {
        return states.get(type);
    }

    public Set<String> stateNames()
    {
        return states.keySet();
    }

    public void putState(String type, CountIdsKey response)
    {
        states.put(type, response);
    }

    public boolean equals(Object obj)
    {
       // For any argument that is not a ServerResponse, this falls back to Object's identity
       // comparison.
       if (!(obj instanceof ServerResponse))
           return super.equals(obj);
       else return states.equals(((ServerResponse)obj).states);
    }

    public int hashCode()
    {
        return states.hashCode();
    }

    public String toString()
    {
        return states.toString();
    }

    /**
     * Also true when there are no states at all, since the loop then finds no nonzero count.
     */
    public boolean isAllZero()
    {
        for (CountIdsKey cik : states.values())
            if (cik.getCount() != 0) return false;
        return true;
    }

    /** An answer without any state: the server could not report the letters. */
    public boolean isError()
    {
        return states.isEmpty();
    }
}
