/*
 * Encodes and decodes arrays of primitives as an int length, an unsigned-byte type tag, then the
 * elements. Tags are 1 boolean, 3 byte, 4 short, 5 char, 6 int, 7 long, 8 float and 9 double;
 * writeArray picks the tag from the array's component type and readArray rebuilds the array from
 * it. writeField either reads the array into the visitor or, with no visitor, skips past its bytes
 * so the following data stays aligned. Floats and doubles travel as their int and long bit
 * patterns.
 */
package com.melrinia.ui;

import java.lang.reflect.Array;

public final class PrimitiveArrayHandler extends QueryRoot {
    public PrimitiveArrayHandler(Class arrayClass) {
        super(13, arrayClass);
    }

    @Override
	public void writeField(ConditionVisitor cv, CodecBuffer codecBuffer) {
        // A null visitor means the field is not wanted, so its bytes are skipped; a non-null
        // visitor must report the field as found before the value is read.
        if (cv == null) {
            this.skipArray(codecBuffer);
        } else {
            if (!cv.isFound()) {
                throw new ChainedRuntimeException2("Field not found");
            }
            cv.setValue(this.readArray(codecBuffer));
        }
    }

    @Override
	public Object readArray(CodecBuffer codecBuffer) {
        int primitiveType;
        int len = codecBuffer.readInt();
        // The tag comes after the length, matching the write order in writeArray.
        switch (primitiveType = codecBuffer.readUnsignedByte()) {
            case 6: {
                int[] data = new int[len];
                for (int i = 0; i < len; ++i) {
                    data[i] = codecBuffer.readInt();
                }
                return data;
            }
            case 7: {
                long[] data = new long[len];
                for (int i = 0; i < len; ++i) {
                    data[i] = codecBuffer.readLong();
                }
                return data;
            }
            case 9: {
                double[] data = new double[len];
                for (int i = 0; i < len; ++i) {
                    data[i] = Double.longBitsToDouble(codecBuffer.readLong());
                }
                return data;
            }
            case 8: {
                float[] data = new float[len];
                for (int i = 0; i < len; ++i) {
                    data[i] = Float.intBitsToFloat(codecBuffer.readInt());
                }
                return data;
            }
            case 4: {
                short[] data = new short[len];
                for (int i = 0; i < len; ++i) {
                    data[i] = codecBuffer.readShort();
                }
                return data;
            }
            case 5: {
                char[] data = new char[len];
                for (int i = 0; i < len; ++i) {
                    data[i] = codecBuffer.readChar();
                }
                return data;
            }
            case 3: {
                return codecBuffer.readBytes(len);
            }
            case 1: {
                boolean[] data = new boolean[len];
                for (int i = 0; i < len; ++i) {
                    // Only byte value 1 reads as true; any other byte reads as false.
                    data[i] = codecBuffer.readByte() == 1;
                }
                return data;
            }
        }
        throw new ChainedRuntimeException2("Unknown primitive type:" + primitiveType);
    }

    /**
     * Advances past one array without building it. The byte counts assume 1 byte per boolean or
     * byte, 2 per short or char, 4 per int or float and 8 per long or double, the same widths
     * readArray consumes; five doubles, for example, skip 40 bytes. An unknown tag throws after
     * the length and tag have already been read.
     */
    private void skipArray(CodecBuffer codecBuffer) {
        int primitiveType;
        int len = codecBuffer.readInt();
        switch (primitiveType = codecBuffer.readUnsignedByte()) {
            case 1: 
            case 3: {
                codecBuffer.skip(len);
                return;
            }
            case 4: 
            case 5: {
                codecBuffer.skip(len * 2);
                return;
            }
            case 6: 
            case 8: {
                codecBuffer.skip(len * 4);
                return;
            }
            case 7: 
            case 9: {
                codecBuffer.skip(len * 8);
                return;
            }
        }
        throw new ChainedRuntimeException2("Unknown primitive type:" + primitiveType);
    }

    @Override
	public void writeArray(Object o, CodecBuffer codecBuffer) {
        // Array.getLength throws IllegalArgumentException when o is not an array.
        int len = Array.getLength(o);
        codecBuffer.writeInt(len);
        Class componentType = o.getClass().getComponentType();
        if (componentType == RecordTemplate.BOOLEAN) {
            codecBuffer.writeByte((byte)1);
            boolean[] data = (boolean[])o;
            for (int i = 0; i < len; ++i) {
                codecBuffer.writeByte(data[i] ? (byte)1 : 0);
            }
        } else if (componentType == RecordTemplate.BYTE) {
            codecBuffer.writeByte((byte)3);
            codecBuffer.writeBytes((byte[])o);
        } else if (componentType == RecordTemplate.SHORT) {
            codecBuffer.writeByte((byte)4);
            short[] data = (short[])o;
            for (int i = 0; i < len; ++i) {
                codecBuffer.writeShort(data[i]);
            }
        } else if (componentType == RecordTemplate.CHAR) {
            codecBuffer.writeByte((byte)5);
            char[] data = (char[])o;
            for (int i = 0; i < len; ++i) {
                codecBuffer.writeChar(data[i]);
            }
        } else if (componentType == RecordTemplate.INT) {
            codecBuffer.writeByte((byte)6);
            int[] data = (int[])o;
            for (int i = 0; i < len; ++i) {
                codecBuffer.writeInt(data[i]);
            }
        } else if (componentType == RecordTemplate.FLOAT) {
            codecBuffer.writeByte((byte)8);
            float[] data = (float[])o;
            for (int i = 0; i < len; ++i) {
                // floatToIntBits turns every NaN into one canonical pattern, so distinct NaN
                // payloads read back as the same NaN; doubleToLongBits below does the same for
                // doubles.
                codecBuffer.writeInt(Float.floatToIntBits(data[i]));
            }
        } else if (componentType == RecordTemplate.LONG) {
            codecBuffer.writeByte((byte)7);
            long[] data = (long[])o;
            for (int i = 0; i < len; ++i) {
                codecBuffer.writeLong(data[i]);
            }
        } else if (componentType == RecordTemplate.DOUBLE) {
            codecBuffer.writeByte((byte)9);
            double[] data = (double[])o;
            for (int i = 0; i < len; ++i) {
                codecBuffer.writeLong(Double.doubleToLongBits(data[i]));
            }
        } else {
            throw new ChainedRuntimeException2("Unknown primitive type:" + componentType.getName());
        }
    }
}
