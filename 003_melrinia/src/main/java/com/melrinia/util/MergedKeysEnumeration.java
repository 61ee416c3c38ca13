package com.melrinia.util;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The keys of a bundle followed by those of its parent, each key given once.
 */
class MergedKeysEnumeration implements Enumeration {
    final PropertiesBundleAdapter owner;
    private final Enumeration own;
    private final Enumeration parent;
    private final Set seen = new HashSet();
    private Object next;

    MergedKeysEnumeration(PropertiesBundleAdapter owner, Enumeration own, Enumeration parent) {
        this.owner = owner;
        this.own = own;
        this.parent = parent;
    }

    @Override
    public boolean hasMoreElements() {
        while (next == null) {
            Enumeration source = own.hasMoreElements() ? own : parent.hasMoreElements() ? parent : null;
            if (source == null)
                return false;
            Object key = source.nextElement();
            if (seen.add(key))
                next = key;
        }
        return true;
    }

    @Override
    public Object nextElement() {
        if (!hasMoreElements())
            throw new NoSuchElementException();
        Object key = next;
        next = null;
        return key;
    }
}
