/*
 * Holds a label, an icon, an arbitrary reference object and a lazily created table of named fields
 * for one GUI item. Its setters compare old and new values and report changes as "label", "icon",
 * "reference" or "field" events through firePropertyChange. That method snapshots the listener
 * list under the object lock and then calls the listeners outside it. A null field value is stored
 * as a private marker and read back as null. imageUpdate swaps in an image and fires "icon" once
 * the image has fully loaded.
 */
package com.melrinia.awtx;

import com.melrinia.document.DefaultContent;
import com.melrinia.document.ItemContent;
import com.melrinia.awtx.Item;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * This is the implementation of Item interface.
 * It provide the useful behaviour for standard 
 * GUI items such as tree nodes, list items and so on.
 */
public class ListItem implements Item, ImageObserver {
    protected String label;
    protected Image icon;
    protected Object reference;
    protected Hashtable fields;
    protected Vector listeners;

    /**
     * Stands in for null inside the Hashtable, which rejects null values; it equals only itself,
     * so no caller value can be mistaken for it.
     */
    private static final Object NULL_MARKER = new Object();
    /**
     * Changed without any event, unlike the other properties.
     */
    private boolean selected = false;
    private static final String TEXT_KEY = "text";

    public ListItem() {
        this("New item", (Image) null, null);
    }

    public ListItem(String name) {
        this(name, (Image) null, null);
    }

    public ListItem(String name, Object ref) {
        this(name, (Image) null, ref);
    }

    public ListItem(String name, Image ico) {
        this(name, ico, null);
    }

    public ListItem(String name, Image ico, Object ref) {
        label = name;
        if (ico != null) icon = ico;
        reference = ref;
    }

    public ListItem(String name, String icon) {
        this(name, icon, null);
    }

    public ListItem(String name, String icon, Object ref) {
        label = name;
        reference = ref;
    }

    public ListItem(String name, URL imgUrl) {
        this(name, imgUrl, null);
    }

    public ListItem(String name, URL imgUrl, Object ref) {
        label = name;
        reference = ref;
    }

    public String getText() {
        return getLabel();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean value) {
        selected = value;
    }

    public void setText(String text) {
        setLabel(text);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String text) {
        // Fires only on a real change, treating two nulls as equal: "a" to "a" is skipped, while
        // null to "a" and "a" to null both fire.
        if (text == null && label != null ||
                text != null && !text.equals(label)) {
            String temp = label;
            label = text;
            firePropertyChange("label", temp, text);
        }
    }

    public Image getIcon() {
        return icon;
    }

    public void setIcon(Image ico) {
        if (ico != null) {
            Image temp = icon;
            icon = ico;
            if (icon != null)
                firePropertyChange("icon", temp, icon);
        }
    }

    public void setIcon(String value) {
        if (value != null) {
            Image temp = icon;
            icon = Toolkit.getDefaultToolkit().getImage(value);
            if (icon != null)
                firePropertyChange("icon", temp, icon);
        }
    }

    public void setIcon(URL value) {
        if (value != null) {
            Image temp = icon;
            icon = Toolkit.getDefaultToolkit().getImage(value);
            if (icon != null)
                firePropertyChange("icon", temp, icon);
        }
    }

    /**
     * On ERROR without ALLBITS, updates stop and icon is left unchanged.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
        // return true to keep getting updates as more of
        // the image is loaded.
        if ((infoflags & ImageObserver.ALLBITS) != 0) {
            Image temp = icon;
            icon = img;
            firePropertyChange("icon", temp, icon);
            return false;
        }

        return (infoflags & ImageObserver.ERROR) == 0;
    }

    public Object getReference() {
        return reference;
    }

    public void setReference(Object ref) {
        // Same change test as setLabel, but using the reference's own equals.
        if (ref == null && reference != null ||
                ref != null && !ref.equals(reference)) {
            Object temp = reference;
            reference = ref;
            firePropertyChange("reference", temp, ref);
        }
    }

    public synchronized String[] getFieldNames() {
        // Returns an empty array, never null, when no field was ever set; name order follows the
        // Hashtable's key enumeration.
        if (fields == null) return new String[0];
        String names[] = new String[fields.size()];
        int i = 0;
        for (Enumeration en = fields.keys(); en.hasMoreElements(); )
            names[i++] = (String) en.nextElement();
        return names;
    }

    /**
     * Converts each stored value with toString as it is, so a LazyValue entry is not evaluated
     * here, unlike in getField.
     */
    public DefaultContent getContent() {
        ItemContent content = new ItemContent();
        if (fields == null) return content;
        Iterator it = fields.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String name = (String) entry.getKey();
            Object val = entry.getValue();
            content.add(name, val.toString());
        }
        return content;
    }

    public Object getField(String name) {
        if (fields == null) return null;
        Object field = fields.get(name);
        // Evaluates a lazy entry on every read; the result is not written back to the table.
        if (field instanceof LazyValue) {
            LazyValue lval = (LazyValue) field;
            field = lval.get();
        }
        if (NULL_MARKER.equals(field)) field = null;
        return field;
    }

    /**
     * Like getField, but returns a LazyValue entry itself without evaluating it.
     */
    public Object getRawField(String name) {
        if (fields == null) return null;
        Object o = fields.get(name);
        if (NULL_MARKER.equals(o)) o = null;
        return o;
    }

    /**
     * Creates the table on first use. The event's old value is null and its new value is the field
     * name, so it fires on every call, even when the same value is stored again.
     */
    public void setField(String name, Object value) {
        if (fields == null)
            fields = new Hashtable();
        if (value == null)
            value = NULL_MARKER;
        fields.put(name, value);
        firePropertyChange("field", null, name);
    }

    /**
     * Fires only when the key existed, with the name as the old value and null as the new value.
     */
    public void removeField(String name) {
        if (fields == null) return;
        if (fields.containsKey(name)) {
            fields.remove(name);
            firePropertyChange("field", name, null);
        }
    }

    /**
     * Duplicates are kept, so a listener added twice is notified twice, and
     * removePropertyChangeListener removes one copy per call.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
        if (listeners == null) listeners = new Vector();
        listeners.addElement(l);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
        if (listeners == null) return;
        listeners.removeElement(l);
        // Dropping the empty vector lets firePropertyChange return early on null.
        if (listeners.size() == 0) listeners = null;
    }

    protected void firePropertyChange(String field, Object ov, Object nv) {
        // Skips only when old and new are equal and non-null; a null old value always goes on to
        // notify.
        if (ov != null && ov.equals(nv)) return;
        PropertyChangeListener[] targets = null;
        // Copying under the lock and notifying outside it means a listener may add or remove
        // listeners without changing the current pass.
        synchronized (this) {
            if (listeners == null) return;
            targets = new PropertyChangeListener[listeners.size()];
            listeners.copyInto(targets);
        }
        PropertyChangeEvent event = new PropertyChangeEvent(this, field, ov, nv);
        for (int i = 0; i < targets.length; i++) targets[i].propertyChange(event);
    }

    public int hashCode() {
        return super.hashCode();
    }

    public String toString() {
        if (getLabel() != null) return getLabel();
        return super.toString();
    }
}
