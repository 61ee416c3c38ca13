/*
 * Stores named fields as three parallel arrays (names, values, type strings) that share one
 * position per field, plus a Hashtable mapping each name to its position for fast lookup. Fields
 * are appended by add, which grows the arrays through ensureCapacity, and removed by remove(int),
 * which compacts the arrays and shifts the stored positions. Every mutator must keep the arrays
 * and the position map in step, because lookups by name go through the map while iteration,
 * equality and string output go through the arrays.
 */
package com.melrinia.document;

import com.melrinia.util.CodecUtils;
import com.melrinia.util.ArrayEnumerator;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The Class ObjectContent.
 */
public class ObjectContent extends TypedContent implements FieldAccessor, FieldContainer, Serializable {

    /**
     * Only the first count slots of keys, values and types hold live data; slots past count are
     * spare capacity.
     */
    protected String keys[];
    protected int count;
    protected Object values[];
    /**
     * Maps a field name to its Integer position in the arrays; when a name is added twice it
     * points at the newest slot.
     */
    protected Hashtable indexByKey;
    protected String[] types;


    public ObjectContent() {
        count = 0;
        indexByKey = new Hashtable();
        // Allocates the first 10 slots of each array, because keys is still null here.
        ensureCapacity();
        type = "ObjectContent";
    }

    /**
     * The new arrays are sized exactly to count, with no spare slots, so the first add on the copy
     * grows them through ensureCapacity. Array contents are copied by reference, so the value
     * objects are shared with the source.
     */
    public ObjectContent(ObjectContent ic) {
        // Set count
        count = ic.count;
        // Create and clone hashtable
        indexByKey = (Hashtable) ic.indexByKey.clone();
        // Create arrays
        String[] newKeys = new String[count];
        String[] newTypes = new String[count];
        Object[] newValues = new Object[count];
        // Copy key/value data
        if (ic.keys != null) {
            System.arraycopy(ic.keys, 0, newKeys, 0, count);
        }
        if (ic.types != null) {
            System.arraycopy(ic.types, 0, newTypes, 0, count);
        }
        if (ic.values != null) {
            System.arraycopy(ic.values, 0, newValues, 0, count);
        }
        // Assign arrays to member variables
        this.keys = newKeys;
        this.values = newValues;
        this.types = newTypes;
        this.type = "ObjectContent";
    }

    private void ensureCapacity() {

        // Growth doubles the capacity, so 10 filled slots become 20 and 20 become 40; when keys is
        // empty the capacity becomes 10.
        if (keys == null || count >= keys.length) {

            // increase the size of the arrays
            int newCapacity = count == 0 ? 10 : (count * 2);

            // allocate new arrays
            String[] newKeys = new String[newCapacity];
            String[] newTypes = new String[newCapacity];
            Object[] newValues = new Object[newCapacity];

            // copy current information
            if (keys != null) {
                System.arraycopy(keys, 0, newKeys, 0, count);
            }
            if (types != null) {
                System.arraycopy(types, 0, newTypes, 0, count);
            }
            if (values != null) {
                System.arraycopy(values, 0, newValues, 0, count);
            }

            // serve the arrays!
            keys = newKeys;
            values = newValues;
            types = newTypes;
        }
    }


    /**
     * Добавляет поле к данному стандартному IK.
     */
    public void add(String fieldName, Object fieldValue, String type) {
        ensureCapacity();
        keys[count] = fieldName;
        values[count] = fieldValue;
        types[count] = type;
        // A name that already exists is not replaced: a new slot is appended and the map moves to
        // it, while the older slot stays in the arrays and in keys().
        indexByKey.put(fieldName, new Integer(count));
        count++;
    }


    /**
     * Sets the specified field to the string value.
     */
    public void set(String fieldName, Object fieldValue, String fieldType) {
        // Attempt to retrieve index
        Object index = indexByKey.get(fieldName);
        // An existing field keeps its stored type; only a newly added field records fieldType.
        if (index != null) {
            int i = ((Integer) index).intValue();
            values[i] = fieldValue;
        }
        // No such key
        else {
            add(fieldName, fieldValue, fieldType);
        }
    }

    public void set(int index, Object fieldValue, String fieldType) {
        if (index < 0 || index > count) {
            return;
        }
        values[index] = fieldValue;
        types[index] = fieldType;
    }

    public Object getFieldValue(String fieldName) {
        if (fieldName == null) {
            // Hashtable cannot hold a null key, so a null name is found by scanning the key array
            // from the end, and the last null-keyed slot wins.
            for (int i = count; --i >= 0; ) {
                if (keys[i] == null) {
                    return values[i];
                }
            }
        } else {
            // Quick lookup by hash
            Object index = indexByKey.get(fieldName);
            if (index != null) {
                int i = ((Integer) index).intValue();
                return values[i];
            }
        }
        // Failed to find value
        return null;
    }

    public Object getFieldValue(int index) {
        if (index < 0 || index > count) {
            return null;
        }
        return values[index];
    }


    public String getFieldType(String fieldName) {
        if (fieldName == null) {
            for (int i = count; --i >= 0; ) {
                if (keys[i] == null) {
                    return types[i];
                }
            }
        } else {
            // We need to iterate over the arrays, comparing keys
            for (int i = count; --i >= 0; ) {
                if (fieldName.equalsIgnoreCase(keys[i])) {
                    return types[i];
                }
            }
        }
        // Failed to find value
        return null;
    }


    public String getFieldType(int index) {
        if (index < 0 || index > count) {
            return null;
        }
        return types[index];
    }


    public String getKey(int index) {
        if (index < 0 || index > count) {
            return null;
        }
        return keys[index];
    }


    public int getNumKeys() {
        return count;
    }


    // --------------------------------------------------------- public methods ----------------------------------------
    /**
     * Formats this object as a string.
     */
    public String toString() {
        // Entries with a null key are skipped and a null value is printed as an empty string, so
        // keys a=1 and b=null give "a=1\nb=\n".
        StringBuffer sb = new StringBuffer(256);
        for (int i = 0; i < count; i++) {
            if (keys[i] != null) {
                sb.append(keys[i]).append('=').append(values[i] == null ? "" : values[i].toString()).append('\n');
            }
        }
        return sb.toString();
    }

    public byte[] getEncoded() {
        return null;
    }

    /**
     * Возвращает перечисление имен полей этого IK.
     */
    public Enumeration keys() {
        Enumeration retValue;
        if (count < 1 || keys == null) {
            retValue = new ArrayEnumerator(new String[]{});
        } else {
            // The enumeration works on a copy of the first count names, so later add or remove
            // calls do not change it.
            String[] ks = new String[count];
            System.arraycopy(keys, 0, ks, 0, count);
            retValue = new ArrayEnumerator(ks);
        }
        return retValue;
    }

    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (this == obj)
            return true;
        if (obj instanceof ObjectContent) {
            ObjectContent oc = (ObjectContent) obj;
            // Fields are compared position by position, so two contents holding the same fields in
            // a different order are not equal.
            if (oc.count != count || !CodecUtils.objectsEqual(type, oc.type))
                return false;

            for (int i = 0; i < count; i++) {
                if (!CodecUtils.objectsEqual(keys[i], oc.keys[i]))
                    return false;
                if (!CodecUtils.objectsEqual(types[i], oc.types[i]))
                    return false;
                if (!CodecUtils.objectsEqual(values[i], oc.values[i]))
                    return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Removes object from content.
     */
    public void remove(String key) {
        if (key == null) return;
        Object index = indexByKey.get(key);
        if (index != null) {
            int i = ((Integer) index).intValue();
            remove(i);
        }
    }

    public void remove(int ind) {
        // count is decremented after the check, so the loop below runs over the old count and
        // every later key's stored index is shifted down by one.
        if (ind < 0 || ind >= count) {
            return;
        }
        // Example: with keys a, b, c and ind 1, count becomes 2 and the loop visits positions 0 to
        // 2; a is copied, b leaves the map, and c moves from position 2 to 1. The new arrays hold
        // exactly count slots, so the next add grows them again.
        count--;
        String[] newKeys = new String[count];
        String[] newTypes = new String[count];
        Object[] newValues = new Object[count];
        int ii = 0;
        for (int i = 0; i <= count; i++) {
            if (i == ind) {
                indexByKey.remove(keys[i]);
            } else {
                if (i > ind) {
                    indexByKey.put(keys[i],
                            ((Integer) indexByKey.get(keys[i])).intValue() - 1);
                }

                newKeys[ii] = keys[i];
                newTypes[ii] = types[i];
                newValues[ii++] = values[i];
            }
        }
        this.keys = newKeys;
        this.values = newValues;
        this.types = newTypes;
    }

    public boolean hasKey(String fieldName) {
        return indexByKey.containsKey(fieldName);
    }

}
