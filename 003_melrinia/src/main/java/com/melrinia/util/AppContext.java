/*
 * Holds one process-wide registry of ConfigSection objects keyed by name. It is created on the
 * first getInstance, and dispose discards it so the next getInstance starts empty.
 */
package com.melrinia.util;

import java.util.Hashtable;

public final class AppContext
{

    private static AppContext instance;
    private Hashtable entries;

    private AppContext()
    {
        entries = new Hashtable();
    }

    public static AppContext getInstance()
    {
        if(instance == null)
            instance = new AppContext();
        return instance;
    }

    public void register(ConfigSection configSection)
    {
        // A second section with the same name replaces the first, and a null name fails because
        // Hashtable rejects null keys.
        entries.put(configSection.getName(), configSection);
    }

    public ConfigSection lookup(String key)
    {
        if(!entries.containsKey(key))
            return null;
        return (ConfigSection)entries.get(key);
    }

    public void unregister(ConfigSection configSection)
    {
        entries.remove(configSection.getName());
    }

    public void dispose()
    {
        entries.clear();
        // A reference obtained before dispose has no map left, so callers must fetch the new
        // instance through getInstance.
        entries = null;
        setInstance(null);
    }

    private static void setInstance(AppContext appcontext)
    {
        instance = appcontext;
    }
}
