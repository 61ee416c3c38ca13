package com.melrinia.util;

public class ComparatorFactory {

    public static ValueMatcher create(Object target) {
        if(target == null) return new NullMatcher();
        Class type = target.getClass();
        if(type==PrimitiveTypes.BYTE_CLASS) return new ByteConverter(target);
        if(type==PrimitiveTypes.LONG_CLASS) return new LongComparator(target);
        if(type==PrimitiveTypes.INTEGER_CLASS) return new IntegerValue(target);
        if(type==PrimitiveTypes.FLOAT_CLASS) return new FloatType(target);
        if(type==PrimitiveTypes.FLOAT_TYPE_CLASS) return new FloatType(target);
        if(type==PrimitiveTypes.DOUBLE_CLASS) return new DoubleValue(target);
        if(type==PrimitiveTypes.STRING_CLASS) return new StringComparisonFilter((String) target);
        if(type==PrimitiveTypes.BOOLEAN_CLASS) return new BooleanComparator(target);
        return new ObjectValue(target);
    }
}
