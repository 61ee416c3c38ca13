/*
 * Maps identifier strings to ReservedMarker types, with a default returned whenever no match
 * exists. qualify, stripQualifier and findByName treat the text after the last dot as the
 * identifier, ignoring one trailing / or \. Only identifiers added through register count in any
 * of them.
 */
package com.melrinia.util;

import java.util.Hashtable;

/** Object data type definitions mapped to qualifying text identifiers. */
public class  TypeRegistry {
    private Hashtable entries = new Hashtable();
    private ReservedMarker  defaultType = null;

    public TypeRegistry(ReservedMarker defaultType) {
        this.defaultType = defaultType;
    }

    public ReservedMarker getDefaultType() {
        return defaultType;
    }

    public void register(String ident, ReservedMarker type) {
        entries.put(ident, type);
    }

    public ReservedMarker lookup(String ident) {
        // A null, empty or unregistered identifier yields the default type.
        if((ident == null) || (ident.length() == 0))
             return defaultType;

        Object lookupRet = entries.get(ident);
        return (lookupRet==null)? defaultType:(ReservedMarker)lookupRet;
    }

    /** Appends the qualifier to the name, keeping a trailing path separator at the end. */
    public String qualify(String name, String qualifier) {
        // Unregistered qualifiers leave the name unchanged, and name must be non-empty. For
        // example, with "x" registered, "dir/" becomes "dir.x/" and "a" becomes "a.x".
        if (qualifier != null && qualifier.length() != 0 && entries.containsKey(qualifier)) {
            char lastClass = name.charAt(name.length() - 1);
            return (lastClass == '/' || lastClass == '\\') ?
                    name.substring(0, name.length() - 1) + "." + qualifier + lastClass :
                    name + "." + qualifier;
        }
        return name;
    }

    public String stripQualifier(String name) {
        int last = name.length() - 1;
        char lastClass = name.charAt(last);
        String lc = "";
        if (lastClass == '/' || lastClass == '\\') {
            last--;
            lc = lastClass + "";
        }
        // For example, with "x" registered, "file.x/" has last 5 and the dot at 4, so the suffix
        // "x" is removed and "file/" is returned. A name without a dot, or ending in one, is
        // returned as is.
        int firstDot = name.lastIndexOf('.', last);
        if (firstDot == -1 || (firstDot == last))
            return name;
        String suffix = name.substring(firstDot + 1, last + 1);
        if (entries.containsKey(suffix))
            return name.substring(0, firstDot)+lc;
        return name;
    }

    public ReservedMarker findByName(String name) {
        int last = name.length() - 1;
        char lastClass = name.charAt(last);
        if (lastClass == '/' || lastClass == '\\') {
            last--;
        }
        int firstDot = name.lastIndexOf('.', last);
        // For example, "a.b" gives lookup("b"); a name without a usable suffix gets the default
        // type.
        if (firstDot == -1 || (firstDot == last))
            return defaultType;
        String suffix = name.substring(firstDot + 1, last + 1);
        return lookup(suffix);


    }


}
