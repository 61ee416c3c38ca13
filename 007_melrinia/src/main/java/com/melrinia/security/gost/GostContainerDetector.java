package com.melrinia.security.gost;

import com.melrinia.ui.EntryAttribute;
import com.melrinia.ui.EntryAttributes;
import com.melrinia.ui.KeyContainerEntry;
import com.melrinia.ui.KeyContainerReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static probes return false rather than throwing when the stream is not a parseable container.
 */
public abstract class GostContainerDetector
extends StreamSigner {
    public abstract byte[] readPrivateKey(GostHash hash, InputStream input, String name, boolean flag)
    throws IOException;

    /**
     * Returns true only for a container with exactly one entry; zero, several or a null list count
     * as not a container.
     */
    public static boolean isGostContainer(InputStream inputStream) {
        KeyContainerReader reader = null;
        try {
            reader = new KeyContainerReader(inputStream);
        }
        catch (Exception e) {
            return false;
        }
        KeyContainerEntry[] entries = reader.getEntries();
        if (entries == null) {
            return false;
        }
        if (entries.length != 1) {
            return false;
        }
        return true;
    }

    /**
     * True when the sole entry has a name or alias attribute, either one sufficing.
     */
    public static boolean hasKeyAlgorithmAttr(InputStream inputStream) {
        KeyContainerReader reader = null;
        try {
            reader = new KeyContainerReader(inputStream);
        }
        catch (Exception e) {
            return false;
        }
        KeyContainerEntry[] entries = reader.getEntries();
        if (entries == null) {
            return false;
        }
        if (entries.length != 1) {
            return false;
        }
        EntryAttributes attributes = entries[0].getAttributes();
        EntryAttribute nameAttr = attributes.find(EntryAttribute.NAME_ATTRIBUTE);
        EntryAttribute aliasAttr = attributes.find(EntryAttribute.ALIAS_ATTRIBUTE);
        return nameAttr != null || aliasAttr != null;
    }

    /**
     * Matches name against whichever of the two attributes is present; the comparison is
     * case-sensitive and the value is cast to String.
     */
    public static boolean hasKeyNamed(InputStream inputStream, String name) {
        KeyContainerReader reader = null;
        try {
            reader = new KeyContainerReader(inputStream);
        }
        catch (Exception e) {
            return false;
        }
        KeyContainerEntry[] entries = reader.getEntries();
        if (entries == null) {
            return false;
        }
        if (entries.length != 1) {
            return false;
        }
        EntryAttributes attributes = entries[0].getAttributes();
        EntryAttribute nameAttr = attributes.find(EntryAttribute.NAME_ATTRIBUTE);
        EntryAttribute aliasAttr = attributes.find(EntryAttribute.ALIAS_ATTRIBUTE);
        // an entry carrying both attributes is ambiguous
        if (nameAttr != null && aliasAttr != null) {
            return false;
        }
        if (nameAttr != null) {
            return ((String)nameAttr.getValue()).equals(name);
        }
        if (aliasAttr != null) {
            return ((String)aliasAttr.getValue()).equals(name);
        }
        return false;
    }
}
