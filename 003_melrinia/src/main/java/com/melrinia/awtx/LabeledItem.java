package com.melrinia.awtx;

import com.melrinia.util.ValueHolder;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * placeholder of item, that can be presented as text label with image icon.
 *
 * Each item possibly has reference to business object, that 
 * is represented by this LabeledItem.
 * Each item has a set of attributes.
 *
 */
public class LabeledItem implements ValueHolder, ImageObserver {

  protected String label;
  protected Image icon;
  /** reference to business object
   * presented by this item.
   */
  protected Object reference;
  protected java.util.Hashtable attributes;
  protected java.util.Vector listeners;
  /**
   * Stored in place of a null attribute value, because Hashtable rejects null values; getAttribute
   * and getRawAttribute map it back to null.
   */
  private static final Object NULL_MARKER = new Object();

  private boolean selected = false;
  private static final String TEXT_TYPE = "text";

  /** constructs new generic item
   */
  public LabeledItem() {
    this("New item", (Image) null, null);
  }

  /** constructs new generic item
   */
  public LabeledItem(String label) {
    this(label, (Image) null, null);
  }

  /** constructs new generic item
   */
  public LabeledItem(String label, Object reference) {
    this(label, (Image) null, reference);
  }

  /** constructs new generic item
   */
  public LabeledItem(String label, Image image) {
    this(label, image, null);
  }

  /** constructs new generic item
   */
  public LabeledItem(String label, Image image, Object reference) {
    this.label = label;
    // A null image leaves icon null; other constructors taking a path or URL never set icon at
    // all.
    if (image != null) this.icon = image;
    this.reference = reference;
  }

  /** constructs new generic item
   */
  public LabeledItem(String label, String imagePath) {
    this(label, imagePath, null);
  }

  /** constructs new generic item
   */
  public LabeledItem(String label, String imagePath, Object reference) {
    this.label = label;
    this.reference = reference;
  }

  /** constructs new generic item
   */
  public LabeledItem(String label, java.net.URL imageUrl) {
    this(label, imageUrl, null);
  }

  /** constructs new generic item
   */
  public LabeledItem(String label, java.net.URL imageUrl, Object reference) {
    this.label = label;
    this.reference = reference;
  }

  /** refers to getLabel()
   */
  public String getDisplayText() {
    return getLabel();
  }

  public boolean isSelected() {
	return selected;
  }

  public void setSelected(boolean selected) {
	this.selected = selected;
  }
  /** redirrects to setLabel()
   */
  public void setDisplayText(String label) {
    setLabel(label);
  }

  /**
   * get label
   */
  public String getLabel() {
    return label;
  }

  /** set new label.
   * Fires "label" property change event.
   */
  public void setLabel(String label) {
    // Fires only when the label really changes, treating null as a distinct value; setting the
    // same string twice sends no event.
    if ((label == null && this.label != null)
      || (label != null && !label.equals(this.label))) {
      String old = this.label;
      this.label = label;
      firePropertyChange("label", old, label);
    }
  }

  public Image getIcon() {
    return icon;
  }

  public void setIcon(Image icon) {
    // A null icon is ignored, so this method can never clear an existing icon.
    if (icon != null) {
      Image old = this.icon;
      this.icon = icon;
     if (this.icon != null) firePropertyChange("icon", old, this.icon);
    }
  }

  public void setIcon(String imagePath) {
    if (imagePath != null) {
      Image old = this.icon;
      this.icon = java.awt.Toolkit.getDefaultToolkit().getImage(imagePath);
     if (this.icon != null) firePropertyChange("icon", old, this.icon);
    }
  }

  public void setIcon(java.net.URL imageURL) {
    if (imageURL != null) {
      Image old = this.icon;
      this.icon = java.awt.Toolkit.getDefaultToolkit().getImage(imageURL);
     if (this.icon != null) firePropertyChange("icon", old, this.icon);
    }
  }

  /* callback for fetching of image data
   */
  @Override
  public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
    // ALLBITS means the image is fully loaded: the icon is replaced and false tells AWT no further
    // updates are needed.
    if ((flags & java.awt.image.ImageObserver.ALLBITS) != 0) {
      // resolve image
      Image old = icon;
      icon = img;

      firePropertyChange("icon", old, icon);

      return false;
    }

    // Keeps receiving updates until loading finishes, stops on ERROR.
    return (flags & java.awt.image.ImageObserver.ERROR) == 0;
  }

  @Override
  public Object getValue() {
    return reference;
  }

  /** the business object's reference, by which trees and lists find this item */
  public Object getKey() {
    return reference;
  }

  @Override
  public void setValue(Object value) {
    // Same change test as setLabel; listeners see property "reference" with the old and new
    // business object.
    if ((value == null && reference != null)
      || (value != null && !value.equals(reference))) {
      Object old = reference;
      reference = value;
      firePropertyChange("reference", old, value);
    }
  }

  /** return array of names of packed attributes
   */
  public synchronized String[] getAttributeNames() {
    // An item that never had an attribute set reports an empty array, not null.
    if (attributes == null) return new String[0];

    String[] names = new String[attributes.size()];

    int i = 0;

    for (java.util.Enumeration enumeration = attributes.keys();
      enumeration.hasMoreElements(); ) {
      // Keys are always Strings because setAttribute only accepts String names.
      names[i++]=(String)enumeration.nextElement();
    }
    return names;
  }

  /** returns value of attribute by its name
   */
  public Object getAttribute(String name) {
    if (attributes == null) return null;

    Object value = attributes.get(name);

    // ColoredItem values are unwrapped to their own value here; getRawAttribute returns them as
    // stored.
    if (value instanceof ColoredItem)
      value = ((ColoredItem) value).getValue();

    if (NULL_MARKER.equals(value)) value = null;
    return value;
  }

  public Object getRawAttribute(String name) {
    if (attributes == null) return null;
    Object value = attributes.get(name);

    if (NULL_MARKER.equals(value)) value = null;
    return value;
  }

  /** set value for given attribute.
   * if there is no such attribute, then it is automatically created.
   */
  public void setAttribute(String name, Object value) {
    if (attributes == null)
      attributes = new java.util.Hashtable();
    if (value == null) value = NULL_MARKER;

    attributes.put(name, value);

    // Event carries the attribute name as newValue with a null old value, so it fires even when
    // the stored value did not change.
    firePropertyChange("field", null, name);
  }

  /** erases an attribute
   */
  public void removeAttribute(String name) {
    if (attributes == null) return;
    if (attributes.containsKey(name)) {
      attributes.remove(name);

      // Removal is reported with the name as oldValue and null as newValue, the reverse of
      // setAttribute.
      firePropertyChange("field", name, null);
    }
  }

  /** appends new listener of item changes.
   */
  public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
    if (listeners == null) listeners = new java.util.Vector();

    listeners.addElement(l);
  }

  /** removes listenr from item
   */
  public synchronized void removePropertyChangeListener(PropertyChangeListener
    l) {
    if (listeners == null) return;
    listeners.removeElement(l);

    // Dropping the empty vector lets firePropertyChange skip work entirely when nobody listens.
    if (listeners.size() == 0) listeners = null;
  }

  /** fires property change event.
   */
  protected void firePropertyChange(String property, Object oldValue,
    Object newValue) {
    // A change from null to null still fires; only a non-null old value equal to the new one is
    // suppressed.
    if (oldValue != null && oldValue.equals(newValue)) return;

    java.util.EventObject event = null;
    PropertyChangeListener[] listenerArray = null;
    // Listeners are copied under the lock and called outside it, so a listener may add or remove
    // listeners without deadlock or concurrent modification.
    synchronized(this) {
      if (listeners == null) return;
        listenerArray = new PropertyChangeListener[listeners.size()];
        listeners.copyInto(listenerArray);
    }
    event = new PropertyChangeEvent(this, property, oldValue, newValue);

    for (int i = 0; i < listenerArray.length; i++) {
      (listenerArray[i]).propertyChange((PropertyChangeEvent) event);
    }
  }

  /** unique code of item
   */
  @Override
  public int hashCode() {
	  return super.hashCode();
  }

  @Override
  public String toString() {
    if (getLabel() != null) return getLabel();
    return super.toString();
  }
  
  
}
