/*
 * Keeps one element of look-ahead in pending. hasMoreElements primes it when it is empty, and
 * nextElement hands out the held element and then fetches the next one, so callers need
 * hasMoreElements before the first nextElement.
 */
package com.melrinia.ui;

import java.util.Enumeration;

/**
 * Перечисление, выдающее сначала элементы первого перечисления, а затем элементы второго,
 * которых нет в таблице владельца.
 */
class FilteredEnumeration implements Enumeration {

    private final Enumeration primary;
    private final Enumeration secondary;
    private final PropertiesResourceBundle owner;
    private Object pending;

    FilteredEnumeration(PropertiesResourceBundle bundle, Enumeration primary, Enumeration secondary) {
        owner = bundle;
        this.primary = primary;
        this.secondary = secondary;
        pending = null;
    }

    public boolean hasMoreElements() {
        if (pending == null)
            nextElement();
        return pending != null;
    }

    public Object nextElement() {
        Object res = pending;
        if (primary.hasMoreElements()) {
            pending = primary.nextElement();
        } else {
            pending = null;

            // The loop keeps pulling from secondary until it finds an element that is not a key in
            // owner.values, or until secondary runs out. For example, with owner key a and
            // secondary a, b, it yields only b.
            while(pending == null && secondary.hasMoreElements()) {
                pending = secondary.nextElement();
                if (owner.values.containsKey(pending))
                    pending = null; // skip duplicates
            }

        }
        return res;
    }

}
