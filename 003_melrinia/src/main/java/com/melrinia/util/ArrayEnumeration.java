package com.melrinia.util;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A simple enumeration object built from an existing array or Java-style Vector
 */
public class ArrayEnumeration implements Iterable, Enumeration {

Object  items;
int     position;
int     length;
boolean vectorBacked;

/**
 * Create an enumeration from an array
 *
 * @param items the items to enumerate over
 */
public ArrayEnumeration(Object[] items) {
    this.items    = items;
    position      = 0;
    vectorBacked  = false;
    // Length is fixed here, so elements added to a Vector later are not seen by hasMoreElements,
    // contains or nextElement.
    length        = items.length;
}


/**
 * Create an enumeration from a Vector
 *
 * @param items the items to enumerate over
 */
public ArrayEnumeration(Vector items) {
    this.items    = items;
    position      = 0;
    vectorBacked  = true;
    length        = items.size();
}

/**
 * Return whether any more elements are remaining in the enumeration
 */
 public boolean hasMoreElements() {
     return (position < length);
 }

 /**
 * Reset the enumeration to the beginning
 */
 public void reset() {
     position = 0;
 }

 /**
 * Step back once from the current location
 */
 public void stepBack() {
     // Position is not checked; stepping back before the first nextElement makes it negative.
     --position;
 }

 /**
 * Return the size of the enumeration
 *
 * @return the number of items in the array
 */
 public int size() {
     return length;
 }

 /**
 * Return the element at the requested index
 *
 * @param idx The index of the element to return
 * @return the element at the requested position
 */
 public Object elementAt2(int idx) {
     // An index outside the container throws from the Vector or array access.
     Object result = null;
     if (vectorBacked) {
         result = ((Vector)getItems()).elementAt(idx);
     }
     else {
         result = ((Object[])getItems())[idx];
     }
     return result;
 }


 public Object get(int idx) {
	 return elementAt2(idx);
 }
 
 /**
 * Returns true if the parameter is an object in the enumeration.
 * Uses the equals() method on the object parameter to do this.
 *
 * @param obj the object to locate
 * @return true if the parameter is in the enumeration
 */
 public boolean contains(Object obj) {
     // A null argument always gives false, even when the container holds null.
     boolean result = false;
     if (obj != null) {
         for ( int i = 0; i < length; i++) {
             if (obj.equals(elementAt2(i))) {
                 result = true;
                 break;
             }
         }
     }
     return result;
 }

 /**
 * Returns the next element in the enumeration, or throws
 * a NoSuchElementException if there are no further elements.
 *
 * @return the next element, or a NoSuchElementException
 */
 public Object nextElement() {
     if (position < length) {
        // Position advances only when an element is returned; at the end it stays put and the call
        // throws.
        return elementAt2(position++);
     }
     else {
        throw new NoSuchElementException();
     }
 }


 /**
 * Returns the actual container of the object used by the collection,
 * either a Java Vector or an Array of Objects
 *
 * @return the container object
 */
 private Object getItems() {
     return items;
 }

 /**
  * Iteration ignores position and reset, and a Vector's iterator sees its current contents, not
  * the fixed length.
  */
 public Iterator iterator() {
     if (vectorBacked) {
         return ((Vector)getItems()).iterator();
     }
     else {
         return Arrays.asList(((Object[])getItems())).iterator();
     }
 }
}
