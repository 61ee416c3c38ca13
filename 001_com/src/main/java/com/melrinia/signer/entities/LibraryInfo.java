/*
 * Describes a native library by id, name, OS family, bitness and version; version is read only by
 * toString.
 */
package com.melrinia.signer.entities;

public class LibraryInfo {
    private String id;
    private String name;
    private String osFamily;
    private int bit;

    private LibraryVersion version;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOsFamily() {
        return osFamily;
    }

    /**
     * The field is named bit but the getter reports it as bitness.
     */
    public int getBitness() {
        return bit;
    }

    @Override
    public String toString() {
        // For example, name lib, osFamily windows and bit 64 give "lib " + version + " (windows
        // x64)", with version in its own toString form.
        return name + " " + version + " (" + osFamily + " x" + bit + ")";
    }
}
