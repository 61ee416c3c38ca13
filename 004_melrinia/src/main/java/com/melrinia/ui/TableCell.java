package com.melrinia.ui;

import com.melrinia.util.ValueHolder;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Basic TableCell class.
 * 
 * This class stores label, icon, and additional properties.
 */
@SuppressWarnings("unchecked")
public class TableCell implements ValueHolder, ImageObserver {
    protected String label;

    protected Image icon;

    protected Object reference;

    protected Hashtable properties;

    protected Vector listeners;

    /**
     * Hashtable rejects null values, so a null property value is stored as this marker;
     * getProperty and getRawProperty turn it back into null.
     */
    private static final Object nullMarker = new Object();

    private boolean selected = false;

    private static final String TEXT_KEY = "text";

    private int kind = 0;
    
    private boolean visible = true;
    
    /**
     * foreground color (black by default)
     */
    Color foreground = Color.black;
    
    /**
     * background color of cell (null if no background specified)
     */
    Color background = null; 
    /**
     * Get this cell kind.
     * 
     * @return the cell kind
     */
    public int getKind() {
    	return kind;
    }
    
    /**
     * Set the cell kind.
     * 
     * @param kind kind of the cell
     */
    public void setKind(int kind) {
    	this.kind = kind;
    }
    
    /**
     * If this table cell to be visible in parent table.
     * 
     * @return
     * 	  true if this cell is visible in parent table
     *    false if it is hidden
     */
    public boolean isVisible() {
    	return visible;
    }
    
    /**
     * Sets visibility of the cell.
     * 
     * @param visible visibility of the cell
     */
    public void setVisible(boolean visible) {
    	this.visible = visible;
    }

	/**
	 * @return the foreground color
	 */
	public Color getForeground() {
		return foreground;
	}
	
	public Color getBackground() {
		return background;
	}
    
	public TableCell() {
	this("New item", (Image)null, null); //$NON-NLS-1$
    }

    public TableCell(String label) {
	this(label, (Image)null, null);
    }

    public TableCell(String label, Object reference) {
	this(label, (Image)null, reference);
    }

    public TableCell(String label, Image icon) {
	this(label, icon, null);
    }

    public TableCell(String label, Image icon, Object reference) {
	// Every constructor attaches a ColorPropertyListener before setting any field, so the listener
	// sees every change fired later through the setters.
	installListener();
	this.label = label;
	if (icon != null)
	    this.icon = icon;
	this.reference = reference;
    }

    public TableCell(String label, String weburl) {
	this(label, weburl, null);
    }

    public TableCell(String label, String weburl, Object reference) {
	installListener();
	this.label = label;
	this.reference = reference;
    }

    public TableCell(String label, URL weburl) {
	this(label, weburl, null);
    }

    public TableCell(String label, URL weburl, Object reference) {
	installListener();
	this.label = label;
	this.reference = reference;
    }

    private void installListener() {
    	addPropertyChangeListener( new ColorPropertyListener(this));    	
    }
    
    /**
	 * Same as {@link #getLabel()}.
	 */
    public String getText() {
    	return getLabel();
    }

    public boolean isSelected() {
    	return selected;
    }

    public void setSelected(boolean selected) {
    	this.selected = selected;
    }

    /**
	 * Same as {@link #setLabel(String)}.
	 */
    public void setText(String text) {
    	setLabel(text);
    }

    public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		// Fires "label" only when the value really changes, null included; setting the same label
		// again is silent.
		if ((label == null && this.label != null)
				|| ((label != null) && !label.equals(this.label))) {
			String lastLabel = this.label;
			this.label = label;
			firePropertyChange("label", lastLabel, label); //$NON-NLS-1$
		}
	}

	public Image getIcon() {
		return icon;
	}

	/**
	 * A null icon is ignored, so this method cannot clear the icon.
	 */
	public void setIcon(Image icon) {
		if (icon != null) {
			Image lastIcon = this.icon;
			this.icon = icon;
			if (this.icon != null) {
				firePropertyChange("icon", lastIcon, this.icon); //$NON-NLS-1$
			}
		}
	}

	public void setIconFromPath(String path) {
		if (path != null) {
			Image lastIcon = this.icon;
			this.icon = this.icon;
			if (this.icon != null) {
				firePropertyChange("icon", lastIcon, this.icon); //$NON-NLS-1$
			}
		}
	}

	public void setIconFromUrl(URL url) {
		if (url != null) {
			Image lastIcon = this.icon;
			this.icon = this.icon;
			if (this.icon != null) {
				firePropertyChange("icon", lastIcon, this.icon); //$NON-NLS-1$
			}
		}
	}

	// Observes icon loading.
	public boolean imageUpdate(Image image, int infoFlags, int x, int y,
			int width, int height) {
		// On ALLBITS the fully loaded image becomes the icon and a change is fired; returning
		// false stops further updates, as does ERROR, while any other flags return true to keep
		// receiving them.
		if ((infoFlags & ALLBITS) != 0) {
			Image lastIcon = this.icon;
			this.icon = image;
			firePropertyChange("icon", lastIcon, this.icon); //$NON-NLS-1$
			return false;
		} else if ((infoFlags & ERROR) != 0)
			return false;
		else
			return true;
	}

	public Object getValue() {
		return reference;
	}

	public void setValue(Object value) {
		// Same change test as setLabel; the event is named "reference", not "value".
		if ((value == null && this.reference != null)
				|| ((value != null) && !value.equals(this.reference))) {
			Object lastReference = this.reference;
			this.reference = value;
			firePropertyChange("reference", lastReference, value); //$NON-NLS-1$
		}
	}
	
    /**
     * Returns an array of unique string identifiers of the field of this cell.
     */

    public synchronized String[] getPropertyNames() {
	if (properties == null)
	    return new String[0];

	// Names come in Hashtable enumeration order, not insertion order; keys are always Strings
	// because setProperty only takes String fields.
	String[] result = new String[properties.size()];

	int i = 0;
	for (Enumeration e = properties.keys(); e.hasMoreElements();) {
	    result[i++] = (String) e.nextElement();
	}

	return result;
    }

    /**
     * Retrieves arbitrary property of this item, unwrapping colored values.
     */

    public Object getProperty(String field) {
	if (properties == null)
	    return null;
	Object value = properties.get(field);
	// A ColoredValue is unwrapped here, while getRawProperty returns the wrapper as stored.
	if (value instanceof ColoredValue) {
		value = ((ColoredValue)value).getValue();
	}
	if (nullMarker.equals(value))
	    value = null;
	return value;
    }

    public Object getRawProperty(String field) {
        if (properties == null)
    	    return null;
    	Object value = properties.get(field);
    	if (nullMarker.equals(value))
    	    value = null;
    	return value;
    }

    public void setProperty(String field, Object value) {
	if (properties == null) {
	    properties = new Hashtable();
	}

	if (value == null)
	    value = nullMarker;

	properties.put(field, value);
	// Always fires, even when the value is unchanged, because the old value passed is null; the
	// event carries the field name, not the value.
	firePropertyChange("field", null, field); //$NON-NLS-1$
    }

    /**
	 * Same as {@link #getProperty(String)}.
	 */
    public Object getAttribute(String field) {
    	return getProperty(field);
    }

    /**
	 * Same as {@link #setProperty(String, Object)}.
	 */
    public void setAttribute(String field, Object value) {
    	setProperty(field, value);
    }

    public void removeProperty(String field) {
	if (properties == null) {
	    return;
	}
	// Removing an absent field fires nothing; a removal event carries the field name as its old
	// value.
	if (properties.containsKey(field)) {
	    properties.remove(field);
	    firePropertyChange("field", field, null); //$NON-NLS-1$
	}
    }

    /**
     * Attaches a listener to this object for the purpose of tracking any
     * changes made to it.
     * 
     * @see PropertyChangeListener
     */

    public synchronized void addPropertyChangeListener(
	    PropertyChangeListener listener) {
	if (listeners == null)
	    listeners = new Vector();

	listeners.addElement(listener);
    }

    /**
     * Detaches listener from this object.
     */

    public synchronized void removePropertyChangeListener(
	    PropertyChangeListener listener) {
	if (listeners == null)
	    return;

	listeners.removeElement(listener);

	// An empty list is dropped so that firePropertyChange returns early without building an event.
	if (listeners.size() == 0) {
	    listeners = null;
	}
    }

    protected void firePropertyChange(String property, Object oldValue,
	    Object newValue) {
	// An equal non-null old and new value is dropped, while a null old value always fires.
	if (oldValue != null && oldValue.equals(newValue))
	    return;

	PropertyChangeListener[] cb = null;
	synchronized (this) {
	    if (listeners == null)
		return;
	    // Listeners are copied under the lock and called outside it, so a listener may add or
	    // remove listeners without affecting the current dispatch.
	    cb = new PropertyChangeListener[listeners.size()];
	    listeners.copyInto(cb);
	}
	PropertyChangeEvent e = new PropertyChangeEvent(this, property, oldValue,
		newValue);
	for (int i = 0; i < cb.length; ++i)
	    cb[i].propertyChange(e);
    }

	/**
	 * Identity hash, matching the inherited identity equals.
	 */
	public int hashCode() {
		return super.hashCode();
	}

	public String toString() {
		if (getLabel() != null) { 
			return super.toString()+"["+getLabel()+"]";
		} else {
			return super.toString();
		}
	}
}
