/*
 * Plain data holder for a named resource, identified by application, type, version and locale,
 * that carries its raw bytes in content.
 */
package com.melrinia.sinker.core;

public class Resource {
    public String name;
    public String application;
    public String type;
    public String version;
    public String locale;
    public byte[] content;

    public Resource() {
    }

    /**
     * Stores the caller's byte array reference as given, so the caller and this object share the
     * same array.
     */
    public Resource(String name, String application, String type, String version, String locale, byte[] content) {
        this.name = name;
        this.application = application;
        this.type = type;
        this.version = version;
        this.locale = locale;
        this.content = content;
    }
}
