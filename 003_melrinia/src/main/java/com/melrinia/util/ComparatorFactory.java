/*
 * Picks a ValueMatcher implementation from the exact runtime class of a value, and falls back to
 * the generic ObjectValue wrapper for any class not listed.
 */
package com.melrinia.util;

public class ComparatorFactory {

    public static ValueMatcher create(Object target) {
        // Null gets its own matcher because the getClass call below would throw on it.
        if(target == null) return new NullMatcher();
        // Classes are compared with ==, so only exact matches count. For example, a String goes to
        // StringComparisonFilter and a subclass of a listed type goes to ObjectValue.
        Class type = target.getClass();
        if(type==PrimitiveTypes.BYTE_WRAPPER) return new ByteConverter(target);
        if(type==PrimitiveTypes.LONG_WRAPPER) return new LongComparator(target);
        if(type==PrimitiveTypes.INT_WRAPPER) return new IntegerValue(target);
        if(type==PrimitiveTypes.FLOAT_WRAPPER) return new FloatType(target);
        if(type==PrimitiveTypes.FLOAT_PRIMITIVE) return new FloatType(target);
        if(type==PrimitiveTypes.DOUBLE_WRAPPER) return new DoubleValue(target);
        if(type==PrimitiveTypes.STRING) return new StringComparisonFilter((String) target);
        if(type==PrimitiveTypes.BOOLEAN_WRAPPER) return new BooleanComparator(target);
        return new ObjectValue(target);
    }
}
