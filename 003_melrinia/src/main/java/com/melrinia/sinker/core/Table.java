/*
 * Small string map kept in one flat array and searched linearly. set replaces the value of an
 * existing key or appends a new pair by growing the array.
 */
package com.melrinia.sinker.core;

public class Table {
    // Flat key/value pairs: even index holds the key, the next one its value
    public String[] holder;

    public Table() {
    }

    public void set(String key, String value) {
        // The first set creates one empty pair slot, which only a null key matches; a non-null key
        // grows the array to four and leaves slots 0 and 1 empty.
        if (holder == null) {
            holder = new String[2];
        }
        int index = -1;
        for (int i = 0; i < holder.length; i += 2) {
            // A null key matches only a null slot, and any other key is compared with equals.
            if (holder[i] == null ? key == null :
                holder[i].equals(key)) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            // New pairs go at the end, and the copy keeps every existing pair at its index.
            index = holder.length;
            String[] newHolder = new String[index + 2];
            System.arraycopy(holder, 0, newHolder, 0, index);
            holder = newHolder;
        }
        holder[index] = key;
        holder[index + 1] = value;
    }

    public String get(String key) {
        // Skips null keys, so a null-keyed pair is never returned; holder must already exist from
        // an earlier set.
        for (int i = 0; i < holder.length; i += 2) {
            if (holder[i] != null && holder[i].equals(key))
                return holder[i + 1];
        }
        return null;
    }
}
