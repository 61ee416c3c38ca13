/*
 * A small string map kept in one flat array of alternating keys and values. set replaces an
 * existing value or appends a new pair, get scans the pairs in order, and getKeys returns the keys
 * in insertion order. Null keys are allowed and match only a null key.
 */
package com.melrinia.sinker.core;

public class Table
{
    public void set(String rowKey, String value)
    {
        if (holder != null) {
            // r is the array index of the matching key, or -1 if no key matches.
            int r = -1;
            for (int i = 0; i < holder.length; i += 2)
                if (rowKey == null? holder[i] == null:
                    rowKey.equals(holder[i])) {
                    r = i;
                    break;
                }
            // For a missing key, the array grows by one pair and the old pairs are copied; for
            // example, length 4 becomes 6 and the new pair goes at index 4.
            if (r == -1) {
                r = holder.length;
                String[] holder1 = new String[r + 2];
                System.arraycopy(holder, 0, holder1, 0, r);
                holder = holder1;
            }
            holder[r] = rowKey;
            holder[r + 1] = value;
        }
        else {
            // The first set creates the array with exactly one pair.
            holder = new String[2];
            holder[0] = rowKey;
            holder[1] = value;
        }
    }

    public String get(String rowKey)
    {
        // Returns null both when nothing was ever set and when the key is absent.
        if (holder == null) return null;
        for(int i = 0; i < holder.length; i += 2)
            if (rowKey == null? holder[i] == null:
                rowKey.equals(holder[i]))
            return holder[i + 1];
        return null;
    }

    public String[] getKeys()
    {
        if (holder == null) return null;
        // The array length divided by two, one slot for each pair; for example, 6 entries give 3
        // keys.
        String[] keys = new String[holder.length >>> 1];
        int i = 0, j = 0;
        while(i < holder.length) {
            keys[j++] = holder[i];
            i += 2;
        }
        return keys;
    }


    // key/value pairs stored side by side: even index = key, odd index = value
    public String[] holder;
}
