package com.melrinia.util;

import com.melrinia.ui.FieldPath;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Codec of one value type in the object database: the tag written before a value, the class it
 * stands for, and how values of that class are written to and read from a ByteBuffer.
 *
 * @see CodecFactory
 */
public abstract class ValueCodec {

    public static final Class BOOLEAN_PRIMITIVE = Boolean.TYPE;
    public static final Class BOOLEAN_WRAPPER = Boolean.class;
    public static final Class BYTE_PRIMITIVE = Byte.TYPE;
    public static final Class BYTE_WRAPPER = Byte.class;
    public static final Class SHORT_PRIMITIVE = Short.TYPE;
    public static final Class SHORT_WRAPPER = Short.class;
    public static final Class CHAR_PRIMITIVE = Character.TYPE;
    public static final Class CHAR_WRAPPER = Character.class;
    public static final Class INT_PRIMITIVE = Integer.TYPE;
    public static final Class INT_WRAPPER = Integer.class;
    public static final Class LONG_PRIMITIVE = Long.TYPE;
    public static final Class LONG_WRAPPER = Long.class;
    public static final Class FLOAT_PRIMITIVE = Float.TYPE;
    public static final Class FLOAT_WRAPPER = Float.class;
    public static final Class DOUBLE_PRIMITIVE = Double.TYPE;
    public static final Class DOUBLE_WRAPPER = Double.class;
    public static final Class BIG_DECIMAL = BigDecimal.class;
    public static final Class DATE = Date.class;
    public static final Class STRING = String.class;
    public static final Class OBJECT = Object.class;

    private final int tag;
    private final Class type;

    protected ValueCodec(int tag, Class type) {
        this.tag = tag;
        this.type = type;
    }

    /** Reads a value into the node when the node asks for it; otherwise skips the value's bytes. */
    public abstract void decodeInto(DataNode node, ByteBuffer buffer);

    public abstract Object decode(ByteBuffer buffer);

    public abstract void encode(Object value, ByteBuffer buffer);

    /** The value at the given path inside a value of this codec's type. */
    public Object getValue(Object value, FieldPath column) {
        throw new ChainedException2("Field " + column.getName() + " not found");
    }

    public int getTag() {
        return tag;
    }

    public Class getType() {
        return type;
    }

    /** The class name, by which CodecFactory.getTypeByName finds this codec again. */
    public String getName() {
        return type.getName();
    }

    public boolean isArray() {
        return false;
    }

    public boolean isConstructed() {
        return false;
    }
}
