package com.melrinia.util;

import java.lang.reflect.Field;

/**
 * Wraps a reflected field of an object together with its codec and gives
 * access to the field's value.
 */
public class SortField {

    /**
     * Interned name of this field.
     */
    private String name;

    /**
     * Field into which values of this field will be set and from which they are
     * got.
     */
    private Field field;

    private ValueCodec container;

    /**
     * Leaves name, field and container null; getValue and setValue then throw
     * NullPointerException.
     */
    protected SortField() {
    }

    /**
     * Constructs an instance of the <code>SortField</code> class for the given
     * reflected field and codec.
     */
    public SortField(Field field, ValueCodec container) {
        // Interned, so equal names share one String instance and can be compared with ==.
        this.name = field.getName().intern();
        this.field = field;
        this.container = container;
    }

    /**
     * Sets the value of this field into specified <code>object</code>.
     * 
     * The <code>object</code> should be an instance of the class in which this
     * field is declared.
     * 
     * @param object
     *            object into which value of this field will be set.
     * @param value
     *            new value of this field.
     */
    public void setValue(Object object, Object value) {
        // Field.set rejects an object of the wrong class or a null object for an instance field
        // with unchecked exceptions. Access failures are rethrown unchecked, passing on only the
        // message.
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new ChainedException2(e.getMessage());
        }
    }

    /**
     * Gets the value of this field in specified <code>object</code>.
     * 
     * The <code>object</code> should be an instance of the class in which this
     * field is declared.
     * 
     * @param object
     *            object from which the value of this field is read.
     * @return value of this field in specified <code>object</code>.
     */
    public Object getValue(Object object) {
        Object result;
        try {
            // The same rules as setValue apply: the object must be an instance of the declaring
            // class.
            result = field.get(object);
        } catch (IllegalAccessException e) {
            throw new ChainedException2(e.getMessage());
        }
        return result;
    }

    /**
     * Gets the declared type of this field.
     */
    public Class getType() {
        return field.getType();
    }

    public ValueCodec getContainer() {
        return container;
    }
    

    public String getName() {
        return name;
    }


}
