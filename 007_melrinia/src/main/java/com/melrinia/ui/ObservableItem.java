/*
 * Stores a labelled item with an icon, a user object and a table of named fields, and notifies
 * PropertyChangeListeners when any of these change. Every constructor registers a
 * ColorPropertyListener on the item itself, so the item receives its own change events. Field
 * values of null are kept as a private marker object, and reads turn it back into null. To notify
 * listeners, the code copies the listener list under the lock and calls each listener outside it.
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

public class ObservableItem implements Attributable, ImageObserver
{
	protected String label;
	protected Image icon;
	protected Object reference;
	protected Hashtable fields;
	protected Vector listeners;

	private static final Object nullMarker = new Object();
	private boolean         selected       = false;
	private static final String textKey     = "text";
	private int             index          = 0;

	private boolean        visible  = true;

	Color					foreground = Color.black;
	Color					background = null;

	public int getIndex()	
	{
		return index;
	}
	public void setIndex(int myIndex) 
	{
		index = myIndex;
	}
	public boolean isVisible()
	{
		return visible;
	}
	public void setVisible(boolean visibility)
	{
		visible = visibility;
	}
	public Color getForeground()
	{
	    return foreground;
	}		
	public Color getBackground()
	{
	    return background;
	}
		
	public ObservableItem()
	{
		// The default item has the title "New item", no icon and no user object.
		this("New item", (Image)null, null);
	}

	public ObservableItem(String title)
	{
		this(title, (Image)null, null);
	}

	public ObservableItem(String title,
						  Object userObject)
	{
		this(title, (Image)null, userObject);
	}

	public ObservableItem(String title,
						  Image    icon)
	{
		this(title, icon, null);
	}

	public ObservableItem(String title,
						  Image    icon,
						  Object   userObject)
	{
		attachSelfListener();

		this.label = title;

		if (icon != null)
			this.icon  = icon;

		this.reference = userObject;
	}

	public ObservableItem(String title,
						  String iconName)
	{
		this(title, iconName, null);
	}

	public ObservableItem(String title,
						  String iconName,
						  Object userObject)
	{
		attachSelfListener();

		this.label = title;
		this.reference = userObject;
	}

	public ObservableItem(String title,
						  URL    iconURL)
	{
		this(title, iconURL, null);
	}

	public ObservableItem(String title,
						  URL    iconURL,
						  Object userObject)
	{
		attachSelfListener();

		this.label = title;
		this.reference = userObject;
	}

	private void attachSelfListener()
	{
		this.addPropertyChangeListener(new ColorPropertyListener(this));
	}

	public String getTitle()
	{
		return getLabel();
	}

	public boolean isSelected()
	{
	    return selected;
	}

	public void setSelected(boolean selection)
	{
		selected = selection;
	}

	public void setTitle(String title)
	{
		setLabel(title);
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String text)
	{
		// The event fires only on a real change: setLabel("A") when the label is already "A", or
		// null when it is already null, does nothing.
		if ((text == null && label != null) ||
			(text != null && !text.equals(label)))
		{
			String oldLabel = label;
			label = text;
			firePropertyChange("label", oldLabel, text);
		}
	}

	public Image getIcon()
	{
		return icon;
	}

	public void setIcon(Image image)
	{
		// Null is ignored, so this method cannot clear the icon.
		if (image != null)
		{
			Image oldIcon = icon;
			icon = image;
			if (icon != null)
				firePropertyChange("icon", oldIcon, icon);
		}
	}

	public void setIcon(String icon)
	{
		if (icon != null)
		{
			Image oldIcon = this.icon;
			// The string is passed to Toolkit.getImage as a file name; the returned Image may
			// still be loading when the event fires.
			this.icon = java.awt.Toolkit.getDefaultToolkit().getImage(icon);
			if (this.icon != null)
				firePropertyChange("icon", oldIcon, this.icon);
		}
	}

	public void setIcon(URL icon)
	{
		if (icon != null)
		{
			Image oldIcon = this.icon;
			this.icon = java.awt.Toolkit.getDefaultToolkit().getImage(icon);
			if (this.icon != null)
				firePropertyChange("icon", oldIcon, this.icon);
		}
	}

	public boolean imageUpdate(Image  img,
							   int    infoflags,
							   int    x,
							   int    y,
							   int    width,
							   int    height)
	{
		// ALLBITS means loading is finished: the icon is replaced, an event fires, and returning
		// false asks for no more updates; otherwise updates continue unless ERROR is set.
		if ((infoflags & ALLBITS) != 0)
		{
			Image oldIcon = icon;
			icon = img;

			firePropertyChange("icon", oldIcon, icon);

			return false;
		}

		return (infoflags & ERROR) == 0;
	}

	public Object getReference()
	{
		return reference;
	}

	public Object getValue()
	{
		return getReference();
	}

	public void setValue(Object value)
	{
		setReference(value);
	}

	public void setReference(Object userObject)
	{
		// Uses the same equals-based change test as setLabel.
		if ((userObject == null && reference != null) ||
			(userObject != null && !userObject.equals(reference)))
		{
			Object oldObject = reference;
			reference = userObject;
			firePropertyChange("reference", oldObject, userObject);
		}
	}

	public synchronized String[] getFieldNames()
	{
		if (fields == null)
			return new String[0];

		// Names come out in Hashtable key order, which is unspecified.
		String[] result = new String[fields.size()];
		int      i = 0;
		Enumeration e = fields.keys();

		while (e.hasMoreElements())
			result[i++] = (String) e.nextElement();

		return result;
	}

	public Object getField(String name)
	{
		if (fields == null)
			return null;

		Object result = fields.get(name);
		// getField unwraps a ColoredValue to its value, while getRawField returns the ColoredValue
		// itself.
		if (result instanceof ColoredValue)
			result = ((ColoredValue) result).getValue();

		if (nullMarker.equals(result))
			result = null;

		return result;
	}

	public Object getRawField(String name)
	{
		if (fields == null)
			return null;

		Object result = fields.get(name);
		if (nullMarker.equals(result))
			result = null;

		return result;
	}

	public void putField(String name,
						 Object value)
	{
		if (fields == null)
			fields = new Hashtable();

		// Hashtable cannot hold null, so the marker is stored and read back as null.
		if (value == null)
			value = nullMarker;

		fields.put(name, value);
		// Field events carry the name as the new value and null as the old value, so an event
		// fires even when the same value is stored again.
		firePropertyChange("field", null, name);
	}

	public void removeField(String name)
	{
		if (fields == null)
			return;

		if (fields.containsKey(name))
		{
			fields.remove(name);
			// The event fires only when the name was present, with the name as the old value and
			// null as the new value.
			firePropertyChange("field", name, null);
		}
	}

	public synchronized void addPropertyChangeListener(PropertyChangeListener l)
	{
		if (listeners == null)
			listeners = new Vector();

		listeners.addElement(l);
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener l)
	{
		if (listeners == null)
			return;

		listeners.removeElement(l);
		// Releasing the empty list makes firePropertyChange return early without building an
		// event.
		if (listeners.size() == 0)
			listeners = null;
	}

	protected void firePropertyChange(String propName,
									  Object oldValue,
									  Object newValue)
	{
		// Events are skipped when a non-null old value equals the new one; a null old value always
		// fires.
		if (oldValue != null && oldValue.equals(newValue))
			return;

		PropertyChangeListener[] ll = null;

		synchronized (this)
		{
			if (listeners == null)
				return;

			ll = new PropertyChangeListener[listeners.size()];
			listeners.copyInto(ll);
		}

		PropertyChangeEvent pce = new PropertyChangeEvent(this,
														  propName,
														  oldValue,
														  newValue);

		for (int i = 0; i < ll.length; ++i)
			ll[i].propertyChange(pce);
	}

	public int hashCode()
	{
		return super.hashCode();
	}

	public String toString()
	{
		// The label is appended in brackets to the default identity string, for example
		// "…@1a2b[Title]".
		return getLabel() != null
			? (super.toString() + "[" + getLabel() + "]")
			: super.toString();
	}
}
