package com.melrinia.ui;

import com.melrinia.sinker.claddr.CladdrObjectsIterator;
import com.melrinia.sinker.core.CladdrObject;
import com.melrinia.util.SortableObjectSet;

import java.util.NoSuchElementException;

/**
 * Forward-only cursor over the address objects a query on the address database found.
 */
class CladdrResultAdapter implements CladdrObjectsIterator {
    private final SortableObjectSet objects;
    private int index;

    CladdrResultAdapter(SortableObjectSet objects) {
        this.objects = objects;
    }

    public boolean hasNext() {
        return index < objects.size();
    }

    public CladdrObject next() {
        if (!hasNext())
            throw new NoSuchElementException();
        return (CladdrObject) objects.getObject(index++);
    }

    public int getSize() {
        return objects.size();
    }
}
