/*
 * Stores string key-value pairs in one flat array, each key at an even index and its value right
 * after it; set keeps keys unique, and get and getKeys only read.
 */
package com.melrinia.sinker.core;

public class Table extends JeevesOrm
{
    public String [] holder;
    public void set(String key, String val)
    {
        if(holder == null)
        {
            // The first pair creates the array, e.g. set("a","1") gives [a,1].
            holder = new String[2];
            holder[0] = key;
            holder[1] = val;
            return;
        }
        int offs = -1;
        // Scans key slots only; a null key matches a null key slot.
        for(int i = 0; i < holder.length; i+=2)
        {
            if(key == null? holder[i]==null:key.equals(holder[i]))
            {
                offs = i;
                break;
            }
        }

        if(offs == -1)
        {
            // An unknown key grows the array by one pair at the end, keeping insertion order:
            // set("b","2") on [a,1] gives [a,1,b,2].
            offs = holder.length;
            String [] newHolder = new String[offs+2];
            System.arraycopy(holder, 0, newHolder, 0, offs);
            holder = newHolder;
        }
        holder[offs] = key;
        holder[offs+1] = val;
    }

    public String get(String key)
    {
        if(holder == null)
            return null;
        for(int i = 0; i < holder.length; i+=2)
        {
            if(key == null? holder[i]==null:key.equals(holder[i]))
                return holder[i+1];
        }
        return null;
    }

    public String [] getKeys()
    {
    	// Before any set call this returns null, not an empty array.
    	if(holder == null)
    		return null;
        String [] keys = new String[holder.length/2];
        for(int i = 0, j = 0; i < holder.length; i+=2, ++j)
            keys[j] = holder[i];
        return keys;
    }
}
