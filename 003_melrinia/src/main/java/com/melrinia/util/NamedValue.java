/*
 * Holds one string, compared by value and by exact runtime class, and printed as that string.
 */
package com.melrinia.util;

abstract class NamedValue
{

    private String value;

    NamedValue(String value)
    {
        Preconditions.notNull((Object) value);
        this.value = value;
    }

    public int hashCode()
    {
        int prime = 31;
        int result = 1;
        // Gives 31 plus the string's hash, e.g. 128 for "a", whose hash is 97.
        result = 31 * result + (value == null ? 0 : value.hashCode());
        return result;
    }

    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        // Instances of two different subclasses are never equal, even with the same value.
        if(getClass() != obj.getClass())
            return false;
        NamedValue other = (NamedValue)obj;
        if(value == null)
        {
            if(other.value != null)
                return false;
        } else
        if(!value.equals(other.value))
            return false;
        return true;
    }

    public String toString()
    {
        return value;
    }
}
