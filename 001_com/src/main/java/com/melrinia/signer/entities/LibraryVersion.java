package com.melrinia.signer.entities;

/**
 * Version of the signing library, as read from its GET_PLUGIN_INFO answer.
 */
public class LibraryVersion {
    private int major;
    private int minor;

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
