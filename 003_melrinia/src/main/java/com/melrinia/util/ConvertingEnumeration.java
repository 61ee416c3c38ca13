/*
 * Wraps an enumeration of LongKeyEntry objects and yields each entry's value field instead of the
 * entry itself; any other element type causes a ClassCastException.
 */
package com.melrinia.util;

import java.util.Enumeration;

class ConvertingEnumeration
    implements Enumeration
{
    private Enumeration source;

    ConvertingEnumeration( Enumeration aSource )
    {
        source = aSource;
    }

    public boolean hasMoreElements()
    {
        return source.hasMoreElements();
    }

    public Object nextElement()
    {
        return ( ( LongKeyEntry )source.nextElement()).value;
    }
}
