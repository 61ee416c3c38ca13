/*
 * Maps namespace names, which double as file extensions, to ResourceReader instances, with a
 * default reader for empty or unknown keys. It can append a registered namespace to an entry name,
 * strip such an extension, and choose a reader by extension. A trailing slash or backslash marks a
 * directory and stays at the end.
 */
package com.melrinia.ui;

import java.util.Hashtable;

public class NamespaceResolver {
    private Hashtable entries = new Hashtable();

    private ResourceReader defaultValue = null;

    public NamespaceResolver(ResourceReader defaultValue) {
        this.defaultValue = defaultValue;
    }

    public ResourceReader getDefaultValue() {
        return defaultValue;
    }

    public void register(String name, ResourceReader resource) {
        entries.put(name, resource);
    }

    public ResourceReader get(String namespace) {
        if (namespace == null || namespace.length() == 0) {
            return defaultValue;
        }

        Object result = entries.get(namespace);

        return result != null ? (ResourceReader) result : defaultValue;
    }

    public String qualifyName(String entryName, String namespace) {
        if (namespace == null || namespace.length() == 0 || !entries.containsKey(namespace)) {
            return entryName;
        }
        // entryName must be non-empty, since its last char is read. ("logo", "png") gives
        // "logo.png", and ("icons/", "png") gives "icons.png/".
        char lastLetter = entryName.charAt(entryName.length() - 1);
        if (lastLetter != '/' && lastLetter != '\\') { // file or name
            return entryName + "." + namespace;
        } else { // directory
            return entryName.substring(0, entryName.length() - 1) + "." + namespace + lastLetter;
        }
    }

    public String stripKnownExtension(String entryName) {
        int lastCharPos = entryName.length() - 1;
        char lastLetter = entryName.charAt(lastCharPos);
        String prefix = "";
        if (lastLetter == '/' || lastLetter == '\\') { // directory
            lastCharPos--;
            prefix = "" + lastLetter;
        }
        // The search starts before any directory slash, so "pics.img/" with "img" registered gives
        // "pics/". "name." has its dot last and is returned unchanged.
        int dotPos = entryName.lastIndexOf('.', lastCharPos);
        if (dotPos == -1 || dotPos == lastCharPos) { // no extension
            return entryName;
        }
        String realExt = entryName.substring(dotPos + 1, lastCharPos + 1);
        return entries.containsKey(realExt) ? entryName.substring(0, dotPos) + prefix : entryName;
    }

    public ResourceReader getByExtension(String entryName) {
        int lastCharPos = entryName.length() - 1;
        char lastLetter = entryName.charAt(lastCharPos);
        if (lastLetter == '/' || lastLetter == '\\') { // directory
            lastCharPos--;
        }
        int dotPos = entryName.lastIndexOf('.', lastCharPos);
        if (dotPos == -1 || dotPos == lastCharPos) { // no extension
            return defaultValue;
        }
        // "data.xml" looks up "xml" through get, so an unregistered extension also yields the
        // default reader.
        String ext = entryName.substring(dotPos + 1, lastCharPos + 1);
        return get(ext);
    }
}
