/*
 * Pairs a long key with any object value; toString shows the key in hex, so key 255 prints as
 * "(Key: ff, value: ...)".
 */
package com.melrinia.ui;

class  KeyValueEntry 
{

    KeyValueEntry(long key, Object value)
    {
        this.key = key;
        this.value = value;
    }

    public String toString()
    {
        return (new StringBuilder()).append("(Key: ").append(Long.toHexString(key)).append(", value: ").append(value).append(")").toString();
    }

    long key;
    Object value;
}
