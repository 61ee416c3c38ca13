/*
 * Serializes arrays of the eight primitive types as an int length, one unsigned type byte and then
 * the elements in order. encode picks the type byte from the component type, decode reads it back
 * into a new array of the matching type, and skipValue steps over a value without building it.
 * Codes 1, 3, 4, 5, 6, 7, 8 and 9 stand for boolean, byte, short, char, int, long, float and
 * double. Floats and doubles travel as their raw int and long bits.
 */
package com.melrinia.util;

import java.lang.reflect.Array;
import java.util.Arrays;

public final class PrimitiveArraySerializer extends ValueCodec
{

    /**
     * Upper bound on the first allocation while decoding, so a large declared length reserves no
     * memory before its elements are read.
     */
    private static final int INITIAL_CAPACITY = 1024;

    public PrimitiveArraySerializer(Class arrType)
    {
        super(13, arrType);
    }

    @Override
    public void decodeInto(DataNode dataNode, ByteBuffer buffer)
    {
        // Only a null node skips the value. A node that is present but whose flag is not set is an
        // error.
        if(dataNode == null)
            skipValue(buffer);
        else if(dataNode.isFlag())
            dataNode.setValue(decode(buffer));
        else
            throw new ChainedException2("Field not found");
    }

    @Override
    public Object decode(ByteBuffer buffer)
    {
        Object val;
        int len;
        int type;
        // Length comes first, then type. The switch checks the type before initialCapacity checks
        // the length, so a bad type is reported before a negative length.
        len = buffer.readInt();
        type = buffer.readUnsignedByte();
        switch(type)
        {
        default:
            throw new ChainedException2((new StringBuilder()).append("Unknown primitive type:").append(type).toString());

        case 1: // '\001'
        {
            // With len 3000, the array starts at 1024, grows to 2048 at index 1024 and to 3000 at
            // index 2048, ending exactly len long. With len 0 the loop never runs and an empty
            // array is returned.
            boolean value[] = new boolean[initialCapacity(len)];
            for(int i = 0; i < len; i++)
            {
                if(i == value.length)
                    value = Arrays.copyOf(value, grownCapacity(value.length, len));
                // Only a byte equal to 1 reads as true, and any other byte gives false; encode
                // writes 1 or 0.
                value[i] = buffer.readByte() == 1;
            }

            val = value;
            break;
        }

        case 3: // '\003'
        {
            byte value[] = new byte[initialCapacity(len)];
            for(int i = 0; i < len; i++)
            {
                if(i == value.length)
                    value = Arrays.copyOf(value, grownCapacity(value.length, len));
                value[i] = buffer.readByte();
            }

            val = value;
            break;
        }

        case 4: // '\004'
        {
            short value[] = new short[initialCapacity(len)];
            for(int i = 0; i < len; i++)
            {
                if(i == value.length)
                    value = Arrays.copyOf(value, grownCapacity(value.length, len));
                value[i] = buffer.readShort();
            }

            val = value;
            break;
        }

        case 5: // '\005'
        {
            char value[] = new char[initialCapacity(len)];
            for(int i = 0; i < len; i++)
            {
                if(i == value.length)
                    value = Arrays.copyOf(value, grownCapacity(value.length, len));
                value[i] = buffer.readChar();
            }

            val = value;
            break;
        }

        case 6: // '\006'
        {
            int value[] = new int[initialCapacity(len)];
            for(int i = 0; i < len; i++)
            {
                if(i == value.length)
                    value = Arrays.copyOf(value, grownCapacity(value.length, len));
                value[i] = buffer.readInt();
            }

            val = value;
            break;
        }

        case 8: // '\b'
        {
            float value[] = new float[initialCapacity(len)];
            for(int i = 0; i < len; i++)
            {
                if(i == value.length)
                    value = Arrays.copyOf(value, grownCapacity(value.length, len));
                // intBitsToFloat reverses the floatToIntBits used in encode, so every non-NaN
                // value comes back bit for bit.
                value[i] = Float.intBitsToFloat(buffer.readInt());
            }

            val = value;
            break;
        }

        case 7: // '\007'
        {
            long value[] = new long[initialCapacity(len)];
            for(int i = 0; i < len; i++)
            {
                if(i == value.length)
                    value = Arrays.copyOf(value, grownCapacity(value.length, len));
                value[i] = buffer.readLong();
            }

            val = value;
            break;
        }

        case 9: // '\t'
        {
            double value[] = new double[initialCapacity(len)];
            for(int i = 0; i < len; i++)
            {
                if(i == value.length)
                    value = Arrays.copyOf(value, grownCapacity(value.length, len));
                value[i] = Double.longBitsToDouble(buffer.readLong());
            }

            val = value;
            break;
        }
        }
        return val;
    }

    private static void checkLength(int len)
    {
        if(len < 0)
            throw new ChainedException2((new StringBuilder()).append("Invalid array length:").append(len).toString());
    }

    private static int initialCapacity(int len)
    {
        // A negative length throws here, before any array is created.
        checkLength(len);
        return Math.min(len, INITIAL_CAPACITY);
    }

    private static int grownCapacity(int current, int len)
    {
        // The product is computed in long, so doubling a large capacity cannot overflow int. It is
        // capped at len, an int, so the cast back is exact.
        return (int)Math.min((long)current * 2L, (long)len);
    }

    private void skipValue(ByteBuffer buffer)
    {
        int len = buffer.readInt();
        int type = buffer.readUnsignedByte();
        // Unlike decode, the length is checked before the type, so a negative length is
        // reported first.
        checkLength(len);
        // Bytes skipped per element are 1 for boolean and byte, 2 for short and char, 4 for int
        // and float, and 8 for long and double.
        switch(type)
        {
        default:
            throw new ChainedException2((new StringBuilder()).append("Unknown primitive type:").append(type).toString());

        case 1: // '\001'
        case 3: // '\003'
            buffer.skip(len);
            break;

        case 4: // '\004'
        case 5: // '\005'
            buffer.skip(len * 2);
            break;

        case 6: // '\006'
        case 8: // '\b'
            buffer.skip(len * 4);
            break;

        case 7: // '\007'
        case 9: // '\t'
            buffer.skip(len * 8);
            break;
        }
    }

    @Override
    public void encode(Object value, ByteBuffer buffer)
    {
        // Array.getLength throws IllegalArgumentException when value is not an array, before
        // anything is written.
        int size = Array.getLength(value);
        buffer.writeInt(size);
        // The component type tells int[] apart from Integer[]. An object array matches no branch
        // and throws after the length has already been written.
        Class arrType = value.getClass().getComponentType();
        if(arrType == PrimitiveTypes.BOOLEAN_PRIMITIVE)
        {
            buffer.writeByte((byte)1);
            boolean bools[] = (boolean[])value;
            for(int i = 0; i < size; i++)
                buffer.writeByte((byte)(bools[i] ? 1 : 0));

        } else
        if(arrType == PrimitiveTypes.BYTE_PRIMITIVE)
        {
            buffer.writeByte((byte)3);
            byte bytes[] = (byte[])value;
            // A byte array goes out in one call instead of element by element.
            buffer.writeBytes(bytes);
        } else
        if(arrType == PrimitiveTypes.SHORT_PRIMITIVE)
        {
            buffer.writeByte((byte)4);
            short shorts[] = (short[])value;
            for(int i = 0; i < size; i++)
                buffer.writeShort(shorts[i]);

        } else
        if(arrType == PrimitiveTypes.CHAR_PRIMITIVE)
        {
            buffer.writeByte((byte)5);
            char chars[] = (char[])value;
            for(int i = 0; i < size; i++)
                buffer.writeChar(chars[i]);

        } else
        if(arrType == PrimitiveTypes.INT_PRIMITIVE)
        {
            buffer.writeByte((byte)6);
            int ints[] = (int[])value;
            for(int i = 0; i < size; i++)
                buffer.writeInt(ints[i]);

        } else
        if(arrType == PrimitiveTypes.FLOAT_PRIMITIVE)
        {
            buffer.writeByte((byte)8);
            float floats[] = (float[])value;
            for(int i = 0; i < size; i++)
                buffer.writeInt(Float.floatToIntBits(floats[i]));

        } else
        if(arrType == PrimitiveTypes.LONG_PRIMITIVE)
        {
            buffer.writeByte((byte)7);
            long longs[] = (long[])value;
            for(int i = 0; i < size; i++)
                buffer.writeLong(longs[i]);

        } else
        if(arrType == PrimitiveTypes.DOUBLE_PRIMITIVE)
        {
            buffer.writeByte((byte)9);
            double doubles[] = (double[])value;
            for(int i = 0; i < size; i++)
                buffer.writeLong(Double.doubleToLongBits(doubles[i]));

        } else
        {
            throw new ChainedException2((new StringBuilder()).append("Unknown primitive type:").append(arrType.getName()).toString());
        }
    }
}
