/*
 * Wraps a reflective Field behind a narrow API, with every accessor forwarding to the wrapped
 * field. The constructor rejects null, so later calls always have a field to delegate to.
 */
package com.melrinia.signer;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;

public final class FieldWrapper {
    private final Field field;

    public FieldWrapper(Field field) {
        java.util.Objects.requireNonNull(field);
        this.field = field;
    }

    public Class<?> getDeclaringClass() {
        return field.getDeclaringClass();
    }

    public String getName() {
        return field.getName();
    }

    public Type getGenericType() {
        return field.getGenericType();
    }

    public Class<?> getType() {
        return field.getType();
    }

    public <T extends Annotation> T getAnnotation(Class<T> annotation) {
        return field.getAnnotation(annotation);
    }

    public Collection<Annotation> getAnnotations() {
        // Arrays.asList gives a fixed-size view of the array, so add or remove on the result
        // throws.
        return Arrays.asList(field.getAnnotations());
    }

    /**
     * True when any bit of the mask is set, e.g. Modifier.STATIC | Modifier.FINAL also matches a
     * field that is only static.
     */
    public boolean hasModifier(int modifier) {
        return (field.getModifiers() & modifier) != 0;
    }
    
    /**
     * Field.get throws IllegalAccessException when the field is not accessible from here.
     */
    Object getValue(Object object) throws IllegalAccessException {
        return field.get(object);
    }

    boolean isSynthetic() {
        return field.isSynthetic();
    }
}
