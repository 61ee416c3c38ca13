/*
 * Keeps one shared registry that maps preference keys to lists of EventRegistration objects, and
 * enables or disables every listener under a key when a property change names it. register builds
 * the lists, and propertyChange filters by hasPreference before forwarding to setPreference.
 */
package com.melrinia.ui;

import java.beans.PropertyChangeEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class HotKeyRegistry implements PreferenceListener {
    private static HotKeyRegistry instance;

    private Hashtable listenersByKey = new Hashtable();

    public static HotKeyRegistry getInstance() {
        if (instance == null)
            instance=new HotKeyRegistry();
        return instance;
    }

    public void register(EventRegistration listener, String[] preferences) {
        for (int i = 0; i < preferences.length; i++) {
            // A listener registered twice for one key is stored twice and toggled twice.
            if (listenersByKey.containsKey(preferences[i])) ((Vector)listenersByKey.get(preferences[i])).addElement(listener);
            else {
                Vector vector = new Vector(1);
                vector.addElement(listener);
                listenersByKey.put(preferences[i], vector);
            }
        }
    }

    @Override
    public void setPreference(String key, boolean value) {
        // The key must already be registered, or get returns null and the cast call throws;
        // propertyChange checks hasPreference first.
        Enumeration elements = ((Vector)listenersByKey.get(key)).elements();
        while (elements.hasMoreElements()) {
            ((EventRegistration)elements.nextElement()).setEnabled(value);
        }
    }

    @Override
    public boolean hasPreference(String key) {
        return listenersByKey.containsKey(key);
    }

    @Override
    public String getName() {
        return "HotKeyContainer";
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (hasPreference(event.getPropertyName())) {
            // Only the exact string "enable" turns listeners on; any other new value, null
            // included, turns them off.
            setPreference(event.getPropertyName(), "enable".equals(event.getNewValue()));
        }
    }
}
