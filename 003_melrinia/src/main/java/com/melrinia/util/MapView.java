/*
 * Map view over an AttributeStore: creating it ensures the store's map exists, entries come from
 * EntryIterator, and puts store string values as Attribute2 objects under normalized names.
 */
package com.melrinia.util;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Set;

class MapView extends AbstractMap{

    final AttributeStore owner;

    MapView(AttributeStore owner){
        super();
        this.owner = owner;
        if(owner.attributes == null)
            owner.attributes = new LinkedHashMap(2);
    }

    public Set entrySet(){
      return new EntryIterator(this);
    }

    /**
     * Returns the previous value under the normalized name, or null if none; put throws
     * ClassCastException for a key or value that is not a String.
     */
    public String putValue(String name, String val){
      name = AttributeStore.normalizeKey(name);
      String ret = owner.hasAttribute(name) ?
                   ((Attribute2)owner.attributes.get(name)).getValue() : null;
      Attribute2 attr = new Attribute2(name, val);
      owner.attributes.put(name, attr);
      return ret;
    }

    public Object put(Object key, Object val){
      return putValue((String)key, (String)val);
    }

}
