/*
 * Keeps an ordered set of attributes in two parallel arrays, keys and values, with size counting
 * the slots in use; every lookup is a linear scan, either exact or case-insensitive. A null value
 * marks a valueless boolean attribute and reads back as an empty string. Keys that start with '/'
 * and are longer than one character are internal: they can hold non-string values, such as the
 * user-data map, and asList, appendHtml and normalizeKeys skip them. put2 appends without checking
 * for an existing key, set replaces in place, and deduplicate removes later repeats.
 */
package com.melrinia.support;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Attributes implements Cloneable, Iterable
{
    /**
     * isInternalKey matches this as the first character only when the key has at least one more
     * character, so a bare "/" is an ordinary key.
     */
    static final char INTERNAL_PREFIX = '/';
    protected static final String DATA_PREFIX = "data-";

    private static final int INITIAL_CAPACITY = 3;
    private static final int GROWTH_FACTOR = 2;

    static final int NOT_FOUND = -1;
    private static final String EMPTY_STRING = "";

    /**
     * Slots at index size and above are null, and deduplicate relies on that to stop its inner
     * scan.
     */
    int size = 0; 
    String[] keys = new String[INITIAL_CAPACITY];
    Object[] values = new Object[INITIAL_CAPACITY];

    /**
     * Grows keys and values together so that they keep the same length.
     */
    private void ensureCapacity(int minNewSize) {
        DebugLog.isTrue(minNewSize >= size);
        int curCap = keys.length;

        if (curCap >= minNewSize)
            return;

        // Example: capacity 3 and size 3, asked for 4, gives 3 * 2 = 6. Arrays shorter than 3,
        // such as the empty ones a copy of an empty set gets, jump to 3, or to minNewSize if that
        // is larger.
        int newCap = curCap >= INITIAL_CAPACITY ? size * GROWTH_FACTOR : INITIAL_CAPACITY;
        if (minNewSize > newCap)
            newCap = minNewSize;

        keys = Arrays.copyOf(keys, newCap);
        values = Arrays.copyOf(values, newCap);
    }

    /**
     * Returns the first exact match, or NOT_FOUND (-1).
     */
    int indexOfKey(String key) {
        DebugLog.notNull(key);
        for (int i = 0; i < size; i++) {
            if (key.equals(keys[i]))
                return i;
        }
        return NOT_FOUND;
    }

    /**
     * If both "ID" and "id" are present, the earlier one wins.
     */
    private int indexOfKeyIgnoreCase(String key) {
        DebugLog.notNull(key);
        for (int i = 0; i < size; i++) {
            if (key.equalsIgnoreCase(keys[i]))
                return i;
        }
        return NOT_FOUND;
    }

    // we track boolean attributes as null values in values. super weird, but saves on serializing
    // try to resolve a real value, not just a boolean marker
    static String asString(Object value) {
        // Non-null values must be Strings here, so it must not be handed the map stored under the
        // internal user-data key.
        return value == null ? EMPTY_STRING : (String) value;
    }

    /**
     * Returns "" both for a missing key and for a boolean attribute; hasKey and hasDeclaredValue
     * tell the two apart.
     */
    public String get2(String key) {
        int i = indexOfKey(key);
        return i == NOT_FOUND ? EMPTY_STRING : asString(values[i]);
    }
    
    public Attribute2 getAttribute(String key) {
        int i = indexOfKey(key);
        return i == NOT_FOUND ? null : new Attribute2(key, asString(values[i]), this);
    }

    public String getIgnoreCase(String key) {
        int i = indexOfKeyIgnoreCase(key);
        return i == NOT_FOUND ? EMPTY_STRING : asString(values[i]);
    }

    /**
     * Can leave two entries with the same key, because nothing checks for an existing one.
     */
    public Attributes put2(String key, String value) {
        addEntry(key, value);
        return this;
    }

    private void addEntry(String key, Object value) {
        ensureCapacity(size + 1);
        keys[size] = key;
        values[size] = value;
        size++;
    }

    /**
     * An existing key keeps its position and only its value changes.
     */
    public Attributes set(String key, String value) {
        DebugLog.notNull(key);
        int i = indexOfKey(key);
        if (i != NOT_FOUND)
            values[i] = value;
        else
            addEntry(key, value);
        return this;
    }

    /**
     * Creates the map on first use and stores it as an ordinary entry, which raises size by one.
     */
    Map userDataMap() {
        int i = indexOfKey("/jsoup.userdata");
        Map map;
        if (i == NOT_FOUND) {
            map = new HashMap();
            addEntry("/jsoup.userdata", map);
        } else {
            map = (Map) values[i];
        }
        return map;
    }

    public Object getUserData(String key) {
        DebugLog.notNull(key);
        // Checked first so that a read never creates the map through userDataMap.
        if (!hasKey("/jsoup.userdata"))
            return null; // no user data exists
        return userDataMap().get(key);
    }

    public Attributes setUserData(String key, Object val) {
        DebugLog.notNull(key);
        Map userData = userDataMap();
        userData.put(key, val);
        return this;
    }

    
    /**
     * Matches without regard to case and then takes the caller's spelling; an existing "Checked"
     * set with "checked" becomes "checked".
     */
    void setExactKey(String key, String val) {
        int i = indexOfKeyIgnoreCase(key);
        if (i != NOT_FOUND) {
            values[i] = val;
            if (!keys[i].equals(key)) // case changed; update
                keys[i] = key;
        } else {
            addEntry(key, val);
        }
    }

    /**
     * true stores the null boolean marker, while false removes only an exact-case match.
     */
    public Attributes putBoolean(String key, boolean val) {
        if (val)
            setExactKey(key, null);
        else
            removeKey(key);
        return this;
    }

    public Attributes add(Attribute2 attribute) {
        DebugLog.notNull(attribute);
        set(attribute.getKey(), attribute.getValue());
        // Rebinds the passed attribute to this set after its value has been copied in.
        attribute.parent = this; 
        return this;
    }

    /**
     * Example: with size 4, removing index 1 moves entries 2 and 3 down to 1 and 2, then clears
     * slot 3.
     */
    private void remove(int index) {
        DebugLog.isFalse(index >= size);
        int shifted = size - index - 1;
        if (shifted > 0) {
            System.arraycopy(keys, index + 1, keys, index, shifted);
            System.arraycopy(values, index + 1, values, index, shifted);
        }
        size--;
        keys[size] = null; // gc
        values[size] = null;
    }

    public void removeKey(String key) {
        int i = indexOfKey(key);
        if (i != NOT_FOUND) 
        	remove(i);
    }

    public void removeIgnoreCase(String key) {
        int i = indexOfKeyIgnoreCase(key);
        if (i != NOT_FOUND) {
        	remove(i);
        }
    }

    public boolean hasKey(String key) {
        return indexOfKey(key) != NOT_FOUND;
    }

    public boolean hasKeyIgnoreCase(String key) {
        return indexOfKeyIgnoreCase(key) != NOT_FOUND;
    }

    /**
     * False for boolean attributes, whose stored value is null.
     */
    public boolean hasDeclaredValue(String key) {
        int i = indexOfKey(key);
        return i != NOT_FOUND && values[i] != null;
    }

    public boolean hasDeclaredValueIgnoreCase(String key) {
        int i = indexOfKeyIgnoreCase(key);
        return i != NOT_FOUND && values[i] != null;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }
    
    /**
     * When this set already has entries, each incoming one goes through add, so an equal key
     * overwrites; an empty set takes the faster put2 append.
     */
    public void addAll(Attributes incoming) {
        if (incoming.size() == 0)
            return;
        // Reserves room for everything at once instead of growing once per entry.
        ensureCapacity(size + incoming.size);

        boolean needsPut = size != 0; // if this set is empty, no need to check existing set, so can go right to appending

        for (Attribute2 attr : (Iterable<Attribute2>) incoming) {
            if (needsPut)
                add(attr);
            else
                put2(attr.getKey(), attr.getValue());
        }
    }
    
    /**
     * Returns NONE when the key is absent, when there is no meta map in user data, or when the map
     * has no entry for the key.
     */
    public AttributeMeta getAttributeMeta(String key) {
        if (!hasKey(key))
            return AttributeMeta.NONE;
        Map metaMap = attrMetaMap();
        if (metaMap == null) {
            return AttributeMeta.NONE;
        }
        AttributeMeta meta = (AttributeMeta) metaMap.get(key);
        return meta != null ? meta : AttributeMeta.NONE;
    }


    Map attrMetaMap() {
        return (Map) getUserData("jsoup.attrs");
    }

    @Override
    public Iterator iterator() {
        return new AttributeIterator(this);
    }

    /**
     * Builds a read-only snapshot; the Attribute2 objects are bound to this set, but entries added
     * or removed later do not show up in the list.
     */
    public List asList() {
        List list = new ArrayList(size); 
        for (int i = 0; i < size; i++) {
            if (!isInternalKey(keys[i]))
                list.add(new Attribute2(keys[i], (String) values[i], this));
        }
        return Collections.unmodifiableList(list);
    }

    public Map dataset() {
        return new ConfigMap(this);
    }

    public String html() {
        StringBuilder sb = StringBuilders.borrowBuilder();
        try {
            // The output settings come from a parser built on empty input; an IOException from
            // appending is rethrown unchecked.
            appendHtml(sb, new HtmlParser("").outputSettings());
        } catch (IOException e) {
            throw new IoWrapperException(e);
        }
        return StringBuilders.releaseBuilder(sb);
    }

    final void appendHtml(Appendable accum, OutputSettings out) throws IOException {
        int sz = size;
        for (int i = 0; i < sz; i++) {
            if (isInternalKey(keys[i])) continue;

            // A key with no valid form for the output syntax is left out, together with its
            // leading space.
            String key = Attribute2.getValidKey(keys[i], out.syntax());
            if (key != null)
                Attribute2.html(key, (String) values[i], accum.append(' '), out);
        }
    }

    @Override
    public String toString() {
        return html();
    }

    /**
     * The comparison ignores order: each key is looked up exactly in the other set, and a null
     * value equals only null. Sizes must match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Attributes that = (Attributes) o;

        if (size != that.size) return false;
        for (int i = 0; i < size; i++) {
            int idx = that.indexOfKey(keys[i]);
            if (idx == NOT_FOUND) return false;
            Object thisVal = values[i];
            Object thatVal = that.values[idx];
            if (thisVal == null) {
                if (thatVal != null) return false;
            } else if (!thisVal.equals(thatVal)) return false;

        }
        return true;
    }

    @Override
    public int hashCode() {
        // The result is size plus the per-entry key-hash XOR value-hash terms; being a sum, it
        // ignores order, as equals does.
        int result = size;
        for (int i = 0; i < size; i++)
            result += (keys[i] == null ? 0 : keys[i].hashCode()) ^ (values[i] == null ? 0 : values[i].hashCode());

        return result;
    }

    /**
     * The clone gets new arrays cut to size, so growing one set leaves the other alone; the values
     * themselves, including any user-data map, are the same objects in both.
     */
    public Attributes copy() {
        Attributes clone;
        try {
            clone = (Attributes) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }

        clone.size = size; 
        clone.keys = Arrays.copyOf(keys, size);
        clone.values = Arrays.copyOf(values, size);
        return clone;
    }

    /**
     * Lowercasing can turn distinct keys into equal ones, which deduplicate can then remove.
     */
    public void normalizeKeys() {
        for (int i = 0; i < size; i++) {
            if (!isInternalKey(keys[i]))
                keys[i] = TextUtil.lowerCase(keys[i]);
        }
    }

    /**
     * preserveAttributeCase selects exact matching; otherwise keys compare without regard to case.
     * The earliest occurrence is kept. Example: with [a, A, a], ignoring case, i = 0 removes index
     * 1, then rechecks the shifted "a" and removes it too, returning 2.
     */
    public int deduplicate(DuplicatePolicy duplicatePolicy) {
        if (isEmpty())
            return 0;

        boolean preserveFirstOccurrence = duplicatePolicy.preserveAttributeCase();

        int removals = 0;
        for (int i = 0; i < keys.length; i++) {
            for (int j = i + 1; j < keys.length; j++) {
                if (keys[j] == null)
                    break; 
                if ((preserveFirstOccurrence && keys[i].equals(keys[j])) || (!preserveFirstOccurrence && keys[i].equalsIgnoreCase(keys[j]))) {
                    ++removals;
                    remove(j);
                    // Steps back because remove shifted the next entry into slot j.
                    --j;
                }
            }
        }
        return removals;
    }

    static String toDataKey(String key) {
        return DATA_PREFIX + key;
    }
    
    static String toInternalKey(String key) {
        return INTERNAL_PREFIX + key;
    }
    
    static boolean isInternalKey(String key) {
        return key != null && key.length() > 1 && key.charAt(0) == INTERNAL_PREFIX;
    }

    @Override
    public Object clone() {
        // Delegates to copy, so a clone also gets its own arrays.
        return copy();
    }
}
