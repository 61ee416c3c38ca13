/*
 * A NamedValue built from a name, with a static factory method.
 */
package com.melrinia.util;

class NamedTextValue extends NamedValue {
    
    NamedTextValue(String n)
    {
        super(n);
    }
    
    static NamedTextValue of(String name)
    {
        return new NamedTextValue(name);
    }
}
