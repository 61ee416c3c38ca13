/*
 * Encodes primitive arrays as kind 13: an int length, a one-byte type code, then the raw elements.
 * The codes reuse the wrapper handlers' kind numbers: 1 boolean, 3 byte, 4 short, 5 char, 6 int, 7
 * long, 8 float, 9 double. setValue picks the code from the array's runtime component type, and
 * readFrom allocates the matching array from it. skipArray works out the byte span from the code
 * alone, so an unwanted array is passed over without decoding.
 */
package serial;

import java.lang.reflect.Array;

/**
 * This class serializes arrays of primitive types.   Serial array format :
 * an int giving the number of elements, then a byte describing the
 * array type, then the elements.
 */
public final class PrimitiveArrayHandler extends TypeDescriptor {
    public PrimitiveArrayHandler(Class type) {
        super(13, type);
    }

    @Override
    public final void writeTo(FieldNode node, ByteBuffer buffer) {
        // A null node means the value is not wanted, so its bytes are skipped. A node that exists
        // but is marked not present raises SerialException here, while the scalar handlers skip in
        // that case.
        if (node == null) {
            skipArray(buffer);
        } else {
            if (node.present == false) {
                throw new SerialException("Field not found");
            }
            Object value = readFrom(buffer);
            node.value = value;
        }
    }
    
    @Override
    public final Object readFrom(ByteBuffer buffer) {
        int length = buffer.readInt();
        Object array;
        // The type code follows the length, so the length is read first even though allocation
        // depends on the code.
        int type = buffer.readUnsignedByte();
        switch (type) {
            // Booleans take one byte each. Only the byte value 1 reads as true; any other byte
            // reads as false.
            case 1 :
                array = new boolean[length];
                for (int i = 0;i < length;i++) {
                    ((boolean[])array)[i] = (buffer.readByte() == ((byte)1)) ? true : false;
                }
                break;
            case 3 :
                // Byte arrays are read in one bulk call of exactly length bytes.
                array = buffer.readBytes(length);
                break;
            case 4 :
                array = new short[length];
                for (int i = 0;i < length;i++) {
                    ((short[])array)[i] = buffer.readShort();
                }
                break;
            case 5 :
                array = new char[length];
                for (int i = 0;i < length;i++) {
                    ((char[])array)[i] = buffer.readChar();
                }
                break;
            case 6 :
                array = new int[length];
                for (int i = 0;i < length;i++) {
                    ((int[])array)[i] = buffer.readInt();
                }
                break;
            // Float elements are stored as four-byte int bit patterns and turned back with
            // intBitsToFloat.
            case 8 :
                array = new float[length];
                for (int i = 0;i < length;i++) {
                    ((float[])array)[i] = Float.intBitsToFloat(buffer.readInt());
                }
                break;
            case 7 :
                array = new long[length];
                for (int i = 0;i < length;i++) {
                    ((long[])array)[i] = buffer.readLong();
                }
                break;
            case 9 :
                array = new double[length];
                for (int i = 0;i < length;i++) {
                    ((double[])array)[i] = Double.longBitsToDouble(buffer.readLong());
                }
                break;
            // An unrecognised code throws, leaving the buffer just past the code byte.
            default :
                throw new SerialException("Unknown primitive type:"+type);
        }
        return array;
    }
    
    /**
     * The skip width is the element count times the element size. For example, length 10 with code
     * 6 (int) skips 40 bytes, and codes 1 and 3 skip one byte per element.
     */
    private static void skipArray(ByteBuffer buffer) {
        int length = buffer.readInt();
        int type = buffer.readUnsignedByte();
        switch (type) {
            case 1 :
            case 3 :
                buffer.skip(length);
                break;
            case 4 :
            case 5 :
                buffer.skip(length * 2);
                break;
            case 6 :
            case 8 :
                buffer.skip(length * 4);
                break;
            case 7 :
            case 9 :
                buffer.skip(length * 8);
                break;
            default :
                throw new SerialException("Unknown primitive type:"+type);
        }
    }
    
    @Override
    public final void setValue(Object value, ByteBuffer buffer) {
        int length = Array.getLength(value);
        Class componentType;
        buffer.writeInt(length);
        // The component type comes from the runtime class, so an Object[] passed here reaches the
        // final branch and throws.
        componentType = value.getClass().getComponentType();
        // Class objects are unique per type, so identity comparison against these constants picks
        // the branch.
        if (componentType ==  ObjectHandler.BOOLEAN_PRIMITIVE) {
            // true is written as 1 and false as 0, matching readFrom's test for the byte 1.
            buffer.writeByte((byte)1);
            for (int i = 0;i < length;i++) {
                buffer.writeByte((byte)(((boolean[])value)[i] ? 1 : 0));
            }
        } else if (componentType ==  ObjectHandler.BYTE_PRIMITIVE) {
            buffer.writeByte((byte)3);
            buffer.writeBytes((byte[])value);
        } else if (componentType ==  ObjectHandler.SHORT_PRIMITIVE) {
            buffer.writeByte((byte)4);
            for (int i = 0;i < length;i++) {
                buffer.writeShort(((short[])value)[i]);
            }
        } else if (componentType ==  ObjectHandler.CHAR_PRIMITIVE) {
            buffer.writeByte((byte)5);
            for (int i = 0;i < length;i++) {
                buffer.writeChar(((char[])value)[i]);
            }
        } else if (componentType ==  ObjectHandler.INT_PRIMITIVE) {
            buffer.writeByte((byte)6);
            for (int i = 0;i < length;i++) {
                buffer.writeInt(((int[])value)[i]);
            }
        } else if (componentType ==  ObjectHandler.FLOAT_PRIMITIVE) {
            // floatToIntBits maps every NaN to one canonical pattern, so NaN payloads are not kept
            // across a round trip.
            buffer.writeByte((byte)8);
            for (int i = 0;i < length;i++) {
                buffer.writeInt(Float.floatToIntBits(((float[])value)[i]));
            }
        } else if (componentType ==  ObjectHandler.LONG_PRIMITIVE) {
            buffer.writeByte((byte)7);
            for (int i = 0;i < length;i++) {
                buffer.writeLong(((long[])value)[i]);
            }
        } else if (componentType ==  ObjectHandler.DOUBLE_PRIMITIVE) {
            buffer.writeByte((byte)9);
            for (int i = 0;i < length;i++) {
                // Doubles are stored as eight-byte long bit patterns, matching the eight-byte
                // stride in skipArray.
                buffer.writeLong(Double.doubleToLongBits(((double[])value)[i]));
            }
        } else {
            throw new SerialException("Unknown primitive type:"+componentType.getName());
        }
    }
}
