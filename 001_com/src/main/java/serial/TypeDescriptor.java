/*
 * Base for per-type serializers: each descriptor carries an int kind and the Java class it
 * handles, and subclasses move values of that class to and from a ByteBuffer, either as a
 * standalone value or into a field of a host object. The public class constants give TypeRegistry
 * the names, such as "int" and "java.lang.Integer", under which it files its built-in descriptors.
 */
package serial;

import java.math.BigDecimal;
import java.util.Date;

public abstract class TypeDescriptor {
    private static int TAG_ZERO = 0;
    private static int TAG_ONE = 1;
    private static int TAG_ONE_ALT = 1;
    private static int TAG_TWO = 2;
    private static int TAG_THREE = 3;
    private static int TAG_FOUR = 4;
    private static int TAG_FIVE = 5;
    private static int TAG_SIX = 6;
    private static int TAG_SEVEN = 7;
    private static int TAG_EIGHT = 8;
    private static int TAG_NINE = 9;
    private static int TAG_TEN = 10;
    private static int TAG_ELEVEN = 11;
    private static int TAG_TWELVE = 12;
    private static int TAG_THIRTEEN = 13;
    private static int TAG_FOURTEEN = 14;
    private static int TAG_FIFTEEN = 15;
    private static int TAG_SIXTEEN = 16;

    private static int TAG_DEFAULT = 12;
    private static int TAG_LIMIT = 128;

    public static final Class BOOLEAN_CLASS;
    public static final Class BYTE_CLASS;
    public static final Class SHORT_CLASS;
    public static final Class INTEGER_CLASS;
    public static final Class LONG_CLASS;
    public static final Class FLOAT_CLASS;
    public static final Class DOUBLE_CLASS;
    public static final Class CHARACTER_CLASS;
    public static final Class STRING_CLASS;
    public static final Class DATE_CLASS;
    public static final Class BIG_DECIMAL_CLASS;

    static {
        BOOLEAN_CLASS = Boolean.FALSE.getClass();
        BYTE_CLASS = new Byte((byte) 0).getClass();
        SHORT_CLASS = new Short((short) 0).getClass();
        INTEGER_CLASS = new Integer(0).getClass();
        LONG_CLASS = new Long((long) 0).getClass();
        FLOAT_CLASS = new Float(0.0).getClass();
        DOUBLE_CLASS = new Double(0.0).getClass();
        CHARACTER_CLASS = new Character('\0').getClass();
        STRING_CLASS = "".getClass();
        DATE_CLASS = new Date().getClass();
        BIG_DECIMAL_CLASS = new BigDecimal(0.0).getClass();
    }

    /**
     * Primitive class names are the keywords themselves, so int.class.getName() is "int".
     */
    public static final Class BOOLEAN_PRIMITIVE = boolean.class;
    public static final Class BYTE_PRIMITIVE = byte.class;
    public static final Class SHORT_PRIMITIVE = short.class;
    public static final Class CHAR_PRIMITIVE = char.class;
    public static final Class INT_PRIMITIVE = int.class;
    public static final Class FLOAT_PRIMITIVE = float.class;
    public static final Class LONG_PRIMITIVE = long.class;
    public static final Class DOUBLE_PRIMITIVE = double.class;

    /**
     * Package-private, so code in the serial package can read it without getKind.
     */
    int kind;
    public Class type;

    public TypeDescriptor(int theKind, Class theType) {
        kind = theKind;
        type = theType;
    }

    public final int getKind() {
        return kind;
    }

    public final Class getType() {
        return type;
    }

    /**
     * Throws NullPointerException when the descriptor was built with a null type.
     */
    public final String getTypeName() {
        return type.getName();
    }

    public abstract void writeTo(FieldNode node, ByteBuffer buffer);

    public abstract Object readFrom(ByteBuffer buffer);

    public abstract void setValue(Object host, ByteBuffer buffer);

    public boolean isSpecial() {
        return false;
    }

    /**
     * Subclasses that support lookup by field path override this; the base always throws
     * SerialException.
     */
    public Object getField(Object object, FieldPath fieldPath) {
        throw new SerialException("Field not found");
    }
}
