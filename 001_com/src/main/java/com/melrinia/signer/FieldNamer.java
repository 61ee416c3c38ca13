package com.melrinia.signer;

import java.lang.reflect.Field;

/**
 * Maps a reflected field to the name it is written under.
 */
public interface FieldNamer {

    /**
     * Given a Java Field, derive a field name based on it.
     *
     * @param field - the field to name
     * @return String - the derived name of the field
     */
    public String describeField(Field field);
}
