/*
 * Holds the model for one displayable item: a label, an icon, a reference object and a table of
 * named fields, plus level, visibility, selection and colour settings. Changes to the label, icon,
 * reference and fields are sent as PropertyChangeEvents to a listener list that is created on
 * first use. Every constructor first registers a SelfChangeListener on that list. Field values
 * live in a Hashtable, where a private marker stands in for null, and a value may be wrapped in a
 * ColoredValue.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AttributeHolder implements ValueItem, ImageObserver {
    protected String label;
    protected Image icon;
    protected Object reference;
    protected Hashtable fields;
    protected Vector listeners;
    /**
     * Stored in place of null field values because Hashtable rejects nulls; getFieldValue and
     * getRawFieldValue turn it back into null.
     */
    private static final Object nullMarker = new Object();
    private boolean selected = false;
    private static final String TEXT_KEY = "text";
    private int level = 0;
    private boolean visible = true;
    /**
     * These are package-visible and never assigned elsewhere in this class, so items keep black
     * text and no background unless same-package code sets them.
     */
    Color foreground = Color.black;
    Color background = null;
    
    public int getLevel(){
        return level;        
    }
    
    public void setLevel (int level) {
        this.level = level;        
    }   
    
    public boolean getVisible(){
        return visible;        
    }

    public void setVisible (boolean visible) {
        this.visible = visible;        
    }

    public Color getForeground() {
        return (foreground);
    }
    
    public Color getBackground() {
        return background;
    }

    public AttributeHolder() {
        this("New item", (Image)null);
    }

    public AttributeHolder(String s) {
        this(s, (Image)null);
    }

    public AttributeHolder(String s, Object obj) {
        this(s, (Image)null, obj);
    }

    public AttributeHolder(String s, Image image) {
        this(s, image, null);
    }

    /**
     * A null image leaves icon null; the SelfChangeListener is registered before any property is
     * set.
     */
    public AttributeHolder(String s, Image image, Object obj) {
        this.registerSelfListener();
        this.label = s;
        if(image != null)
            this.icon = image;
        this.reference = obj;
    }

    public AttributeHolder(String s, String icon) {
        this(s, icon, null);
    }

    public AttributeHolder(String s, String icon, Object obj) {
        this.registerSelfListener();
        this.label = s;
        this.reference = obj;        
    }

    public AttributeHolder(String s, URL icon) {
        this(s, icon, null);
    }

    public AttributeHolder(String s, URL icon, Object obj) {
        this.registerSelfListener();
        this.label = s;
        this.reference = obj;
    }

    private void registerSelfListener() {
        this.addPropertyChangeListener(new SelfChangeListener(this));
    }

    public String getDisplayName() {
        return this.getLabel();
    }
    public boolean isSelected(){
        return selected;
    }
    public void setSelected(boolean value){
        selected = value;        
    }

    public void setDisplayName(String s) {
        this.setLabel(s);
    }

    public String getLabel() {
        return (this.label);
    }

    public void setLabel(String s) {
        // Fires only on a real change, compared null-safely: null to "x" or "a" to "b" fires,
        // while null to null or "a" to "a" does nothing.
        if(s == null && this.label != null || s != null && !s.equals(this.label)) {
            String s1 = this.label;
            this.label = s;
            this.firePropertyChange("label", s1, s);
        }
    }

    public Image getIcon() {
        return (this.icon);
    }

    public void setIcon(Image image) {
        if(image != null) {
            Image image1 = this.icon;
            this.icon = image;
            if(this.icon != null)
                this.firePropertyChange("icon", image1, this.icon);
        }
    }

    public void setIcon(String s) {
        if(s != null) {
            Image image = this.icon;
            this.icon = icon;
            if(this.icon != null)
                this.firePropertyChange("icon", image, this.icon);
        }
    }

    public void setIcon(URL url) {
        if(url != null) {
            Image image = this.icon;
            this.icon = this.icon;
            if(this.icon != null)
                this.firePropertyChange("icon", image, this.icon);
        }
    }

    @Override
    public boolean imageUpdate(Image image, int i, int j, int k, int l, int i1) {
        if((i & 0x20) != 0) {
            Image image1 = this.icon;
            this.icon = image;
            this.firePropertyChange("icon", image1, this.icon);
            return (false);
        }
        return (i & 0x40) == 0;
    }

    @Override
    public Object getReference() {
        return (this.reference);
    }

    @Override
    public void setReference(Object obj) {
        // Uses the same null-safe change test as setLabel, through equals on the new reference.
        if(obj == null && this.reference != null || obj != null && !obj.equals(this.reference)) {
            Object obj1 = this.reference;
            this.reference = obj;
            this.firePropertyChange("reference", obj1, obj);
        }
    }

    /**
     * Names come out in Hashtable enumeration order, which is unspecified; with no fields yet, an
     * empty array is returned rather than null.
     */
    public synchronized String[] getFieldNames() {
        if(this.fields == null)
            return new String[0];
        String todo[] = new String[this.fields.size()];
        int i = 0;
        for(Enumeration enumeration = this.fields.keys(); enumeration.hasMoreElements();)
            todo[i++] = (String)enumeration.nextElement();

        return (todo);
    }

    /**
     * Unlike getRawFieldValue, this unwraps a ColoredValue to its inner value; both report a
     * missing name and a stored null alike as null.
     */
    public Object getFieldValue(String s) {
        if(this.fields == null)
            return null;
        Object obj = this.fields.get(s);
        if (obj instanceof ColoredValue) {
            obj = ((ColoredValue)obj).getValue();
        }
        if(this.nullMarker.equals(obj))
            obj = null;
        return (obj);
    }

    public Object getRawFieldValue(String s) {
        if(this.fields == null)
            return null;
        Object obj = this.fields.get(s);
        if(this.nullMarker.equals(obj))
            obj = null;
        return (obj);
    }

    /**
     * The event carries the name as its new value and a null old value, so it fires even when an
     * entry is overwritten with an equal value.
     */
    public void putField(String s, Object obj) {
        if(this.fields == null)
            this.fields = new Hashtable();
        if(obj == null)
            obj = this.nullMarker;
        this.fields.put(s, obj);
        this.firePropertyChange("field", null, s);
    }

    public void removeField(String s) {
        if(this.fields == null)
            return;
        if(this.fields.containsKey(s)) {
            this.fields.remove(s);
            // Removal is signalled the reverse way from putField: the name is the old value and
            // null is the new one.
            this.firePropertyChange("field", s, null);
        }
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener propertychangelistener) {
        if(this.listeners == null)
            this.listeners = new Vector();
        this.listeners.addElement(propertychangelistener);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener propertychangelistener) {
        if(this.listeners == null)
            return;
        this.listeners.removeElement(propertychangelistener);
        // Drops the Vector once it is empty, so firePropertyChange returns early until
        // addPropertyChangeListener creates a new one.
        if(this.listeners.size() == 0)
            this.listeners = null;
    }

    protected void firePropertyChange(String s, Object obj, Object obj1) {
        // Equal non-null old and new values suppress the event; a null old value always fires.
        if(obj != null && obj.equals(obj1))
            return;
        PropertyChangeListener apropertychangelistener[] = null;
        // Listeners are copied under the lock and called outside it, so a listener may add or
        // remove listeners during dispatch; such changes apply from the next event.
        synchronized(this) {
            if(this.listeners == null)
                return;
            apropertychangelistener = new PropertyChangeListener[this.listeners.size()];
            this.listeners.copyInto(apropertychangelistener);
        }
        PropertyChangeEvent propertychangeevent = new PropertyChangeEvent(this, s, obj, obj1);
        for(int i = 0; i < apropertychangelistener.length; i++)
            apropertychangelistener[i].propertyChange(propertychangeevent);

    }

    @Override
    public int hashCode() {
        // Keeps identity hashing, which matches equals because equals is not overridden.
        return (super.hashCode());
    }

    @Override
    public String toString() {
        if(this.getLabel() != null)
            return ((new StringBuilder(String.valueOf(super.toString()))).append("[").append(this.getLabel()).append("]").toString());
        else
            return (super.toString());
    }
}
