/*
 * Pairs a reflected Field with the TypeDescriptor that encodes its values. Reflective get and set
 * wrap IllegalAccessException in an unchecked SerialException that carries the original message.
 */
package serial;

import java.lang.reflect.Field;

/**
 * A Fieldinfo contains information about a field.
 */
public final class FieldInfo {
    String name;
    Field field;
    public TypeDescriptor handler;
    
    protected FieldInfo() {
    }
    
    public FieldInfo(Field f2, TypeDescriptor handler) {
        // The name is interned, so equal field names share one String instance.
        this.name = f2.getName().intern();
        this.field = f2;
        this.handler = handler;
    }
    
    public final void setValue(Object object, Object value) {
        try {
            // Only IllegalAccessException is converted; an IllegalArgumentException from a value
            // of the wrong type propagates unchanged.
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new SerialException(e.getMessage());
        }
    }
    
    public final Object getValue(Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new SerialException(e.getMessage());
        }
    }
    
    public final Class getType() {
        return field.getType();
    }
    
    public final TypeDescriptor getHandler() {
        return handler;
    }
    
    public final String getName() {
        return name;
    }
}
