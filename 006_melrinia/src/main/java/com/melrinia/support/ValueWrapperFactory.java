package com.melrinia.support;

import com.melrinia.util.ByteConverter;

/**
 * Picks a comparator for a value based on its runtime class.
 */
public class ValueWrapperFactory {

    public static ValueComparator wrap(Object value) {
        if (value == null) {
            // A null value gets a NullValueComparator.
            return new NullValueComparator();
        }

        Class cls = value.getClass();

        // The class is compared by identity with each constant. A class that equals none of them,
        // including a subclass of one, falls through to ObjectComparator.
        if (cls == WrapperClasses.BYTE_CLASS) {
            return new ByteConverter(value);
        } else if (cls == WrapperClasses.SHORT_CLASS) {
            return new ShortConverter(value);
        } else if (cls == WrapperClasses.INTEGER_CLASS) {
            return new IntegerConverter(value);
        } else if (cls == WrapperClasses.LONG_CLASS) {
            return new LongValue(value);
        } else if (cls == WrapperClasses.FLOAT_CLASS) {
            return new FloatConverter(value);
        } else if (cls == WrapperClasses.DOUBLE_CLASS) {
            return new DoubleAdapter(value);
        } else if (cls == WrapperClasses.BOOLEAN_CLASS) {
            return new BooleanConverter(value);
        } else if (cls == WrapperClasses.CHARACTER_CLASS) {
            return new CharacterConverter(value);
        } else {
            return new ObjectComparator(value);
        }
    }

}
